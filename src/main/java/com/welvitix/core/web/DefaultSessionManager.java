package com.welvitix.core.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Finds the AbcSession the login stored in the HTTP session.
 */
public class DefaultSessionManager {

    public static final String SESSION_KEY = "__abc_session_";

    /**
     * @return the request's AbcSession, or null when the request has no HTTP session or no login
     */
    static AbcSession getSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (AbcSession) session.getAttribute(SESSION_KEY);
    }
}
