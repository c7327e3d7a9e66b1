/*
 * Saves one dynamic-form submission to the table named inside the request's pk_ field, and answers
 * with a small XML document that carries either a message or an error. execute reads the request
 * through BaseVO and picks insert or update from the pk_ value. It then builds a parameterized
 * statement and an optional DataUnique check, and sends the statement plus a sys_log insert to the
 * database as one Transact-SQL batch before committing. The private helpers quote identifiers,
 * fill parameters into the logged text and read a table's coded fields from
 * sys_hr_table_structure. Each database use takes a connection from ConnectionPool and releases it
 * in a finally block.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.NullObject;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.DataUnique;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 动态表单 保存
 *
 * ;记录操作日志
 */
public class DyData4Action extends Action {

    /**
     * Only getTableFieldsHasCodeId writes to this logger, when its metadata query fails.
     */
    private static Logger log = Logger.getLogger(DyData4Action.class);

    /**
     * Failures are not thrown: every outcome, including validation and SQL errors, comes back
     * written into the msg or error element of the template below.
     */
    public String execute(HttpServletRequest request) {

        BaseVO vo = new BaseVO(request);

        // Each exit path fills one empty element by plain text replacement, so these element tags
        // must keep exactly this form.
        String xml = "<?xml version='1.0' encoding='GBK'?>"
                + "<root><msg/><error/><record><total/></record><activeHead/>"
                + "<thead/>" + "<tbody></tbody></root>";
        int status = getReqStatus(vo);
        boolean isUpdate;

        // Status comes from the first pk_ field: an empty key part means insert, anything else
        // means update, and no pk_ field at all ends the request here.
        switch (status) {
            case 1:
                isUpdate = false;
                break;
            case 2:
                isUpdate = true;
                break;
            default:
                return xml
                        .replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }

        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        String empid = "";
        String sql = "";
        String sql2 = "";// 不带?号的sql;用于执行增加和更新
        String tologsql = "";
        String val = "";
        String pk = "";
        String pkvalue = "";
        String tableid = "";
        String[] keyMess;// [0]key的值;[1]table名称;[2]表头唯一id标识号
        Vector<Object> vt = new Vector<Object>(); // 放置values
        HashMap<String, String> keyValue = new HashMap<String, String>(); // 放置字段名称 值

        String userCode = Preference.getUserCode(request);

        String ccode = Preference.getUnitCode(request);
        String temp_acctYear = Preference.getAcctYear(request);
        String temp_copyCode = Preference.getCopyCode(request);

        String temp_emp_code = "";

        if (isUpdate) {

            for (int i = 0; i < names.length; i++) {

                if ("emp_code".equals(names[i])) {
                    temp_emp_code = values[i];
                }

                // The test holds only when the name starts with pk_, so the key field stays out of
                // the column list while every other field, even one with pk_ later in its name,
                // becomes a "col=?" pair. Empty strings are bound as a VARCHAR null.
                if (names[i].indexOf("pk_") != -1
                        && names[i].indexOf("pk_") <= 0) {// 取得表的pk
                } else {
                    keyValue.put(names[i], values[i]);
                    sql += quoteIdentifier(names[i]) + "=?,";
                    if ("".equals(values[i])) {
                        vt.add(new NullObject(Types.VARCHAR));
                    } else {
                        vt.add(values[i]);
                    }
                }

                // The pk_ value packs the key value, table name and header id joined by "##"; if
                // several fields start with pk_, the last one wins.
                if (names[i].indexOf("pk_") == 0) {// 取得表的pk
                    pk = names[i];
                    pkvalue = values[i];
                }
                if ("empid".equals(names[i])) {
                    empid = values[i];
                }
            }

            // Example: pk_rid = "17##hr_emp" gives keyMess ["17","hr_emp"], and substring(3)
            // strips the prefix, so the statement ends "where [rid]=?" with 17 bound last, after
            // the column values in form order.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 2) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);

                String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue,
                        tableid, pk.substring(3), keyMess[0]);

                sql = "update " + quoteIdentifier(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1)
                        + " where " + quoteIdentifier(pk.substring(3)) + "=? \n" + updates + " \n";

                // For an update tologsql stays empty, so the sys_log row written later has empty
                // contents.
                sql2 = sql;
                vt.add(keyMess[0]); // pk 的value
            }
        } else {

            for (int i = 0; i < names.length; i++) {

                if ("emp_code".equals(names[i])) {
                    temp_emp_code = values[i];
                }

                if (names[i].indexOf("pk_") != -1
                        && names[i].indexOf("pk_") <= 0) {// 取得表的pk
                } else {
                    keyValue.put(names[i], values[i]);
                    sql += quoteIdentifier(names[i]) + ",";
                    val += "?,";
                    if ("".equals(values[i])) {
                        vt.add(new NullObject(Types.VARCHAR));
                    } else {
                        vt.add(values[i]);
                    }
                }

                if (names[i].indexOf("pk_") == 0) {
                    pk = names[i];
                    pkvalue = values[i];
                }
                if ("empid".equals(names[i])) {
                    empid = values[i];
                }
            }
            // An insert needs all three parts, e.g. "##hr_emp##42": empty key, table hr_emp, and
            // 42, which is bound as the empid value.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 3) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                getInsertSqlOfCN(fieldHasCodeList, keyValue);

                // Reached when every submitted field was a pk_ field, leaving no column to insert.
                if ("".equals(sql) || sql.length() < 1) {
                    return xml.replaceAll("<msg/>", "<msg>没有数据需要保存！</msg>");
                }
                // Log copy of the insert: the audit values are inlined unquoted and the ? marks
                // are filled in later by setParamToSql, so this text is only logged, never
                // executed.
                tologsql = " \n insert into "
                        + quoteIdentifier(keyMess[1])
                        + " ("
                        + sql.substring(0, sql.length() - 1)
                        + ",empid,operator_code,operator_date,comp_code,copy_code,acct_year)"
                        + " values( " + val.substring(0, val.length() - 1) + ","
                        + "?," + userCode + ","
                        + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                        + "," + ccode + "," + temp_copyCode + ","
                        + temp_acctYear + ")";

                // Executed form: the same ? marks as tologsql in the same order, with operator,
                // date and account codes as quoted literals and one trailing ? for empid.
                sql2 = " \n insert into " + quoteIdentifier(keyMess[1]) + " ("
                        + sql.substring(0, sql.length() - 1)
                        + ",empid,operator_code,operator_date,comp_code,copy_code,acct_year)"
                        + " values( " + val.substring(0, val.length() - 1) + ","
                        + "?,'" + userCode + "',"
                        + "'"
                        + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                        + "','" + ccode + "','" + temp_copyCode + "','"
                        + temp_acctYear + "')";
                // vt now lines up one to one with the ? marks in sql2.
                vt.add(keyMess[2]); // empid 的value

                sql = tologsql;
            }
        }

        // tableid is set only when the pk_ value had enough ## parts, so a short value skips the
        // uniqueness check.
        if (!tableid.equals("")) {// 判断 是否进行唯一性校验
            /** 唯一性校验 begin */
            DataUnique unique = new DataUnique(userCode, tableid, ccode, names,
                    values, isUpdate, isUpdate ? pk.substring(3) : "",
                    keyMess[0]);
            unique.setCopycode(Preference.getCopyCode(request));
            // A non-empty message from doCheck stops the save before anything is written; an
            // exception from the check is reported the same way.
            if (unique.hasUniqueCheck()) {
                try {
                    String uniqueMess = unique.doCheck();
                    if (!"".equals(uniqueMess)) {
                        return xml.replaceAll("<error/>", "<error>"
                                + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    return xml.replaceAll("<error/>", "<error>唯一性校验异常："
                            + e.getMessage() + "</error>");
                }
            }

            /** 唯一性校验 end */
        }

        // @userid must be declared before the log insert, which reads it.
        String userid = " \n declare @userid varchar(40) \n"
                + " select @userid=user_id from sys_user where user_code='"
                + userCode + "' \n";

        String updateStr = "";
        String mrid = "-1";

        // The data statement, the @userid lookup and the sys_log insert run as one batch on one
        // connection and are committed together.
        sql = sql2 + userid + updateStr
                + appendLog(tologsql, vt, request);//记录操作日志

        // For hr_title_emp the batch also calls a stored procedure with unit, copy, year and the
        // submitted emp_code, whose single quotes are doubled for the literal.
        if (keyMess[1].equals("hr_title_emp")) {

            sql += "\n exec UpdateHrTitleEmpInfo_spell '" + ccode
                    + "','" + temp_copyCode + "','" + temp_acctYear
                    + "','" + temp_emp_code.replace("'", "''") + "'";

        }

        // vt binds only the ? marks of sql2; the log and procedure parts carry their values as
        // literals.
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, vt);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (java.sql.SQLException ex) {
            // The converted exception text takes the place of the empty error element.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * Builds a sys_log insert from the filled-in statement, the request's unit and copy codes and
     * remote address, with fixed module and function names and the server time from getdate().
     */
    private String appendLog(String sql, Vector<Object> vt,
                             HttpServletRequest req) {
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();
        StringBuffer sb = new StringBuffer();
        // the logged statement is embedded in a string literal, so quotes are doubled
        sql = setParamToSql(sql, vt).replace("'", "''");
        sb
                .append(
                        " insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
                .append(
                        " values (@userid,'人力资源管理','人力资源管理','" + compCode + "','"
                                + copyCode + "',getdate(),'" + machIP + "','"
                                + sql + "') ");
        return sb.toString();
    }

    /**
     * Doubling closing brackets keeps a name inside its brackets, e.g. a]b becomes [a]]b].
     */
    private static String quoteIdentifier(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Replaces each ? in turn with the matching vt element, writing null for NullObject entries;
     * e.g. "values( ?,?" with ["a", a NullObject] gives "values( a,null".
     */
    private String setParamToSql(String sql, Vector<Object> vt) {
        int i = 0;
        int j = 0;
        int from = 0;
        // The loop stops at a ? at index 0; tologsql starts with " \n", so its first ? is never
        // there.
        while ((j = sql.indexOf("?", from)) > 0) {
            String param = String.valueOf((vt.get(i) instanceof NullObject) ? "null" : vt.get(i));
            sql = sql.substring(0, j)
                    + param
                    + sql.substring(j + 1, sql.length());
            // continue after the inserted value so that a '?' inside it is not replaced again
            from = j + param.length();
            i++;
        }
        return sql;
    }

    /* 插入 返回1,修改 返回2,没有pk 返回-1 */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("pk_")) {
                // "##hr_emp##42" splits to an empty first part and an empty value splits to one
                // empty string, so both count as insert.
                String[] values = vo.getAllValues()[i].split("##");
                if ("".equals(values[0])) {
                    return 1;
                }
                return 2;
            }
        }
        return -1;
    }

    // 目前总是返回空的sql
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList,
                                    HashMap<String, String> requiredFields, String table, String pk,
                                    String pkValue) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb0 = new StringBuilder("");

        return sb.toString();

    }

    // 返回需要插入的sql
    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,
                                      HashMap<String, String> requiredFields) {
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        // For each coded field the form submitted, declares an nvarchar variable sized by the
        // stored field length and fills it through getNameValueByCodeValueOfCodeTable with the
        // submitted code and code id. A null list yields three empty strings.
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    cns.append(" declare @" + fieldHasCodeList[i][0]
                            + "_cn nvarchar(" + fieldHasCodeList[i][2]
                            + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '"
                            + requiredFields.get(fieldHasCodeList[i][0]) + "','"
                            + fieldHasCodeList[i][1] + "',@"
                            + fieldHasCodeList[i][0] + "_cn output \n");
                    // Fragments start with a comma so they can follow an existing column or value
                    // list.
                    columns.append("," + fieldHasCodeList[i][0] + "_cn");
                    values.append(",@" + fieldHasCodeList[i][0] + "_cn");
                }
            }
        }
        // Order: declarations, column list, value list.
        return new String[]{cns.toString(), columns.toString(),
                values.toString()};
    }

    /**
     * @param table 表名
     * @return 表中所有code_id不为""的字段的数组，二维数组第二个元素为codeid；出错时返回null
     */
    private String[][] getTableFieldsHasCodeId(String table) {
        // Single quotes in the table name are doubled for the literal; company, copy, department
        // and duty code fields are left out. Rows are field_id, code_id, field_length, the order
        // getInsertSqlOfCN indexes.
        String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id='"
                + table.replace("'", "''")
                + "' and code_id is not null and code_id !=''"
                + " and field_id !='comp_code' and field_id !='copy_code'"
                + " and field_id !='dept_code' and field_id !='duty_code'";
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, null);
            return sf.getResultAsArray();
        } catch (java.sql.SQLException ex) {
            // A failed query becomes null, which getInsertSqlOfCN treats as no coded fields.
            log.error(ex);
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * Sample run: col1 and col2 are submitted and col3 is not, so only two declarations are built;
     * the results are discarded.
     */
    public static void main(String[] args) {
        DyData4Action dda = new DyData4Action();
        String[][] fieldHasCodeList = {{"col1", "codeid1", "20"},
                {"col2", "codeid2", "40"}, {"col3", "codeid3", "50"}};
        HashMap<String, String> requiredFields = new HashMap<String, String>();
        requiredFields.put("col1", "v1");
        requiredFields.put("col2", "v2");
        dda.getInsertSqlOfCN(fieldHasCodeList, requiredFields);
        dda.getUpdataSqlOfCN(fieldHasCodeList, requiredFields,
                "sys_emp", "rid", "1111");
    }

}
