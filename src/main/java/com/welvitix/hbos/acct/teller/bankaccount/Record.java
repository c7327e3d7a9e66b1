/*
 * Runs the request's statement through BaseRO.exec and replaces the empty thead placeholder in the
 * returned XML with a fixed two-row ledger header. The first header cell shows the year, taken as
 * the first four characters of the startdate value and XML-escaped before it is spliced in.
 */
package com.welvitix.hbos.acct.teller.bankaccount;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

public class Record extends Action {    
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);
        // startdate must have at least four characters; a shorter value makes substring throw, and
        // a missing one fails before any query runs.
        String acct_year = escapeXml(vo.get("startdate").substring(0, 4));
        String result = BaseRO.exec(vo).replaceAll("<thead/>",
                "<thead><tr noWrap='true' class='mainHead'>" +
                "<th colspan='2'>"+acct_year+"年</th>" +
                "<th rowspan='2'>凭证号</th>" +
                "<th rowspan='2'>摘要</th>" +
                "<th rowspan='2'>对方科目</th>" +
                "<th rowspan='2'>借方金额</th>" +
                "<th rowspan='2'>贷方金额</th>" +
                "<th rowspan='2'>借/贷</th>" +
                "<th rowspan='2'>余额</th>" +
                "</tr><tr noWrap='true' class='mainHead'>" +
                "<th>月</th>" +
                "<th>日</th></tr></thead>");
        return result;
    }

    /**
     * Besides the five XML entities, it also encodes $ and backslash. replaceAll treats those two
     * as group references and escape characters in its replacement string, so leaving them raw
     * would corrupt the header or throw.
     */
    private static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                case '$': sb.append("&#36;"); break;
                case '\\': sb.append("&#92;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
