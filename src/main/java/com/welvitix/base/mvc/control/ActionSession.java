/*
 * Bridges the web login into the ABC framework's session interface. It holds the id, user and
 * company codes given by its creator and always reports a logged-in user; checkLogin does nothing.
 * Permission checks skip the user code "admin". Any other user goes through PermChecker with check
 * flag "1" and the operate name, and a SysException from it is turned into an OperateException.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.perm.PermChecker;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.AbcSession;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;

/** 提供和ABC交互的session管理，把web的session管理通过接口散入ABC框架之中 */
public class ActionSession implements AbcSession {

    long _sid;
    String userCode;
    String userName;
    String compCode;

    public ActionSession(long sid, String userCode, String userName) {
        _sid = sid;
        this.userCode = userCode;
        this.userName = userName;
    }

    public void setCompCode(String cc) {
        this.compCode = cc;
    }

    public long getSessionId() {
        return _sid;
    }

    public boolean isLogin() {

        return true;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void checkLogin() throws OperateException {

    }

    /**
     * PermChecker signals denial with SysException, which the ABC framework receives as
     * OperateException.
     */
    public void checkPermit(ABCService arg0, OperateParameter arg1) throws OperateException {
        try
        {
            if("admin".equals(userCode)) return;
            PermChecker.check(arg1.getHttpRequest(), new String[] { "1", arg1.getOperate() });
        }
        catch(SysException e)
        {
            throw new OperateException("您没有操作权限!");
        }
    }

    public String getCompCode() {
        return compCode;
    }

}
