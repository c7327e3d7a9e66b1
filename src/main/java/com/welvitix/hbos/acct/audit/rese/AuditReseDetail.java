/*
 * Runs the query described by the request and returns its markup with the empty <thead/>
 * placeholder replaced by a fixed two-row ledger header whose first cell shows the request's
 * acct_year.
 */
package com.welvitix.hbos.acct.audit.rese;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

public class AuditReseDetail extends Action {

	@Override
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		// Escaped because the year is spliced straight into header markup; a null year stays null
		// and the concatenation then prints "null" before 年.
		String acct_year = escapeHtml(vo.get("acct_year"));
		// String.replace swaps every literal <thead/>; markup without one comes back unchanged.
		String html = BaseRO.exec(vo).replace("<thead/>",
				"<thead><tr noWrap='true' class='mainHead'><th colspan='2' noWrap='true'>" + acct_year + "年"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>凭证号"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>负责人"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>摘要"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>收入"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>支出"
				+ "</th><th rowspan='2' noWrap='true' valign='middle'>余额</th></tr>"
				+ "<tr noWrap='true' class='mainHead'>"
				+ "<th noWrap='true'>月</th><th noWrap='true'>日</th></tr></thead>")
		  	;
		return html;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}
}
