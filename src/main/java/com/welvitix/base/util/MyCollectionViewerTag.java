/*
 * Renders the favourites list stored in a request attribute as an HTML table with three entries
 * per row, and writes it to the page output when the tag opens. Each entry is a Map with id, name,
 * imagename and spanid. Two private helpers escape these values, one for HTML text and one for
 * JavaScript strings placed inside HTML attributes. Clicking an entry fires a click on a matching
 * element in the parent window's left frame, and each entry also carries a delete link to the
 * MyCollection servlet.
 */
package com.welvitix.base.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MyCollectionViewerTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the request attribute that holds the list; defaults to "list". The JSP attribute
	 * name comes from the setter, so pages set it as resultStr.
	 */
	private String resultAttr = "list";

	public void setResultStr(String resultStr) {
		this.resultAttr = resultStr;
	}

	/**
	 * Replaces the five HTML-special characters with entities so text can go in element content or
	 * in quoted attributes; null returns null. Example: a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\'"); break;
			case '"': out.append("\\\""); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '<': out.append("\\u003c"); break;
			case '>': out.append("\\u003e"); break;
			case '\u2028': out.append("\\u2028"); break;
			case '\u2029': out.append("\\u2029"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 在标记起始处输出收藏夹功能列表，每行三个功能。
	 * 
	 * @see TagSupport#doStartTag()
	 * 
	 */
	public int doStartTag() throws JspException {
		StringBuffer sb = new StringBuffer();
		List result = null;
		// The attribute must hold a List of Maps, because size() and iterator() are called on it
		// directly.
		result = (List) pageContext.getRequest().getAttribute(resultAttr);
		HttpServletRequest request = (HttpServletRequest) pageContext
				.getRequest();
		sb.append("<table id='mytable' cellspacing='0' align='center' border = '0'>");
		// An empty list yields a single message row, and the loop below then adds nothing.
		if (result.size() == 0) {
			sb.append("<tr><td class='customtd'>");
			sb.append("目前没有任何功能在收藏夹中,右键点击左边树功能可添加.");
			sb.append("</td></tr>");
		}
		Iterator iterator = result.iterator();
		Map someInfo = null;
		int loop = 0;
		while (iterator.hasNext()) {
			loop += 1;
			someInfo = (Map) iterator.next();
			int id = 0;
			String name = null;
			String imagename = null;
			String spanid = null;
			// id must be stored as an Integer; it is unboxed into an int.
			id = (Integer) someInfo.get("id");
			name = (String) someInfo.get("name");
			imagename = (String) someInfo.get("imagename");
			spanid = (String) someInfo.get("spanid");
			String htmlName = escapeHtml(name);
			// Values placed inside event-handler attributes are JavaScript-escaped first and
			// HTML-escaped second. The browser decodes the attribute's entities before it runs the
			// script, so the reverse order would let entities turn back into quotes.
			String jsName = escapeHtml(escapeJs(name));
			String jsSpanid = escapeHtml(escapeJs(spanid));
			String tempStr = "";
			// A context path of "/" is treated like the root context so URLs don't start with a
			// double slash. With context "/app" and id 5, delUrl becomes
			// "/app/MyCollection?action=delone&id=5".
			if (request.getContextPath().equalsIgnoreCase("/")) {
				tempStr = "";
			} else {
				tempStr = request.getContextPath();
			}
			String delUrl = tempStr + "/MyCollection?action=delone&id=" + id;
			// loop counts from 1, so entries 1, 4 and 7 open a new row and entries 3, 6 and 9
			// close one below, which gives three cells per row.
			if (loop % 3 != 1) {
				sb.append("<td class='row' ");
			} else {
				sb.append("<tr><td class='row' ");
			}
			sb.append(">");
			sb
					.append("<img src='"
							+ tempStr
							+ "/hbos/acct/acct/mycollection/images/");
			sb.append(escapeHtml(imagename));
			sb
					.append("' width='70' height='70' style='cursor: hand' onclick=\" window.parent.document.getElementById('leftIFrame').contentWindow.document.getElementById('"
							+ jsSpanid
							+ "').click() \" alt=\"点击进入&nbsp;&nbsp;"
							+ htmlName + "\" ");
			// A right-click passes the delete URL and the escaped name to a page-level createDel
			// function, then clears the tooltip.
			sb.append("oncontextmenu=\"createDel(this,'");
			sb.append(delUrl);
			sb.append("','");
			sb.append(jsName);
			sb.append("');this.alt=''\" /><br>");
			sb
					.append("<a href='#' onclick=\"window.parent.document.getElementById('leftIFrame').contentWindow.document.getElementById('"
							+ jsSpanid
							+ "').click() \" onmouseover=\"this.style.textDecoration='underline';this.style.color='red'\" onmouseout=\"this.style.textDecoration='none';this.style.color='#c75f3e'\" >"
							+ htmlName + "</a>");
			// The cross mark asks for confirmation, then navigates straight to the delete URL.
			sb
					.append("<span onclick=\"if(confirm('确定要从收藏夹中删除"
							+ jsName
							+ "么?')){window.location.href='"
							+ delUrl
							+ "';}\" onmouseover='this.style.fontWeight=900' onmouseout='this.style.fontWeight=\"normal\"' >×</span>");
			if (loop % 3 == 0) {
				sb.append("</td></tr>");
			} else {
				sb.append("</td>");
			}
		}
		sb.append("</table>");
		try {
			// An IOException while writing is printed and not rethrown. SKIP_BODY tells the
			// container not to evaluate the tag body.
			pageContext.getOut().print(sb.toString());
			pageContext.getOut().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return SKIP_BODY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	public void release() {

	}
}
