/*
 * Servlet that serves accounting data export and import: service copies request parameters into
 * instance fields and dispatches on the action parameter. Export of all data goes through
 * OutputData, and its message is placed into a small XML skeleton. Other exports collect company,
 * copy and year triples into AcctOutputData and return its message as is. Import first stores the
 * uploaded file with VHFileUpload, then hands the same parameters to AcctInputData and returns its
 * message inside an alert page. The fields are shared by all requests to this instance, and
 * service is synchronized so that one request at a time fills and reads them.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.upload.VHFileUpload;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * @desc 核算虚拟数据导出、导入 父类
 * @product HBOS
 */
public class AcctAction extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1298734880023499L;
	private static Logger log = Logger.getLogger(AcctAction.class);

	private String compCode = null; // 所属单位
	private String copyCode = null; // 所属帐套
	private String copyList = null; // 所属单位、帐套、年度集合
	private String acctYear = null; // 所属年度
	private String action = null; // 操作类型(导出/导入)
	private String dataType = null; // 导出核算数据集合
	private AcctInputData inputData = null;
	private AcctOutputData outputData = null;
	private OutputData output = null;
	private String appPath = "";

	public AcctAction() {

	}

	/**
	 * Initialize global variables
	 */
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Process the HTTP request
	 */
	public synchronized void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		String execStatus = "";
		String msg = null;
		// The real path of the web root gets a trailing separator so that later code can append
		// relative paths to it directly.
		appPath = request.getSession().getServletContext().getRealPath("/");
		if (!appPath.endsWith(File.separator)) appPath += File.separator;
		// Response skeleton for the all-data export; only the msg or the error element is filled,
		// by string replacement, and the other elements stay empty.
		String xml = "<?xml version='1.0' encoding='GBK'?><root>"
				+ "<msg/><error/><record><total/></record>"
				+ "<activeHead/><thead/><tbody>" + "</tbody></root>";
		compCode = request.getParameter("comp_code");
		copyCode = request.getParameter("copy_code");

		copyList = request.getParameter("copy_list");

		acctYear = request.getParameter("acct_year");
		action = request.getParameter("action");
		dataType = request.getParameter("data_type");

		// The action is trimmed and lowercased before comparing, so a value such as " Output "
		// still selects export; the import check below is a separate if, not an else.
		if (action.trim().toLowerCase().equals(AcctComm.ACCT_DATA_OUTPUT)) {
			if (AcctComm.ACCT_DATA_ALL.equals(dataType)) {
				// OutputData receives the whole request rather than the parsed fields.
				output = new OutputData(request);
				execStatus = output.doOutput();
				if (execStatus.equals(AcctComm.ACCT_DATA_SUCCESS)) {
					// The exec message is escaped before insertion so that characters such as < or
					// & in it cannot break the XML.
					msg = xml.replace("<msg/>", "<msg>"
							+ escapeXmlText(output.getExecMsg()) + "</msg>");
				} else {
					msg = xml.replace("<error/>", "<error> "
							+ escapeXmlText(output.getExecMsg()) + "</error>");
				}
			} else {
				outputData = new AcctOutputData();
				if (copyList != null) {
					// copy_list holds triples separated by semicolons, each written as
					// company,copy,year; for example "A,B,Y1;C,D,Y2" adds two pairs, (A,B,Y1) and
					// (C,D,Y2). Without copy_list, the single comp_code, copy_code and acct_year
					// values are used.
					String[] split1 = copyList.split(";");
					for (int i = 0; i < split1.length; i++) {
						String[] split = split1[i].split(",");
						outputData.addCopyPair(split[0], split[1], split[2]);
					}
				} else {
					outputData.addCopyPair(compCode, copyCode, acctYear);
				}
				outputData.setDataType(dataType);
				outputData.setAppPath(appPath);
				execStatus = outputData.doAcctOutput();
				msg = outputData.getExecMsg();
			}
		}
		if (action.trim().toLowerCase().equals(AcctComm.ACCT_DATA_INPUT)) {
			try {
				log.debug("--------------import acct data begin-----------------------");
				VHFileUpload fileUpload = new VHFileUpload(request);
				// The uploaded document name is kept as a request attribute and read back below;
				// concatenating it with an empty string turns a missing attribute into the text
				// null.
				request.setAttribute("uploadFile", fileUpload.getDocName());
				boolean upStatus = fileUpload.doInsert();
				if (upStatus) {
					inputData = new AcctInputData();

					String uploadFile = request.getAttribute("uploadFile") + "";
					inputData.setCompCode(compCode);
					inputData.setCopyCode(copyCode);
					inputData.setAcctYear(acctYear);
					inputData.setDataType(dataType);
					inputData.setAppPath(appPath);
					inputData.setUploadFile(uploadFile);
					// allData selects the full import, and any other data type selects the
					// per-table import.
					if (AcctComm.ACCT_DATA_ALL.equals(dataType)) {
						execStatus = inputData.doInput();
					} else {
						execStatus = inputData.doAcctInput();
					}
					if (execStatus == AcctComm.ACCT_DATA_SUCCESS) {
						msg = inputData.getExecMsg();
					} else {
						msg = inputData.getExecMsg();
					}
				} else {
					msg = "文件上传失败!";
				}
				log.debug("--------------import acct data end-----------------------");
			} catch (Exception ex) {
				// Any exception in upload or import is logged and replaced by a generic failure
				// message.
				msg = "数据导入失败!";
				log.error(msg, ex);
			}
			// The message becomes a JavaScript string literal in an alert, escaped first, and the
			// page then steps back one entry in the browser history.
			msg = "<html><script type=\"text/javascript\">alert(\""
					+ escapeScriptString(msg)
					+ "\");window.history.go(-1);</script></html>";
		}
		response.setHeader("content-type", "text/html;charset=" + "gb2312");
		response.getWriter().print(msg);
	}

	private static String escapeScriptString(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c < 0x20 || c == 0x2028
					|| c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities, for example a<b&c becomes
	 * a&lt;b&amp;c; a null argument yields the text null.
	 */
	private static String escapeXmlText(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
