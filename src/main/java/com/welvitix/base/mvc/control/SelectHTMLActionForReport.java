/*
 * Builds an HTML dropdown list for a request. The selectID parameter carries a para_code and a
 * code flag. The para_code selects a table_sql row in acct_def_para_data, that SQL runs with
 * values taken from the request, and each result row becomes one table row. The returned string
 * starts with the row count and an asterisk, followed by the table markup. On failure the result
 * is instead a GBK XML document with the message inside its error element.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 基础功能模块</p>
 * <p>Description: 使用acct_def_para_data中table_sql定义的SQL来返回页面需要的下拉列表的HTML文档,附加条件需要包含在table_sql的定义中</p>
 *
 */
public class SelectHTMLActionForReport extends Action{

    public SelectHTMLActionForReport() {

    }


    /**
     * 执行Action
     * @param request HttpServletRequest
     * @return 下拉列表的HTML文档,出错时为XML文档
     */
    public String execute(HttpServletRequest request) {
     Connection conn = null;
     // selectID is split on commas, so "dept,true" gives para_code "dept" and code flag "true";
     // any further parts are ignored.
     String[] para = request.getParameter("selectID").split(",");
        if (para.length < 2)
        {
        // With fewer than two parts the XML error is returned before any connection is taken, so
        // nothing needs releasing.
        return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>",
                         "<error>程序错！没有此下拉列表对应的代码(code=true或false)设置:"
                                 + encodeXmlChar(String.valueOf(request.getParameter("selectID"))) + "</error>");

        }
      String selectID = para[0];
      String code = para[1];

      String paraSql = "select table_sql from acct_def_para_data where para_code=?";
      conn = ConnectionPool.get();
      SQLFetcher sf = new SQLFetcher(conn);
      String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
      try{
          Vector vt_report = new Vector();
          vt_report.addElement(selectID);
          sf.init(paraSql,vt_report);
          conn.commit();
          String[][] result_report = sf.getResultAsArray();
          if (result_report == null || result_report.length == 0) {
              return xml.replace("<error/>",
                      "<error>程序错！没有此下拉列表对应的SQL定义:" + encodeXmlChar(selectID) + "</error>");
          }
          
          
          Vector vt = new Vector();
          // Values from BaseVO are bound as positional parameters in the order getAllValues
          // returns them, so the placeholders in table_sql must follow that order.
          BaseVO value = new BaseVO(request);
          String[] paras = value.getAllValues();
          for (int i = 0;i<paras.length;i++){
              vt.addElement(paras[i]);
          }
          // Only the first row's table_sql is used. A null or empty lookup result has already
          // returned the XML error document above. Only request
          // values are bound; any other conditions must be written into table_sql itself.
          sf.init(result_report[0][0],vt);
          conn.commit();
          String[][] result = sf.getResultAsArray();
          // A null result still yields the prefix "0*" and the blank top row, but no closing tags.
          if (result == null) return "0*<TABLE class=\"select_table\" style=\"WIDTH: 100%\" cellSpacing=0 cellPadding=0 border=0><TBODY><TR id=top_line style=\"FONT-SIZE: 12px\"><TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px; HEIGHT: 16px\" noWrap value=\"\"></TD></TR>";
          StringBuffer sb = new StringBuffer();
          sb.append(String.valueOf(result.length)+"*<TABLE class=\"select_table\" style=\"WIDTH: 100%\" cellSpacing=0 cellPadding=0 border=0>");
          sb.append("<TBODY>");
          // The top_line row with an empty value gives a blank first choice and is not counted in
          // the prefix.
          sb.append("<TR id=top_line style=\"FONT-SIZE: 12px\">")
              .append("<TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px; HEIGHT: 16px\" noWrap value=\"" + "" + "\"></TD></TR>");
          for (int i = 0;i<result.length;i++){
             sb.append("<TR style=\"FONT-SIZE: 12px\" type=\"\">")
             .append("<TD style=\"PADDING-LEFT: 5px; FONT-SIZE: 12px; PADDING-TOP: 1px\" noWrap value=\"");
             sb.append(encodeXmlChar(result[i][0])).append("\"> ");
             if (code.equalsIgnoreCase("true")) {
               sb.append(encodeXmlChar(result[i][0])).append("　").append(encodeXmlChar(result[i][1])).append("</TD></TR> ");
             }
             else {
               sb.append(encodeXmlChar(result[i][1])).append("</TD></TR> ");
             }
          }
          sb.append("</TBODY></TABLE>");
          return sb.toString();
      }catch (SQLException ex) {
            return xml.replaceAll("<error/>",
                    SQLUtils.convertSQLException(ex));

      }finally{
          // Runs on every return after the connection is taken, including the error returns inside
          // the try.
          ConnectionPool.release(conn);
      }


    }
    /**
     * Escapes &, ", < and >, with & first so that the entities added afterwards are not escaped
     * again; for example, "A&B" becomes "A&amp;B".
     */
    private String encodeXmlChar(String str){
        return str.replaceAll("&","&amp;")
                .replaceAll("\"","&quot;")
                .replaceAll("<","&lt;")
                .replaceAll(">","&gt;"); 
    }
}
