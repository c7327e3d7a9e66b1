/*
 * Answers a dropdown-list request with an XML document built from a configured SQL definition
 * chosen by the selectID request parameter. execute first looks for a definition named
 * "dictdata"+selectID and, if one exists, returns its SQL text as the response unchanged.
 * Otherwise it falls back to "dict"+selectID, runs that SQL on a pooled connection with values
 * gathered from the request and preferences, and writes one para element per result row. Errors
 * come back inside the same XML error template, and the connection is returned to the pool
 * whenever one is taken.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.sql.SqlDefineBean;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>Title: 基础功能模块</p>
 * <p>Description: 使用外界制定的SQL来返回页面需要的下拉列表的XML文档</p>
 *
 */
public class SelectAction extends Action {
    private static Logger log = Logger.getLogger(SelectAction.class);

    public SelectAction() {

    }

    /**
     * 执行Action
     * @param request HttpServletRequest
     * @return 下拉列表的XML文档
     */
    public String execute(HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("selectID: " + request.getParameter("selectID"));
        }

        //set sql
        SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName("dictdata"
                + request.getParameter("selectID"));

        // A "dictdata" definition skips everything below: its stored SQL text itself is the reply,
        // with no database access.
        if (bean == null) {
            bean = ActionServlet.getSqlDefineStore().getSqlByName("dict"
                    + request.getParameter("selectID"));
            // Neither name is configured, so the template's empty <error/> placeholder is replaced
            // with a message naming the selectID; String.valueOf turns a missing parameter into
            // the text "null" before escaping.
            if (bean == null)
                {
                return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>",
                        "<error>程序错！没有此下拉列表对应的数据配置:"
                                + encodeXmlChar(String.valueOf(request.getParameter("selectID"))) + "</error>");
            }
            // These attributes are only tested for presence; when one is set, the matching
            // preference value is appended after the request values in vt.
            Object oper = bean.getAttribute("oper");
            Object unit = bean.getAttribute("unit");
            Object user_code = bean.getAttribute("user_code");
            Object acct_year = bean.getAttribute("acct_year");

            Connection conn = ConnectionPool.get();
            SQLFetcher sf = new SQLFetcher(conn);
            String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
            try {
                // Values go into vt in a fixed order: all request values from BaseVO, then
                // employee code, user code, unit code with copy code, and accounting year, each
                // only if its attribute is present.
                Vector vt = new Vector();
                BaseVO value = new BaseVO(request);
                String[] paras = value.getAllValues();
                for (int i = 0;i<paras.length;i++){
                    vt.addElement(paras[i]);
                }
                if (oper != null){
                    vt.addElement(Preference.getEmpCode(request));
                }
                if (user_code != null) {
                    vt.addElement(Preference.getUserCode(request));
                }
                if (unit != null){
                    vt.addElement(Preference.getUnitCode(request));
                    vt.addElement(Preference.getCopyCode(request));
                }
                if (acct_year != null) {
                    vt.addElement(Preference.getAcctYear(request));
                }
                sf.init(bean.getSql(),vt);
                conn.commit();
                String[][] result = sf.getResultAsArray();
                String[] names = sf.getAllColumnName();
                // A null result yields an empty root element rather than the error template.
                if (result == null) return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
                for (int i = 0;i<result.length;i++){
                    sb.append("<para ");
                    for (int j = 0;j<result[i].length;j++){
                        // The first two columns are always emitted as code and value whatever
                        // their SQL names, and later columns keep their own names; a row
                        // {"01","Sales","A"} whose third column is KIND produces <para code="01"
                        // value="Sales" KIND="A"  />.
                        if (j == 0) names[j]="code";
                        if (j == 1) names[j]="value";
                        sb.append(names[j] + "=\"").append(encodeXmlChar(result[i][j])).append("\" ");
                    }
                    sb.append(" />");
                }
                sb.append("</root>");
                return sb.toString();

            } catch (SQLException ex) {
                // SQL failures are reported through SQLUtils.convertSQLException in place of the
                // <error/> placeholder instead of being thrown.
                return xml.replaceAll("<error/>",
                        SQLUtils.convertSQLException(ex));
            } finally {
                ConnectionPool.release(conn);
            }
        }else {
            return bean.getSql();
        }

    }


    /**
     * Escapes & first so the entities added by the later replacements are not escaped again; for
     * example a<b&c becomes a&lt;b&amp;c.
     */
    private String encodeXmlChar(String str) {
        return str.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").
                replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }


}
