/*
 * Answers a report drop-down request by looking up the list's stored SQL by code and returning its
 * rows as GBK XML. The selectID parameter must contain at least two comma-separated parts, and
 * only the first, the list code, is used. The query read from acct_def_para_data is then run with
 * every request value as a positional parameter. BaseRO assembles the columns and rows, the text
 * is escaped for replaceAll, and it is placed in the response skeleton. The pooled connection is
 * released in finally.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.XmlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * 带报表中下拉列表的action
 *
 */
public class SelecActionForReport extends Action{

    public String execute(HttpServletRequest request) {
       // For example "dept,true" splits to ["dept","true"].
       String para[] = request.getParameter("selectID").split(",");
       if (para.length < 2) {
            return ("<?xml version='1.0' encoding='GBK'?>" +
                   "<root>" +
                   "<msg/><error/><record><total/></record>" +
                   "<activeHead/><thead/>" +
                   "<tbody></tbody>" +
                   "</root>").replaceAll("<error/>",
                Matcher.quoteReplacement("<error>程序错！没有此下拉列表对应的代码(code=true或false)设置:" + XmlUtils.xmlEscape(request.getParameter("selectID")) + "</error>"));
       }
        String selectID = para[0];
        String paraSql =
                "select table_sql from acct_def_para_data where para_code=?";
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        String xml = "<?xml version='1.0' encoding='GBK'?>" +
                    "<root>" +
                    "<msg/><error/><record><total/></record>" +
                    "<activeHead/><thead/>" +
                    "<tbody></tbody>" +
                    "</root>";
        try {
            Vector vt_report = new Vector();
            vt_report.addElement(selectID);
            // The list's SQL text is read from the first column of the first returned row.
            sf.init(paraSql, vt_report);
            conn.commit();
            String[][] result_report = sf.getResultAsArray();
            Vector vt = new Vector();
            // Every request value is bound in order, so the stored SQL's placeholders must match
            // the order of the request values.
            BaseVO value = new BaseVO(request);
            String[] paras = value.getAllValues();
            for (int i=0;i<paras.length;i++)
            {
                vt.addElement(paras[i]);
            }
            sf.init(result_report[0][0],vt);
            conn.commit();
            String[][] result = sf.getResultAsArray();
            String[] names = sf.getAllColumnName();
            String temp = BaseRO.assemble(names,result);
            // Doubles each backslash and escapes each $ so replaceAll below inserts the assembled
            // text literally.
            temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$","\\\\\\$");
           return xml.replaceAll("<tbody></tbody>", temp);
        } catch (SQLException ex) {
             // The converted SQL error fills the error element, and tbody stays empty.
             return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }

}
