/*
 * Builds the lookup data for a dynamic query-condition form: the tables, the fields, the code
 * lists and the table kinds, returned as one string. execute reads the request parameters, takes a
 * pooled connection and calls the four getters in order, all sharing one SQLFetcher and one
 * connection. Each query follows the same pattern: sf.init, then conn.commit, then
 * sf.getResultAsArray. Inside a section, records end with "^" and their fields are joined by "@".
 * The four sections plus an empty fifth are then joined with "####".
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Description:动态数据条件窗体数据参数获取：<p>
 * 表ID、表名称、表所属二维表ID、字段、编码、二维表<p>
 * Note: 程序中使用的表只有hr_title_tar_dict（指标数据表）<p>
 */
public class DyDataCondInputPara_target_Action extends Action {
    
    /**
     * Parameters that are not sent keep the value "". Any SQLException from a getter ends the
     * request with the XML skeleton carrying the converted error text. The finally block returns
     * the connection on both the success and the error path.
     */
    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);
        // This skeleton reaches the caller only on the error path, where the error text is put in
        // place of <error/>.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        String comp_code = "";
        String copy_code = "";
        String user_id = "";
        String acct_year = "";
        String single_table = "";
        String search_type = ""; // dpt:部门，dty：职务，emp：员工

        // Reads each value from the same position in values as its name in names. Unknown names
        // are ignored, and a repeated name keeps its last value.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("comp_code")) {
                comp_code = values[i];
            } else if (names[i].equals("copy_code")) {
                copy_code = values[i];
            } else if (names[i].equals("acct_year")) {
                acct_year = values[i];
            } else if (names[i].equals("user_id")) {
                user_id = values[i];
            } else if (names[i].equals("single_table")) {
                single_table = values[i];
            } else if (names[i].equals("search_type")) {
                search_type = values[i];
            }
        }

        String table_list = ""; // 表ID,表名称,表所属二维表ID
        String field_list = ""; // 表ID,字段ID,字段名称,字段类型,引用表ID,引用表编码字段,引用表名称字段
        String code_list = ""; // 编码ID编码说明
        String table_kind_list = ""; // 二维表ID二维表名称
        String common_cond_list = ""; // 常用条件

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            table_list = getTableList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            field_list = getFieldList(acct_year, comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            code_list = getCodeList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            table_kind_list = getTableKindList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            // The fifth section is always empty, so the joined result always ends with "####".
            common_cond_list = "";// 不使用getCommonCondlist方法
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }

        // Example result:
        // "hr_title@hr_title_tar_dict@指标数据^####<fields>####<codes>####hr_title@职称评审^####".
        return table_list + "####" + field_list + "####" + code_list + "####" + table_kind_list + "####"
                + common_cond_list;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its SQL literal, e.g. O'Neil becomes
        // O''Neil. Null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 做成表 id,表名称,表所属二维表id
     * 程序中实际使用只是指标数据
     */
    public String getTableList(String comp_code, String copy_code, String user_id, String single_table,
            String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        String sql = "";
        // The query returns only literal values. The record appended below is fixed, in the order
        // kind@table id@name.
        sql = "select 'hr_title_tar_dict' table_id,'指标数据' table_name,'hr_title' table_kind_id ";

        String tableid = "";
        String tablename = "";
        String tablekind = "";
        String sqlTemp = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";

        try {
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();
            
            sb.append("hr_title").append("@").append("hr_title_tar_dict").append("@").append("指标数据").append("^");
        } catch (SQLException ex) {
            throw ex;
        }
        returnString = sb.toString();
        // substring(0, length()) returns the whole string, so the trailing "^" is kept.
        returnString = returnString.substring(0, returnString.length());
        return returnString;
    }

    /**
     * 做成表id，字段id，字段名称，字段类型，引用表id，引用表编码字段，引用表名称字段
     * 程序中实际使用只是指标数据
     */
    public String getFieldList(String acct_year, String comp_code, String copy_code, String user_id,
            String single_table, String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        String sql = "";
        // The + concatenation and isnull are SQL Server syntax. field_kind is 字符型 when data_dict
        // is non-empty and 数值型 otherwise. For example, tar_code "001" gives field_id "item_001".
        // The left join leaves code_field and name_field null when data_dict matches no sys_table
        // row.
        sql = "select 'hr_title_tar_dict' table_id,'item_'+d.tar_code field_id,d.tar_name field_name, "
                + " case when isnull(d.data_dict,'')<>'' then "
                + " '字符型' else '数值型' end "
                + " field_kind,d.data_dict code_id ,t.code_field code_field,t.name_field name_field "
                + " from hr_title_tar_dict d "
                + " left join sys_table t on d.data_dict=t.table_id"
                + " where d.comp_code='" + escapeSql(comp_code) + "' and d.copy_code='" + escapeSql(copy_code)
                + "' and d.acct_year ='" + escapeSql(acct_year) + "'";
        String tableid = "";
        String fieldid = "";
        String fieldname = "";
        String fieldkind = "";
        String codeid = "";
        String code_field = "";
        String name_field = "";
        String stype = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";

        try {
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();
            // A null result produces an empty field section.
            if (commonCondlist != null) {
                for (int i = 0; i < commonCondlist.length; i++) {
                    tableid = commonCondlist[i][0];
                    fieldid = commonCondlist[i][1];
                    fieldname = commonCondlist[i][2];
                    fieldkind = commonCondlist[i][3];
                    codeid = commonCondlist[i][4];
                    code_field = commonCondlist[i][5];
                    name_field = commonCondlist[i][6];

                    sb.append(tableid).append("@").append(fieldid).append("@").append(fieldname).append("@");
                    // Maps the type label to a one-letter code. Because of the CASE expression in
                    // this query, only "s" and "n" can come out of it; any unknown label becomes
                    // "o".
                    if (fieldkind.equals("字符型")) {
                        stype = "s";
                    } else if (fieldkind.equals("日期型")) {
                        stype = "d";
                    } else if (fieldkind.equals("数值型")) {
                        stype = "n";
                    } else if (fieldkind.equals("文本型")) {
                        stype = "b";
                    } else if (fieldkind.equals("是否型")) {
                        stype = "c";
                    } else {
                        stype = "o";
                    }
                    sb.append(stype).append("@");
                    // A sys_dept dept_code or dept_name field gets the fixed reference
                    // sys_dept@dept_code@dept_name instead of the joined columns.
                    if (tableid.equals("sys_dept") && (fieldid.equals("dept_code") || fieldid.equals("dept_name"))) {
                        sb.append("sys_dept").append("@dept_code@dept_name^");
                    } else {
                        // Example record:
                        // "hr_title_tar_dict@item_001@Score@s@dict_tbl@code@name^". A null String
                        // appended to a StringBuffer is written as the text "null".
                        sb.append(codeid).append("@").append(code_field).append("@").append(name_field).append("^");
                    }
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        returnString = sb.toString();
        returnString = returnString.substring(0, returnString.length());
        return returnString;
    }

    /**
     * 做成编码id对编码的解释
     */
    public String getCodeList(String comp_code, String copy_code, String user_id, String single_table,
            String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        // slry_time_item is left out here because its codes are appended later, from its own
        // table.
        String sql = "Select table_id,hr_code_memo,table_level from sys_table where hr_kind_id is not null and table_id<>'slry_time_item' ";

        String table_id = "";
        String hr_code_memo = "";
        String table_level = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";

        try {
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();

            for (int i = 0; i < commonCondlist.length; i++) {
                table_id = commonCondlist[i][0];
                hr_code_memo = commonCondlist[i][1];
                table_level = commonCondlist[i][2];

                // A level-1 memo is appended as stored, so it must already carry its own tags.
                if (table_level.equals("1")) {
                    sb.append(hr_code_memo);
                }

                // 二级编码：取出当前单位的编码说明
                if (table_level.equals("2")) {
                    String s1 = "<" + table_id + ">";
                    String s2 = "<" + comp_code + ">";
                    
                    // A level-2 memo holds one "<company>…</>" section per company, and only the
                    // current company's body is kept, wrapped in the table's own tag. Example:
                    // table "t", company "01", memo "<01>a,b*</><02>c*</>" gives "<t>a,b*</>". If
                    // the company's tag is missing, the table is skipped.
                    if (hr_code_memo.indexOf(s2) != -1) {
                        hr_code_memo = hr_code_memo.substring(hr_code_memo.indexOf(s2) + s2.length(), hr_code_memo.indexOf("</>",
                                hr_code_memo.indexOf(s2)));

                        sb.append(s1 + hr_code_memo + "</>");
                    }
                }
            }
            // Adds a fixed yes/no code list under the tag dvhyesno after the sys_table entries.
            sb.append("<dvhyesno>0,1," + ("是,1*0,2,否,0*") + "</>");
        } catch (SQLException ex) {
            throw ex;
        }

        // Takes the items of the newest acct_year stored for this company and copy, ordered by
        // item_code.
        String tempSql = " select uid,cid,item_name,item_code from slry_time_item "
                + " where comp_code='"
                + escapeSql(comp_code)
                + "' and copy_code='"
                + escapeSql(copy_code)
                + "'  and acct_year=(select max(acct_year) from slry_time_item where comp_code='"
                + escapeSql(comp_code) + "' and copy_code='" + escapeSql(copy_code) + "') order by item_code";

        try {
            sf.init(tempSql, null);
            conn.commit();
            String[][] tempList = sf.getResultAsArray();
            // Each row becomes "uid,cid,item_name,item_code*" inside <slry_time_item>…</>. No rows
            // means no section is added.
            if (tempList != null && tempList.length != 0) {
                sb.append("<slry_time_item>");
                for (int j = 0; j < tempList.length; j++) {
                    sb.append(tempList[j][0]).append(",").append(tempList[j][1]).append(",").append(tempList[j][2])
                            .append(",").append(tempList[j][3]).append("*");
                }
                sb.append("</>");
            }
        } catch (SQLException ex) {
            throw ex;
        }

        returnString = sb.toString();
        returnString = returnString.substring(0, returnString.length());

        return returnString;
    }

    /**
     * 做成二维表id,二维表名称
     */
    public String getTableKindList(String comp_code, String copy_code, String user_id, String single_table,
            String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        String single_table_kind = "";
        // Only a non-empty single_table triggers the kind lookup. Otherwise single_table_kind
        // stays "" and the search_type branch below is used.
        if (!"".equals(single_table)) {
            String sql_single_table_kind = "select 'hr_title' ";
            try {
                sf.init(sql_single_table_kind, null);
                conn.commit();

                // Takes the first column of the first row. This query returns the literal
                // 'hr_title'.
                single_table_kind = sf.getResultAsArray()[0][0];
            } catch (SQLException ex) {
                throw ex;
            }
        }
        String sql = "";
        // A single literal row: kind hr_title, named 职称评审.
        sql = "select 'hr_title','职称评审' ";

        String tablekind = "";
        String tablekindname = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";

        try {
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();

            for (int i = 0; i < commonCondlist.length; i++) {
                tablekind = commonCondlist[i][0];
                tablekindname = commonCondlist[i][1];
                
                // Without single_table, search_type alone decides. "dpt" and "dty" ask a database
                // function per kind, "emp" takes every kind but hr_dty, no search_type takes every
                // kind, and any other value lists nothing.
                if (!"".equals(single_table)) {
                    // With single_table set, a kind is kept when it equals the looked-up kind or
                    // is hr_emp or hr_dpt. Here both values are hr_title, so "hr_title@职称评审^" is
                    // emitted.
                    if (single_table_kind.equals(tablekind) || tablekind.equals("hr_emp") || tablekind.equals("hr_dpt")) {
                        sb.append(tablekind).append("@").append(tablekindname).append("^");
                    }
                } else {
                    if (search_type.equals("dpt")) {
                        // The database function runs for every kind in this branch. Its answer is
                        // read only if the kind is not hr_emp, hr_dpt or hr_dty, because the ||
                        // checks stop at the first match.
                        sf.init("select dbo.TableTypeHaveDptTable('" + tablekind + "')", null);
                        conn.commit();
                        if (tablekind.equals("hr_emp") || tablekind.equals("hr_dpt") || tablekind.equals("hr_dty")
                                || sf.getResultAsArray()[0][0].equals("true")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }
                    }
                    if (search_type.equals("dty")) {
                        sf.init("select dbo.TableTypeHaveDtyTable('" + tablekind + "')", null);
                        conn.commit();
                        // For "dty", hr_emp is not among the fixed kinds, so it is listed only
                        // when the function answers "true".
                        if (tablekind.equals("hr_dpt") || tablekind.equals("hr_dty")
                                || sf.getResultAsArray()[0][0].equals("true")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }
                    }
                    if (search_type.equals("emp")) {
                        if (!tablekind.equals("hr_dty")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }
                    }
                    if (search_type.equals("")) {
                        sb.append(tablekind).append("@").append(tablekindname).append("^");
                    }
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        returnString = sb.toString();
        returnString = returnString.substring(0, returnString.length());
        return returnString;
    }

    /**
     * 做成用户常用条件：标题@说明@条件列表@条件
     */
    public String getCommonCondlist(String user_id, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        // Builds one record per saved condition: title@description@condition list@condition.
        // execute does not call this method.
        String sql = "select cond_id,user_id,cond_title,cond_desc,cond_list,cond from sys_hr_user_common_cond where user_id='"
                + escapeSql(user_id) + "'";

        StringBuffer sb = new StringBuffer("");
        String returnString = "";

        try {
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();

            if (commonCondlist != null) {
                for (int i = 0; i < commonCondlist.length; i++) {
                    sb.append(commonCondlist[i][2]).append("@").append(commonCondlist[i][3]).append("@").append(
                            commonCondlist[i][4]).append("@").append(commonCondlist[i][5]).append("^");
                }

                returnString = sb.toString();

                // Unlike the other getters, this one drops the final "^" by cutting the last
                // character. For example, "T@D@L@C^" becomes "T@D@L@C".
                returnString = returnString.substring(0, returnString.length() - 1);
            }
        } catch (SQLException ex) {
            // Instead of rethrowing, the error is returned as the XML skeleton with the converted
            // message, so callers get a string on both paths.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }

        return returnString;
    }

    /**
     * Runs the same substring extraction that getCodeList uses for level-2 memos.
     * indexOf("<aaa2>") is 6, so the start is 12. The first "</>" after index 6 is at 17, so it
     * prints "11111".
     */
    public static void main(String[] args) {
        String s = "<aaa1><aaa2>11111</></><bbb1><bbb2>22222</></><ccc1><ccc2>33333</></>";

        s = s.substring(s.indexOf("<aaa2>") + "<aaa2>".length(), s.indexOf("</>", s.indexOf("<aaa2>")));
        System.out.println(s);
    }
}
