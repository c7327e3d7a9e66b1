/*
 * Handles two request IDs for the EDI voucher maintenance screen and throws a SysException for any
 * other. The plain select is passed to BaseRO.exec. The append select runs the query registered
 * under its ID with one bound parameter. It turns the returned rows into XML table rows and fits
 * them to the row heights and column widths sent with the request. The result replaces the empty
 * tbody placeholder in a fixed XML skeleton, and every value placed into markup goes through
 * escapeAttr.
 */
package com.welvitix.hbos.acct.vouch.edi.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class EDILogAction extends Action {

	public EDILogAction() {
	}

	public String execute(HttpServletRequest request) {
		String strXml = null;
		BaseVO vo = new BaseVO(request);
		if ("acctVouchEDIMaintain_select".equals(vo.getID())) {
			strXml = BaseRO.exec(vo);
			return strXml;
		} else if ("acctVouchEDIMaintain_select_append".equals(vo.getID())) {
			// This skeleton is returned unchanged when the query gives no rows; its
			// "<tbody></tbody>" text is the placeholder swapped out at the end, so the two strings
			// must stay identical.
			strXml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
			// Request values by position: the first is the query parameter, the second the
			// semicolon-separated row heights, the third the semicolon-separated column widths.
			String[] paras = vo.getAllValues();
			Vector vt = new Vector();
			vt.addElement(paras[0]);
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try {
				String[] rows = paras[1].split(";");
				String[] cols = paras[2].split(";");
				sf.init(SQLComplex.fetch(vo.getID()), vt);
				String[][] result = sf.getResultAsArray();
				if (result == null) {
					return strXml;
				}
				StringBuffer colgroup = new StringBuffer();
				StringBuffer tbody = new StringBuffer();
				colgroup.append("<colgroup>");
				for (int i = 0; i < cols.length; i++) {
					colgroup.append("<col style='width:").append(escapeAttr(cols[i])).append("'></col>");
				}
				colgroup.append("</colgroup>");
				tbody.append("<tbody>");

				for (int i = 0; i < result.length; i++) {
					// Heights apply by index, so with two heights and five result rows only the
					// first two rows get a style.
					if (i < rows.length) {
						tbody.append("<tr style='height:" + escapeAttr(rows[i]) + ";'>");
					} else {
						tbody.append("<tr>");
					}

					// each cell occupies four columns: text, rowspan, colspan, style
					for (int j = 0; j < result[i].length; j += 4) {
						// The result width must be a multiple of four, or the last group reads
						// past the end of the row.
						tbody.append("<td").append(" rowspan='").append(escapeAttr(result[i][j + 1])).append("'");
						tbody.append(" colspan='").append(escapeAttr(result[i][j + 2])).append("'");
						tbody.append(" style='").append(escapeAttr(result[i][j + 3])).append("'>");
						tbody.append(escapeAttr(result[i][j]));
						tbody.append("</td>");
					}
					tbody.append("</tr>");
				}
				tbody.append("</tbody>");
				conn.commit();
				// The colgroup goes in front of the tbody in the replacement, so the widths come
				// before the rows in the output.
				return strXml.replace("<tbody></tbody>", colgroup.append(tbody).toString());
			} catch (SQLException ex) {
				return strXml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else {
			throw new SysException("此业务分支：" + vo.getID() + "未能处理");
		}
	}

	/**
	 * Replaces the five XML special characters with entities so a value can sit inside a
	 * single-quoted attribute or in element text; null is returned as is, and StringBuffer.append
	 * then writes it as the text "null".
	 */
	private static String escapeAttr(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
