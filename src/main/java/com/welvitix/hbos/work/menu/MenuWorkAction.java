/*
 * Answers a menu request with XML. It takes the module number from the request, and it takes the
 * operator name, unit code, account set code and year from the existing session. It runs the query
 * stored under "module" with those values. It then returns either the XML that Menu builds for
 * that module, or a fixed skeleton document carrying a message or an error. Without a session or
 * an operator name it returns "0" and never touches the database.
 */
package com.welvitix.hbos.work.menu;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Menu;
import com.welvitix.hbos.sys.menu.control.MenuAction;

import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * 类名称：MenuWorkAction
 * </p>
 * <p>
 * 类描述：菜单处理类
 * </p>
 */
public class MenuWorkAction extends Action {
	private static Logger log = Logger.getLogger(MenuAction.class);

	/**
	 * @param request
	 * @return 菜单xml，未登录时返回"0"
	 */
	@Override
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		String module = vo.get("module");// 取得模块号
		// getSession(false) never creates a session, so a missing session and a blank name both
		// end in the "0" reply.
		String name = request.getSession(false) == null ? null
				: (String) request.getSession(false).getAttribute("name");// 取得操作员名称
		if (name == null || name.trim().length() == 0) {
			log.info("\u93c8\ue046\u6ae5\u8930\u66df\u57a8\u74d2\u546e\u6902");
			return "0";
		}

		// Not null here, because the name above was read from this same session.
		HttpSession session = request.getSession(false);
		String compCode = (String) session.getAttribute("CompCode");// 单位编码
		String copyCode = (String) session.getAttribute("CopyCode");// 账套编码
		String acctYear = (String) session.getAttribute("acct_year");// 年度属性

		// Skeleton reply; the empty-result and error branches edit its msg, error or end element
		// by plain text replacement.
		String xml = "<?xml version='1.0' encoding='GBK'?>"
				+ "<root>"
				+ "<msg/>"
				+ "<error/>"
				+ "<record><total>-1</total><begin>1</begin><end>2</end></record>"
				+ "<body/>" + "</root>";
		Connection conn = null;
		Vector vt = new Vector();
		vt.addElement(name);
		vt.addElement(compCode);
		// The parameter order must match the stored query; the sys module is queried with an empty
		// account set code instead of the session value.
		vt.addElement("sys".equals(module) ? "" : copyCode);
		vt.addElement(module);
		SQLFetcher sf = null;
		String[][] result = null;
		try {
			conn = ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(SQLComplex.fetch("module"), vt);
			conn.commit();
			result = sf.getResultAsArray();
			if (result == null || result[0][0] == null) {
				xml = xml.replaceAll("<msg/>", "<msg>\u93c3\u72b3\ue11d\u93c9\u51ae\u6aba</msg>").replaceAll(
						"<end>2</end>", "<end>0</end>");
			} else {
				Menu menu = new Menu(module);
				xml = menu.getMenuxml(name, compCode, copyCode, acctYear);
			}
		} catch (SQLException ex) {
			log.error("\u93c1\u7248\u5d41\u6434\u64bb\u654a", ex);
			xml = xml.replaceAll("<error/>", "<error>\u93c1\u7248\u5d41\u6434\u64bb\u654a</error>");
		} finally {
			// Runs on every path, so the pooled connection goes back whether the query succeeded,
			// found nothing or threw.
			ConnectionPool.release(conn);
		}
		return xml;
	}
}
