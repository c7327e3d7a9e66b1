/*
 * Gates requests on a per-session list of permission names. addPermToUser stores the names in the
 * session under PERMS_KEY, check throws SysException when an action's name is absent, and
 * getCbcsPerms returns the cbcs_-prefixed entries with the prefix stripped. check and getCbcsPerms
 * rely on addPermToUser having run in the same session first; before that, check reports the
 * timeout error and getCbcsPerms returns null.
 */
package com.welvitix.base.mvc.perm;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.util.Preference;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PermChecker {
	private static Logger log = Logger.getLogger(PermChecker.class);

	/**
	 * Session attribute key under which addPermToUser stores the list and from which the other two
	 * methods read it.
	 */
	public static String PERMS_KEY = "perms";

	/**
	 * 验证是否拥有相应的权限
	 * @param request HttpServletRequest
	 * @param actionName String[]
	 */
	public static void check(HttpServletRequest request, String[] actionName) throws SysException {
		// A first element of "0" skips the check before the session is touched; otherwise
		// actionName needs at least two elements, index 1 being the permission name.
		if ("0".equals(actionName[0])){ return; }

		List list = (List) request.getSession().getAttribute(PERMS_KEY);
		if(list == null){ throw new SysException(Preference.TIMEOUT_ERROR); }
		// The name passes if it is listed as-is, with the _SHADOW suffix, or with the cbcs_
		// prefix; for "order", any of "order", "order_SHADOW" or "cbcs_order" grants access.
		if(!list.contains(actionName[1])
				&& !list.contains(actionName[1]+"_SHADOW")
				&& !list.contains("cbcs_"+actionName[1])){
			log.error("用户没有权限: " + actionName[1]);
			throw new SysException("此用户没有此权限");
		}
	}

	/**
	 * Takes column 0 of each row, trimmed, and replaces whatever list the session held; other
	 * columns are ignored, and a null in column 0 throws NullPointerException.
	 */
	public static void addPermToUser(HttpServletRequest request, String[][] perms){
		List list = new ArrayList();
		for(int i = 0; i < perms.length; i ++){
			list.add(perms[i][0].trim());
		}

		request.getSession().setAttribute(PERMS_KEY, list);
	}

	/**
	 * 取得CBCS的权限
	 * @param request HttpServletRequest
	 * @return ArrayList
	 */
	public static ArrayList getCbcsPerms(HttpServletRequest request){
		List list = (List) request.getSession().getAttribute(PERMS_KEY);
		if(list == null){ return null; }

		ArrayList aList = new ArrayList();

		for(int i = 0; i < list.size(); i ++){
			String p = (String) list.get(i);
			// indexOf == 0 is a prefix test, so "cbcs_order" yields "order" while "x_cbcs_order"
			// is skipped.
			if(p.indexOf("cbcs_") == 0){
				aList.add(p.substring("cbcs_".length()));
			}
		}

		return aList;
	}


}
