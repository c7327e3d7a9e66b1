/*
 * Authenticates users, keeps their login and account-set state in the HTTP session, and serves
 * module menus, choosing the branch from the lower-cased "subfunction" parameter. "user" logs in
 * on a fresh session, "getsession" returns session and query values as a semicolon-joined string,
 * "passwd" changes the password and answers in an XML envelope, "GlobalEnv" sets or reads the
 * CompCode/CopyCode pair, and any other value returns the module's menu XML. The branches share
 * state only through session attributes written at login (name, empCode, isAdmin, loginDate,
 * CompCode, CopyCode), so login has to run before the others. Each database step takes a pooled
 * connection, runs a named SQLComplex query with positional Vector parameters, commits, and
 * releases the connection in a finally block.
 */
package com.welvitix.hbos.sys.menu.control;

import com.welvitix.base.exception.DogException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionSession;
import com.welvitix.base.mvc.perm.PermChecker;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Encrypt;
import com.welvitix.base.util.Menu;
import com.welvitix.base.util.Preference;
import com.welvitix.core.web.DefaultSessionManager;
import com.welvitix.hbos.sys.privs.SysMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 用于验证用户权限并根据权限把模块的菜单以xml格式返回客户端
 */
public class MenuAction extends Action {

	private static Logger log = Logger.getLogger(MenuAction.class);

	private static Set workstations = new HashSet();

	public String execute(HttpServletRequest request) {

		BaseVO vo = new BaseVO(request);
		// Trimming and lower-casing let "USER " match "user"; the GlobalEnv test below is
		// case-insensitive, so it still matches the lower-cased value.
		String subf = vo.get("subfunction").trim().toLowerCase();

		log.debug("subfunction:" + subf);
		// Only the exact value "cbcs" selects the DBTime_AcctYear_cbcs query in the getsession and
		// GlobalEnv set branches; any other value, including null, selects the plain query.
		String ext=vo.get("ext");

		/** 获取登录信息 */
		if (subf.equals("user")) {
			HttpSession session = request.getSession(false);

			// 当前登录客户端的md5码
			String md5 = vo.get("md5");

			// 重建session并校验客户端md5码
			try {
				// The old session is discarded before any check, so attributes of an earlier login
				// never carry into this one.
				if (session != null)
					session.invalidate();

				session = request.getSession(true);

				// A DogException from the client md5 check ends the login with "-3" before the
				// credentials are read.
				Preference.checkClientMd5(session, md5);
			} catch (DogException e) {
				log.error(e.getMessage());

				return "-3";
			}

			String name = vo.get("name").trim().toLowerCase();

			String password = vo.get("password");
			// The Base64-decoded password is MD5-hashed below and compared with column 1 of the
			// login row.
			password = Encrypt.decryptBASE64(password);

			String module = vo.get("module");

			String loginDate = vo.get("date");
			String UserID = vo.get("uid");

			Connection conn = null;
			String[][] result = (String[][]) null;
			SQLFetcher sf = null;

			// The order name, module, date must match the placeholders of the "login" query.
			Vector vt = new Vector(3);
			vt.addElement(name);
			vt.addElement(module);
			vt.addElement(loginDate);

			try {
				conn = ConnectionPool.get();
				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch("login"), vt);
				conn.commit();
			} catch (SQLException ex) {
				log.error("数据库错：", ex);

				return "-1";
			} finally {
				ConnectionPool.release(conn);
			}

			result = sf.getResultAsArray();
			// No row gives "1"; a row whose column 1 differs from the password hash gives "2".
			// Only the first row is used.
			if (result == null || result.length == 0) {
				return "1";
			} else if (!result[0][1].equals(Encrypt.Md5(password)))
				return "2";

			{
				/** 判断用户是否模块管理员 */
				boolean isAdmin = false;
				// Only the exact string "1" in column 4 makes the user an admin; null or any other
				// value means non-admin.
				if ("1".equals(result[0][4]))
					isAdmin = true;

				if (isAdmin && !"sys".equals(module)) {
					/** 只要是模块管理员，不用检查 */
				}

				// Only non-admins entering a module other than "sys" are checked: a perms count in
				// column 2 below 1 (e.g. "0") gives "4", and an empty column 3 together with
				// column 8 equal to "3" gives "5". Column 2 must parse as an integer.
				if (!isAdmin && !"sys".equals(module)) {
					/**
					 * 授权检查
					 */
					int perm_count = Integer
							.parseInt(result[0][2]/* perms */);
					if (perm_count < 1)
						return "4";

					/* 没有分配数据类型,同时未设置缺省类型 */
					if ((result[0][3] == null || result[0][3].length() == 0)
							&& result[0][8].trim()/* deftype */.equals("3"))
						return "5";
				}

				/** 检查用户是否被锁住了 */
				if ("1".equals(result[0][10]))
					return "6";

				// 判断连接的在线用户数是否已经超过最大限度
				try {
					// Runs after the lock check ("6") for every user; request.getSession() returns
					// the session created above. A DogException gives "-2".
					Preference
							.checkOnlineUserCount(request.getSession());
				} catch (DogException e) {
					log.error(e);

					return "-2";
				}

				// No session attribute is set here until every check above has passed.
				session.setAttribute("userCode", result[0][0]);
				session.setAttribute("userId", result[0][6]);
				session.setAttribute("name", name);
				session.setAttribute("empCode", name);
				session.setAttribute("empName", result[0][5]);
				// user_id and user_name copy empCode and empName, so they hold the login name and
				// column 5.
				session.setAttribute("user_id", session
						.getAttribute("empCode"));
				session.setAttribute("user_name", session
						.getAttribute("empName"));
				session.setAttribute("isAdmin", new Boolean(isAdmin));
				// loginDate is stored only when column 12 is non-empty; otherwise it stays absent
				// in the fresh session.
				if (result[0][12] != null && !result[0][12].equals(""))
					session.setAttribute("loginDate", result[0][12]);
				session.setAttribute("userSuperId", result[0][7]);
				session.setAttribute("emp_id", result[0][9]);

				/* 设置会话对象 */
				session.setAttribute(DefaultSessionManager.SESSION_KEY,
						new ActionSession(-1, name, result[0][5]));

				/* 记录默认的帐套信息 */
				session.setAttribute("CompCode", result[0][13]);
				// Columns 13 and 14 become the current CompCode/CopyCode pair that getsession and
				// GlobalEnv read later.
				session.setAttribute("CopyCode", result[0][14]);

				// Success reply is "0" followed by columns 0, 4, 3, 5, 11, 12, 13 and 14,
				// separated by ";".
				return "0;" + result[0][0] + ";" + result[0][4] + ";"
						+ result[0][3] + ";" + result[0][5] + ";" + result[0][11]
						+ ";" + result[0][12] + ";" + result[0][13] + ";" + result[0][14];

			}
		} // 获取Session信息
		else if (subf.equals("getsession")) {
			HttpSession session = request.getSession(false);
			// Without an existing session the reply is just "0".
			if (session == null)
				return "0";

			String empCode = (String) session.getAttribute("empCode");
			String empName = (String) session.getAttribute("empName");
			String userId = (String) session.getAttribute("userId");
			String loginDate = (String) session.getAttribute("loginDate");

			Boolean isAdmin = (Boolean) session.getAttribute("isAdmin");
			String isAdminStr = (isAdmin != null && isAdmin.booleanValue()) ? "1"
					: "0";

			String module = vo.get("module");
			String userSuperId = (String) session
					.getAttribute("userSuperId");

			String curCompCode = (String) session.getAttribute("CompCode");
			String curCopyCode = (String) session.getAttribute("CopyCode");
			log.debug("CurCompCode:" + curCompCode + ";CurCopyCode:"
					+ curCopyCode);

			String lastModule = (String) session.getAttribute("module");
			log.debug("LastModule:" + lastModule + ":CurModule:" + module);
			// The "module" attribute is written by the menu branch. Moving to a module that SysMap
			// contains and that differs from it clears the stored pair, so the query below runs
			// with empty codes; a null lastModule also counts as a change.
			if (SysMap.isContain(module) && !module.equals(lastModule)) {
				curCompCode = null;
				curCopyCode = null;
				session.removeAttribute("CompCode");
				session.removeAttribute("CopyCode");
				log.info("Change Module:" + lastModule + " --> " + module);
			}

			Connection conn = null;
			SQLFetcher sf = null;

			String[][] result = (String[][]) null;
			try {
				// Null codes are sent to the query as empty strings.
				String tmp_comp_code = (curCompCode == null ? "" : curCompCode);
				String tmp_copy_code = (curCopyCode == null ? "" : curCopyCode);

				Vector vt = new Vector();
				vt.addElement(empCode);
				vt.add(loginDate);
				vt.add(module);
				vt.add(tmp_comp_code);
				vt.add(tmp_copy_code);

				conn = ConnectionPool.get();
				sf = new SQLFetcher(conn);
				if("cbcs".equals(ext))
				{
					sf.init(SQLComplex.fetch("DBTime_AcctYear_cbcs"), vt);
				}else
				{
					sf.init(SQLComplex.fetch("DBTime_AcctYear"), vt);
				}

				conn.commit();
				result = sf.getResultAsArray();
			} catch (SQLException ex) {
				log.error("数据库错", ex);

				return "-1";
			} finally {
				ConnectionPool.release(conn);
			}

			// Reply fields in order: empCode, empName, company name, columns 0–3, userId, admin
			// flag "1"/"0", columns 4–7, userSuperId, CompCode, CopyCode, loginDate, column 8,
			// each followed by ";". Null session values are appended as the text "null".
			StringBuffer buf = new StringBuffer(50);
			buf.append(empCode).append(";").append(empName).append(";");
			buf.append(Preference.getComName()).append(";");// 返回公司名称
			buf.append(result[0][0]).append(";").append(result[0][1])
					.append(";");
			buf.append(result[0][2]).append(";").append(result[0][3])
					.append(";");
			buf.append(userId).append(";").append(isAdminStr).append(";");
			buf.append(result[0][4]).append(";").append(result[0][5])
					.append(";");
			buf.append(result[0][6]).append(";").append(result[0][7])
					.append(";");
			buf.append(userSuperId).append(";").append(
					curCompCode == null ? "" : curCompCode).append(";");
			buf.append(curCopyCode == null ? "" : curCopyCode).append(";");
			buf.append(loginDate).append(";").append(result[0][8]).append(";");

			log.debug("DBTime_AcctYear:" + buf);

			// Column 1 becomes acct_year, which the menu branch passes on as the accounting
			// period.
			session.setAttribute("acct_year", result[0][1]);

			return buf.toString();

		} // 修改密码
		else if (subf.equals("passwd")) {
			String name = (String) request.getSession().getAttribute("name");

			// The template's empty tags are filled by replaceAll; end is set to 0 on both result
			// paths.
			String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";

			Connection conn = ConnectionPool.get();
			Vector vt = new Vector();
			vt.addElement(name);
			// Both passwords are MD5-hashed, so the "update_passwd" query receives name, old hash
			// and new hash in that order. Its first cell is returned as the message.
			vt.addElement(Encrypt.Md5(vo.get("old")));
			vt.addElement(Encrypt.Md5(vo.get("new")));
			SQLFetcher sf = new SQLFetcher(conn);
			String[][] result = (String[][]) null;
			try {
				sf.init(SQLComplex.fetch("update_passwd"), vt);
				conn.commit();
			} catch (SQLException ex) {
				log.error("数据库错", ex);

				return xml.replaceAll("<error/>", "<error>数据库错</error>");
			} finally {
				ConnectionPool.release(conn);
			}

			result = sf.getResultAsArray();
			if (result == null) {
				xml = xml.replaceAll("<error/>", "<error>数据库错</error>")
						.replaceAll("<end>2</end>", "<end>0</end>");
			} else {
				xml = xml.replaceAll("<msg/>", "<msg>" + result[0][0]
						+ "</msg>").replaceAll("<end>2</end>", "<end>0</end>");
			}

			return xml;
		}// 设置/获取全局变量
		else if ("GlobalEnv".equalsIgnoreCase(subf)) {
			String compCode = null, copyCode = null;

			String mode = vo.get("mode");
			HttpSession session = request.getSession(false);

			// Only mode "set" writes; any other mode just reads back the current values.
			if ("set".equals(mode)) {
				String empCode = (String) session.getAttribute("empCode");
				String module = vo.get("module");
				String loginDate = vo.get("loginDate");
				compCode = vo.get("CompCode");
				copyCode = vo.get("CopyCode");

				Connection conn = null;
				SQLFetcher sf = null;
				String[][] result = (String[][]) null;
				try {
					// Same query as getsession but with the client's codes; only column 1
					// (acct_year) is used here.
					Vector vt = new Vector();
					vt.addElement(empCode);
					vt.add(loginDate);
					vt.add(module);
					vt.add(compCode);
					vt.add(copyCode);

					conn = ConnectionPool.get();
					sf = new SQLFetcher(conn);
					if("cbcs".equals(ext))
					{
						sf.init(SQLComplex.fetch("DBTime_AcctYear_cbcs"), vt);
					}else
					{
						sf.init(SQLComplex.fetch("DBTime_AcctYear"), vt);
					}
					conn.commit();
					result = sf.getResultAsArray();
				} catch (SQLException ex) {
					log.error("数据库错", ex);

					return "-1";
				} finally {
					ConnectionPool.release(conn);
				}

				session.setAttribute("CompCode", compCode);
				session.setAttribute("CopyCode", copyCode);
				session.setAttribute("acct_year", result[0][1]);

				// The client's loginDate replaces the stored one only when it is non-empty.
				if (vo.get("loginDate") != null
						&& !vo.get("loginDate").equals(""))
					session.setAttribute("loginDate", vo.get("loginDate"));

				// 如果找不到此key值，将会有空指针异常
				try {
					// Keeps the comp code in the ActionSession created at login in step with the
					// session attribute.
					ActionSession as = (ActionSession) session
							.getAttribute(DefaultSessionManager.SESSION_KEY);
					as.setCompCode(compCode);
				} catch (Exception e) {
					// 无需处理
				}

				log.debug("Set session attribute[CompCode:" + compCode
						+ ";CopyCode:" + copyCode + "]");
			}

			// Reply is CompCode;CopyCode;loginDate read back after any set; absent attributes
			// print as "null".
			compCode = (String) session.getAttribute("CompCode");
			copyCode = (String) session.getAttribute("CopyCode");
			return compCode + ";" + copyCode + ";"
					+ (String) session.getAttribute("loginDate");
		} // 获取功能列表
		else {
			String name = request.getSession(false) == null ? null
					: (String) request.getSession(false).getAttribute("name");
			// The menu branch requires a non-blank login name in the session; otherwise it replies
			// "0".
			if (name == null || name.trim().length() == 0) {
				log.info("未登录或超时");

				return "0";
			}

			String module = vo.get("module").trim().toLowerCase();
			// A blank or "undefined" module falls back to the module stored by an earlier menu
			// request.
			if (module.equals("") || module.equals("undefined")) {
				module = (String) request.getSession(false).getAttribute(
						"module");
			}

			log.debug("module:" + module);

			/** 检查模块是否分配了权限 */
			if (!"sys".equals(module)
					&& !Preference.checkModule(request.getSession(), "/"
							+ module)) {
				log.info("软件狗中没有此权限");

				return "4";
			}

			/* 获取上次的帐套信息和会计期间 */
			HttpSession session = request.getSession(false);
			String compCode = (String) session.getAttribute("CompCode");// 上次帐套信息
			String copyCode = (String) session.getAttribute("CopyCode");
			String acctYear = (String) session.getAttribute("acct_year");// 会计期间

			// Storing the module here is what lets getsession detect a module change.
			request.getSession(false).setAttribute("module", module);
			Boolean isAdmin = (Boolean) request.getSession(false)
					.getAttribute("isAdmin");
			// User code "admin" in "sys" gets the sys menu filtered only by CompCode and a single
			// empty permission pair, with no database query.
			if ("sys".equals(module)
					&& "admin".equals(request.getSession(false).getAttribute(
							"userCode"))) {
				Menu menu = new Menu("sys");
				String xml = menu.getMenuxml(compCode);// 获取菜单时带上帐套信息
				PermChecker.addPermToUser(request, new String[][] { { "", "" } });

				return xml;
			}

			/* 只能为 "" */
			if (compCode == null) {
				compCode = "";
			}

			/* 只能为 "" */
			if (copyCode == null) {
				copyCode = "";
			}

			if (acctYear == null) {
				acctYear = "";
			}

			String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";

			Connection conn = null;

			Vector vt = new Vector();
			vt.addElement(name);
			vt.addElement(compCode);
			// For "sys" the copy-code parameter is always empty.
			vt.addElement("sys".equals(module) ? "" : copyCode);
			vt.addElement(module);
			SQLFetcher sf = null;
			String[][] result = (String[][]) null;

			try {
				conn = ConnectionPool.get();

				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch("module"), vt);

				conn.commit();
				result = sf.getResultAsArray();

				// A null result or null first cell gives the "无此权限" message with end 0; otherwise
				// the menu XML is built for the user, codes and year. In both cases addPermToUser
				// receives the result, even when it is null.
				if (result == null || result[0][0] == null) {
					xml = xml.replaceAll("<msg/>", "<msg>无此权限</msg>")
							.replaceAll("<end>2</end>", "<end>0</end>");
				} else {
					Menu menu = new Menu(module);
					xml = menu.getMenuxml(name, compCode, copyCode, acctYear);
				}

				PermChecker.addPermToUser(request, result);
			} catch (SQLException ex) {
				log.error("数据库错", ex);

				return xml.replaceAll("<error/>", "<error>数据库错</error>");
			} finally {
				ConnectionPool.release(conn);
			}

			return xml;
		}
	}
}
