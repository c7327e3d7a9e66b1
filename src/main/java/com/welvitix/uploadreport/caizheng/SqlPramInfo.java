/*
 * Static state shared by every request in the process: the group count, the per-group SQL maps and
 * the level lengths read by UploadJspMain and SetResultSendData, plus a zero-padding helper.
 */
package com.welvitix.uploadreport.caizheng;

import java.util.ArrayList;
import java.util.List;

public class SqlPramInfo
{
    public static int sqlnumber;
    public static List level_list = new ArrayList();
    public static List o_list = new ArrayList();

    public static List s_list = new ArrayList();

    public static List o_zjlist = new ArrayList();

    public static List s_zjlist = new ArrayList();

    // 在左侧补 '0' 至指定长度
    public static String getRowId(String strRowId, int length)
    {
        int len = 0;
        len = strRowId.length();
        // Prepends (length - current length) zeros; "7" with length 3 gives "007", and a longer
        // string is returned unchanged.
        for (int i = 0; i < length - len; i++)
        {
            strRowId = '0' + strRowId;
        }

        return strRowId;
    }

}
