/*
 * Builds the data a client needs to assemble a dynamic HR query-condition form and returns it as
 * one string of five sections joined by "####": visible tables, visible fields with type letters
 * and lookup references, lookup code lists, table categories, and the user's saved common
 * conditions. execute reads the request parameters, borrows one pooled connection and hands it to
 * each builder method in a fixed order, then releases it in a finally block. User id "0" sees
 * every table and field; any other user sees only those granted with find_flag=1, either directly
 * or through a user group, for the company with a null or matching copy_code. single_table and
 * search_type then narrow the tables, fields and categories. A SQLException from any builder
 * replaces the whole answer with an XML document holding the error.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DyDataCondInputParaAction extends Action {

    @Override
    public String execute(HttpServletRequest request) {
        // BaseVO wraps the request; names and values are read as parallel arrays, so index i of
        // one belongs to index i of the other.
        BaseVO vo = new BaseVO(request);
        // This template is only turned into output on failure, when its empty error element is
        // replaced by the converted SQL exception text.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        // Defaults are empty strings, so a missing parameter compares as "" below; a missing
        // user_id is not "0" and therefore takes the non-admin queries with "" bound as the user.
        String comp_code = "";
        String copy_code = "";
        String user_id = "";
        String single_table = "";  //根表格，如果有值，表示只加载该表，一般是个人信息、部门信息、职务信息，现将根表格也加入参数列表。
        String search_type = "";  //查询类型，如果有值，表示只加载该类型的表格，emp--个人信息  dpt--部门信息  dty--职务信息
        // If a parameter name repeats, the later value overwrites the earlier one.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("comp_code")) {
                comp_code = values[i];
            } else if (names[i].equals("copy_code")) {
                copy_code = values[i];
            } else if (names[i].equals("user_id")) {
                user_id = values[i];
            } else if (names[i].equals("single_table")) {
                single_table = values[i];
            } else if (names[i].equals("search_type")) {
                search_type = values[i];
            }
        }

        String table_list = "";
        String field_list = "";
        String code_list = "";
        String table_kind_list = "";  //加载第一页需要的表格分类信息
        String common_cond_list = "";
        // The same connection serves every query below, and the finally block releases it whether
        // the builders finish, throw, or cause the early error return.
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            // All five builders share conn; only getCodeList also uses sf.
            table_list = getTableList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            field_list = getFieldList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            code_list = getCodeList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            table_kind_list = getTableKindList(comp_code, copy_code, user_id, single_table, search_type, xml, conn, sf);
            common_cond_list = getCommonCondlist(user_id, xml, conn, sf);
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }

        // The client splits on "####", so section order matters; an empty section still leaves its
        // separator, e.g. "a^####b^########c" when the code list and category list are empty.
        return table_list + "####" + field_list + "####" + code_list + "####" + table_kind_list + "####" + common_cond_list;
    }


    //取表格清单
    public String getTableList(String comp_code, String copy_code, String user_id, String single_table, String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        String sql = "";
        String[] params = new String[0];
        // Admin branch: all tables with no placeholders, so params stays an empty array and
        // queryAsArray binds nothing.
        if (user_id.equals("0")) {
            sql = "Select a.table_id,a.table_name,a.table_kind_id from sys_hr_table_content a left join sys_hr_table_kind d on a.table_kind_id=d.table_kind_id order by d.table_kind_index,a.table_index";
        } else {
            // Union of two grant sets: grants for the company with copy_code null and grants for
            // this exact copy_code; a table counts when the per-user row (b) or a group row (c)
            // has find_flag=1, and the result is ordered by category index, then table index.
            sql = "Select  m.table_id,m.table_name,m.table_kind_id from (Select a.table_id,a.table_name,a.table_kind_id,a.table_index from sys_hr_table_content a " +
                  "left join (select  distinct table_id,find_flag from sys_hr_user_table where user_id=? and comp_code=? and copy_code is null)" +
                  " b on a.table_id=b.table_id " + "left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  where s.group_id=t.group_id and t.user_id=?" +
                  " and s.comp_code=? and s.copy_code is null and s.find_flag = 1) c on a.table_id=c.table_id where (b.find_flag=1 or c.find_flag=1) " +
                  "Union Select a.table_id,a.table_name,a.table_kind_id,a.table_index from sys_hr_table_content a left join " +
                  "(select  table_id,find_flag from sys_hr_user_table where user_id=? and comp_code=?  and copy_code=?) b on a.table_id=b.table_id " +
                  "left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  where s.group_id=t.group_id and t.user_id=?" +
                  " and s.comp_code=?  and s.copy_code=?" +
                  " and s.find_flag = 1) c on a.table_id=c.table_id where  (b.find_flag=1 or c.find_flag=1)) m " +
                  "left join  sys_hr_table_kind d on m.table_kind_id=d.table_kind_id " +
                  "order by d.table_kind_index,m.table_index";
            // Ten values fill the ten placeholders in order: user and company for the null-copy
            // user and group subqueries, then user, company and copy_code for the copy-specific
            // user and group subqueries.
            params = new String[]{user_id, comp_code, user_id, comp_code, user_id, comp_code, copy_code, user_id, comp_code, copy_code};
        }
        String tableid = "";
        String tablename = "";
        String tablekind = "";
        String sqlTemp = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";
        try {
            // queryAsArray turns SQL nulls into "", so the equals calls below on these columns do
            // not meet null.
            String[][] commonCondlist = queryAsArray(conn, sql, params);
            conn.commit();
            for (int i = 0; i < commonCondlist.length; i++) {
                tableid = commonCondlist[i][0];
                tablename = commonCondlist[i][1];
                tablekind = commonCondlist[i][2];

                // With no single_table every row passes; otherwise only that table plus sys_dept
                // and sys_emp pass, e.g. single_table "t1" keeps t1, sys_dept and sys_emp.
                if ("".equals(single_table) || single_table.equals(tableid) || tableid.equals("sys_dept") || tableid.equals("sys_emp")) {  //如果单独加载某个表格，则只返回该表格或该表格的所有上级，方便树形结构处理；

                    // For "dpt" each table's type comes from a database function, one extra query
                    // per row; the table is kept if its type is "dpt" or it is sys_emp or
                    // sys_emp_duty.
                    if (search_type.equals("dpt")) {
                        String[][] typeResult = queryAsArray(conn, "select dbo.GetTableTypeByTableid(?)", tableid);
                        conn.commit();
                        if (!typeResult[0][0].equals("dpt") && !tableid.equals("sys_emp") && !tableid.equals("sys_emp_duty")) {
                            continue;
                        }
                    }
                    // For "dty" only tables of type "dty" plus sys_dept are kept; search_type
                    // "emp" applies no table filter here.
                    if (search_type.equals("dty")) {
                        String[][] typeResult = queryAsArray(conn, "select dbo.GetTableTypeByTableid(?)", tableid);
                        conn.commit();
                        if (!typeResult[0][0].equals("dty") && !tableid.equals("sys_dept")) {
                            continue;
                        }
                    }
                    // Each table becomes kind@id@name followed by "^", including after the last
                    // record.
                    sb.append(tablekind).append("@").append(tableid).append("@").append(tablename).append("^");  //参数：表格分类ID@表格资料ID@表格资料名称
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        returnString = sb.toString();
        // substring(0, length) returns the whole string, so the trailing "^" stays and the client
        // sees an empty last element after splitting.
        returnString = returnString.substring(0, returnString.length());
        return returnString;
    }


    //取字段清单
    public String getFieldList(String comp_code, String copy_code, String user_id, String single_table, String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        String sql = "";
        String[] params = new String[0];
        // Admin branch: every field except comp_code and copy_code, with its lookup table's code
        // and name columns joined from sys_table rows whose hr_kind_id is set, ordered by
        // category, table and field index.
        if (user_id.equals("0")) {
            sql = "Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id,f.code_field,f.name_field from sys_hr_table_structure a left join " +
                  "sys_hr_table_content d  on a.table_id=d.table_id left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id " +
                  "left join (select * from sys_table where hr_kind_id is not null) f on a.code_id=f.table_id where a.field_id<>'comp_code' and a.field_id<>'copy_code' order by e.table_kind_index,d.table_index,a.field_index";
        } else {
            // Same two-part grant logic as the table list, but keyed on table_id plus field_id in
            // the field-level grant tables.
            sql = "Select m.table_id,m.field_id,m.field_name,m.field_kind,m.code_id,n.code_field,n.name_field from (Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id," +
                  "a.field_index,d.table_index,e.table_kind_index from sys_hr_table_structure a left join " +
                  "(select  distinct table_id,field_id,find_flag from sys_hr_user_field where user_id=? and comp_code=? and copy_code is null)" +
                  " b on a.table_id=b.table_id and a.field_id=b.field_id " +
                  "left join (select  distinct table_id,field_id,find_flag from sys_hr_user_group_field s,sys_user_group t where s.group_id=t.group_id and t.user_id=?" +
                  " and s.comp_code=? and s.copy_code is null and s.find_flag = 1) c on a.table_id=c.table_id and a.field_id=c.field_id " +
                  "left join sys_hr_table_content d  on a.table_id=d.table_id " +
                  "left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id where (b.find_flag=1 or c.find_flag =1) " +
                  "union Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id,a.field_index,d.table_index,e.table_kind_index from sys_hr_table_structure a " +
                  "left join (select  table_id,field_id,find_flag from sys_hr_user_field where user_id=? and comp_code=? and copy_code=?) b on a.table_id=b.table_id and a.field_id=b.field_id " +
                  "left join (select distinct table_id,field_id,find_flag from sys_hr_user_group_field s,sys_user_group t  where s.group_id=t.group_id and t.user_id=?" +
                  " and s.comp_code=? and s.copy_code=? and s.find_flag = 1) c on a.table_id=c.table_id and a.field_id=c.field_id " +
                  "left join sys_hr_table_content d  on a.table_id=d.table_id " +
                  "left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id " +
                  "where (b.find_flag =1 or c.find_flag =1)) m " +
                  "left join (select * from sys_table where hr_kind_id is not null) n on m.code_id=n.table_id " +
                  "where m.field_id<>'comp_code' and m.field_id<>'copy_code' order by table_kind_index,table_index,field_index";
            // Same placeholder order as in getTableList: user, company twice for the null-copy
            // grants, then user, company, copy_code twice.
            params = new String[]{user_id, comp_code, user_id, comp_code, user_id, comp_code, copy_code, user_id, comp_code, copy_code};

        }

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
            String[][] commonCondlist = queryAsArray(conn, sql, params);
            conn.commit();
            for (int i = 0; i < commonCondlist.length; i++) {
                tableid = commonCondlist[i][0];
                fieldid = commonCondlist[i][1];
                fieldname = commonCondlist[i][2];
                fieldkind = commonCondlist[i][3];
                codeid = commonCondlist[i][4];
                code_field = commonCondlist[i][5];
                name_field = commonCondlist[i][6];

                // Uses the same single_table and search_type filter as getTableList, so fields
                // only appear for tables that list would also return.
                if ("".equals(single_table) || single_table.equals(tableid) || tableid.equals("sys_dept") || tableid.equals("sys_emp")) {  //如果单独加载某个表格，则只返回该表格或该表格的所有上级，方便树形结构处理；

                    if (search_type.equals("dpt")) {
                        String[][] typeResult = queryAsArray(conn, "select dbo.GetTableTypeByTableid(?)", tableid);
                        conn.commit();
                        if (!typeResult[0][0].equals("dpt") && !tableid.equals("sys_emp") && !tableid.equals("sys_emp_duty")) {
                            continue;
                        }
                    }
                    if (search_type.equals("dty")) {
                        String[][] typeResult = queryAsArray(conn, "select dbo.GetTableTypeByTableid(?)", tableid);
                        conn.commit();
                        if (!typeResult[0][0].equals("dty") && !tableid.equals("sys_dept")) {
                            continue;
                        }
                    }

                    // Each field record has seven parts:
                    // table@field@name@type@codeTable@codeField@nameField followed by "^".
                    sb.append(tableid).append("@").append(fieldid).append("@").append(fieldname).append("@");
                    // Field kind labels map to one letter: 字符型 s, 日期型 d, 数值型 n, 文本型 b, 是否型 c, and
                    // anything else, including "", becomes o.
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

                    //部门表中的部门编号、部门名称字段直接引用部门表
                    if (tableid.equals("sys_dept") && (fieldid.equals("dept_code") || fieldid.equals("dept_name"))) {
                        sb.append("sys_dept").append("@").append("dept_code").append("@").append("dept_name").append("^");
                    } else {
                        // A field without a lookup has codeid and both code columns as "", giving
                        // a record like "t1@f1@Name@s@@@^".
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


    //引用代码清单，放到一个变量中，不放在xml格式中
    public String getCodeList(String comp_code, String copy_code, String user_id, String single_table, String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        // slry_time_item is excluded here because its list is built separately below from its own
        // table for the current accounting year.
        String sql = "Select table_id,hr_code_memo,table_level from sys_table where hr_kind_id is not null and table_id<>'slry_time_item' ";
        String table_id = "";
        String hr_code_memo = "";
        String table_level = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";
        try {
            // This query runs through the shared SQLFetcher without parameters, unlike the other
            // queries, which go through queryAsArray.
            sf.init(sql, null);
            conn.commit();
            String[][] commonCondlist = sf.getResultAsArray();
            for (int i = 0; i < commonCondlist.length; i++) {
                table_id = commonCondlist[i][0];
                hr_code_memo = commonCondlist[i][1];
                table_level = commonCondlist[i][2];

                // Level-1 tables store their code list ready to use, so the memo is appended
                // unchanged.
                if (table_level.equals("1")) {
                    sb.append(hr_code_memo);

                }

                // Level-2 memos hold one block per company; the block opened by <comp_code> is cut
                // out up to the next "</>" and rewrapped under the table id, e.g. memo
                // "<A1>x</><B2>y</>", comp_code "B2", table t gives "<t>y</>".
                if (table_level.equals("2")) {
                    //暂时取内部值，不取集团值
                    String s1 = "<" + table_id + ">";
                    String s2 = "<" + comp_code + ">";
                    // A level-2 table with no block for this company adds nothing.
                    if (hr_code_memo.indexOf(s2) != -1) {
                        hr_code_memo = hr_code_memo.substring(hr_code_memo.indexOf(s2) + s2.length(), hr_code_memo.indexOf("</>", hr_code_memo.indexOf(s2)));//取中间值
                        sb.append(s1 + hr_code_memo + "</>");
                    }

                }
            }
            // A fixed yes/no list is always appended in the same entry format: fields split by
            // commas, entries ended by "*", block closed by "</>".
            sb.append("<dvhyesno>0,1,是,1*0,2,否,0*</>");
        } catch (SQLException ex) {
            throw ex;
        }


        //slry_time_item 工资时间项
        String tempSql = " select uid,cid,item_name,item_code from slry_time_item" +
                         "  where comp_code=? and copy_code=?" +
                         "  and acct_year=(select max(acct_year) from slry_time_item where comp_code=? and copy_code=?) order by item_code";
        // Only items from the latest acct_year for this company and copy are listed; the four
        // values bind company and copy for the outer query, then for the max subquery.
        try {
            String[][] tempList = queryAsArray(conn, tempSql, comp_code, copy_code, comp_code, copy_code);
            conn.commit();
            // The block is written only when at least one item exists, so an empty year leaves no
            // slry_time_item tag at all.
            if (tempList != null && tempList.length != 0) {
                sb.append("<slry_time_item>");
                for (int j = 0; j < tempList.length; j++) {
                    // Each item is uid,cid,item_name,item_code followed by "*".
                    sb.append(tempList[j][0]).append(",").append(tempList[j][1]).append(",").append(tempList[j][2]).append(",").append(tempList[j][3]).append("*");
                }
                sb.append("</>");
            }
        } catch (SQLException ex) {
            throw ex;
        }
        returnString = sb.toString();
        // The whole string is kept, so there is no trimming here either.
        returnString = returnString.substring(0, returnString.length());
        return returnString;
    }


    /**
     * 根据查询条件，加载表格分类，如果是人员，分类为人员，如果部门，分类为部门，如果为职务，分类为职务；
     */
    public String getTableKindList(String comp_code, String copy_code, String user_id, String single_table, String search_type, String xml, Connection conn, SQLFetcher sf) throws SQLException {

        //取依赖表格的表格资料分类
        String single_table_kind = "";
        // The category of single_table is needed below; if the table has no row in
        // sys_hr_table_content, kindResult is empty and [0][0] throws
        // ArrayIndexOutOfBoundsException, which execute's catch does not handle, though its
        // finally block still releases the connection.
        if (!"".equals(single_table)) {
            String sql_single_table_kind = "select table_kind_id from sys_hr_table_content where table_id=?";
            try {
                String[][] kindResult = queryAsArray(conn, sql_single_table_kind, single_table);
                conn.commit();
                single_table_kind = kindResult[0][0];
            } catch (SQLException ex) {
                throw ex;
            }
        }

        String sql = "";
        String[] params = new String[0];
        // Admin branch: every category in index order.
        if (user_id.equals("0")) {  //管理员
            sql = "Select  table_kind_id, table_kind_name from sys_hr_table_kind  order by table_kind_index";
        } else {

            // Distinct categories of the tables this user can see, using the same grant rules as
            // getTableList; table_kind_index is selected so the distinct rows can be ordered by
            // it.
            sql = "Select  distinct d.table_kind_id,d.table_kind_name,d.table_kind_index from (Select a.table_id,a.table_name,a.table_kind_id " +
                  "from sys_hr_table_content a left join (select  distinct table_id,find_flag from sys_hr_user_table where user_id=? and comp_code=? and copy_code is null) " +
                  "b on a.table_id=b.table_id " +
                  "left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  where s.group_id=t.group_id and t.user_id=? and " +
                  "s.comp_code=? and s.copy_code is null and s.find_flag = 1) c on a.table_id=c.table_id where " +
                  "(b.find_flag=1 or c.find_flag =1) Union Select a.table_id,a.table_name,a.table_kind_id from sys_hr_table_content a " +
                  "left join (select  table_id,find_flag from sys_hr_user_table where user_id=? and comp_code=?  and copy_code=?) " +
                  "b on a.table_id=b.table_id " +
                  "left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  where s.group_id=t.group_id and t.user_id=? and " +
                  "s.comp_code=?  and s.copy_code=? and s.find_flag = 1) c on a.table_id=c.table_id where " +
                  "(b.find_flag =1 or c.find_flag =1)) m left join sys_hr_table_kind d on m.table_kind_id=d.table_kind_id " +
                  "order by d.table_kind_index";
            // Placeholder order matches the other non-admin queries.
            params = new String[]{user_id, comp_code, user_id, comp_code, user_id, comp_code, copy_code, user_id, comp_code, copy_code};

        }

        String tablekind = "";
        String tablekindname = "";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";
        try {
            String[][] commonCondlist = queryAsArray(conn, sql, params);
            conn.commit();
            for (int i = 0; i < commonCondlist.length; i++) {
                tablekind = commonCondlist[i][0];
                tablekindname = commonCondlist[i][1];
                // With single_table set, search_type is ignored: only that table's category plus
                // hr_emp and hr_dpt are kept.
                if (!"".equals(single_table)) {
                    if (single_table_kind.equals(tablekind) || tablekind.equals("hr_emp") || tablekind.equals("hr_dpt")) {  //如果单独加载某个表格的表格分类及人员部门表格分类，
                        sb.append(tablekind).append("@").append(tablekindname).append("^");   //参数：表格分类ID@表格分类名称
                    }

                } else {
                    // For "dpt" the categories hr_emp, hr_dpt and hr_dty are always kept, and any
                    // other category is kept only when the database function returns the string
                    // "true"; the function still runs for every row.
                    if (search_type.equals("dpt")) {

                        String[][] haveResult = queryAsArray(conn, "select dbo.TableTypeHaveDptTable(?)", tablekind);
                        conn.commit();
                        if (tablekind.equals("hr_emp") || tablekind.equals("hr_dpt") || tablekind.equals("hr_dty") || haveResult[0][0].equals("true")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }

                    }
                    // For "dty" hr_dpt and hr_dty are kept, plus any category the function reports
                    // as holding a dty table.
                    if (search_type.equals("dty")) {

                        String[][] haveResult = queryAsArray(conn, "select dbo.TableTypeHaveDtyTable(?)", tablekind);
                        conn.commit();
                        if (tablekind.equals("hr_dpt") || tablekind.equals("hr_dty") || haveResult[0][0].equals("true")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }

                    }
                    // For "emp" every category except hr_dty is kept.
                    if (search_type.equals("emp")) {

                        if (!tablekind.equals("hr_dty")) {
                            sb.append(tablekind).append("@").append(tablekindname).append("^");
                        }
                    }
                    // These checks are independent but test different values, so at most one
                    // applies; a search_type outside "dpt", "dty", "emp" and "" keeps no category.
                    if (search_type.equals("")) {  //没有查询类型时加载全部表格，也加载全部分类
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


    //获取公用条件，
    public String getCommonCondlist(String user_id, String xml, Connection conn, SQLFetcher sf) throws SQLException {
        // Only the requesting user's saved conditions are read; cond_id and user_id are selected
        // but do not appear in the output.
        String sql = "select cond_id,user_id,cond_title,cond_desc,cond_list,cond from sys_hr_user_common_cond where user_id=?";
        StringBuffer sb = new StringBuffer("");
        String returnString = "";
        try {
            String[][] commonCondlist = queryAsArray(conn, sql, user_id);
            conn.commit();
            if (commonCondlist != null && commonCondlist.length > 0) {
                for (int i = 0; i < commonCondlist.length; i++) {
                    // Each condition becomes title@description@list@condition followed by "^".
                    sb.append(commonCondlist[i][2]).append("@").append(commonCondlist[i][3]).append("@").append(commonCondlist[i][4]).append("@").append(commonCondlist[i][5]).append("^");
                }
                returnString = sb.toString();
                // Unlike the other builders this one drops the final "^"; with no rows the result
                // stays "".
                returnString = returnString.substring(0, returnString.length() - 1);
            }
        } catch (SQLException ex) {
            throw ex;
        }
        return returnString;
    }

    /**
     * Binds each value as a string at positions 1..n, copies every row into a String array with
     * nulls turned into "", and closes the result set and statement in finally blocks even on
     * error, leaving the connection open for the caller.
     */
    private static String[][] queryAsArray(Connection conn, String sql, String... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            try {
                int cols = rs.getMetaData().getColumnCount();
                List<String[]> rows = new ArrayList<String[]>();
                while (rs.next()) {
                    String[] row = new String[cols];
                    for (int c = 0; c < cols; c++) {
                        String v = rs.getString(c + 1);
                        row[c] = v == null ? "" : v;
                    }
                    rows.add(row);
                }
                // An empty result gives a zero-length array, never null.
                return rows.toArray(new String[rows.size()][]);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Standalone check of the level-2 extraction rule: it prints 11111, the text between the first
     * <aaa2> and the next "</>" after it.
     */
    public static void main(String[] args) {
        String s = "<aaa1><aaa2>11111</></><bbb1><bbb2>22222</></><ccc1><ccc2>33333</></>";

        s = s.substring(s.indexOf("<aaa2>") + "<aaa2>".length(), s.indexOf("</>", s.indexOf("<aaa2>")));
        System.out.println(s);

    }

}
