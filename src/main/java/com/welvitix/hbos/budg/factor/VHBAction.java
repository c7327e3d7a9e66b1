/*
 * Builds an XML grid response by running the SQL named by the request id for the body, and the SQL
 * whose id is that id plus "VH" for a second header. Both results are spliced into a fixed
 * template. execute turns request parameters into ordered bind values and strips out the paging
 * settings. addSessionParam then appends session values, and the body SQL and the "VH" SQL both
 * run with that same list. assembleBody and assembleHead turn each result array into an XML
 * fragment, putting underscore-prefixed columns into a per-row <pk> element instead of visible
 * cells. The pooled connection is released in finally on every path.
 */
package com.welvitix.hbos.budg.factor;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 预算系统Action，用在预算因子设定上。第二表头通过重新定义的对应SQL（SQL编号加"VH"）获取。
 * 
 */
public class VHBAction extends Action {

	private static Logger log = Logger.getLogger(VHBAction.class);
	
    /**
     * Compared against the flag strings SQLComplex returns for a SQL id; any other value,
     * including null, counts as off.
     */
    private static final String TRUE_STRING = "true";

	public String execute(HttpServletRequest request) {
        // Each placeholder is swapped by replaceAll later; one left unreplaced stays in the output
        // as an empty element.
        String xml = "<?xml version='1.0' encoding='GBK'?>" +
                "<root>" +
                "<msg/>" +
                "<error/>" +
                "<record>" +
                "<total/>" +
                "</record>" +
                "<activeHead/>" +
                "<t2head/>" +
                "<tbody>" +
                "</tbody>" +
                "</root>";

        BaseVO value = new BaseVO(request);
        String sqlId = value.getID();
        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        Vector vt = new Vector();

        // With _begin 1 and _end 0 as defaults, paging stays off unless the request supplies both
        // values with _begin below _end.
        int _begin = 1;
        int _end = 0;
        int _headRows = 0;

        // names and paras are read in parallel by index. A non-numeric paging value throws
        // NumberFormatException, which the SQLException handler does not catch.
        for (int i = 0; i < paras.length; i++) {
            if ("_begin".equals(names[i])) {
                _begin = Integer.parseInt(paras[i]);
            } else if ("_end".equals(names[i])) {
                _end = Integer.parseInt(paras[i]);
            } else if ("_headRows".equals(names[i])) {
                _headRows = Integer.parseInt(paras[i]);
            } else if ("_ActiveHeads".equals(names[i])) {
                // 活动表头参数不作为SQL参数
            } else {
                // Values keep their request order here, and that order is the bind order for both
                // SQL statements.
                vt.addElement(paras[i]);
            }
        }

        //模块选项参数 --begin
        addSessionParam(sqlId, vt, request);
        //模块选项参数 --end

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {

            // For example, _begin 1 and _end 20 fetch one page, while _begin 20 and _end 20 fall
            // through and fetch every row.
            if (value.isTurn() && (_begin < _end)) {//如果允许翻页
                sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end, _headRows);
            } else {
                sf.init(SQLComplex.fetch(value.getID()), vt);
            }

            conn.commit();

            String[][] bodyResult = sf.getResultAsArray();

            if (value.isTurn() && (_begin < _end)) {
            	// The total is filled only when paging, so an unpaged response keeps an empty
            	// <total/>.
            	int totalRow = sf.getTotalResultSet();
            	// 返回重新计算的翻页数据
				xml = xml.replaceAll("<total/>", "<total>" + totalRow + "</total>");
            }
            
            String tempBody = assembleBody(sf.getAllColumnName(), bodyResult);
            // Each $ and \ is escaped because the body becomes a replaceAll replacement string,
            // where an unescaped $ would be read as a group reference and \ as an escape.
            tempBody = Matcher.quoteReplacement(tempBody);

            //取第二表头begin
            //注意这里默认是"VH"结尾
            sf.init(SQLComplex.fetch(sqlId + "VH"), vt);
            // The head SQL reuses vt, session values included, so it must take the same bind
            // parameters as the body SQL.
            conn.commit();
            String[][] headResult = sf.getResultAsArray();
            String tempHead = assembleHead(sf.getAllColumnName(), headResult);
            tempHead = Matcher.quoteReplacement(tempHead);
            
            xml = xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
            // The body fragment carries its own tbody tags, so it replaces the whole empty pair.
            // When the head result is null, <t2head/> becomes "<thead></thead>".
            xml = xml.replaceAll("<t2head/>", tempHead).replaceAll("<tbody></tbody>", tempBody);
            
        } catch (SQLException e) {
            log.debug(SQLUtils.convertSQLException(e));
            // On failure msg stays empty and only the error element is filled.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } finally {
            ConnectionPool.release(conn);
        }
        return xml;
    }

    /**
     * @param names
     *            String[]
     * @param data
     *            String[][]
     * 
     * @return String
     */
    public static String assembleBody(String[] names, String[][] data) {
        // With no rows, the body comes back empty and the caller still gets a valid template.
        if (data == null) {
            return "<tbody></tbody>";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
        for (int i = 0; i < data.length; i++) {
            sb.append("<tr>");
            StringBuffer sb1 = new StringBuffer();
            sb1.append("<pk>");
            // This loop runs over every column name, so each data row must have at least
            // names.length entries.
            for (int j = 0; j < names.length; j++) {
                if (names[j] != null && names[j].length() > 0 &&
                    names[j].charAt(0) == '_') {
                    // A column "_id" with value 7 yields <id>7</id>, with the leading underscore
                    // dropped from the tag name.
                    sb1.append("<").append(names[j].substring(1)).append(">").
                            append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
                }
            }
            sb1.append("</pk>");
            // "<pk></pk>" is 9 characters long, so the pk element is kept only when at least one
            // underscore column was written.
            if (sb1.length() > "<pk></pk>".length()) {
                sb.append(sb1);
            }
            // Only non-underscore columns become visible cells, so the cells and the pk fields
            // split the columns between them.
            for (int j = 0; j < data[i].length; j++) {
                if (names[j] == null || names[j].length() <= 0 ||
                    names[j].charAt(0) != '_') {
                    sb.append("<td>").append(encodeXmlChar(data[i][j])).append(
                            "</td>");
                }
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }

    /**
     * @param names
     *            String[]
     * @param data
     *            String[][]
     * 
     * @return String
     */
    public static String assembleHead(String[] names, String[][] data) {
        if (data == null) {
            return "<thead></thead>";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<t2head>");
        for (int i = 0; i < data.length; i++) {
            sb.append("<tr>");
            StringBuffer sb1 = new StringBuffer();
            sb1.append("<pk>");
            for (int j = 0; j < names.length; j++) {
                if (names[j] != null && names[j].length() > 0 &&
                    names[j].charAt(0) == '_') {
                    sb1.append("<").append(names[j].substring(1)).append(">").
                            append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
                }
            }
            sb1.append("</pk>");
            if (sb1.length() > "<pk></pk>".length()) {
                sb.append(sb1);
            }
            for (int j = 0; j < data[i].length; j++) {
                if (names[j] == null || names[j].length() <= 0 ||
                    names[j].charAt(0) != '_') {
                    sb.append("<th>").append(encodeXmlChar(data[i][j])).append(
                            "</th>");
                }
            }
            sb.append("</tr>");
        }
        sb.append("</t2head>");
        return sb.toString();
    }

    /**
     * 上下文Session信息，根据模版目录设置参数
     */
    private static void addSessionParam(String sqlId, Vector vt, HttpServletRequest request) {
        if (TRUE_STRING.equals(SQLComplex.fetchOper(sqlId))) {
            vt.addElement(Preference.getEmpCode(request));
        }

        if (TRUE_STRING.equals(SQLComplex.fetchUnit(sqlId))) {
            vt.addElement(Preference.getUnitCode(request));
            vt.addElement(Preference.getCopyCode(request));
        }

        if (TRUE_STRING.equals(SQLComplex.fetchAcctYear(sqlId))) {
            vt.addElement(Preference.getAcctYear(request));
        }
    }

    /**
     * Xml关键字符过滤处理
     * 
     * @param text
     *            String
     * 
     * @return String
     */
    private static String encodeXmlChar(String text) {
        // The ampersand is replaced first so the entities added for < and > are not escaped a
        // second time. A null cell value throws NullPointerException here.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(
                ">", "&gt;");
    }

}
