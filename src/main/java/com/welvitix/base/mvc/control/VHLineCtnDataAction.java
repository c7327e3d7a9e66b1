/*
 * Serves data queries as XML. Each POSTed XML body names a user and password, an SQL id and the
 * query's parameters. The user is checked against sys_user by MD5 hash, the SQL text is looked up
 * by id, and session values are appended to the parameters. The query runs on a pooled connection,
 * and the rows are returned as <r>/<c> elements inside a <root> that also carries an <error>
 * element. The shared static SqlDefineStore is fetched lazily on the first request and refreshed
 * before each call to execute.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.sql.SqlDefineStore;
import com.welvitix.base.util.Encrypt;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.ExceptionUtil;
import com.welvitix.core.utils.WebUtils;
import com.welvitix.core.utils.XmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * <p>Description:行业中心通用读取数据</p>
 */
public class VHLineCtnDataAction extends HttpServlet {
	private static Logger log = Logger.getLogger(VHLineCtnDataAction.class);
	private static final String TRUE_STRING = "true";
	private Connection conn = null;
	private String xml = null;
	static SqlDefineStore _sqlDefineStore = null;

	/**
	 * Two paths reach the client: a fixed error document while the store is initializing, or
	 * whatever execute returns.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		
		if (_sqlDefineStore == null) 
			_sqlDefineStore = ActionServlet.getSqlDefineStore(getServletContext());

		if (_sqlDefineStore.isInitializing()) {
			response.setContentType("text/xml; charset=GBK");
			response.getWriter().println("<?xml version='1.0' encoding='GBK'?><root><error>系统正在初化,请稍后尝试!</error></root>");
			return;
		}
		
		// Runs on every served request, after the initializing check and before execute.
		_sqlDefineStore.refresh();
		
		response.setContentType("text/xml; charset=GBK");

		PrintWriter out = response.getWriter();
		out.println(execute(request));
		out.close();
	}

	/**
	 * 业务执行
	 * @param request HttpServletRequest
	 * @return String
	 */
	public String execute(HttpServletRequest request) {
		// Every reply is made from this template by string replacement: an error message goes into
		// <error/>, or rows go into <data></data>.
		xml = "<?xml version='1.0' encoding='GBK'?><root><error/><data></data></root>";
		String userInfo = null;
		String sqlID = null;
		String sql = null;

		// Trace for the body <q><a>u/p</a><b>Q1</b><c>5</c></q>: vt starts as [u/p, Q1, 5],
		// becomes [u/p, 5] after the remove, and [u, 5] after the set below. So the validated user
		// name is always bound to the first placeholder.
		Vector vt = parseValues(request);
		if (vt.size() > 0) 
			userInfo = (String) vt.get(0);
		if (vt.size() > 1) {
			sqlID = (String) vt.get(1);
			sql = SQLComplex.fetch(sqlID);
			vt.remove(1);
		}

		// Credentials are checked before the SQL lookup result, so a bad login hides whether the
		// SQL id exists. An empty vt (from a failed parse) also ends here, because userInfo stays
		// null.
		String val = purviewValidate(userInfo);

		if (val == null)
			return xml.replaceAll("<error/>", "<error>用户名或密码不正确!</error>");

		if ( sql == null || sql.equals("") ) return xml.replaceAll("<error/>", "<error>用户没有操作权限!</error>");

		//用验证结果代替传进来的第一个参数
		vt.set(0, val);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		
		// Session values are appended after the request parameters, so they bind to the last
		// placeholders of the SQL.
		addSessionParam(sqlID, vt, request);	//将session参数加入

		try {
			sf.init(sql, vt);
			conn.commit();
			String[][] result = sf.getResultAsArray();
			// Both checks return the unchanged template, so updates and queries with no rows give
			// an empty <data></data>.
			if (result == null && (sf.getUpdateCount() > 0 || sf.getTotalColumn() < 1))
				return xml;
			if (result == null)
				return xml;

			String temp = VHLineCtnDataAction.assemble(sf.getAllColumnName(), result);		//产生组合的data串
			// Escapes $ and \ in the row text so that replaceAll inserts it literally instead of
			// reading group references.
			temp = Matcher.quoteReplacement(temp);
			return xml.replaceAll("<data></data>", temp);
		} catch (SQLException e) {
			log.debug(SQLUtils.convertSQLException(e));
			// The SQL error detail is only logged at debug level; the client sees the SQL id and a
			// generic message.
			return xml.replaceAll("<error/>", "<error>" + "没有" + sqlID + "操作或请求参数不正确!</error>");
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * 将请求过来的对象转化成参数向量
	 * @param request 请求对象
	 * @return 参数向量
	 */
	private Vector parseValues(HttpServletRequest request) {
		// Any parse or read failure is logged and yields an empty vector rather than an exception.
		Vector result = new Vector();
		try {
			String xml = WebUtils.getContentFromRequest(request);
			DOMParser parser = new DOMParser();
			// Turns off external entities and external DTD loading, so parsing the body fetches
			// nothing outside the request.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xml)));
			Document dom = parser.getDocument();

			Element root = dom.getDocumentElement();
			Node child = root.getFirstChild();

			int index = 0;
			while (child != null) {
				// Only element children of the root become parameters, so whitespace text between
				// them is skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE)
					result.add(parseValue((Element) child));
				child = child.getNextSibling();
				index++;
			}
		} catch (Exception ex) {
			log.error("Get request data failed：" + ExceptionUtil.stackTraceToString(ex));
		}
		return result;
	}

	/**
	 * 将向量里的值解析出来
	 * @param elem 元素对象
	 * @return 元素字符串
	 */
	private String parseValue(Element elem) {
		// Text and CDATA content are appended raw, with CDATA unwrapped, while nested elements are
		// rebuilt as markup. Example: <p> <x a="1">t</x> </p> gives <x a="1">t</x> after the trim.
		StringBuffer sb = new StringBuffer();
		Node child = elem.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				doParseElement((Element) child, sb);
			else if (child.getNodeType() == Node.TEXT_NODE)
				sb.append(child.getNodeValue());
			else if (child.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(child.getNodeValue());
			child = child.getNextSibling();
		}
		return sb.toString().trim();
	}

	/**
	 * 转换元素对象
	 * @param elem 元素对象
	 * @param sb 转换后的元素字符串
	 */
	private void doParseElement(Element elem, StringBuffer sb) {
		// Unlike parseValue, this rewraps CDATA in <![CDATA[...]]>, and attribute values are
		// escaped through XmlUtils.
		sb.append("<").append(elem.getTagName()); //tagName includes the namespace prefix,元素标签名包括了前缀

		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			sb.append(" ").append(attr.getNodeName()).append("=\"");
			sb.append(XmlUtils.xmlEscape(attr.getNodeValue())).append("\"");
		}
		sb.append(">");
		Node child = elem.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				doParseElement((Element) child, sb);
			else if (child.getNodeType() == Node.TEXT_NODE)
				sb.append(child.getNodeValue());
			else if (child.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append("<![CDATA[").append(child.getNodeValue()).append("]]>");
			child = child.getNextSibling();
		}
		sb.append("</").append(elem.getTagName()).append(">");
	}

	/**
	 * 产生组合data串
	 * @param names 字段名
	 * @param data 数据
	 * @return 返回的data串
	 */
	public static String assemble(String[] names, String[][] data) {
		// Column names and cells are matched by index, so names needs at least as many entries as
		// each row. Columns named with a leading '_' are left out. Example: names [ID,_KEY,NAME]
		// with row [1,k,a&b] gives <r><c>1</c><c>a&amp;b</c></r>.
		if (data == null)
			return "<data></data>";

		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		for (int i = 0; i < data.length; i++) {
			sb.append("<r>");
			for (int j = 0; j < data[i].length; j++) {
				if (names[j] == null || names[j].length() <= 0 || names[j].charAt(0) != '_')
					sb.append("<c>").append(encodeXmlChar(data[i][j])).append("</c>");
			}
			sb.append("</r>");
		}
		sb.append("</data>");

		return sb.toString();
	}

	/**
	 * 判断是否需要将当前用户代码，单位代码，折算币别，账套年度几项加入参数
	 * @param sqlId SQL的ID
	 * @param vt 传进SQL的参数列表
	 * @param request HTTP请求
	 */
	private static void addSessionParam(String sqlId, Vector vt, HttpServletRequest request) {
		// Each flag counts only when it is exactly "true". The append order is fixed (employee
		// code, then unit and copy code, then account year), and the SQL placeholders must follow
		// it.
		if (TRUE_STRING.equals(SQLComplex.fetchOper(sqlId)))
			vt.addElement(Preference.getEmpCode(request));
		if (TRUE_STRING.equals(SQLComplex.fetchUnit(sqlId))) {
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if (TRUE_STRING.equals(SQLComplex.fetchAcctYear(sqlId)))
			vt.addElement(Preference.getAcctYear(request));
	}

	/**
	 * 校验用户名和密码
	 * @param userInfo	"用户名/密码"格式的用户信息
	 * @return	校验通过返回用户名,信息不完整、密码错误或用户不存在返回null
	 */
	private String purviewValidate(String userInfo) {
		// Needs exactly two parts. "a/b/c" is rejected. "a/" splits to [a] (trailing empties
		// dropped) and is rejected. "/b" passes here but fails the empty-name check below.
		if (userInfo == null || userInfo.equals("") || userInfo.split("/").length != 2)
			return null;
		String user_name = userInfo.split("/")[0];
		String user_password = userInfo.split("/")[1];

		if (user_name == null || user_name.equals("") || user_password == null || user_password.equals(""))
			return null;

		String[][] result = (String[][]) null;
		SQLFetcher sf = null;
		String sql = "select user_code,password from sys_user where user_code=?";
		Vector v1 = new Vector(2);
		v1.add(user_name);
		Connection conn = null;
		try {
			conn = ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(sql, v1);
			conn.commit();
		} catch (SQLException ex) {
			log.error("数据库错：", ex);

		} finally {
			ConnectionPool.release(conn);
		}

		// Read after the connection is released. Only the first row is used, and its second column
		// is the stored hash.
		result = sf.getResultAsArray();
		if (result == null || result.length == 0)
			return null;
		// The stored password must equal the MD5 from Encrypt of the submitted password.
		if (!result[0][1].equals(Encrypt.Md5(user_password)) )
			return null;

		return user_name;
	}	 

	private static String encodeXmlChar(String str) {
		// & is replaced first so that the entities added by later replacements are not escaped
		// again.
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
}
