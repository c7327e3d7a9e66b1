/*
 * Checked exception for a failed dongle call, keeping its numeric return code in Error.
 */
package com.welvitix.base.security;

public class DOGException
    extends Exception
{
    public int Error;
    public DOGException(int ErrorNumber) {
        super("服务器检测软件狗失败!");
        Error = ErrorNumber;
    }

}
