/*
 * Serves table-container requests: it runs a named action or service, catches its XML output in a
 * buffering response, turns that XML into an HTML table with an XSL file, and returns the XML, a
 * separator and the HTML together. Before the transform, the XSL file is rewritten to add row
 * mouse handlers, alternating row colours, thead and tbody ids and optional extra "annex" data.
 * When KEY_NOTDO is "0", the table HTML is then parsed again and each cell gets a CSS class from
 * its row and column position. handleRequest and execute report errors as error XML. The static
 * proxy methods call the synchronized transXMLToHTML, which throws instead.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.core.utils.ExceptionUtil;
import com.welvitix.core.utils.XmlUtils;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.ABCServiceController;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;
import com.welvitix.core.web.ServiceOperate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TableCtnAction implements ServiceOperate {
	/**
	 * Marker segment in the servlet path; it is replaced by the action name to build the forward
	 * path, so "/mod/__tableCtn_S_.do" with action "list" becomes "/mod/list.do".
	 */
	static String TABLECTN_URI = "__tableCtn_S_";

	/**
	 * Request parameter naming the target action; the value "empty" skips the action and
	 * transforms an empty table XML instead.
	 */
	static String KEY_ACTION_NAME = "__tcan_";

	/**
	 * Request parameter naming the XSL file, resolved against the directory of the request's
	 * servlet path.
	 */
	static String KEY_XSL_FILE = "__tcxf_";

	/**
	 * Request parameter holding ",,"-separated name/value pairs that are injected under root as an
	 * annex element before the transform.
	 */
	static String KEY_ANNEX = "__tcann_";

	/**
	 * Request parameter used for the thead and tbody ids and, when KEY_IDPRE is "true", as a
	 * prefix of the table id.
	 */
	static String KEY_ID = "__tcid_";

	static String KEY_IDPRE = "__tcip_";

	/**
	 * Request parameter "rows,cols" giving the number of frozen header rows and frozen leading
	 * columns; either part may be empty.
	 */
	static String KEY_FIXCOL = "__tccf_";

	static String KEY_SHOW_CHECK = "__tccc_";

	/**
	 * Only the value "0" turns on per-cell class decoration, both in the XSL file and in the
	 * produced table.
	 */
	static String KEY_NOTDO = "__tcnd_";

	/**
	 * Placed between the raw XML and the HTML in a successful result, so the receiver can split
	 * the two parts.
	 */
	static String STR_SEPRATOR = "__=__3ff51ca139496acb__=_SEP_";

	static String STR_BTNHTML = "__=__3ff51ca139496acb__=_BTN_";

	static String ATTR_ODD_COLOR = "#FFFFFF";

	static String ATTR_EVE_COLOR = "#F5F5F5";

	static String ATTR_OVER_COLOR = "#D7DCEA";

	static String ATTR_CHOOSE_COLOR = "#ECEEF4";

	static TransformerFactory _transFactory;

	/**
	 * Holds any failure from creating the factory; transXMLToHTML rethrows it on every call.
	 */
	static Exception _exception = null;
	static {
		try {
			_transFactory = TransformerFactory.newInstance();
		} catch (Exception e) {
			_exception = e;

			Logger log = Logger.getLogger(TableCtnAction.class);
			log.error(ExceptionUtil.stackTraceToString(e));
		}

		// warm up
		try {
			// Builds one throwaway transformer from a minimal stylesheet so the first real request
			// does not pay the factory start-up cost; any failure here is ignored.
			_transFactory.newTransformer(new StreamSource(new StringReader(
							"<?xml version=\"1.0\" encoding=\"GBK\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><root></root></xsl:template></xsl:stylesheet>")));
		} catch (Exception e) {
		}
	}

	private String getFolderName(HttpServletRequest request) {
		// Joins the context path and servlet path and collapses "//" into "/".
		String path = request.getContextPath() + request.getServletPath();
		return path.replaceAll("//", "/");
	}

	/**
	 * Runs execute and picks the content type from its status flag: text/html for a combined
	 * XML-plus-HTML result, text/xml for an error or raw XML result. It returns null because the
	 * answer has already been written to the response.
	 */
	public ModelAndView handleRequest(ABCService service,
			OperateParameter parameter) throws OperateException {
		boolean[] execStatus = new boolean[1];
		execStatus[0] = false;
		String result = execute(parameter.getHttpRequest(), parameter
				.getHttpResponse(), execStatus);
		if (execStatus[0]) {
			service.writeResultToResponse(parameter.getHttpResponse(), result,
					"text/html");
		} else {
			service.writeResultToResponse(parameter.getHttpResponse(), result,
					"text/xml");
		}
		return null;
	}

	/**
	 * Response wrapper for a forwarded or proxied call. Cookies, headers, status and redirects
	 * pass to the real response, but the body and content type stay in memory until getResult.
	 * isCommitted always returns false, and reset, flushBuffer and setContentLength do nothing, so
	 * the inner code cannot commit the real response.
	 */
	static class BufferHttpServletResponse implements HttpServletResponse {
		HttpServletResponse _realResponse;

		String _contentType;

		StringWriter _buf;

		BufferServletOutputStream _out;

		BufferHttpServletResponse(HttpServletResponse response) {
			_realResponse = response;
			// The content type starts as the real response's type and is afterwards changed only
			// in this wrapper, so the inner call cannot change the real header.
			_contentType = response.getContentType();
			_buf = new StringWriter();
		}

		public void addCookie(Cookie cookie) {
			_realResponse.addCookie(cookie);
		}

		public void addDateHeader(String name, long date) {
			_realResponse.addDateHeader(name, date);
		}

		public void addHeader(String name, String value) {
			_realResponse.addHeader(name, value);
		}

		public void addIntHeader(String name, int value) {
			_realResponse.addIntHeader(name, value);
		}

		public boolean containsHeader(String name) {
			return _realResponse.containsHeader(name);
		}

		public String encodeRedirectURL(String url) {
			return _realResponse.encodeRedirectURL(url);
		}

		public String encodeRedirectUrl(String url) {
			return _realResponse.encodeRedirectUrl(url);
		}

		public String encodeURL(String url) {
			return _realResponse.encodeURL(url);
		}

		public String encodeUrl(String url) {
			return _realResponse.encodeUrl(url);
		}

		public void sendError(int statusCode) throws IOException {
			_realResponse.sendError(statusCode);
		}

		public void sendError(int statusCode, String message)
				throws IOException {
			_realResponse.sendError(statusCode, message);
		}

		public void sendRedirect(String location) throws IOException {
			_realResponse.sendRedirect(location);
		}

		public void setDateHeader(String name, long date) {
			_realResponse.setDateHeader(name, date);
		}

		public void setHeader(String name, String value) {
			_realResponse.setHeader(name, value);
		}

		public void setIntHeader(String name, int value) {
			_realResponse.setIntHeader(name, value);
		}

		public void setStatus(int statusCode) {
			_realResponse.setStatus(statusCode);
		}

		public void setStatus(int statusCode, String message) {
			_realResponse.setStatus(statusCode, message);
		}

		public void flushBuffer() throws IOException {
		}

		public int getBufferSize() {
			return _realResponse.getBufferSize();
		}

		public String getCharacterEncoding() {
			return _realResponse.getCharacterEncoding();
		}

		public String getContentType() {
			return _contentType;
		}

		public Locale getLocale() {
			return _realResponse.getLocale();
		}

		public ServletOutputStream getOutputStream() throws IOException {
			if (_out == null) {
				_out = new BufferServletOutputStream(_buf);
			}
			return _out;
		}

		/**
		 * Takes the charset from the buffered content type, e.g. "text/xml; charset=GBK; x=y"
		 * gives "GBK". Without one, it falls back to the real response's encoding.
		 */
		private String getStreamCharset() {
			if (_contentType != null) {
				int i = _contentType.toLowerCase().indexOf("charset=");
				if (i >= 0) {
					return _contentType.substring(i + 8).split(";")[0].trim();
				}
			}
			return getCharacterEncoding();
		}

		/**
		 * Each call returns a new PrintWriter over the same StringWriter, so text from several
		 * writers builds up in one buffer.
		 */
		public PrintWriter getWriter() throws IOException {
			return new PrintWriter(_buf);
		}

		public boolean isCommitted() {
			return false;
		}

		public void reset() {

		}

		public void resetBuffer() {

		}

		public void setBufferSize(int size) {
			_realResponse.setBufferSize(size);
		}

		public void setCharacterEncoding(String charset) {
			_realResponse.setCharacterEncoding(charset);

		}

		public void setContentLength(int length) {

		}

		public void setContentType(String type) {
			_contentType = type;

		}

		public void setLocale(Locale locale) {
			_realResponse.setLocale(locale);
		}

		/**
		 * Bytes written to the output stream are decoded and appended after any text already
		 * written through getWriter. This happens only when getResult is called, so call it once
		 * the inner call has finished.
		 */
		public String getResult() {
			if (_out != null) {
				_out.decodeTo(getStreamCharset());
			}
			return _buf.toString();
		}

	}

	/**
	 * Collects raw bytes and only turns them into text when decodeTo is called with the charset of
	 * the response.
	 */
	static class BufferServletOutputStream extends ServletOutputStream {
		StringWriter _writer;

		ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

		BufferServletOutputStream(StringWriter writer) {
			_writer = writer;
		}

		public void write(int b) throws IOException {
			_bytes.write(b);
		}

		void decodeTo(String charset) {
			byte[] data = _bytes.toByteArray();
			// Clearing the bytes after copying them means a second decodeTo call does not append
			// the same text twice.
			_bytes.reset();
			String text = null;
			if (charset != null) {
				try {
					text = new String(data, charset);
				} catch (UnsupportedEncodingException e) {
				}
			}
			if (text == null) {
				// If there is no charset or the JVM does not support it, each byte becomes the
				// char of the same unsigned value. The & 0xff keeps bytes like -60 (0xC4) as char
				// 196 instead of a negative value.
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < data.length; i++) {
					sb.append((char) (data[i] & 0xff));
				}
				text = sb.toString();
			}
			_writer.write(text);
		}
	}

	/**
	 * Forwards to the action, transforms its XML and wraps the HTML in a table. It returns XML
	 * plus separator plus HTML, with execStatus[0] set to true. On an action error or a transform
	 * error it returns only the error XML, and the flag stays false.
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response, boolean[] execStatus) {
		String resultXml = "<?xml version='1.0' encoding='GBK'?><root><thead/><tbody/></root>";
		if (!request.getParameter(KEY_ACTION_NAME).matches("\\w+"))//只转发到本应用的action
			throw new OperateException("非法请求：" + request.getParameter(KEY_ACTION_NAME));
		// The action name only replaces the first marker in the servlet path, so the forward stays
		// inside the same directory and servlet mapping.
		String path = request.getServletPath().replaceFirst(TABLECTN_URI,
				request.getParameter(KEY_ACTION_NAME));
		if (!"empty".equals(request.getParameter(KEY_ACTION_NAME))) {
			RequestDispatcher rd = request.getRequestDispatcher(path);
			BufferHttpServletResponse myresponse = new BufferHttpServletResponse(
					response);
			try {
				rd.forward(request, myresponse);
			} catch (Exception e) {
				throw new OperateException(e.getLocalizedMessage(), e);
			}
			resultXml = myresponse.getResult();
		}
		// Action output that contains an error element past its first character is passed back to
		// the client untouched.
		if (resultXml.indexOf("<error>") > 0)
			return resultXml;

		// The XSL path is the servlet path up to and including the last "/" of the forward path,
		// plus the parameter. For "/mod/__tableCtn_S_.do" and "list.xsl" this gives
		// "/mod/list.xsl", which getRealPath then maps to a file on disk.
		String xslFile = request.getServletPath().substring(0,
				path.lastIndexOf("/") + 1)
				+ request.getParameter(KEY_XSL_FILE);
		if (!xslFile.startsWith("/")) {
			xslFile = request.getServletPath().substring(0,
					path.lastIndexOf("/") + 1)
					+ xslFile;
		}
		xslFile = request.getSession().getServletContext().getRealPath(xslFile);
		boolean[] status = new boolean[1];
		String dataHtml = getDataTableHtml(request, xslFile, resultXml, request
				.getParameter(TableCtnAction.KEY_ANNEX), status);
		if (!status[0]) {
			return dataHtml;
		}
		// Removes the XML declaration that the transform may emit, because the HTML is embedded
		// after the separator.
		if (dataHtml.startsWith("<?xml"))
			dataHtml = dataHtml.substring(dataHtml.indexOf("?>") + 2);
		String idPre = "";
		String linkId = request
				.getParameter(TableCtnAction.KEY_IDPRE);
		if ("true".equals(linkId)) {
			// quoteReplacement keeps "$" or "\" in the escaped id from being read as group
			// references by replaceFirst.
			idPre = Matcher.quoteReplacement(escapeAttr(request
					.getParameter(TableCtnAction.KEY_ID)));
		}
		// Only the first "_mainDataTable" is replaced, giving for example id="grid1_mainDataTable"
		// when the prefix is "grid1". The closing tag is appended here because TABLE_INNER_TABLE
		// holds only the opening tag.
		dataHtml = TABLE_INNER_TABLE.replaceFirst("_mainDataTable", idPre
				+ "_mainDataTable")
				+ dataHtml + "</table>";

		if ("0".equals(request.getParameter(TableCtnAction.KEY_NOTDO))) {
			dataHtml = setTableProperty(request, dataHtml, status);
			if (!status[0]) {
				return dataHtml;
			}
			// Removes the first HTML and BODY tags, opening and closing, that may appear around
			// the serialized table, leaving just the table markup.
			dataHtml = dataHtml.replaceFirst("<HTML>", "").replaceFirst(
					"<BODY>", "").replaceFirst("</BODY>", "").replaceFirst(
					"</HTML>", "");
		}
		execStatus[0] = true;
		return resultXml + STR_SEPRATOR + dataHtml;
	}

    /**
     * Wraps a service operation. Without an action parameter it runs normally. Otherwise its
     * output is buffered and replaced by the transformed XML-plus-HTML as GBK text/xml. For
     * "empty" the operation is not run and an empty table XML is transformed.
     */
    public static void proxyServiceOperate(ABCServiceController abcService,HttpServletRequest request,
                    HttpServletResponse response,ServiceOperate operate) throws Exception {
                    String action=request.getParameter(KEY_ACTION_NAME);
                    if(action==null){
                                    abcService.handleRequest(request,response,operate);
                                    return;
                    }
                   
                    if (!"empty".equals(request.getParameter(TableCtnAction.KEY_ACTION_NAME))){
                                    TableCtnAction.BufferHttpServletResponse bufRes=new TableCtnAction.BufferHttpServletResponse(response);
                                    abcService.handleRequest(request,bufRes,operate);
                                    response.setContentType("text/xml; charset=GBK");
                                    response.getWriter().print(TableCtnAction.transXMLToHTML(request,bufRes.getResult()));
                    }else{
                    	response.setContentType("text/xml; charset=GBK");
                    	response.getWriter().print(TableCtnAction.transXMLToHTML(request,"<?xml version='1.0' encoding='GBK'?><root><thead/><tbody/></root>"));
                    }
    }
    /**
     * Writes an action's XML either as it is, when no action parameter is present, or after
     * turning it into the combined XML-plus-HTML form.
     */
    public static void proxyActionOutput(HttpServletRequest request,HttpServletResponse response,String resultXml) throws Exception {
            String action=request.getParameter(KEY_ACTION_NAME);
            if(action==null){
                            output(resultXml,response);
                            return;
            }
            output(transXMLToHTML(request,resultXml),response);
    }
	/**
	 * Same path resolution and table building as execute, but failures throw an Exception carrying
	 * the text inside the error element. Because the method is static and synchronized, only one
	 * transform runs at a time across all requests.
	 */
	private static synchronized String transXMLToHTML(HttpServletRequest request,
			String resultXml) throws Exception {
		if (_exception != null)
			throw _exception;

		String path = request.getServletPath().replaceFirst(TABLECTN_URI,
				request.getParameter(KEY_ACTION_NAME));
		
		String xslFile = request.getServletPath().substring(0,
				path.lastIndexOf("/") + 1)
				+ request.getParameter(KEY_XSL_FILE);
		if (!xslFile.startsWith("/")) {
			xslFile = request.getServletPath().substring(0,
					path.lastIndexOf("/") + 1)
					+ xslFile;
		}
		xslFile = request.getSession().getServletContext().getRealPath(xslFile);
		boolean[] status = new boolean[1];
		String dataHtml = getDataTableHtml(request, xslFile, resultXml, request
				.getParameter(TableCtnAction.KEY_ANNEX), status);
		if (!status[0]) {
			throw new Exception(__parseErrror(dataHtml));
		}
		if (dataHtml.startsWith("<?xml"))
			dataHtml = dataHtml.substring(dataHtml.indexOf("?>") + 2);
		String idPre = "";
		String linkId = request
				.getParameter(TableCtnAction.KEY_IDPRE);
		if ("true".equals(linkId)) {
			idPre = Matcher.quoteReplacement(escapeAttr(request
					.getParameter(TableCtnAction.KEY_ID)));
		}
		dataHtml = TABLE_INNER_TABLE.replaceFirst("_mainDataTable", idPre
				+ "_mainDataTable")
				+ dataHtml + "</table>";

		if ("0".equals(request.getParameter(TableCtnAction.KEY_NOTDO))) {
			dataHtml = setTableProperty(request, dataHtml, status);
			if (!status[0]) {
				throw new Exception(__parseErrror(dataHtml));
			}
			dataHtml = dataHtml.replaceFirst("<HTML>", "").replaceFirst(
					"<BODY>", "").replaceFirst("</BODY>", "").replaceFirst(
					"</HTML>", "");
		}
		return resultXml + STR_SEPRATOR + dataHtml;

	}

	/**
	 * String.valueOf turns a null id into "null", so later replacements never see null. The five
	 * replaced characters keep the value from ending an HTML or XSL attribute.
	 */
	private static String escapeAttr(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Returns the text between the first opening and closing error tags. Because getDataTableHtml
	 * escapes the message, the returned text is still XML-escaped.
	 */
	private static String __parseErrror(String e) {
		return e.substring(e.indexOf("<error>") + "<error>".length(), e
				.indexOf("</error>"));
	}

	/**
	 * Sets the fix array to {row counter, frozen rows, frozen columns}: "2,1" gives {0,2,1}, and
	 * "" gives {0,0,0}. It then parses the table as XML, decorates the thead and then the tbody
	 * cells, and serializes it again. Any parse or number error comes back as error XML with
	 * stauts[0] set to false.
	 */
	private static String setTableProperty(HttpServletRequest request,
			String tableData, boolean[] stauts) {
		try {
			String[] fixCol = request.getParameter(TableCtnAction.KEY_FIXCOL)
					.split(",");
			int[] fix = new int[3];
			fix[0] = 0;
			fix[1] = 0;
			fix[2] = 0;
			if (fixCol[0].length() > 0) {
				fix[1] = Integer.parseInt(fixCol[0]);
			}
			if (fixCol.length > 1 && fixCol[1].length() > 0) {
				fix[2] = Integer.parseInt(fixCol[1]);
			}
			DOMParser parser = new DOMParser();
			parser.parse(new InputSource(new StringReader("" + tableData)));
			Document document = parser.getDocument();
			// The head must be handled before the body, because fix[0] numbers rows across both.
			// One head row makes the first body row number 2.
			setSegPropery(request, true, document, "thead", fix);
			setSegPropery(request, false, document, "tbody", fix);
			stauts[0] = true;
			return XmlUtils.documentToString(document);
		} catch (Exception e) {
			stauts[0] = false;
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>"
							+ XmlUtils.xmlEscape(e.getLocalizedMessage())
							+ "</error>");
		}
	}

	/**
	 * Only the first element with the tag is handled, and only its element children count as rows;
	 * whitespace text nodes are skipped.
	 */
	private static void setSegPropery(HttpServletRequest request,
			boolean isHead, Document doc, String tag, int[] fix) {
		NodeList nodelist = doc.getElementsByTagName(tag);
		if (nodelist.getLength() > 0) {
			Element seg = (Element) nodelist.item(0);
			Node tr = seg.getFirstChild();
			int trIndex = 0;
			while (tr != null) {
				if (tr.getNodeType() == Node.ELEMENT_NODE) {
					fix[0]++;
					setTrProperty(isHead, trIndex, (Element) tr, fix);
					trIndex++;
				}
				tr = tr.getNextSibling();
			}
		}
	}

	private static void setTrProperty(boolean ishead, int index, Element tr,
			int[] fix) {
		Node td = tr.getFirstChild();
		int tdIndex = 0;
		while (td != null) {
			if (td.getNodeType() == Node.ELEMENT_NODE) {
				setTdProperty(ishead, tdIndex, (Element) td, fix);
				tdIndex++;
			}
			td = td.getNextSibling();
		}
	}

	/**
	 * border adds 1 for the first table row and 2 for the first column. zindex adds 1 for a frozen
	 * column and 2 for a frozen row. With one frozen row and one frozen column, the top-left cell
	 * gets TD_CLASSN_NAME[3][3] "tabCellCC", and column 0 of row 2 gets [2][1] "tabCellLL".
	 */
	private static void setTdProperty(boolean ishead, int index, Element td,
			int[] fix) {
		int border = 0;
		if (fix[0] == 1) {
			border++;
		}
		if (index == 0) {
			border += 2;
		}
		int zindex = 0;
		if (fix[2] > 0) {
			if (index < fix[2]) {
				zindex++;
			}
		}
		if (fix[1] > 0) {
			if (fix[0] <= fix[1]) {
				zindex += 2;
			}
		}
		// A cell with both values zero keeps the class it already has, which is "tabCellNN" from
		// setXslTdBorder in this mode.
		if (zindex <= 0 && border <= 0) {
			if (zindex > 0 && border > 0) {
				setElementAttribute(td, "style", TABLE_FIX_ID[zindex]
						+ TD_BORDER_EXPT[border], false);
			} else if (zindex > 0) {
				setElementAttribute(td, "style", TABLE_FIX_ID[zindex], false);
			} else if (border > 0) {
				setElementAttribute(td, "style", TD_BORDER_EXPT[border], false);
			}
			return;
		}
		td.setAttribute("class", TD_CLASSN_NAME[border][zindex]);
	}

	/**
	 * Appends the value to the current attribute value, or puts it in front when before is true,
	 * so existing inline styles are kept.
	 */
	private static void setElementAttribute(Element elem, String name,
			String value, boolean before) {
		String styleV = elem.getAttribute(name);
		if (styleV == null) {
			elem.setAttribute(name, value);
		} else {
			if (before) {
				elem.setAttribute(name, value + styleV);
			} else {
				elem.setAttribute(name, styleV + value);
			}
		}
	}

	/**
	 * Indexed by the zindex value from setTdProperty: 1 follows horizontal scroll, 2 follows
	 * vertical scroll, 3 follows both, with rising z-index so overlapping frozen cells stack in
	 * that order.
	 */
	static String[] TABLE_FIX_ID = { "",
			";white-space: nowrap;position:relative;z-index:10;background-color:"
					+ "#FCB724"
					+ ";left:expression(this.parentNode.parentNode.parentNode.parentNode.scrollLeft);",
			";white-space: nowrap;position:relative;z-index:20;background-color:"
					+ "#FCB724"
					+ ";top:expression(this.parentNode.parentNode.parentNode.parentNode.scrollTop);",
			";white-space: nowrap;position:relative;z-index:30;background-color:"
					+ "#FCB724"
					+ ";left:expression(this.parentNode.parentNode.parentNode.parentNode.scrollLeft);top:expression(this.parentNode.parentNode.parentNode.parentNode.scrollTop);" };

	/**
	 * Builds the annex element, loads and rewrites the XSL file, and transforms the data. Any
	 * exception, including an XSL file outside the web root, is returned as error XML with
	 * stauts[0] set to false.
	 */
	private static String getDataTableHtml(HttpServletRequest request,
			String xslFile, String xmlData, String annex, boolean[] stauts) {
		try {
			StringBuffer annexStr = new StringBuffer();
			annexStr.append("<root>");
			if (annex != null) {
				// Unescapes the annex text: "\35" becomes "#" and a doubled backslash becomes one.
				// A value's "\," becomes a plain comma only after the split on ",,".
				annex = annex.replaceAll("\\\\35", "#").replaceAll("\\\\\\\\",
						"\\\\");
				String[] annexs = annex.split(",,");
				annexStr.append("<annex>");
				// Items are read as name/value pairs, so "dept,,A\,B,,year,,2020" gives
				// <dept>A,B</dept><year>2020</year>. An odd item count overruns the array, and the
				// catch returns error XML.
				for (int i = 0; i < annexs.length; i = i + 2) {
					annexStr.append("<" + annexs[i] + ">"
							+ XmlUtils.xmlEscape(annexs[i + 1].replaceAll(
									"\\\\,", ",")) + "</" + annexs[i] + ">");
				}
				annexStr.append("</annex>");
			}
			stauts[0] = true;
			if (xslFile != null && !isInsideContext(request, xslFile)) {
				throw new FileNotFoundException(xslFile);
			}
			boolean[] stat = new boolean[1];
			String xslData = getFileContent(xslFile, stat);
			if (!stat[0])
				return xslData;
			// Adds the height and mouse handlers to each tr start tag on a line, keeping its
			// attributes after them. The colour xsl:attribute is placed right after the tag
			// because XSLT requires attributes before any child content.
			xslData = xslData.replaceAll("<tr(.*)>", "<tr " + TR_MOUSE_EVT
					+ " $1>" + TR_BACKGROUND);
			// Braces are doubled because XSL attribute values treat "{" as the start of an
			// expression. This is done before quoteReplacement, so the regex escaping is not
			// doubled as well.
			String tcId = Matcher.quoteReplacement(escapeAttr(
					request.getParameter(TableCtnAction.KEY_ID)).replace("{",
					"{{").replace("}", "}}"));
			xslData = xslData.replaceAll("<thead(.*)>", "<thead id=\""
					+ tcId + "_head"
					+ "\" $1>");
			xslData = xslData.replaceAll("<tbody(.*)>", "<tbody id=\""
					+ tcId + "_body"
					+ "\" $1>");
			// Adds an xsl:decimal-format so that format-number prints a space instead of "NaN".
			xslData = xslData.replaceFirst("<xsl:stylesheet(.*)>",
					"<xsl:stylesheet$1><xsl:decimal-format NaN=' '/>");
			if ("0".equals(request.getParameter(TableCtnAction.KEY_NOTDO))) {
				// In decoration mode, every th and td in the stylesheet gets the base class
				// "tabCellNN", which setTdProperty later overrides for border or frozen cells.
				DOMParser parser = new DOMParser();
				parser.parse(new InputSource(new StringReader(xslData)));
				Document document = parser.getDocument();
				setXslTdBorder(document.getElementsByTagName("th"));
				setXslTdBorder(document.getElementsByTagName("td"));
				xslData = (XmlUtils.documentToString(document));
			}
			// Replacing the first root start tag inserts the annex as the first child of root.
			// When annex is null the tag is replaced by itself.
			return XmlUtils.transformXmlByXslString(xmlData.replaceFirst(
					"<root>", annexStr.toString()), xslData);
		} catch (Exception e) {
			stauts[0] = false;
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>"
							+ XmlUtils.xmlEscape(e.getLocalizedMessage())
							+ "</error>");
		}

	}

	/**
	 * Compares canonical paths so that "..", symbolic links and sibling directories are resolved
	 * first. The trailing separator keeps "/srv/webx/a.xsl" from passing for the root "/srv/web".
	 * If there is no real path for "/", every file is rejected.
	 */
	private static boolean isInsideContext(HttpServletRequest request,
			String file) throws IOException {
		String root = request.getSession().getServletContext().getRealPath("/");
		if (root == null) {
			return false;
		}
		String base = new File(root).getCanonicalPath();
		String target = new File(file).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private static void setXslTdBorder(NodeList items) {
		if (items.getLength() == 0) {
			return;
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element td = (Element) items.item(i);
			td.setAttribute("class", "tabCellNN");
		}
	}

	/**
	 * Reads the file with the platform default charset and ends every line with "\n", including
	 * the last. Failures come back as error XML with stauts[0] set to false.
	 */
	private static String getFileContent(String file, boolean[] stauts) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			br.close();
			stauts[0] = true;
			return sb.toString();
		} catch (Exception e) {
			stauts[0] = false;
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>"
							+ XmlUtils.xmlEscape(e.getLocalizedMessage())
							+ "</error>");
		}
	}

	/**
	 * Sets the row bgcolor by position(): even rows get ATTR_EVE_COLOR and odd rows get
	 * ATTR_ODD_COLOR.
	 */
	static String TR_BACKGROUND = "<xsl:attribute name=\"bgcolor\"><xsl:if test=\"( position() mod 2 ) = 0\">"
			+ ATTR_EVE_COLOR
			+ "</xsl:if><xsl:if test=\"( position() mod 2 ) = 1\">"
			+ ATTR_ODD_COLOR + "</xsl:if></xsl:attribute>";

	static String TR_MOUSE_EVT = " height=\"22\" onmouseover=\"__tc_f.oRO(this);\" onmouseout=\"__tc_f.oRT(this);\" onclick=\"__tc_f.oRC(this);\" ";

	/**
	 * Indexed by the border value from setTdProperty: 1 darkens the top edge, 2 the left edge and
	 * 3 both.
	 */
	static String[] TD_BORDER_EXPT = { "",
			";white-space: nowrap;border-top-color: #000000;",
			";white-space: nowrap;border-left-color: #000000;",
			";white-space: nowrap;border-top-color: #000000;border-left-color: #000000;" };

	static String TD_BORDER_DEF = ";border-top-color: #FFFFFF;border-left-color: #FFFFFF;border-right-color: #000000;border-bottom-color: #000000;border-width:1px;border-style:solid;";

	/**
	 * Both branches set GBK text/xml. The writer is closed after the text, so nothing more can be
	 * written to this response.
	 */
	static private void output(String s, HttpServletResponse response)
			throws IOException {
		if (s.indexOf("html") != -1) {
			response.setContentType("text/xml; charset=GBK");
		} else {
			response.setContentType("text/xml; charset=GBK");
		}
		PrintWriter out = response.getWriter();
		out.println(s);
		out.close();
	}

	/**
	 * The first index is the border value (0 to 3) and the second is the zindex value (0 to 3)
	 * from setTdProperty.
	 */
	static String[][] TD_CLASSN_NAME = {
			{ "tabCellNN", "tabCellNL", "tabCellNT", "tabCellNC" },
			{ "tabCellTN", "tabCellTL", "tabCellTT", "tabCellTC" },
			{ "tabCellLN", "tabCellLL", "tabCellLT", "tabCellLC" },
			{ "tabCellCN", "tabCellCL", "tabCellCT", "tabCellCC" } };

	/**
	 * Opening tag only; callers add the cell rows and "</table>", and may prefix the
	 * "_mainDataTable" id.
	 */
	static String TABLE_INNER_TABLE = "<table id=\"_mainDataTable\" style=\"BORDER-COLLAPSE: collapse;\" width=\"100%\""
			+ " class=\"listTable\" "
			+ ">";
}
