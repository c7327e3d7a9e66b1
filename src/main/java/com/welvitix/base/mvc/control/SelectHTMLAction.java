/*
 * Answers a dropdown-list request with an HTML table fragment instead of XML. The selectID
 * parameter carries a list id and a show-code flag separated by a comma; execute checks that
 * format, reads all request values through BaseVO, takes a pooled connection and delegates to
 * getHtml with an empty system suffix, releasing the connection afterwards. getHtml resolves the
 * SQL definition, runs it and renders one table row per result row, prefixed by the row count and
 * an asterisk. Configuration and SQL errors come back as the XML error template instead.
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
 * <p>Description: 使用外界制定的SQL来返回页面需要的下拉列表的HTML文档</p>
 *
 */
public class SelectHTMLAction extends Action {

    private static Logger log = Logger.getLogger(SelectHTMLAction.class);
    public SelectHTMLAction() {

    }

    /**
     * 执行Action
     * @param request HttpServletRequest
     * @return 下拉列表的HTML文档,出错时为XML文档
     */
    public String execute(HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("selectID: " + request.getParameter("selectID"));
        }

        // selectID的格式为: 下拉列表ID,是否显示代码(true或false)
       String[] para = request.getParameter("selectID").split(",");
       if (para.length < 2)
           {
               return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>",
                        "<error>程序错！没有此下拉列表对应的代码(code=true或false)设置:"
                                + encodeXmlChar(String.valueOf(request.getParameter("selectID"))) + "</error>");

           }


       BaseVO value = new BaseVO(request);
       String[] paras = value.getAllValues();
       Connection conn = null;
       try{
           conn = ConnectionPool.get();
           // getHtml uses the connection but does not release it; ownership stays here and the
           // finally block returns it to the pool.
           return getHtml(request, para, paras, conn, "");
       }catch(SQLException ex){
           return"<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>",
                                                       SQLUtils.convertSQLException(ex));
       }finally{
           ConnectionPool.release(conn);
       }


    }

    /**
     * Public so a caller can supply its own connection and a sysSuffix that prefixes both
     * definition names; para must hold at least two elements, paras holds the request values, and
     * SQLException propagates to the caller.
     */
    public String getHtml(HttpServletRequest request,String[] para,String[] paras,Connection conn,String sysSuffix) throws SQLException{
         String selectID = para[0];
        String code = para[1];

        // With an empty suffix and list id dept, the names tried are "dictdatadept" and then
        // "dictdept".
        SqlDefineBean bean = ActionServlet.getSqlDefineStore().
                             getSqlByName(sysSuffix + "dictdata" +selectID);

        if (bean == null) {
          bean = ActionServlet.getSqlDefineStore().getSqlByName(sysSuffix + "dict" +
                                                                selectID);
          if (bean == null) {
              // The message quotes the whole selectID parameter from the request, including the
              // flag, not just para[0].
              return
                      "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".
                      replaceAll("<error/>",
                                 "<error>程序错！没有此下拉列表对应的数据配置:" +
                                 encodeXmlChar(String.valueOf(request.getParameter("selectID"))) + "</error>");

          }

          Object oper = bean.getAttribute("oper");
          Object unit = bean.getAttribute("unit");
          Object acct_year = bean.getAttribute("acct_year");
          Object user_code = bean.getAttribute("user_code");
          SQLFetcher sf = new SQLFetcher(conn);
          String xml =
                  "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
          Vector vt = new Vector();
          for (int i = 0; i < paras.length; i++) {
            vt.addElement(paras[i]);
          }
          if (oper != null) {
            vt.addElement(Preference.getEmpCode(request));
          }
          if (user_code != null) {
            vt.addElement(Preference.getUserCode(request));
          }
          // When sysSuffix is "cbcs" the unit and copy codes are left out even if the definition
          // has a unit attribute, so vt holds two fewer values.
          if(unit != null && !"cbcs".equals(sysSuffix)){
              vt.addElement(Preference.getUnitCode(request));
              vt.addElement(Preference.getCopyCode(request));
          }
          
          if (acct_year != null) {
            vt.addElement(Preference.getAcctYear(request));
          }
          sf.init(bean.getSql(), vt);
          conn.commit();
          String[][] result = sf.getResultAsArray();
          // An empty result still reports a count of 0, followed by only the leading blank row.
          if (result == null) return "0*<TABLE class=\"select_table\" style=\"WIDTH: 100%\" cellSpacing=0 cellPadding=0 border=0><TBODY><TR id=top_line style=\"FONT-SIZE: 12px\"><TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px; HEIGHT: 16px\" noWrap value=\"\"></TD></TR>";
          StringBuffer sb = new StringBuffer();
          // The number before the asterisk counts data rows only, excluding the blank top_line row
          // added next, whose value is empty.
          sb.append(String.valueOf(result.length) +
            "*<TABLE class=\"select_table\" style=\"WIDTH: 100%\" cellSpacing=0 cellPadding=0 border=0>");
          sb.append("<TBODY>");
          sb.append("<TR id=top_line style=\"FONT-SIZE: 12px\">")
              .append("<TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px; HEIGHT: 16px\" noWrap value=\"" + "" + "\"></TD></TR>");
          for (int i = 0; i < result.length; i++) {
            sb.append("<TR style=\"FONT-SIZE: 12px\" type=\"\">")
                .append("<TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px\" noWrap value=\"");
            // Column 0 becomes the option value and column 1 the display text.
            sb.append(encodeXmlChar(result[i][0])).append("\"> ");
            // With the flag "TRUE" or "true", a row {"01","Sales"} displays as 01, a full-width
            // space, then Sales; any other flag shows only Sales.
            if (code.equalsIgnoreCase("true")) {
                sb.append(encodeXmlChar(result[i][0])).append("　").append(encodeXmlChar(result[i][1])).
                        append("</TD></TR> ");
            }
            else {
                sb.append(encodeXmlChar(result[i][1])).append("</TD></TR> ");
            }
          }
          sb.append("</TBODY></TABLE>");
          return sb.toString();
      }else {
          // A "dictdata" definition returns its stored SQL text behind the xml* marker without
          // querying, so this response is not an HTML table.
          return "xml*"+bean.getSql();
      }

    }
    /**
     * Same escaping as the XML action: & is replaced first so the later entities stay
     * single-escaped.
     */
    private String encodeXmlChar(String str) {
        return str.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").
                replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }


}
