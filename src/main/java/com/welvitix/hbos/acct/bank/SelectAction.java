/*
 * Builds the bank reconciliation screen as one HTML fragment written straight to the response.
 * execute parses the request into the shared fields type, value and params, then calls output
 * twice: type "1" for the bank statement side and type "2" for the bank ledger side. output reads
 * those fields to pick the query and the layout, and streams a header row plus one row per record.
 * The first call leaves an outer table open that the second call fills and closes, so the markup
 * is only well formed in that order. changeNULL turns every cell value into escaped text.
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
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Per-request state lives in instance fields: execute sets them and output reads them, so output
 * must not run before execute has filled value and params.
 */
public class SelectAction extends Action {
	String type;//取数据的类型

	BaseVO value; //需要根据VO里的查询sql文查数据

	int _begin;//取数据时的开始记录数

	int _end;//取数据时的终止记录数

	int _headRows = 0;//头部标题的行数，可忽略

	/**
	 * Holds the request values other than _begin, _end, _headRows and _ActiveHeads, in the order
	 * BaseVO returns them, and is passed unchanged as the bind values of both queries.
	 */
	Vector params;

	private static Logger LOG = Logger.getLogger(BaseVO.class);
	
	@Override
	public String execute(HttpServletRequest request) {
		type = request.getParameter("type");
		try {
			value = new BaseVO(request);
			
			// names and paras are read as parallel arrays, so the loop indexes both with the same
			// i.
			String[] names = value.getNames();
			String[] paras = value.getAllValues();

			// _begin and _end are reset on every request, but _headRows keeps its previous value
			// unless the request sends one.
			_begin = 1;
			_end = 0;

			params = new Vector();
			for (int i = 0; i < paras.length; i++) {
				// Paging and layout parameters are parsed and kept out of params, and _ActiveHeads
				// is dropped. Every other value becomes a bind parameter, so its position among
				// the request values decides which SQL placeholder it fills.
				if ("_begin".equals(names[i])) {
					_begin = Integer.parseInt(paras[i]);
				} else if ("_end".equals(names[i])) {
					_end = Integer.parseInt(paras[i]);
				} else if ("_headRows".equals(names[i])) {
					_headRows = Integer.parseInt(paras[i]);
				} else if ("_ActiveHeads".equals(names[i])) {
				} else {
					params.addElement(paras[i]);
				}
			}
			// The charset is set before output calls getWriter, so the Chinese headers are encoded
			// as GBK.
			ActionServlet.getResponse(request).setContentType("text/html; charset=GBK");
			// The type read from the request is replaced here, so both halves are always written:
			// statement first, then ledger, into the same response.
			type = "1";
			output(request, ActionServlet.getResponse(request));
			type = "2";
			output(request, ActionServlet.getResponse(request));
		} catch (IOException e) {
			
		}
		return "self_output";
	}

	private  void output(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String xml = "<?xml version='1.0' encoding='GBK'?>"
				+ "<root>"
				+ "<msg/>"
				+ "<error/>"
				+ "<record>"
				+ "<total/>"
				+ "</record>"
				+ "<activeHead/>"
				+ "<thead/>"
				+ "<tbody></tbody>"
				+ "</root>";
		PrintWriter out = response.getWriter();
		// 连接数据库
		Connection conn = ConnectionPool.get();
		SQLFetcherForRS fetcher = new SQLFetcherForRS(conn);
		try {
			// The query key is the VO's ID with type appended. For example, an ID of ACC gives
			// ACC1 for the statement and ACC2 for the ledger, and both get the same params.
			fetcher.init(SQLComplex.fetch(value.getID() + type), params);
			ResultSet result = fetcher.getResultSet();
			StringBuffer TableStr = new StringBuffer();
			// Stays "0" when there are no rows, which hides the reconciliation column.
			String Branch="0";//判断有无分支是否需要显示对账
			if(type.equalsIgnoreCase("1"))//银行对账单
			{
				// 表头字符串
				TableStr.append("<TABLE height='100%' style=\"BORDER-RIGHT: 1px inset; BORDER-TOP: 1px inset; BORDER-LEFT: 1px inset; BORDER-BOTTOM: 1px inset; BACKGROUND-COLOR: #f6f6f6\" width=\"100%\">");
			    TableStr.append("<TBODY><TR height=\"49%\" width='100%'><TD width='98%' vAlign=top><TABLE width='100%' height='100%'><TBODY><TR height='2%'><TD class=checkTable ><B id=_checkLeftTitle_f6f5>银行对账单</B></TD></TR>");
			    TableStr.append("<TR ><TD width=\"100%\" height='98%'><DIV id=_check1 style=\"position:absolute;height:100%;width:100%;PADDING-RIGHT: 0px; PADDING-LEFT: 0px; SCROLLBAR-FACE-COLOR: #f2f2f2; PADDING-BOTTOM: 0px; SCROLLBAR-HIGHLIGHT-COLOR: #999999; OVERFLOW: auto; SCROLLBAR-SHADOW-COLOR: #999999; SCROLLBAR-3DLIGHT-COLOR: #ffffff; SCROLLBAR-ARROW-COLOR: #999999; PADDING-TOP: 0px; SCROLLBAR-TRACK-COLOR: #ffffff; SCROLLBAR-DARKSHADOW-COLOR: #ffffff\">");
			    TableStr.append("<TABLE class=mainTable_acc borderColor=#292954 width=\"100%\" border=1><THEAD><TR class=mainHead_acc noWrap=\"true\">");
			    // Only the first row's column 1 decides whether the column is shown for all rows.
			    // beforeFirst then rewinds, so the row loop below starts again from that first
			    // row.
			    if(result.next())
			    {
			    	Branch=changeNULL(result,1);//取得第1行第1列数据判断是否有分支
			    	//如果结果为0,说明无分支不需要显示对账
			    	if(Branch.equalsIgnoreCase("0"))
			    		TableStr.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
			    	else
			    		TableStr.append("<TH noWrap='true'>对账</TH>");
			    	result.beforeFirst();
			    }
			    else
			    	TableStr.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
			    // The row loop emits cells by column position, so this header order must match the
			    // order in which the query returns its columns.
			    TableStr.append( "<TH noWrap>日期</TH><TH noWrap>结算方式</TH>");
			    TableStr.append( "<TH noWrap>票据号</TH><TH noWrap>摘要</TH><TH noWrap>借方金额</TH><TH noWrap>贷方金额</TH><TH noWrap>序号</TH></TR></THEAD>");
			}
			else {//取得银行账的数据
				// The ledger part starts with TBODY and no TABLE tag because it continues the
				// table that the statement call opened in its closing markup.
				TableStr.append("<TBODY><TR height='2%'><TD class=checkTable width=\"100%\"><B id=_checkRightTitle_f7f8>银行账</B></TD></TR>");
				TableStr.append("<TR><TD width=\"100%\" height='98%'><DIV  id=_check2 style=\"position:absolute;height:100%;width:100%;PADDING-RIGHT: 0px; PADDING-LEFT: 0px; SCROLLBAR-FACE-COLOR: #f2f2f2; PADDING-BOTTOM: 0px; SCROLLBAR-HIGHLIGHT-COLOR: #999999; OVERFLOW: auto; SCROLLBAR-SHADOW-COLOR: #999999; SCROLLBAR-3DLIGHT-COLOR: #ffffff; SCROLLBAR-ARROW-COLOR: #999999; PADDING-TOP: 0px; SCROLLBAR-TRACK-COLOR: #ffffff; SCROLLBAR-DARKSHADOW-COLOR: #ffffff\">");
			    TableStr.append("<TABLE class=mainTable_acc borderColor=#292954 width=\"100%\" border=1><THEAD>");
			    TableStr.append("<TR class=mainHead_acc noWrap=\"true\">");
			    if(result.next())
			    {
			    	Branch=changeNULL(result,1);//取得第1行第1列数据判断是否有分支
			    	//如果结果为0,说明无分支不需要显示对账
			    	if(Branch.equalsIgnoreCase("0"))
			    		TableStr.append("<th noWrap='true' style=\"display:none\">对账</th>");
			    	else {
			    		TableStr.append("<TH noWrap='true'>对账</TH>");
			    	}
			    	result.beforeFirst();
			    }
			    else
			    	//如果无数据也不显示银行账的对账
			    	TableStr.append("<TH noWrap='true' style=\"display:none\">对账</TH>");
			    TableStr.append( "<TH noWrap>日期</TH><TH noWrap>结算方式</TH><TH noWrap>票据号</TH><TH noWrap>凭证号</TH>");
			    TableStr.append( "<TH noWrap>摘要</TH><TH noWrap>借方金额</TH><TH noWrap>贷方金额</TH><TH noWrap>序号</TH></TR></THEAD>");
			}
			if (result == null) {
				TableStr.append("<TBODY></TBODY></TABLE></DIV></TD></TR></TBODY></TABLE></TD></TR>");
				TableStr.append( "<TR height=\"2%\"><TD></TD></TR><TR vAlign=top height=\"49%\"><TD><TABLE width='100%' height='100%'>");
				out.print(TableStr);
				return;
			}

			// The header goes out first, and each row is then printed as soon as it is built
			// rather than collected.
			TableStr.append("<TBODY>");
			out.print(TableStr);
			// 表体字符串
			int rowCount = 0;
			while (result.next()) {
				out.print("<TR>");
				StringBuffer rowHtml = new StringBuffer();
				StringBuffer fields = new StringBuffer();
				String[] colNames = fetcher.getAllColumnName();
				// 以下划线开头的列拼成转义后的 &lt;列名&gt;值&lt;/列名&gt; 形式，作为复选框的值
				for (int j = 0; j < colNames.length; j++) {
					if (colNames[j] != null && colNames[j].length() > 0
							&& colNames[j].charAt(0) == '_') {
						// The leading underscore is dropped from the name. For example, a column
						// _ID with value 42 adds &lt;ID&gt;42&lt;/ID&gt;, and the value is already
						// escaped by changeNULL.
						fields.append("&lt;").append(colNames[j].substring(1))
								.append("&gt;").append(changeNULL(result, j + 1))
								.append("&lt;/").append(colNames[j].substring(1))
								.append("&gt;");
					}
				}
				
				// The checkbox cell is hidden when Branch is "0". It is ticked when column 2 reads
				// "1", which also covers a true BIT column, since changeNULL maps true to "1". The
				// number passed to ctnCheckBoxOnClick tells the page which side was clicked.
				if(type.equalsIgnoreCase("1")){//银行对账单
					rowHtml.append("<TD align=\'center\'");
					if(Branch.equalsIgnoreCase("0"))
						rowHtml.append(" style='DISPLAY:NONE' ");
					rowHtml.append( "><INPUT type='checkbox' onclick='ctnCheckBoxOnClick(this,1);' TABINDEX='-1' style='font-size:8px;' ");
					rowHtml.append(" value='" + fields.toString() + "' ");
					if(changeNULL(result, 2).equalsIgnoreCase("1"))
						rowHtml.append("checked");
					rowHtml.append( "></TD>");
				}
				else{//银行账
					rowHtml.append("<TD align=\'center\'");
					if(Branch.equalsIgnoreCase("0"))
						rowHtml.append(" style='DISPLAY:NONE' ");
					rowHtml.append( "><INPUT type='checkbox' onclick='ctnCheckBoxOnClick(this,2);' TABINDEX='-1' style='font-size:8px;' ");
					rowHtml.append(" value='" + fields.toString() + "' ");
					// On the ledger side the tick flag is column 3, because column 2 holds the
					// voucher id.
					if(changeNULL(result, 3).equalsIgnoreCase("1"))
						rowHtml.append("checked");
					rowHtml.append( "></TD>");
				}
				out.print(rowHtml);
				rowHtml = new StringBuffer();
				//银行对账单
				if(type.equalsIgnoreCase("1"))
				{
					// The switch uses j, the index in the full column list including underscore
					// columns, so each case is tied to a fixed query column. Indexes 0 and 1 are
					// the branch flag and the tick flag, which get no cell.
					for (int j = 0; j < colNames.length; j++) {
						if (colNames[j].length() > 0 && colNames[j].charAt(0) == '_') {
							continue;
						}
						switch (j) {
							case 0:break;
							case 1:break;
							// Columns 7 and 8 hold amounts; an empty value gives a blank cell. For
							// example, 1234.5 is shown as "1,234.50".
							case 6:
								rowHtml.append("<TD noWrap='true' align='RIGHT'>");
								DecimalFormat df = new DecimalFormat("#,##0.00");
								String amt = changeNULL(result, j+ 1);
								rowHtml.append(amt.length() == 0 ? "" : df.format(Double.parseDouble(amt)));
								rowHtml.append("</TD>");
								break;
							case 7:
								rowHtml.append("<TD noWrap='true' align='RIGHT'>");
								df = new DecimalFormat("#,##0.00");
								amt = changeNULL(result, j+ 1);
								rowHtml.append(amt.length() == 0 ? "" : df.format(Double.parseDouble(amt)));
								rowHtml.append("</TD>");
								break;
							// A value of "0" in column 10 is shown as a blank cell, not as 0.
							case 9:
								if(changeNULL(result, j+1).equalsIgnoreCase("0"))
									rowHtml.append("<TD noWrap='true'> </TD>");
								else
									rowHtml.append("<TD noWrap='true' align='LEFT'>").append(
											changeNULL(result, j + 1)).append("</TD>");
								break;
							default:
								rowHtml.append("<TD noWrap='true' align='LEFT'>").append(
										changeNULL(result, j + 1)).append("</TD>");
								break;
						}
					}
				}
				else
				{
					for (int j = 0; j < colNames.length; j++) {
						if (colNames[j].length() > 0 && colNames[j].charAt(0) == '_') {
							continue;
						}
						// Indexes 0, 1 and 2 are the branch flag, the voucher id used for the link
						// below, and the tick flag, and none of them gets a cell.
						switch (j) {
							case 0:break;
							case 1:break;
							case 2:break;
							// An empty voucher number gives a blank cell. Otherwise the number
							// becomes a link that passes column 2 as vouch_id in a small XML
							// snippet to openVouchDlg.
							case 6:
								if(changeNULL(result, j+1).equalsIgnoreCase(""))
									rowHtml.append("<TD noWrap='true'> </TD>");
								else
								{
									rowHtml.append("<TD noWrap='true'>");
									rowHtml.append("<A href='#' onclick='javascript:openVouchDlg(\"<vouch_id>"+changeNULL(result, 2)+"</vouch_id><edit_mask>+</edit_mask>\")'>");
									rowHtml.append(changeNULL(result, j + 1));
									rowHtml.append("</A></TD>");
								}
								break;
							// Columns 9 and 10 hold the amounts. For example, -20 becomes
							// "-20.00", and an empty value leaves the cell blank.
							case 8:
								rowHtml.append("<TD  noWrap='true'").append(" align='RIGHT'>");
								DecimalFormat df = new DecimalFormat("#,##0.00");
								String amt = changeNULL(result, j+ 1);
								rowHtml.append(amt.length() == 0 ? "" : df.format(Double.parseDouble(amt)));
								rowHtml.append("</TD>");
								break;
							case 9:
								rowHtml.append("<TD  noWrap='true'").append(" align='RIGHT'>");
								df = new DecimalFormat("#,##0.00");
								amt = changeNULL(result, j+ 1);
								rowHtml.append(amt.length() == 0 ? "" : df.format(Double.parseDouble(amt)));
								rowHtml.append("</TD>");
								break;
							// A value of "0" in column 12 is shown as a blank cell.
							case 11:
								if(changeNULL(result, j+1).equalsIgnoreCase("0"))
									rowHtml.append("<TD noWrap='true'> </TD>");
								else
									rowHtml.append("<TD  noWrap='true'").append(" align='LEFT'>").append(
											changeNULL(result, j + 1)).append("</TD>");
								break;
							default:
								rowHtml.append("<TD  noWrap='true'").append(" align='LEFT'>").append(
										changeNULL(result, j + 1)).append("</TD>");
								break;
						}
					}
				}
				

				rowHtml.append("</TR>");
				out.print(rowHtml);
				rowCount++;
			}
			// The statement side closes its own table, then opens the lower half row and a table
			// for the ledger call to fill. The ledger side closes everything, including the
			// outermost table.
			if(type.equalsIgnoreCase("1"))
				out.print( "</TBODY></TABLE></DIV></TD></TR></TBODY></TABLE></TD></TR><TR height='50%' width='100%'><TD width='100%' valign='top'><TABLE width='100%' height='100%'>");
			else
				out.print( "</TBODY></TABLE></DIV></TD></TR></TBODY></TABLE></TD></TR></TBODY></TABLE>");

			// The commit happens only after every row has been written, so an SQLException raised
			// while reading rows skips it and goes to the error output.
			conn.commit();

		} catch (SQLException ex) {
			// On error, the converted message and closing XML tags are printed into the same
			// response, after any HTML already written.
			out.print(SQLUtils.convertSQLException(ex) + "<msg/>" + "<record>"
					+ "<total/>" + "</record>" + "<tbody/>" + "</root>");
		} finally {
			// 释放数据库连接池的连接
			fetcher.closePs();
			ConnectionPool.release(conn);
		}
	}

	
	//把空值和BIT类型转化为字符串，其余值做HTML转义
	private String changeNULL(ResultSet rs,int columnIndex)
	{
		try {
			// Any SQLException here, such as a bad column index, yields an empty string, so the
			// row still renders with an empty cell.
			Object old = rs.getObject(columnIndex);
			String endString ;
			if (old == null) {
				endString = "";
			} else if (rs.getMetaData().getColumnType(columnIndex) == Types.BIT) {
				// A BIT column becomes "1" or "0". For example, true gives "1", which is what the
				// tick checks compare against.
				endString = String.valueOf(old.equals(Boolean.TRUE) ? new Byte("1") : new Byte("0"));
			} else {
				// & is replaced first so that the entities added by the later replacements are not
				// escaped again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
				endString = String.valueOf(old).replaceAll("&", "&amp;")
						.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
						.replaceAll("'", "&#39;").replaceAll("\"", "&quot;");
			}
			return endString;
		}catch(SQLException e)
		{
			return "";
		}
	}

}
