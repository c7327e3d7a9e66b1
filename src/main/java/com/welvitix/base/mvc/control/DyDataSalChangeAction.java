/*
 * Saves one record of a business table posted from a form and answers with a small XML status
 * document. execute sorts the posted fields: the one whose name starts with "pk_" holds
 * "rid##table" and decides between insert and update, and every other field becomes a bound
 * column. It then builds a single T-SQL batch. The batch holds the main statement, fills the "_cn"
 * name columns of code fields, refreshes employee relations for hr_emp/hr_slr tables and writes a
 * sys_log row. The uniqueness check runs before that batch, and the batch is executed on one
 * pooled connection with the collected parameters and committed once.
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
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 业务数据变动数据保存操作</p>
 *
 */
public class DyDataSalChangeAction extends Action {

    @Override
    public String execute(HttpServletRequest req) {
        // BaseVO exposes the request parameters as two arrays, names and values, that line up by
        // index.
        BaseVO bvo = new BaseVO(req);
        String sqlsel = "";
        String sqlup = "";
        String sqlupcol = "";
        String sqlto = "";
        String key = "";//键
        String table = "";//主键值及表名，格式为 rid##表名
        String empid = "";//表单传来的empid值
        String ccode = "";//公司编号
        Vector vcsql = new Vector();//参数

        // Response template; messages are put in later by replacing the empty tags such as
        // "<error/>" and "<msg/>" with filled ones.
        String strXML = "<?xml version='1.0' encoding='GBK'?>"
                + "<root>"
                + "<msg/>"//返回消息
                + "<error/>"//错误信息
                + "<record><total/></record>"//影响行数
                + "<activeHead/>"//主表
                + "<thead/>"//头表
                + "<tbody></tbody>"//表体
                + "</root>";
        String[] data = null;

        // Status 1 means insert and 2 means update; -1 means no field starting with "pk_" was
        // posted, and the method returns the error XML without touching the database.
        int status = getReqStatus(bvo);
        String[] fieldnames = bvo.getNames();
        String[] fieldvalues = bvo.getAllValues();//值
        boolean isUpdate = false;
        //根据状态执行操作
        switch (status) {
            case 1:
                isUpdate = false;
                break;
            case 2:
                isUpdate = true;
                break;
            default:
                strXML = strXML.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
                return strXML;

        }
        //如果是update
        if (isUpdate) {
            HashMap<String, String> fieldsMap = new HashMap<String, String>();
            for (int i = 0; i < fieldnames.length; i++) {
                // The condition is true only when "pk_" starts the name. For example "pk_rid" with
                // value "123##hr_emp_base" sets key and table and is kept out of the column list,
                // while every other field becomes a "[col]=?" assignment.
                if (fieldnames[i].indexOf("pk_") != -1 && fieldnames[i].indexOf("pk_") <= 0) {//获取关键字
                    if (fieldnames[i].indexOf("pk_") == 0) {
                        key = fieldnames[i];
                        table = fieldvalues[i];
                    }
                } else {//获取所有字段及赋值

                    fieldsMap.put(fieldnames[i], fieldvalues[i]);
                    sqlupcol += quoteName(fieldnames[i]) + "=?,";
                    // Parameters are added in the same order as the placeholders in sqlupcol,
                    // which the binding relies on; an empty value becomes a typed VARCHAR null
                    // instead of an empty string.
                    if ("".equals(fieldvalues[i])) {//如果数值为空
                        if (fieldnames[i].equals("totalslry")) { //业务薪资异动累计值限制为int类型
                            vcsql.add(new Integer(0));
                        } else {
                            vcsql.add(new NullObject(Types.VARCHAR));
                        }
                    } else {
                        vcsql.add(fieldvalues[i]);
                    }
                }
                // empid is captured whatever branch the field took; on insert it seeds the @empid
                // variable further down.
                if ("empid".equals(fieldnames[i])) {
                    empid = fieldvalues[i];
                }
            }
            // For example "123##hr_emp_base" gives data[0]="123" (the rid) and
            // data[1]="hr_emp_base"; with fewer than two parts no statement is built and sqlto
            // stays empty.
            data = table.split("##");
            String updates = "";
            if (data.length >= 2) {
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(data[1]);
                // key.substring(3) drops the "pk_" prefix, so "pk_rid" becomes the key column rid.
                updates = getUpdataSqlOfCN(fieldHasCodeList, fieldsMap, data[1], key.substring(3), data[0]);
                // sqlup is the plain update, kept for the log entry; sqlto is the executed form,
                // followed by the "_cn" name updates.
                sqlup = "update " + quoteName(data[1]) + " set " + sqlupcol.substring(0, sqlupcol.length() - 1) + " where " + quoteName(key.substring(3)) + "=?";
                sqlto = "update " + quoteName(data[1]) + " set " + sqlupcol.substring(0, sqlupcol.length() - 1) + " where " + quoteName(key.substring(3)) + "=? \n" + updates + " \n";
                // The rid goes last because the WHERE placeholder comes after all the SET
                // placeholders.
                vcsql.add(data[0]);//附加的rid值,放在最后
            }
        } else {//insert
            HashMap<String, String> fieldsMap = new HashMap<String, String>();
            for (int i = 0; i < fieldnames.length; i++) {
                if (fieldnames[i].indexOf("pk_") != -1 && fieldnames[i].indexOf("pk_") <= 0) { //获取关键字
                    if (fieldnames[i].indexOf("pk_") == 0) {
                        key = fieldnames[i];
                        table = fieldvalues[i];
                    }
                } else {//获取所有字段及赋值

                    fieldsMap.put(fieldnames[i], fieldvalues[i]);
                    sqlupcol += quoteName(fieldnames[i]) + ",";
                    sqlsel += "?,";
                    if ("".equals(fieldvalues[i])) {
                        if (fieldnames[i].equals("totalslry")) { //业务薪资异动累计值限制为int类型
                            vcsql.add(new Integer(0));
                        } else {
                            vcsql.add(new NullObject(Types.VARCHAR));
                        }
                    } else {
                        vcsql.add(fieldvalues[i]);
                    }
                }
                if ("empid".equals(fieldnames[i])) {
                    empid = fieldvalues[i];
                }
            }
            data = table.split("##");
            String[] inserts = null;
            String[][] fields = null;
            if (data.length >= 2) {
                fields = getTableFieldsHasCodeId(data[1]);
                // inserts[0] is the declare/exec prefix, inserts[1] the extra "_cn" columns and
                // inserts[2] their variables. They are appended after the regular columns and
                // placeholders, so the number of "?" still equals the size of vcsql.
                inserts = getInsertSqlOfCN(fields, fieldsMap);
                sqlup = " \n insert into " + quoteName(data[1]) + " (" + sqlupcol.substring(0, sqlupcol.length() - 1) + ") values( " + sqlsel.substring(0, sqlsel.length() - 1) + ")";
                sqlto = inserts[0] + " \n insert into " + quoteName(data[1]) + " (" + sqlupcol.substring(0, sqlupcol.length() - 1) + inserts[1] + ") values( " + sqlsel.substring(0, sqlsel.length() - 1) + inserts[2] + ")";
            }
        }

        String userCode = Preference.getUserCode(req);
        ccode = Preference.getUnitCode(req);
        //校验
        if (data.length >= 2 && !data[1].equals("")) {
            DataUnique dataUnique = new DataUnique(userCode, data[1], ccode, fieldnames, fieldvalues, isUpdate, isUpdate ? key.substring(3) : "", data[0]);
            // When DataUnique has a check for this table, a non-empty message or an exception ends
            // the request with the error XML before anything is written.
            if (dataUnique.hasUniqueCheck()) {
                try {
                    String uniqueMess = dataUnique.doCheck();
                    if (!"".equals(uniqueMess)) {//数据校验不通过
                        return strXML.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    return strXML.replaceAll("<error/>", "<error>" + "唯一性校验异常：" + e.getMessage() + "</error>");
                }
            }
        }
        //特征信息维护
        String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='" + escapeSql(userCode) + "' \n";
        String updateStr = "";
        String mrid = "-1";
        String tablecode = data[1];
        if (tablecode.indexOf("hr_emp") >= 0
                || tablecode.indexOf("hr_slr") >= 0) {
            updateStr = "\n declare @empid varchar(40) ";
            if (isUpdate) {
                //员工表或薪资表,主键为rid
                updateStr += "\n select @empid=empid from " + quoteName(data[1]) + " where rid='" + escapeSql(data[0]) + "'";
                mrid = data[0];
            } else {
                updateStr += "\n set @empid='" + escapeSql(empid) + "'";
            }
            updateStr += "\n if(@empid!='')"
                    + " \n begin"
                    + " \n exec hr_changetableRelate '" + escapeSql(tablecode) + "','" + escapeSql(ccode) + "',@empid,@userid,'" + escapeSql(mrid) + "' \n end \n";
        }
        // The batch order is the main statement and the "_cn" statements, then @userid, the
        // relation call and finally the log insert; all of it is bound with vcsql in one
        // execution.
        sqlto += userid + updateStr + appendLog(sqlup, vcsql, req);
        DyDataSalChangeAction da = new DyDataSalChangeAction();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        Preference.getUnitCode(req);
        Preference.getCopyCode(req);
        Preference.getAcctYear(req);

        Vector vTemp = vcsql;
        String sql = sqlto;

        try {
            // Any failure skips the commit. A SQLException is turned into the error tag by
            // SQLUtils, and other exceptions are reported with their message.
            da.getResults(conn, sf, sql, vTemp);
            conn.commit();
            strXML = strXML.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            strXML = strXML.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } catch (Exception e) {
            strXML = strXML.replaceAll("<error/>", "<error>" + "唯一性校验异常：" + e.getMessage() + "</error>");
        } finally {
            // The connection returns to the pool on success and on failure alike.
            ConnectionPool.release(conn);
        }
        return strXML;
    }

    /**
     * Runs the batch with its parameter vector through SQLFetcher and returns the rows as a
     * two-dimensional string array; exceptions propagate to execute.
     */
    private String[][] getResults(Connection conn, SQLFetcher sf, String sql, Vector vt)
            throws Exception {
        try {
            sf.init(sql, vt);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            throw ex;
        }
    }

    //拼异动日志sql
    private String appendLog(String updSql, Vector vcSql, HttpServletRequest request) {
        String compCode = Preference.getUnitCode(request);//公司编码
        String copyCode = Preference.getCopyCode(request);//核算单位（新增）
        String machIP = request.getRemoteAddr();
        StringBuffer logSql = new StringBuffer();
        // The filled-in statement is escaped again because it is placed inside a quoted string
        // literal of the log insert.
        updSql = escapeSql(setParamToSql(updSql, vcSql));
        logSql.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
                .append(" values (@userid,'人力资源管理','人力资源管理','" + escapeSql(compCode) + "','" + escapeSql(copyCode) + "',getdate(),'" + escapeSql(machIP) + "','" + updSql + "') ");
        return logSql.toString();
    }

    //将sql内的?换成参数，从已替换内容之后继续查找，避免参数值中的?被再次替换
    private String setParamToSql(String sql, Vector vcPar) {
        int flag = 0;
        int from = 0;
        int i = 0;
        // Example: "a=?,b=? where r=?" with [x, y, 5] becomes "a=x,b=y where r=5"; from moves past
        // each inserted value.
        while ((flag = sql.indexOf("?", from)) > 0) {
            String par = String.valueOf(vcPar.get(i));
            sql = sql.substring(0, flag) + par + sql.substring(flag + 1, sql.length());
            from = flag + par.length();
            i++;
        }
        return sql;
    }

    //转义sql字符串常量中的单引号
    private String escapeSql(String value) {
        // Doubles single quotes, so "O'Brien" becomes "O''Brien"; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    //以方括号界定sql标识符（表名、列名）
    private String quoteName(String name) {
        // A closing bracket inside the name is doubled, so "a]b" becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Only the first field starting with "pk_" counts. Its value "##hr_emp_base" splits to an
     * empty first part and gives 1 (insert), while "123##hr_emp_base" gives 2 (update).
     */
    private int getReqStatus(BaseVO bvo) {
        String fieldnames[] = bvo.getNames();
        for (int i = 0; i < fieldnames.length; i++) {
            if (fieldnames[i].startsWith("pk_")) {
                String values[] = (bvo.getAllValues())[i].split("##");
                if ("".equals(values[0])) {
                    return 1;//insert
                } else {
                    return 2;//update
                }
            }
        }
        return -1;
    }

    /**
     * Each code field that was posted gets an nvarchar variable sized by field_length, filled by
     * getNameValueByCodeValueOfCodeTable from the posted code and the code_id. All of them then go
     * into one update of the matching "_cn" columns, keyed by pk. The method returns "" when no
     * such field was posted or the field list is null.
     */
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table, String pk, String pkValue) {
        StringBuilder cns = new StringBuilder();
        StringBuilder updates = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + escapeSql(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    if ("".equals(updates.toString())) {
                        updates.append(fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    } else {
                        updates.append("," + fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    }
                }
            }
            if (updates.length() == 0) {
                return "";
            }
            return cns.toString() + "\n update " + quoteName(table) + " set " + updates.toString() + " where " + quoteName(pk) + "='" + escapeSql(pkValue) + "'";
        }
        return "";
    }

    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields) {
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + escapeSql(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    columns.append("," + fieldHasCodeList[i][0] + "_cn");
                    values.append(",@" + fieldHasCodeList[i][0] + "_cn");
                }
            }
        }
        return new String[]{cns.toString(), columns.toString(), values.toString()};
    }

    private String[][] getTableFieldsHasCodeId(String table) {
        // Lists the fields of the table that carry a code_id, leaving out the four organisational
        // code fields. Each row is field_id, code_id and field_length, read as [0], [1] and [2] by
        // the SQL builders above.
        String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id='" + escapeSql(table) + "' and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, null);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            // A failed query gives null, which both SQL builders treat as "no code fields"; the
            // method uses its own pooled connection, released in finally.
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }

}
