package com.welvitix.core.web;

/**
 * The login session the framework sees, stored in the HTTP session under
 * DefaultSessionManager.SESSION_KEY.
 */
public interface AbcSession {
    public long getSessionId();

    public void checkLogin() throws OperateException;

    public void checkPermit(ABCService service, OperateParameter parameter) throws OperateException;
}
