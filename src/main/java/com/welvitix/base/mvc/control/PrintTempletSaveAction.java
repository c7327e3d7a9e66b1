/*
 * Serves print-template settings as GBK XML, in one of two modes chosen by the "init" request
 * parameter. In init mode it runs the SQL_INIT statement and either returns its rows as a table
 * or, when the first cell is "sql", saves the template that row describes. In the other mode it
 * runs SQL_CHECK as a permission gate and then saves using the request values. A save runs the
 * template SQL with its named tokens replaced by null to read the column names, then passes them
 * and the detail column count to SQL_SAVE. One pooled connection serves every step and is released
 * in finally, and any SQLException becomes the response's error element.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 打印模板对应的action类
 *
 */
public class PrintTempletSaveAction extends Action {
    private static Logger log = Logger.getLogger(PrintTempletSaveAction.class);
    
    private final String DESCRIBEHEAD = "Cell列、行坐标"; //描述列 适合主表
    private final String DESCRIBEDETAIL = "Cell列坐标"; //描述列 适合明细表
    
    /**
     * These ids are resolved through SQLComplex.fetch, and the same id is passed to
     * addCompCopyCode to decide which session codes follow the request values.
     */
    private final String SQL_INIT = "Acct_Vouch_Print_ParaSet";//主sql id
    private final String SQL_SAVE = "printTemplet_sql_save";//从sql id
    private final String SQL_CHECK = "printTemplet_perm_select";//初始化判断id
    

    /*
     * (non-Javadoc)
     * @see com.welvitix.base.mvc.control.Action#execute(javax.servlet.http.HttpServletRequest)
     */
    public String execute(HttpServletRequest request) {
        // Taken outside the try so that the finally block releases it on every return path,
        // including the one through execSql.
        Connection conn = ConnectionPool.get();
        try {
            String init = request.getParameter("init");
            BaseVO value = new BaseVO(request);
            // Only the literal "true" selects init mode; a missing parameter or any other value
            // takes the permission-and-save branch.
            if ("true".equals(init)) {
                Vector vt = new Vector();
                // Parameter order is request values first, then any operator, unit and copy codes,
                // so the statement's placeholders must follow that order.
                addParamters(vt, value);
                addCompCopyCode(SQL_INIT, vt, request);
                SQLFetcher sf = new SQLFetcher(conn);
                sf.init(SQLComplex.fetch(SQL_INIT), vt);
                String[][] res = sf.getResultAsArray();
                // A first cell of "sql" means the row describes a template to save: its remaining
                // cells shift down by one, e.g. ["sql","A","3","select ..."] gives vt2 =
                // ["A","3","select ..."], where index 1 is the header count and index 2 the SQL
                // text that execSql reads.
                if (res != null && res.length > 0
                        && "sql".equals(res[0][0])) {// 取Sql
                    Vector vt2 = new Vector();
                    for (int i = 1; i < res[0].length; i++) {
                        vt2.add(res[0][i]);
                    }
                    addCompCopyCode(SQL_SAVE, vt2, request);
                    return execSql(conn, vt2);
                }
                // Otherwise each row becomes a tr, with each cell in its own td.
                StringBuffer sb = new StringBuffer();
                sb.append("<tbody>");
                if (res != null) {
                    for (int i = 0; i < res.length; i++) {
                        sb.append("<tr>");
                        for (int j = 0; j < res[i].length; j++) {
                            sb.append("<td>").append(res[i][j]).append("</td>");
                        }
                        sb.append("</tr>");
                    }
                }
                sb.append("</tbody>");
                conn.commit();
                // The built tbody replaces the empty placeholder in the fixed response skeleton;
                // the commit only ends the read transaction.
                return ("<?xml version='1.0' encoding='GBK'?>" +
                        "<root>" +
                        "<msg/><error/><record><total/></record>" +
                        "<activeHead/><thead/>" +
                        "<tbody></tbody>" +
                        "</root>").replaceFirst("<tbody></tbody>", sb.toString());
                
            } else {
                //判断权限
                Vector vt = new Vector();
                // The fixed "1" is the first argument to the permission statement; its result is
                // never read.
                vt.add("1");
                addCompCopyCode(SQL_CHECK, vt,request);
                SQLFetcher sf = new SQLFetcher(conn);
                // If the check raises SQLException, the catch below returns it as an error and the
                // save never runs.
                sf.init(SQLComplex.fetch(SQL_CHECK), vt);//只起到通过存过判断是否有权限的作用

                Vector vt2 = new Vector();
                // In save mode the request values themselves must put the header count at index 1
                // and the template SQL at index 2, because execSql reads those positions.
                addParamters(vt2, value);
                addCompCopyCode(SQL_SAVE, vt2, request);
                // Commits the check; execSql commits again after the save.
                conn.commit();
                return execSql(conn, vt2);
            }
        } catch (SQLException e) {
            // The converted exception text replaces the empty error element; msg stays empty.
            return ("<?xml version='1.0' encoding='GBK'?>" +
                    "<root>" +
                    "<msg/><error/><record><total/></record>" +
                    "<activeHead/><thead/>" +
                    "<tbody></tbody>" +
                    "</root>")
                    .replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * Copies every request value in order; the result of getNames is not used.
     */
    private void addParamters(Vector vt, BaseVO value) {
        String[] paras = value.getAllValues();
        value.getNames();
        for (int i = 0; i < paras.length; i++) {
            vt.addElement(paras[i]);
        }
    }

    /**
     * Appends the operator code when the statement's oper flag is "true", then the unit and copy
     * codes when its unit flag is "true"; with both set, three values are added in the order
     * employee, unit, copy.
     */
    private void addCompCopyCode(String sqlId, Vector vt,HttpServletRequest request) {
        if ("true".equals(SQLComplex.fetchOper(sqlId))) {
            vt.addElement(Preference.getEmpCode(request));
        }
        if ("true".equals(SQLComplex.fetchUnit(sqlId))) {
            vt.addElement(Preference.getUnitCode(request));
            vt.addElement(Preference.getCopyCode(request));
        }
    }

    /**
     * 取出模板Sql的列名后执行保存Sql
     * @param conn
     * @param vt2
     * @return
     */
    private String execSql(Connection conn, Vector vt2) throws SQLException {
        // The empty msg is filled on success, and the empty error when the column count check
        // fails.
        String xml = "<?xml version='1.0' encoding='GBK'?>" +
                "<root>" +
                "<msg/><error/><record><total/></record>" +
                "<activeHead/><thead/>" +
                "<tbody></tbody>" +
                "</root>";
        List list = null;
        SQLFetcher sf = new SQLFetcher(conn);
        sf.setBuildXml(true);
        // Each :name: token becomes null so the template runs without bound parameters; because
        // the match is non-greedy, "x=:comp: and y=:year:" becomes "x=null and y=null" rather than
        // one long match.
        list = initColumnName(conn,
                              ((String)vt2.get(2)).replaceAll(":(.)+?:", "null"),
                              Integer.parseInt((String)vt2.get(1)));
        // A negative detail count means the header count exceeds the template's columns, e.g. 5
        // columns with a header count of 7 gives -2; nothing is saved.
        if (Integer.parseInt(list.get(1).toString()) < 0) {
            return xml.replaceAll("<error/>",
                                  "<error>主表字段数不能大于输出字段数！</error>");
        }
        // The column list and the detail count become the last two parameters of SQL_SAVE.
        vt2.add(list.get(0).toString());
        vt2.add(list.get(1).toString());
        sf.init(SQLComplex.fetch(SQL_SAVE), vt2);
        conn.commit();
        return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
    }

    /**
     * 取得Sql的所有列名及明细字段数
     * @param conn Connection
     * @param sqlText String
     * @param headCount int
     * @return List 列名串、明细字段数
     * @throws SQLException
     */
    private List initColumnName(Connection conn, String sqlText, int headCount) throws
            SQLException {
        // 数据库操作对象，结果集
        ResultSetMetaData md = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // 存放数据库的所有列名
        StringBuffer sbfColNames = new StringBuffer();
        int i, totalColumn;
        List list=new ArrayList();
        try {
            // The template is executed for real only to obtain its result set metadata.
            ps = conn.prepareStatement(sqlText);
            ps.execute();
            rs = ps.getResultSet();
            md = rs.getMetaData();    // 元数据
            // 取得 ResultSet 列数
            totalColumn = md.getColumnCount();
            // Columns past the header count are detail columns, e.g. 10 columns with a header
            // count of 4 gives 6.
            int detailCount=totalColumn-headCount;
            // 取得数据库所有列名
            for (i = 1; i <= totalColumn; i++) {
                // Every name, including the last, is followed by a comma, e.g. "A,B,C,".
                sbfColNames.append(md.getColumnName(i)).append(",");
            }
            // Element 0 holds the name list and element 1 the count as a string, which execSql
            // parses back with Integer.parseInt.
            list.add(sbfColNames.toString());
            list.add(String.valueOf(detailCount));
            return list;
        } catch (SQLException e) {
            log.info("取列名错误"+e.getMessage());
            throw e;
        } finally {
            // Only the statement is closed; under JDBC, closing a statement also closes its result
            // set.
            if (ps != null) {
                ps.close();
                ps = null;
            }
        }
    }

}
