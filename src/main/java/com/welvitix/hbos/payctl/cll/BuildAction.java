/*
 * Handles a payment-bill request in one of two modes, both answering with the class's XML template
 * after filling in its msg, error or tbody slots. With func=data it saves the bill's master row
 * through a SQL statement looked up by the request's ID, binding request parameters in a fixed
 * order, and on insert returns the generated serial number inside tbody. Any other func streams
 * the raw request body into ctrl_data/<comp_code>/<copy_code>/data/<pay_id>.cll under WEB-INF,
 * which the caller is expected to do after the insert has supplied pay_id. The static assemble,
 * splitVector and C_splitVector helpers build or cut XML strings of the same shape.
 */
package com.welvitix.hbos.payctl.cll;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 保存报表模板和主表信息
 */
public class BuildAction extends Action {

	/**
	 * Response template shared by every branch; each answer replaces one or more of its empty
	 * placeholders, and untouched placeholders stay empty in the reply.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	/**
	 * 执行操作
	 */
	@SuppressWarnings("deprecation")
	public String execute(HttpServletRequest request) {
		// The last URI segment must end in .viewhigh, for example /app/pay/save.viewhigh gives
		// save; a URI without that suffix after its last slash is rejected with a SysException.
		String id = request.getRequestURI();
		int slash = id.lastIndexOf("/");
		int period = id.lastIndexOf(".viewhigh");
		if (period >= 0 && period > slash) {
			id = id.substring(slash + 1, period);
		} else {
			throw new SysException("非法请求" + id);
		}
		String pay_id  = "";
		String path = ActionServlet.getWebInfPath() + "/ctrl_data";
		String comp_code = request.getParameter("comp_code");
		String copy_code = request.getParameter("copy_code");
		String acct_year = request.getParameter("acct_year");
		String report_code = request.getParameter("report_code");
		String pay_billcode = request.getParameter("pay_billcode");
		String dept_code = request.getParameter("dept_code");
		String emp_code = request.getParameter("emp_code");//业务员代码
		String oper_code = request.getParameter("oper_code");//操作员
		String bill_sum = request.getParameter("bill_sum");//单据数量		
		String oper_date = request.getParameter("oper_date");//操作日期
		String func = request.getParameter("func");
		String action = request.getParameter("action");
		
		if("data".equals(func)){//保存主表信息func
			BaseVO value = new BaseVO(request);
			// The order of these eleven values is the bind order, so it must match the
			// placeholders of the SQL fetched for this request's ID.
			Vector vt = new Vector();
			int i = 0;
			String xmlstr = value.getXML();
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			vt.addElement(comp_code);
			vt.addElement(copy_code);
			vt.addElement(acct_year);
			vt.addElement(report_code);			
			vt.addElement(pay_billcode);			
			vt.addElement(oper_code);			
			vt.addElement(emp_code);
			vt.addElement(dept_code);
			vt.addElement(bill_sum);			
			vt.addElement(oper_date);			
			vt.addElement(xmlstr);
			try {
				if ("insert".equals(action)) {
					// The insert statement is looked up under the bare request ID; its result set
					// is expected to carry the new serial number in its first row and first
					// column.
					sf.init(SQLComplex.fetch(value.getID()), vt);
					if (sf.getUpdateCount() > 0) {
						i++;
					}
					conn.commit();
					String[][] res = sf.getResultAsArray();
					pay_id = res[0][0];//返回该流水号
					//如果流水号为空或null则提示报表文件无法保存
					
					if(pay_id == null || pay_id.equals("")) {
						return xml.replaceAll("<msg/>", "<msg>数据保存成功,但是无法保存报表文件.</msg>");
					}				
				} else {
					// The update statement is looked up under ID + "_update" and takes pay_id as
					// its first parameter, ahead of the eleven above.
					vt.add(0, request.getParameter("pay_id"));
					sf.init(SQLComplex.fetch(value.getID() + "_update"), vt);
					conn.commit();
				}//if..else..
				// pay_id holds the generated number after an insert and is still empty after an
				// update, so the tbody cell is empty then.
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>").replaceAll("<tbody></tbody>", "<tbody><tr><td>" + pay_id + "</td></tr></tbody>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				// Runs on every exit from the try, including the early return for a missing serial
				// number, so the pooled connection is always handed back.
				ConnectionPool.release(conn);
			}
		}//if(data)
		try {
			pay_id = request.getParameter("pay_id");
			InputStream inStream = request.getInputStream();
			if (inStream != null) {
				int bytesRead = 0;
				byte[] attachByte = new byte[1024];
				// The target file is checked against the ctrl_data base before any directory is
				// created or byte written.
				File target = resolveInside(path, comp_code + "/" + copy_code + "/data/" + pay_id + ".cll");
				path = path + "/" + comp_code + "/" + copy_code + "/data";
				File f = target.getParentFile();
				if (!f.exists()) {
					f.mkdirs();
				}
				OutputStream outStream = new FileOutputStream(target);
				// Copies the body in 1 KB chunks until read reports end of stream.
				while ((bytesRead = inStream.read(attachByte)) != -1) {
					outStream.write(attachByte, 0, bytesRead);
				}
				outStream.close();
				inStream.close();
			}//if
		} catch (Exception e) {
			return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
		}
		return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
	}//excute 结束

	/**
	 * Both paths are made canonical so that .. segments and links are resolved before comparing;
	 * for example a relative a/../../x under /w/ctrl_data resolves to /w/x and is refused.
	 * Appending the separator also refuses the base directory itself and sibling names such as
	 * ctrl_data2.
	 */
	private static File resolveInside(String base, String relative) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, relative).getCanonicalFile();
		if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("非法路径");
		}
		return target;
	}

	/**
	 * Builds a tbody with one tr per data row, using names as column names at the same positions.
	 * Columns whose name starts with an underscore become child elements of a pk block with the
	 * underscore dropped; all others become td cells. For names {"_id","name"} and row {"7","A"}
	 * the row is <tr><pk><id>7</id></pk><td>A</td></tr>.
	 */
	public static String assemble(String[] names, String[][] data) {
		if (data == null) {
			return "<tbody></tbody>";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < data.length; i++) {
			sb.append("<tr>");
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			for (int j = 0; j < names.length; j++) {
				if (names[j] != null && names[j].length() > 0 && names[j].charAt(0) == '_') {
					sb1.append("<").append(names[j].substring(1)).append(">").append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
				}
			}
			sb1.append("</pk>");
			// Nine is the length of an empty <pk></pk>, so the block is written only when at least
			// one key column was appended.
			if (sb1.length() > 9) {
				sb.append(sb1);
			}
			// Iterates over the row's length while indexing names, so names must be at least as
			// long as every row.
			for (int j = 0; j < data[i].length; j++) {
				if (names[j] == null || names[j].length() <= 0 || names[j].charAt(0) != '_') {
					sb.append("<td>").append(data[i][j]).append("</td>");
				}
			}
			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}

	/**
	 * 按 "/>" 结尾的元素去分割超长字符串
	 * 
	 * @param strxml
	 *            超长字符串
	 * @param para
	 *            标签名（未参与分割）
	 * @param strlen
	 *            长度
	 * @return 分割后的片段，出错时为 null
	 */
	private static Vector splitVector(String strxml, String para, int strlen) {
		// Drops the leading "<root>" (6 characters) and trailing "</root>" (7 characters), then
		// takes windows of at most strlen characters and cuts each back to its last "/>" so no
		// element is split. The first piece is rewrapped in root and later pieces get a leading
		// <continue>true</continue>. For "<root><a/><b/></root>" with strlen 5 the pieces are
		// <root><a/></root> and <root><continue>true</continue><b/></root>, each in its own
		// one-element Vector.
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;
		int paraLength = para.length();
		int endi = 0;
		int start = 0;
		try {
			String newstr = strxml.substring(6);
			newstr = newstr.substring(0, newstr.length() - 7);
			while (i < newstr.length() - 1) {
				if (i + strlen > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				String substr = newstr.substring(i, endi);

				j = substr.lastIndexOf("/>");
				i += j + 2;
				String elemstr = substr.substring(0, j + 2);
				if (start <= 0) {
					Vector vt = new Vector();
					// A '>' at index 5 means the opening root tag has no attributes; otherwise the
					// attribute text is still at the start of the first piece, so only "<root " is
					// put back in front of it.
					if (strxml.charAt(5) == '>') {
						vt.addElement("<root>" + elemstr + "</root>");

					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}
					realvt.addElement(vt);
				} else {
					Vector vt2 = new Vector();
					vt2.addElement("<root><continue>true</continue>" + elemstr + "</root>");
					realvt.addElement(vt2);
				}
				start++;
			}
			return realvt;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	/**
	 * 根据参数去分割字符串。 按照某标签去分割超长 字符串
	 * 
	 * @param strxml
	 *            超长字符串
	 * @param para
	 *            分割标签名
	 * @param strlen
	 *            长度
	 * @return 分割后的片段，出错时为 null
	 */
	private static Vector C_splitVector(String strxml, String para, int strlen) {
		// Works like splitVector but cuts each window at the last closing tag of para, whose
		// length is paraLength + 3; for para "r" the cut falls after the last "</r>" in the
		// window.
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;
		int paraLength = para.length();
		int endi = 0;
		int start = 0;
		try {
			String newstr = strxml.substring(6);
			newstr = newstr.substring(0, newstr.length() - 7);
			while (i < newstr.length() - 1) {
				if (i + strlen > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				String substr = newstr.substring(i, endi);
				j = substr.lastIndexOf("</" + para + ">");
				i += j + paraLength + 3;
				String elemstr = substr.substring(0, j + paraLength + 3);
				if (start <= 0) {
					Vector vt = new Vector();
					if (strxml.charAt(5) == '>') {
						vt.addElement("<root>" + elemstr + "</root>");
					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}
					realvt.addElement(vt);
				} else {
					Vector vt2 = new Vector();
					vt2.addElement("<root><continue>true</continue>" + elemstr + "</root>");
					realvt.addElement(vt2);
				}
				start++;
			}
			return realvt;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

}
