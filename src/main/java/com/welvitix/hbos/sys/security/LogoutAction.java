/*
 * Logs the user out by invalidating the current HTTP session, if there is one, and answers with an
 * empty result document.
 */
package com.welvitix.hbos.sys.security;

import com.welvitix.base.mvc.control.Action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 退出系统
 */
public class LogoutAction extends Action {

    private static Logger log = Logger.getLogger(LogoutAction.class);

    public String execute(HttpServletRequest request) {
        // getSession(false) avoids creating a new session only to discard it; with no session
        // there is nothing to log or invalidate.
        HttpSession session = request.getSession(false);
        if (session != null) {
            log.debug("用户【" + session.getAttribute("name") + "】退出系统！");
            session.invalidate();
        }
        return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
    }
}
