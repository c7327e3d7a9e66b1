/*
 * Renders two side-by-side HTML tables for bank reconciliation straight to the response: a left
 * panel and a right panel, each built from its own query. Each row carries a checkbox whose value
 * holds the row's hidden key fields. execute collects the request's bind values into the shared
 * fields, then calls output with type "1" and then "2". output runs the SQL registered under the
 * request ID plus that type and writes the headers and rows. The order matters, because the left
 * panel's closing markup opens the cell and table that the right panel fills and closes.
 */
package com.welvitix.hbos.acct.bank;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcherForRS;
import com.welvitix.base.util.SQLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SelectAction2 extends Action {
	String type;
	BaseVO value;
	int _begin;
	int _end;
	int _headRows = 0;
	/**
	 * Bind values for both queries, in request order, excluding the four control parameters.
	 */
	Vector vt;

	private static Logger LOG = Logger.getLogger(BaseVO.class);

	@Override
	public String execute(HttpServletRequest request) {
		type = request.getParameter("type");
		try {
			value = new BaseVO(request);
			String[] name = value.getNames();
			String[] paras = value.getAllValues();
			// When the request omits _begin or _end they stay 1 and 0. A non-integer value makes
			// parseInt throw NumberFormatException, which the IOException handler does not catch.
			_begin = 1;
			_end = 0;
			vt = new Vector();
			// Names and values are paired by index, so each kept value is passed to the query in
			// the order it appears in the request.
			for (int i = 0; i < paras.length; i++) {
				if ("_begin".equals(name[i])) {
					_begin = Integer.parseInt(paras[i]);
				} else if ("_end".equals(name[i])) {
					_end = Integer.parseInt(paras[i]);
				} else if ("_headRows".equals(name[i])) {
					_headRows = Integer.parseInt(paras[i]);
				} else if (!"_ActiveHeads".equals(name[i])) {
					vt.addElement(paras[i]);
				}
			}
			// Set once, before either output call, because both calls write to the same response
			// writer.
			ActionServlet.getResponse(request).setContentType(
					"text/html; charset=GBK");
			// The requested type is replaced here: the left panel is always written first, then
			// the right panel.
			type = "1";
			output(request, ActionServlet.getResponse(request));
			type = "2";
			output(request, ActionServlet.getResponse(request));
        } catch (IOException e) {
            //ignore it
        }
		return "self_output";
	}

	private void output(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String msg = xml;
		PrintWriter out = response.getWriter();
		// Each call takes its own pooled connection and statement, and the finally block releases
		// them whatever happens.
		Connection conn = ConnectionPool.get();
		SQLFetcherForRS sf = new SQLFetcherForRS(conn);
		try {
			// The SQL key is the request ID with the type appended. For example, an ID of Q gives
			// Q1 for the left panel and Q2 for the right.
			sf.init(SQLComplex.fetch(value.getID() + type), vt);
			ResultSet result = sf.getResultSet();
			StringBuffer TableStr = new StringBuffer();
			// Column 1 of the first row decides whether the checkbox column is visible. It stays
			// "0", which hides that column, when the query returns no rows.
			String Branch = "0";
			if (type.equalsIgnoreCase("1")) {
				TableStr
						.append("<TABLE height='100%' style=\"BORDER-RIGHT: 1px inset; BORDER-TOP: 1px inset; BORDER-LEFT: 1px inset; BORDER-BOTTOM: 1px inset; BACKGROUND-COLOR: #f6f6f6\" width=\"100%\">");
				TableStr
						.append("<TBODY><TR height=\"100%\" width='100%'><TD width='49%' vAlign=top><TABLE width='100%' height='100%'><TBODY><TR height='2%'><TD class=checkTable ><B id=_checkLeftTitle_f6f5>银行对账单</B></TD></TR>");
				TableStr
						.append("<TR ><TD width=\"100%\" height='98%'><DIV id=_check1 style=\"position:absolute;height:100%;width:100%;PADDING-RIGHT: 0px; PADDING-LEFT: 0px; SCROLLBAR-FACE-COLOR: #f2f2f2; PADDING-BOTTOM: 0px; SCROLLBAR-HIGHLIGHT-COLOR: #999999; OVERFLOW: auto; SCROLLBAR-SHADOW-COLOR: #999999; SCROLLBAR-3DLIGHT-COLOR: #ffffff; SCROLLBAR-ARROW-COLOR: #999999; PADDING-TOP: 0px; SCROLLBAR-TRACK-COLOR: #ffffff; SCROLLBAR-DARKSHADOW-COLOR: #ffffff\">");
				TableStr
						.append("<TABLE class=mainTable_acc borderColor=#292954 width=\"100%\" border=1>");
				TableStr
						.append("<THEAD><TR class=mainHead_acc noWrap=\"true\">");
				// Peek at the first row for the flag, then rewind with beforeFirst so the row loop
				// below still sees that row; this needs a scrollable result set.
				if (result.next()) {
					Branch = changeNULL(result, 1);
					if (Branch.equalsIgnoreCase("0")) {
						TableStr
								.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
					} else {
						TableStr
								.append("<TH noWrap='true'>对账</TH>");
					}
					result.beforeFirst();
				} else {
					TableStr
							.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
				}
				TableStr
						.append("<TH noWrap>日期</TH><TH noWrap>结算方式</TH>");
				TableStr
						.append("<TH noWrap>票据号</TH><TH noWrap>摘要</TH><TH noWrap>借方金额</TH><TH noWrap>贷方金额</TH><TH noWrap>序号</TH></TR></THEAD>");

			} else {
				// The right panel starts with a TBODY row rather than an outer table because it is
				// written into the cell and table that the left panel's closing markup opened.
				TableStr
						.append("<TBODY><TR height='2%'><TD class=checkTable width=\"100%\"><B id=_checkRightTitle_f7f8>银行账</B></TD></TR>");
				TableStr
						.append("<TR ><TD width=\"100%\" height='98%'><DIV  id=_check2 style=\"position:absolute;height:100%;width:100%;PADDING-RIGHT: 0px; PADDING-LEFT: 0px; SCROLLBAR-FACE-COLOR: #f2f2f2; PADDING-BOTTOM: 0px; SCROLLBAR-HIGHLIGHT-COLOR: #999999; OVERFLOW: auto; SCROLLBAR-SHADOW-COLOR: #999999; SCROLLBAR-3DLIGHT-COLOR: #ffffff; SCROLLBAR-ARROW-COLOR: #999999; PADDING-TOP: 0px; SCROLLBAR-TRACK-COLOR: #ffffff; SCROLLBAR-DARKSHADOW-COLOR: #ffffff\">");
				TableStr
						.append("<TABLE class=mainTable_acc borderColor=#292954 width=\"100%\" border=1>");
				TableStr
						.append("<THEAD><TR class=mainHead_acc noWrap=\"true\">");
				// Same first-row flag check and rewind as the left panel.
				if (result.next()) {
					Branch = changeNULL(result, 1);
					if (Branch.equalsIgnoreCase("0")) {
						TableStr
								.append("<th noWrap='true' style=\"display:none\">对账</th>");
					} else {
						TableStr
								.append("<TH noWrap='true'>对账</TH>");
					}
					result.beforeFirst();
				} else {
					TableStr
							.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
				}
				TableStr
						.append("<TH noWrap>日期</TH>" + "<TH noWrap>结算方式</TH>"
								+ "<TH noWrap>票据号</TH>");
				TableStr
						.append("\t<TH noWrap>凭证号</TH><TH noWrap>摘要</TH>");
				TableStr
						.append("<TH noWrap>借方金额</TH><TH noWrap>贷方金额</TH>"
								+ "<TH noWrap>序号</TH></TR></THEAD>");
			}
			if (result == null) {
				TableStr
						.append("<TBODY></TBODY></TABLE></DIV></TD></TR></TBODY></TABLE></TD></TR>");
				TableStr
						.append("<TR height=\"2%\"><TD></TD></TR><TR vAlign=top height=\"49%\"><TD><TABLE width='100%' height='100%'>");
				out.print(TableStr);
				return;
			}
			// The headers are flushed before the rows so that each row can be printed as soon as
			// it is read.
			TableStr.append("<TBODY>");
			out.print(TableStr);
			int ii = 0;
			while (result.next()) {
				out.print("<TR>");
				StringBuffer sb1 = new StringBuffer();
				StringBuffer sb2 = new StringBuffer();
				String[] columnNames = sf.getAllColumnName();
				// columns whose name starts with '_' are carried as escaped tags in the checkbox value
				for (int j = 0; j < columnNames.length; j++) {
					if (columnNames[j] != null && columnNames[j].length() > 0
							&& columnNames[j].charAt(0) == '_') {
						sb2.append("&lt;");
						sb2.append(columnNames[j].substring(1));
						sb2.append("&gt;");
						sb2.append(changeNULL(result, j + 1));
						sb2.append("&lt;/");
						sb2.append(columnNames[j].substring(1));
						sb2.append("&gt;");
					}
				}
				// The checkbox value holds the underscore-column tags. Its checked state comes
				// from column 2 for the left panel and column 3 for the right, where "1" (or a
				// true BIT) means checked.
				if (type.equalsIgnoreCase("1")) {
					sb1.append("<TD align='center'");
					if (Branch.equalsIgnoreCase("0")) {
						sb1.append(" style='DISPLAY:NONE' ");
					}
					sb1
							.append("><INPUT type='checkbox' onclick='ctnCheckBoxOnClick(this,1);' TABINDEX='-1' style='font-size:8px;' ");
					sb1.append(" value='" + sb2.toString() + "' ");
					if (changeNULL(result, 2).equalsIgnoreCase("1")) {
						sb1.append("checked");
					}
					sb1.append("></TD>");
				} else {
					sb1.append("<TD align='center'");
					if (Branch.equalsIgnoreCase("0")) {
						sb1.append(" style='DISPLAY:NONE' ");
					}
					sb1
							.append("><INPUT type='checkbox' onclick='ctnCheckBoxOnClick(this,2);' TABINDEX='-1' style='font-size:8px;' ");
					sb1.append(" value='" + sb2.toString() + "' ");
					if (changeNULL(result, 3).equalsIgnoreCase("1")) {
						sb1.append("checked");
					}
					sb1.append("></TD>");

				}
				out.print(sb1);
				sb1 = new StringBuffer();
				// The switch uses zero-based positions, while changeNULL takes JDBC's one-based
				// index, hence j + 1. The left panel does not show positions 0 and 1, the flag and
				// the check state.
				if (type.equalsIgnoreCase("1")) {
					for (int j = 0; j < columnNames.length; j++) {

						// Underscore columns already went into the checkbox value, so they get no
						// cell of their own.
						if (columnNames[j].length() > 0
								&& (columnNames[j] == null
								|| columnNames[j].charAt(0) == '_')) {
							continue;
						}
						switch (j) {
						case 0:
						case 1:
							break;
						case 6:
						case 7:
							sb1.append("<TD noWrap='true' align='RIGHT'>");
							// Amounts render with grouping and two decimals, e.g. 1234.5 becomes
							// 1,234.50; an empty value gives a blank cell, and a non-numeric value
							// makes parseDouble throw NumberFormatException, which is not caught here.
							DecimalFormat df = new DecimalFormat("#,##0.00");
							String amt = changeNULL(result, j + 1);
							sb1.append(amt.length() == 0 ? "" : df.format(Double
									.parseDouble(amt)));
							sb1.append("</TD>");
							break;
						// At position 9 a value of "0" shows as a blank cell instead of the digit.
						case 9:
							if (changeNULL(result, j + 1)
									.equalsIgnoreCase("0")) {
								sb1.append("<TD noWrap='true'> </TD>");
							} else {
								sb1.append("<TD noWrap='true' align='LEFT'>").append(changeNULL(result, j + 1));
								sb1.append("</TD>");
							}
							break;
						default: {
							sb1.append("<TD noWrap='true' align='LEFT'>").append(changeNULL(result, j + 1));
							sb1.append("</TD>");
							break;
						}
						}
					}
				} else {
					for (int j = 0; j < columnNames.length; j++) {

						if (columnNames[j].length() > 0
								&& (columnNames[j] == null
								|| columnNames[j].charAt(0) == '_')) {
							continue;
						}
						// The right panel hides three positions: the flag, column 2 (whose value
						// is also the voucher ID for the link below) and the check state in column
						// 3.
						switch (j) {
						case 0:
						case 1:
						case 2:
							break;
						case 6:
							// An empty value at position 6 gives a blank cell. Otherwise the value
							// becomes a link that opens the voucher dialog with the ID from column
							// 2 and an edit mask of +.
							if (changeNULL(result, j + 1).equalsIgnoreCase("")) {
								sb1.append("<TD noWrap='true'> </TD>");
								
							}
							else{
							sb1.append("<TD noWrap='true'>");
							sb1
									.append("<A href='#' onclick='javascript:openVouchDlg(\"<vouch_id>"
											+ escapeJsString(changeNULL(result, 2))
											+ "</vouch_id><edit_mask>+</edit_mask>\")'>");
							sb1.append(changeNULL(result, j + 1)).append("</A>");
							sb1.append("</TD>");
							}
							break;
						case 8:
						case 9:
							sb1.append("<TD  noWrap='true' align='RIGHT'>");
							// Amounts at positions 8 and 9 follow the same format and parsing
							// rules as the left panel's amounts.
							DecimalFormat df = new DecimalFormat("#,##0.00");
							String amt = changeNULL(result, j + 1);
							sb1.append(amt.length() == 0 ? "" : df.format(Double
									.parseDouble(amt)));
							sb1.append("</TD>");
							break;
						// At position 11 a value of "0" shows as a blank cell, as position 9 does
						// in the left panel.
						case 11:
							if (changeNULL(result, j + 1)
									.equalsIgnoreCase("0")) {

								sb1.append("<TD noWrap='true'> </TD>");
							} else {
								sb1.append("<TD  noWrap='true' align='LEFT'>").append(changeNULL(result, j + 1));
								sb1.append("</TD>");
							}
							break;
						default: {
							sb1
									.append("<TD  noWrap='true' align='LEFT'>")
									.append(changeNULL(result, j + 1));
							sb1.append("</TD>");
							break;
						}
						}
					}
				}
				sb1.append("</TR>");
				out.print(sb1);
				ii++;
			}
			// The left panel closes its own cell and opens the right-hand cell and table, left
			// open for the type-2 call. The right panel closes only its own markup.
			if(type.equalsIgnoreCase("1")){
				out.print("</TBODY></TABLE></DIV></TD></TR></TBODY></TABLE></TD><TD width='50%' valign='top'><TABLE width='100%' height='100%'>");
			}else{
				out.print("</TBODY></TABLE></DIV></TD></TR></TBODY></TABLE>");
			}
			// Commits before the finally block returns the connection to the pool.
			conn.commit();
		} catch (SQLException ex) {
			// On a database error the converted message and a closing XML fragment are printed in
			// place of the rest of the table, so any markup already sent stays open.
			msg = SQLUtils.convertSQLException(ex)
					+ "<msg/><record><total/></record><tbody/></root>";
			out.print(msg);
		} finally {
			sf.closePs();
			ConnectionPool.release(conn);
		}
	}

	/**
	 * Returns a column as display text. Null becomes an empty string, a BIT column becomes "1" for
	 * true and "0" otherwise, and any other value is HTML-escaped. A SQLException also yields an
	 * empty string.
	 */
	private String changeNULL(ResultSet rs, int columnIndex) {
		try {
			java.lang.Object _old = rs.getObject(columnIndex);
			String endString = "";
			if (_old == null) {
				endString = "";
			} else {
				if (rs.getMetaData().getColumnType(columnIndex) == java.sql.Types.BIT) {
					endString = String.valueOf(_old
							.equals(new Boolean("true")) ? new Byte("1")
							: new Byte("0"));
				} else {
					// & is replaced first so the entities added by the later replacements are not
					// escaped again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
					endString = String.valueOf(_old).replaceAll("&", "&amp;")
							.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
							.replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
				}
			}
			return endString;
		} catch (SQLException e) {
			return "";
		}
	}

	/**
	 * Works on text that changeNULL already escaped. For example, a"b arrives as a&quot;b and
	 * leaves as a\&quot;b, which the browser decodes in the onclick attribute to a\"b, keeping the
	 * JavaScript string intact. Backslashes are doubled first; reversing the order would double
	 * the backslash just added before &quot;.
	 */
	private String escapeJsString(String s) {
		return s.replace("\\", "\\\\").replace("&quot;", "\\&quot;");
	}
}
