/*
 * Stores report-definition XML for any ".viewhigh" URI. It reads five key parameters and runs the
 * BaseVO id's "_del" statement with them. It then splits the XML at "/>" into pieces of about 1900
 * characters and runs the insert statement once per piece, with the keys appended. One commit
 * follows, and the pooled connection is released in finally. SQL failures fill the error
 * placeholder of the reply template.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class repDefineDataSaveAction extends Action {
	public static final String xml = "<?xml version='1.0' encoding='GBK'?>"
			+ "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	public String execute(HttpServletRequest request) {
		String id = request.getRequestURI();
		int slash = id.lastIndexOf("/");
		int period = id.lastIndexOf(".viewhigh");

		if (period >= 0 && period > slash) {
			// The URI segment only gates the request and names it in the exception; statement
			// names come from value.getID().
			id = id.substring(slash + 1, period);
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
		    String acct_year = request.getParameter("acct_year");
			String report_code = request.getParameter("report_code");
			String mod_code = request.getParameter("mod_code");
			
	            BaseVO value = new BaseVO(request);
				Vector vt = new Vector();
				int i = 0;
				String xmlstr=value.getXML();
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);
				vt.addElement(comp_code);
		        vt.addElement(copy_code);
		        vt.addElement(acct_year);
		        vt.addElement(report_code);
		        vt.addElement(mod_code);
				try {
				    sf.init(SQLComplex.fetch(value.getID()+"_del"), vt);
				        // There is no single-statement path here: short XML still goes through
				        // splitVector, so "<root><a/></root>" becomes one piece
				        // "<root><a/></root>".
				        Vector mvt = splitVector(xmlstr, "record", 1900);
				        for (int j = 0; j < mvt.size(); j++) {
				            Vector vt1 = (Vector) mvt.elementAt(j);
				            // The XML piece stays first, so the insert statement's first parameter
				            // is the XML and the next five are these keys in this order.
				            vt1.addElement(comp_code);
				            vt1.addElement(copy_code);
				            vt1.addElement(acct_year);
				            vt1.addElement(report_code);
				            vt1.addElement(mod_code);

				            sf.init(SQLComplex.fetch(value.getID()), vt1);
				        }
				        if (sf.getUpdateCount() > 0)
				            i++;
					conn.commit();
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				} catch (SQLException ex) {
					return xml.replaceAll("<error/>", SQLUtils
							.convertSQLException(ex));
				} finally {
					ConnectionPool.release(conn);
				}
			

		}
		throw new SysException("非法请求：" + id);

	}
	/**
	 * Underscore-prefixed columns form a pk element under their name without the underscore, and
	 * all other columns become td cells in order; a null table gives an empty tbody.
	 */
	public static String assemble(String[] names, String[][] data) {
		if (data == null)
			return "<tbody></tbody>";
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < data.length; i++) {
			sb.append("<tr>");
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			for (int j = 0; j < names.length; j++) {
				if (names[j] == null || names[j].length() <= 0)
					continue;
				if (names[j].charAt(0) != '_')
					continue;
				sb1.append("<").append(names[j].substring(1)).append(">")
						.append(data[i][j]).append("</").append(
								names[j].substring(1)).append(">");
			}
			sb1.append("</pk>");
			// 9 is the length of "<pk></pk>", the value with no key columns.
			if (sb1.length() > 9)
				sb.append(sb1);
			for (int j = 0; j < data[i].length; j++) {
				if (names[j] == null || names[j].length() <= 0)
					sb.append("<td>").append(data[i][j]).append("</td>");
				else if (names[j].charAt(0) == '_')
					continue;
				else
					sb.append("<td>").append(data[i][j]).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}
	/**
	 * Cuts the XML inside its root into pieces ending at "/>", each within strlen characters
	 * unless the window holds no "/>". The first piece keeps the original root start, and later
	 * ones are marked with <continue>true</continue>. If any step throws, the message is printed
	 * and null is returned.
	 */
	private static Vector splitVector(String strxml, String para,int strlen) {
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;   //一个record的结束位置
		int L = para.length();  //要解析字符的长度
		int endi = 0;           //截取字符的结束位置
		int start = 0;       //数组的index
		try {
			String newstr=strxml.substring(6);
			newstr=newstr.substring(0,newstr.length()-7);
			while (i < newstr.length()-1) {
				if ((i + strlen) > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				String substr = newstr.substring(i, endi);
				j = substr.lastIndexOf("/>");
				if (j < 0) {
					substr = newstr.substring(i);
					j = substr.indexOf("/>");
					if (j < 0) {
						j = substr.length() - 2;
					}
				}
				i += (j + 2);
				String elemstr = substr.substring(0, j + 2);
				if (start <= 0) {
					Vector vt = new Vector();
					//区分<root>与带属性的<root ...>
					if (strxml.charAt(5) == '>') {
						vt.addElement("<root>" + elemstr + "</root>");
					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}

					realvt.addElement(vt);
				} else {
					Vector vt = new Vector();
					vt.addElement("<root><continue>true</continue>" + elemstr + "</root>");
					realvt.addElement(vt);
				}
				start++;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		return realvt;
	}
}
