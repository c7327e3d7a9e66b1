/*
 * Runs file insert, update or delete actions through VHFileUpload, then answers with an HTML page
 * whose form fields report the result. The session is checked first: users other than
 * "administrator" need a non-null "perms" attribute, or no action runs. Whatever happens, the page
 * is built and its onload calls __onload on vhFile in the parent window's document, so a parent
 * frame can read the form's fields.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.upload.VHFileUpload;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VHUploadFileServlet extends HttpServlet {

	String uploadROOT = "";
	/**
	 * Used as the action URL of the form in the returned page.
	 */
	static String FORM_ACTION = "vhFileUpload.vhfile";

	// err_code
	static int STATUS_OK = 0;
	/**
	 * Values passed to setMessage; 1 to 3 mark a failed insert, update or delete, and 5 marks
	 * missing authorization.
	 */
	static int STATUS_E_INSERT = 1;
	static int STATUS_E_UPDATE = 2;
	static int STATUS_E_DELETE = 3;
	static int STATUS_E_EMPTY = 4;
	static int STATUS_E_AUTH = 5;
	static int STATUS_E_UNKOWN = 6;

	public VHUploadFileServlet() {
		super();
	}

	public void init() throws ServletException {
		super.init();
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Set before VHFileUpload is built from the request, so form fields are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");
		String realFileName = "";
		String serverFileName = "";
		int status = 0;
		// A missing name becomes "" so the administrator comparison below cannot fail on null.
		String userName = request.getSession().getAttribute("name") == null ? ""
				: (String) request.getSession().getAttribute("name");

		// user validate
		if (!userName.equals("administrator")) {
			// Any non-null "perms" value is enough; its content is not inspected here.
			Object perms = request.getSession().getAttribute("perms");
			if (perms == null) {
				status = STATUS_E_AUTH;
			}
		}

		// Built even after an authorization failure, so the page still echoes the action and file
		// fields.
		VHFileUpload FileUploadObj = new VHFileUpload(request);
		FileUploadObj.setCa(Calendar.getInstance());

		// getAction matches at most one of the three actions. An unknown action leaves status at
		// 0, which equals STATUS_OK, unless authorization failed.
		if (status != STATUS_E_AUTH && FileUploadObj.getAction().equals("insert")) {
			if (FileUploadObj.doInsert()) {
				status = STATUS_OK;
			} else {
				status = STATUS_E_INSERT;
			}
		}

		if (status != STATUS_E_AUTH && FileUploadObj.getAction().equals("update")) {
			if (FileUploadObj.doUpdate()) {
				status = STATUS_OK;
			} else {
				status = STATUS_E_UPDATE;
			}
		}

		if (status != STATUS_E_AUTH && FileUploadObj.getAction().equals("delete")) {
			if (FileUploadObj.doDelete()) {
				status = STATUS_OK;
			} else {
				status = STATUS_E_DELETE;
			}
		}

		// The page reports getMessage in the message field and its negation in the status field.
		FileUploadObj.setMessage(status);
		// realFileName stays "" when there is no path. The UTF-8 bytes are reread as ISO-8859-1,
		// so each non-ASCII character becomes several characters. serverFileName gets the same
		// conversion but has no null check.
		if (FileUploadObj.getPath() != null)
			realFileName = new String(FileUploadObj.getPath().getBytes("UTF8"),
					"ISO-8859-1");
		serverFileName = new String(FileUploadObj.getServerFileName().getBytes(
				"UTF8"), "ISO-8859-1");

		StringBuffer html = new StringBuffer();
		html.delete(0, html.length());
		html.append("<html>");
		html.append("<head>");
		html
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		html.append("<script language=\"javascript\">");
		html.append("function loaded(){");
		html.append("window.parent.document.vhFile.__onload();");
		html.append("}");
		html.append("</script>");
		html.append("</head>");
		html.append("<body onload=\"loaded()\">");
		html.append("<form name=\"vhUploadForm\" method=\"post\" "
				+ "enctype=\"multipart/form-data\" action=\"" + FORM_ACTION
				+ "\">");
		// User-derived strings go through escapeHtml, while the status, message and isinit values
		// are appended as they are.
		html.append("<input name=\"todo\" type=\"text\" id=\"todo\" value=\""
				+ escapeHtml(FileUploadObj.getAction()) + "\">");
		html.append("<input name=\"status\" type=\"text\" id=\"status\" value=\""
				+ -FileUploadObj.getMessage() + "\">");
		html.append("<input name=\"message\" type=\"text\" id=\"message\" value=\""
				+ FileUploadObj.getMessage() + "\">");
		html
				.append("<input name=\"clientFileName\" type=\"file\" id=\"clientFileName\" value=\""
						+ escapeHtml(FileUploadObj.getClientFileName()) + "\">");
		html
				.append("<input name=\"serverFileName\" type=\"text\" id=\"serverFileName\" value=\""
						+ escapeHtml(serverFileName) + "\">");
		html
				.append("<input name=\"realFileName\" type=\"text\" id=\"realFileName\" value=\""
						+ escapeHtml(realFileName) + "\">");
		html
				.append("<input name=\"uploadROOT\" type=\"text\" id=\"uploadROOT\" value=\""
						+ escapeHtml(FileUploadObj.getUploadROOT()) + "\">");
		// tempTable is always sent empty, and rename is always "true".
		html
				.append("<input name=\"tempTable\" type=\"text\" id=\"tempTable\" value=\"\">");
		html
				.append("<input name=\"rename\" type=\"text\" id=\"rename\" value=\"true\">");
		html
				.append("<input type='submit' name='Submit' value='\u93bb\u612a\u6c26'>");
		html
				.append("<input name=\"isinit\" type=\"text\" id=\"isinit\" value=\""
						+ FileUploadObj.getIsInit() + "\">");
		html.append("</form>");
		html.append("</body>");
		html.append("</html>");
		response.getWriter().print(html.toString());
		html.delete(0, html.length());

	}

	/**
	 * & is replaced first to avoid double escaping. A null result is rendered as the text "null"
	 * by the string concatenation in service.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
