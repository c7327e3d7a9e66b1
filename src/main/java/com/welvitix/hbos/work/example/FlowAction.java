/*
 * Handles a ".viewhigh" request by running the query keyed by the URI's last path segment. Its
 * parameters are the example_id, task_id and task_flag request parameters, plus values from
 * Preference when the key's flags ask for them. execute sets the id field, then selectProcessTask
 * renders each result row as a table row of escaped cells inside the template's tbody. SQL
 * failures are written into the error element instead.
 */
package com.welvitix.hbos.work.example;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.XmlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.io.SAXReader;

public class FlowAction extends Action {
    private static Logger LOG = Logger.getLogger(BaseVO.class);

    private String id = "";

    private String xml = "";                      //返回页面的数据

    public String execute(HttpServletRequest request) {
        id = request.getRequestURI();
        LOG.debug("RequestURI:" + id);
        int slash = id.lastIndexOf("/");
        int period = id.lastIndexOf(".viewhigh");
        String result = "";
        if (period >= 0 && period > slash) {
            // For example, "/x/flowList.viewhigh" gives the key "flowList", which
            // selectProcessTask reads from the id field.
            id = id.substring(slash + 1, period);
            result = selectProcessTask(request);
        } else {
            throw new SysException("非法请求：" + id);
        }
        return result;
    }

    public String selectProcessTask(HttpServletRequest request) {
        xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        new SAXReader();
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        StringBuilder dataStr = new StringBuilder();
        String example_id = request.getParameter("example_id");
        String task_id = request.getParameter("task_id");
        String task_flag = request.getParameter("task_flag");
        try {
            // The three request parameters are bound first, in this order. An absent parameter is
            // added as null.
            vt.addElement(example_id);
            vt.addElement(task_id);
            vt.addElement(task_flag);
            // Extra values follow in a fixed order: employee code, unit code plus copy code, then
            // accounting year, each only when its flag for the key is "true".
            if ("true".equals(SQLComplex.fetchOper(id))) {
                vt.addElement(Preference.getEmpCode(request));
            }
            if ("true".equals(SQLComplex.fetchUnit(id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }
            if ("true".equals(SQLComplex.fetchAcctYear(id))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch(id), vt);
            String[][] result = sf.getResultAsArray();
            if (null != result) {
                for (int i = 0; i < result.length; i++) {
                    dataStr.append("<tr>");
                    for (int j = 0; j < result[i].length; j++) {
                        // String.valueOf turns a null cell into the text "null". Every cell is
                        // XML-escaped before it is inserted.
                        dataStr.append("<td>" + XmlUtils.xmlEscape(String.valueOf(result[i][j])) + "</td>");
                    }
                    dataStr.append("</tr>");
                }
            }
            // A literal, non-regex replace. When the result is null, the tbody stays empty and no
            // error is set.
            xml = xml.replace("<tbody></tbody>", "<tbody>" + dataStr.toString() + "</tbody>");
        } catch (SQLException e) {
            // Only SQL failures are caught. Anything else propagates after the finally block
            // releases the connection.
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } finally {
            ConnectionPool.release(conn);
        }
        return xml;
    }
}
