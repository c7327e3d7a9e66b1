/*
 * Returns the employee code and name stored under the session attributes empCode and empName of
 * the request.
 */
package com.welvitix.base.util;

import javax.servlet.http.HttpServletRequest;

public class WindowParament {
    public static String getEmpCode(HttpServletRequest request) {
		return (String) request.getSession().getAttribute("empCode");
	}
    public static String getEmpName(HttpServletRequest request) {
		return (String) request.getSession().getAttribute("empName");
	}
}
