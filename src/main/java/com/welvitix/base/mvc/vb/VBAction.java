/*
 * Serves .vb requests by turning each one into a SQL call and returning the outcome in a fixed GBK
 * XML envelope. execute borrows a pooled connection, wraps the request in MyBaseVO, which derives
 * the call id from the URI and parses the posted XML body, and passes both to exec. exec runs the
 * posted content directly for id "do", otherwise the statement SQLComplex.fetch returns for the id
 * with request and session values as parameters, or, when SQLComplex throws SysException, an exec
 * call to a stored procedure named by the id. Results are committed and spliced into the envelope;
 * errors fill its error element.
 */
package com.welvitix.base.mvc.vb;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.BufferServletRequest;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class VBAction extends Action {
	public final static String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record></record><thead/><tbody></tbody></root>";

	public VBAction() {
		super();
	}

	/**
	 * The connection is released in finally on every path; any SysException, including the one
	 * MyBaseVO throws for a URI without .vb, gets the same re-login message.
	 */
	public String execute(HttpServletRequest request) {
		Connection conn = ConnectionPool.get();
		try {
			BaseVO value = new MyBaseVO(request);
			return exec(value, conn);
		}
		catch (SQLException ex) {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}
		catch(SysException ex){
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>登陆失效，请重新登陆</error>");
		}
		finally {
			ConnectionPool.release(conn);
		}
	}

	public String exec(BaseVO value, Connection conn) throws SQLException {
		String xml = this.xml;
		Vector vt = new Vector();
		SQLFetcher sf = new SQLFetcher(conn);
		sf.setBuildXml(true);
		sf.setBuildRaw(true);
		Preference.getEmpCode(value.getRequest());
		// Id "do" executes the posted content itself as SQL, with no parameters.
		if (value.getID().equals("do")) {
			sf.init(value.getContent(), vt);
		}
		else {
			value.getNames();
			String[] paras = value.getAllValues();
			int _begin = 1, _end = 0, _headRows = 0;
			// Request values become positional parameters in the order getAllValues returns them,
			// before any session values appended below.
			if (paras != null) {
				for (int i = 0; i < paras.length; i++) {
					vt.addElement(paras[i]);
				}
			}
			try {
				// Session values follow in a fixed order (employee code, then unit and copy code,
				// then account year), and the SQL's placeholders must match it.
				if ("true".equals(SQLComplex.fetchOper(value.getID()))) {//当前登陆用户
					vt.addElement(Preference.getEmpCode(value.getRequest()));
				}
				if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {//当前机构
					vt.addElement(Preference.getUnitCode(value.getRequest()));
					vt.addElement(Preference.getCopyCode(value.getRequest()));
				}
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {//当前年份
					vt.addElement(Preference.getAcctYear(value.getRequest()));
				}
				if (value.isTurn() && _begin < _end) {
					sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end, _headRows);
				}
				else {
					sf.init(SQLComplex.fetch(value.getID()), vt);
				}
			}
			catch(SysException e){
				// 未定义SQL时按存储过程调用
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("exec ");
				stringBuffer.append(quoteProcedureName(conn, value.getID()));
				for (int i = 0; i < vt.size(); i++) {
					stringBuffer.append(" ?,");
				}
				// Drops the trailing comma; with no values the call is just exec and the name.
				if(vt.size()>0){
					stringBuffer.deleteCharAt(stringBuffer.length()-1);
				}
				sf.init(stringBuffer.toString(), vt);
			}
			
		}
		// Commit comes before reading results, so changes persist even when the reply carries no
		// rows.
		conn.commit();
		String[][] result = sf.getResultAsArray();
		// No result set: a positive update count or zero columns reports success, otherwise the
		// bare template is returned.
		if (result == null && (sf.getUpdateCount() > 0 || sf.getTotalColumn() < 1)) {
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		}
		else if (result == null) {
			return xml;
		}
		String temp = sf.getBuildedXmlString();
		// Backslashes and $ are escaped because replaceFirst reads its replacement as a regex
		// replacement string, where they mean escapes and group references.
		temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
		return xml.replaceAll("\\\\", "\\\\\\\\").replaceFirst("<tbody></tbody>", temp);
	}

	/**
	 * Quotes each dot-separated part with the driver's identifier quote and doubles embedded
	 * quotes: with " the id dbo.my"p becomes "dbo"."my""p", and a..b becomes "a".."b". Drivers
	 * reporting no quote string are refused.
	 */
	private static String quoteProcedureName(Connection conn, String name) throws SQLException {
		String quote = conn.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().length() == 0) {
			throw new SQLException("非法请求：" + name);
		}
		quote = quote.trim();
		String[] parts = name.split("\\.", -1);
		StringBuffer quoted = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				quoted.append('.');
			}
			if (parts[i].length() > 0) {
				quoted.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
			}
		}
		return quoted.toString();
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to the VBAction that created it.
	 */
	class MyBaseVO extends BaseVO {

		private Logger LOG = Logger.getLogger(BaseVO.class);

		public MyBaseVO(HttpServletRequest request) {
			super();
			this.request = request;
			id = request.getRequestURI();
			LOG.debug("RequestURI:" + id);
			int slash = id.lastIndexOf("/");
			int period = id.lastIndexOf(".vb");
			// The .vb must follow the last slash: /app/list.vb gives id list (list_x with
			// subFunc=x), while /a.vb/b is rejected.
			if ((period >= 0) && (period > slash)) {
				id = id.substring(slash + 1, period);
				if (request.getParameter("subFunc") != null && !request.getParameter("subFunc").trim().equals("")) {
					id = (id + "_" + request.getParameter("subFunc")).trim();

				}
				// Only this exact parameter value sets isTurn; any other value leaves it as BaseVO
				// set it.
				if ("ture".equals(request.getParameter("isTurn"))) {
					isTurn = true;
				}
				readData();
			}
			else {
				throw new SysException("非法请求：" + id);
			}
		}

		protected void readData() {
			ServletInputStream in = null;
			try {
				// When content is already set it is replayed from a buffer, since the request
				// stream can be read only once.
				if (content.equals("")) {
					in = request.getInputStream();
				}
				else {
					in = new BufferServletRequest.BufferServletInputStream(content);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] bytes = new byte[1024];
				int size = in.read(bytes);
				while (size > 0) {
					out.write(bytes, 0, size);
					size = in.read(bytes);
				}
				strXML = new StringBuffer();
				// The body is decoded as UTF-8; the flag-stripped text is what gets parsed and
				// kept in content, while strXML keeps the full body for logging.
				String strTemp = takeOutAdditionFlags(out.toString("UTF-8"), request);
				strXML.append(out.toString("UTF-8"));
				LOG.debug("RequstXML:" + strXML);
				content = strTemp;
				// Only bodies starting with < are parsed; anything else stays in content with no
				// document built.
				if (strTemp.trim().startsWith("<")) {
					parser.parse(new InputSource(new StringReader(strTemp)));
					doc = parser.getDocument();
					String page = get("_current_page");
					if ((page == null) || (page.trim().equals("")))
						return;
					try {
						// Values below 1 become 1, and a non-numeric value leaves _current_page
						// unchanged.
						_current_page = Integer.parseInt(page);
						if (_current_page < 1)
							_current_page = 1;
					}
					catch (Exception e) {
					}
				}
			}
			catch (Exception e) {
			}
			LOG.debug("RequestID:" + id);
		}
	}
}
