/*
 * Maintains the auxiliary item values of one company and additive type, with the "action" request
 * parameter choosing the branch: "load" lists the column definitions, "query" reads one item's
 * row, "doChange" replaces that row and "delete" removes it. The item columns are not fixed; they
 * come from sys_additive_define, where each definition names a column "item" plus its item_index.
 * Each branch borrows a pooled connection, runs SQL through SQLFetcher with positional values from
 * the Vector vt, and releases the connection in finally. Replies are the shared XML envelope with
 * one placeholder replaced: a <tbody> from assemble, an <error> or a <msg>.
 */
package com.welvitix.hbos.sys.assistantItems;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 *
 *
 *        辅助项定义表
 *         sys_additive_define
 *              (comp_code,additive_type,temp_index,item_index,item_name,item_type)
 *
 *        辅助项表
 *         sys_additive_items
 *              (comp_code,additive_type,item_code,item + item_index ...)
 *
 */
public class AdditiveItemsAction extends Action {
    private static Logger log = Logger.getLogger(AdditiveItemsAction.class);
    /**
     * Reply envelope whose empty msg, error and tbody elements are filled in later by string
     * replacement.
     */
    public final static String xml =
        "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
    @Override
    public String execute(HttpServletRequest request) {
        String action = request.getParameter("action");
        // Every reply starts from this local copy and changes exactly one placeholder with
        // replaceAll; the tag patterns contain no regex metacharacters.
        String xml =
            "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String additive_type = request.getParameter("additive_type");
        // Both keys are checked before any branch runs, so every action needs additive_type and
        // comp_code.
        if(additive_type==null||additive_type.equals("")){
            log.debug("");
            return xml.replaceAll("<error/>", "<error>未指定对应附加项的类型</error>");
        }
        String comp_code = request.getParameter("comp_code");
        if(comp_code==null||comp_code.equals("")){
            log.debug("");
            return xml.replaceAll("<error/>", "<error>未指定单位</error>");
        }
        String sql = "";
        BaseVO bv = new BaseVO(request);
        SQLFetcher sqlf;
        // vt binds the '?' markers in order: comp_code, then additive_type, with item_code and the
        // row values appended later by the branches that need them.
        Vector vt = new Vector();
        vt.add(comp_code);
        vt.add(additive_type);
        Connection conn = null;
        // For "load", the reply has one row per definition, ordered by temp_index, with the cells
        // item_name, item_type and item_index.
        if (action.equals("load")) {
            sql = "select item_name,item_type,item_index from sys_additive_define where comp_code=? and additive_type=? order by temp_index";
            conn = ConnectionPool.get();
            sqlf = new SQLFetcher(conn);
            try {
                sqlf.init(sql, vt);
                conn.commit();
                String[][] result = sqlf.getResultAsArray();
                String temp = assemble(result);
                return xml.replaceAll("<tbody></tbody>", temp);
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                ConnectionPool.release(conn);
            }
        }
        // Only a missing item_code is rejected here; an empty string passes on to query, doChange
        // or delete.
        String code = request.getParameter("item_code");
        if (code == null) {
            log.debug("");
            return xml.replaceAll("<error/>", "<error>错误的代码</error>");
        }
        if (action.equals("query")) {
            // Each definition row yields one column name; for example item_index 3 gives "item3",
            // padded with trailing spaces by convert(char,...).
            sql = "select 'item'+convert(char,item_index) from sys_additive_define where comp_code=? and additive_type=? order by temp_index";
            StringBuffer sb = new StringBuffer("");
            sb.append("select ");
            conn = ConnectionPool.get();
            sqlf = new SQLFetcher(conn);
            try {
                sqlf.init(sql, vt);
                conn.commit();
                String[][] result = sqlf.getResultAsArray();
                // Without definitions there are no columns to select, so the empty envelope is
                // returned and the item table is never read.
                if (result == null) {
                    return xml;
                }
                // Commas go between names but not after the last one; two definitions give "select
                // item1, item3 from ...".
                for (int i = 0; i < result.length; i++) {
                    if (i == result.length - 1)
                        sb.append(" " + result[i][0]);
                    else
                        sb.append(" " + result[i][0] + ",");
                }
                sb.append(" from sys_additive_items where comp_code=? and additive_type=? and item_code=?");
                // item_code becomes the third value, matching the third '?' in the item select.
                vt.add(code);
                sqlf.init(sb.toString(), vt);
                conn.commit();
                result = sqlf.getResultAsArray();
                String temp = assemble(result);
                return xml.replaceAll("<tbody></tbody>", temp);
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                ConnectionPool.release(conn);
            }
        }

        // For "doChange", every request name from BaseVO must match a defined item column, and its
        // value at the same index becomes that column's value.
        if (action.equals("doChange")) {
            String[] names = bv.getNames();
            String[] values = bv.getAllValues();
            // With no names, nothing is written and the request ends in the success reply.
            if (names.length == 0)
                ;
            else {
                conn = ConnectionPool.get();
                sqlf = new SQLFetcher(conn);
                try {
                    Vector defVt = new Vector();
                    defVt.add(comp_code);
                    defVt.add(additive_type);
                    // defVt keeps this lookup at exactly two parameters, while vt goes on to
                    // collect the values for the write batch.
                    sqlf.init("select 'item'+convert(char,item_index) from sys_additive_define where comp_code=? and additive_type=?", defVt);
                    conn.commit();
                    String[][] defined = sqlf.getResultAsArray();
                    vt.add(code);
                    StringBuffer sb1 = new StringBuffer();
                    StringBuffer sb2 = new StringBuffer();
                    // The batch binds the three keys once into T-SQL variables, then deletes any
                    // existing row for them and inserts a fresh one, so the stored row always
                    // holds only the columns sent now.
                    sb1.append("declare @comp_code nvarchar(20),@additive_type nvarchar(20),@item_code nvarchar(50);");
                    sb1.append(" set @comp_code=?; set @additive_type=?; set @item_code=?; ");
                    sb1.append(
                        " delete from sys_additive_items where comp_code=@comp_code and additive_type=@additive_type and item_code=@item_code ; ");
                    sb1.append(" insert into sys_additive_items(comp_code,additive_type,item_code");
                    sb2.append(" values(@comp_code,@additive_type,@item_code");
                    // Example: names {ITEM2, item5} with values {a, b} give
                    // insert(...,item_code,item2,item5)
                    // values(@comp_code,@additive_type,@item_code,?,?), and vt becomes {comp,
                    // type, code, a, b}.
                    for (int i = 0; i < names.length; i++) {
                        String column = findDefinedItem(defined, names[i]);
                        if (column == null) {
                            // One unknown name stops the request before the batch runs, so the
                            // existing row stays as it was; finally still releases the connection.
                            return xml.replaceAll("<error/>", "<error>操作失败!</error>");
                        }
                        sb1.append("," + column);
                        // 值作为参数传入
                        sb2.append(",? ");
                        vt.add(values[i]);
                    }
                    sb1.append(") ");
                    // sb2.append returns sb2 itself, so the values list is closed and then
                    // appended after the column list.
                    sb1.append(sb2.append(") "));
                    sqlf.init(sb1.toString(), vt);
                    conn.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    return xml.replaceAll("<error/>", "<error>操作失败!</error>");
                }finally{
                    ConnectionPool.release(conn);
                }
            }
        }
        // For "delete", item_code is added as the third parameter of the delete statement.
        if (action.equals("delete")) {
            sql = "delete from sys_additive_items where comp_code=? and additive_type=? and item_code=?;";
            vt.add(code);
            conn = ConnectionPool.get();
            sqlf = new SQLFetcher(conn);
            try {
                sqlf.init(sql, vt);
                conn.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return xml.replaceAll("<error/>", "<error>操作失败!</error>");
            }finally{
                ConnectionPool.release(conn);
            }
        }
        // Reached after a successful doChange or delete, and by any path that did not return
        // earlier.
        return xml.replaceAll("<msg/>", "<msg>操作成功" + "</msg>");
    }
    /**
     * Returns the trimmed definition name whose first cell equals name, ignoring case and
     * surrounding spaces; it returns null on null input or when nothing matches. Trimming removes
     * the padding from convert(char,...). Only names found in sys_additive_define reach the column
     * list.
     */
    private String findDefinedItem(String[][] defined, String name) {
        if (defined == null || name == null)
            return null;
        for (int i = 0; i < defined.length; i++) {
            if (defined[i][0] != null && defined[i][0].trim().equalsIgnoreCase(name.trim()))
                return defined[i][0].trim();
        }
        return null;
    }
    /**
     * Builds one <tr> per row and one <td> per cell, in array order. A null result gives the empty
     * <tbody></tbody>, which leaves the envelope unchanged, and a null cell is written as the text
     * "null".
     */
    private String assemble(String[][] result) {
        if (result == null)
            return "<tbody></tbody>";
        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
        for (int i = 0; i < result.length; i++) {
            sb.append("<tr>");
            for (int j = 0; j < result[i].length; j++) {
                sb.append("<td>");
                sb.append(result[i][j]);
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }
}
