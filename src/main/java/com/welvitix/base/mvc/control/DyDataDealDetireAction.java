/*
 * Saves a retirement-related HR record from a form post, either as a new row or as an edit of an
 * existing one, after checking its dates against the employee's latest salary-change record.
 * execute reads every submitted name/value pair and takes the field whose name starts with pk_
 * (value recordId##tableName) to choose insert or update. It then builds one T-SQL batch: the main
 * statement with ? markers bound from a shared parameter vector, statements that fill each coded
 * field's *_cn name column, an optional related-table procedure call, and a sys_log insert holding
 * the statement with its parameters inlined. The helper methods only build SQL text or read table
 * metadata. Each database read takes and releases its own pooled connection, and only the final
 * write commits.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Has no fields, so each request works only with the locals of execute.
 */
public class DyDataDealDetireAction extends Action {

    public DyDataDealDetireAction() {
    }

    /**
     * Returns the fixed XML envelope with either the msg tag filled on success or the error tag
     * filled by the first failed check, and every rejection returns before the final batch runs.
     * The two branches read fields the same way but differ in the salary-change query, in which
     * dates are mandatory, and in the SQL they emit.
     */
    public String execute(HttpServletRequest req) {

        BaseVO vo = new BaseVO(req);
        // Each outcome fills just one of the empty msg or error tags through replaceAll, and the
        // other tags stay empty.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        // getReqStatus yields only 1, 2 or -1, so isUpdate is true only for 2.
        int status = getReqStatus(vo);

        boolean isUpdate = false;
        switch (status) {
            case -1:
                return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
            case 1:
                isUpdate = false;//添加
                break;
            case 2:
                isUpdate = true;//修改
                break;
        }

        // yyyy-MM-dd in the default lenient mode, so an out-of-range month such as 13 rolls into
        // the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        String empid = "";
        String s = "", tologsql = "", val = "", pk = "", pkvalue = "";
        String[] keyMess; //表id,主键
        String tableid = "";
        // Positional parameters for the final batch: one entry per non-pk field in submission
        // order, plus the record id at the end for updates. It must stay aligned with the ?
        // markers in s, and it is also replayed into the log text.
        Vector vt = new Vector();
        HashMap<String, String> keyValue = new HashMap<String, String>();

        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);

        Date retire_day = null;//离退休时间
        Date dealwith_day = null;//办理时间
        Date retire_slry_day = null;//离退休资发放时间


        // Every non-pk field becomes a column=? assignment, a bound parameter and an entry in
        // keyValue for the coded-name lookup.
        if (isUpdate) {
            for (int i = 0; i < names.length; i++) {
                // Both tests together hold only when pk_ starts the name, so a name like emp_pk_x
                // counts as an ordinary column.
                if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
                    if (names[i].indexOf("pk_") == 0) { //pk,主键
                        pk = names[i];//pk_+ name
                        pkvalue = values[i];
                    }
                } else {
                    keyValue.put(names[i], values[i]);
                    s += quoteIdentifier(names[i]) + "=?,";
                    //更新的时候sql语句放入vetor的值
                    if (("").equals(values[i])) {
                        // An empty value is replaced by a NullObject carrying Types.VARCHAR
                        // instead of binding the empty string.
                        vt.add(new NullObject(Types.VARCHAR));
                    } else {
                        vt.add(values[i]);
                    }
                    try {
                        // Only these three names are also parsed as dates. A blank value sets the
                        // date to null, and a failed parse is only printed and leaves the variable
                        // unchanged, so the later checks skip that date.
                        if ("retire_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                retire_day = sdf.parse(values[i]);
                            } else {
                                retire_day = null;
                            }
                        }
                        if ("dealwith_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                dealwith_day = sdf.parse(values[i]);
                            } else {
                                dealwith_day = null;
                            }
                        }
                        if ("retire_slry_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                retire_slry_day = sdf.parse(values[i]);
                            } else {
                                retire_slry_day = null;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                // Checked for every pair, pk_ ones included, and empid stays empty if the form has
                // no such field.
                if ("empid".equals(names[i])) {
                    empid = values[i];
                }
            }
            //判断是否还能保存离退休信息
            Vector temp = new Vector();
            Connection conn = ConnectionPool.get();
            SQLFetcher sf = new SQLFetcher(conn);
            // Latest deal_date for this employee in the current unit and copy, ignoring rows whose
            // change_reason is 41; top 1 with order by is SQL Server syntax, like the rest of the
            // batch.
            String tempsql = "select top 1 deal_date from hr_slr_change where change_reason <> '41' and empid=? and comp_code=? and copy_code=? order by deal_date desc";
            temp.add(empid);
            temp.add(compCode);
            temp.add(copyCode);
            Date sdeal_date = null;

            try {
                sf.init(tempsql, temp);
                String[][] tt = sf.getResultAsArray();
                // A null result means no matching salary-change row, and the edit is refused.
                if (tt == null || "null".equals(tt) || "".equals(tt)) {
                    return xml.replaceAll("<error/>", "<error>该人员以前没有任职信息或未进行工资核定！</error>");
                }

                try {
                    // Only the first cell is read, and parse stops after the yyyy-MM-dd part, so
                    // any trailing time text is ignored.
                    if (tt[0][0] != null && !"".equals(tt[0][0])) {
                        sdeal_date = sdf.parse(tt[0][0]);
                    } else {
                        sdeal_date = null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Each entered date must be strictly later than the latest deal_date: if that is
                // day D, a date of D is rejected and D+1 passes. A null on either side skips the
                // check.
                if (sdeal_date != null && retire_day != null && (sdeal_date.after(retire_day) || sdeal_date.equals(retire_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的离退休时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }

                if (sdeal_date != null && dealwith_day != null && (sdeal_date.after(dealwith_day) || sdeal_date.equals(dealwith_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的办理时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }

                if (sdeal_date != null && retire_slry_day != null && (sdeal_date.after(retire_slry_day) || sdeal_date.equals(retire_slry_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的离退休费时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }

            } catch (SQLException ex) {
                return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
            } finally {
                // Released in finally, so the connection goes back to the pool on every early
                // return above as well.
                ConnectionPool.release(conn);
            }

            // Example: r7##t1 gives keyMess[0]=r7, the record id, and keyMess[1]=t1, the table.
            // The statements are built only when both parts are present.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 2) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                // pk.substring(3) drops the pk_ prefix, so pk_rid names the column rid.
                String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid, pk.substring(3), keyMess[0]);
                //原来的更新数据sql语句
                tologsql = "update " + quoteIdentifier(keyMess[1]) + " set " + s.substring(0, s.length() - 1) + " where " + quoteIdentifier(pk.substring(3)) + "=?";
                // The trailing comma of the assignment list is cut off. The executed text runs the
                // user's update first and then the *_cn declarations and update, while tologsql
                // keeps only the first statement, so the log shows the user's change without the
                // derived name updates.
                s = "update " + quoteIdentifier(keyMess[1]) + " set " + s.substring(0, s.length() - 1) + " where " + quoteIdentifier(pk.substring(3)) + "=? \n" + updates + " \n";
                // Added last because the where clause holds the final ? marker. getUpdataSqlOfCN
                // embeds its key as a literal, so it adds no parameters.
                vt.add(keyMess[0]);
            }
        } else {
            // Same split as the update branch, but column names and ? markers go into two separate
            // lists for an insert.
            for (int i = 0; i < names.length; i++) {
                if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
                    if (names[i].indexOf("pk_") == 0) { //pk,主键
                        pk = names[i];//pk_+ name
                        pkvalue = values[i];
                    }
                } else {
                    keyValue.put(names[i], values[i]);
                    s += quoteIdentifier(names[i]) + ",";
                    val += "?,";
                    if (("").equals(values[i])) {
                        vt.add(new NullObject(Types.VARCHAR));
                    } else {
                        vt.add(values[i]);
                    }
                    try {
                        if ("retire_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                retire_day = sdf.parse(values[i]);
                            } else {
                                retire_day = null;
                            }
                        }
                        if ("dealwith_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                dealwith_day = sdf.parse(values[i]);
                            } else {
                                dealwith_day = null;
                            }
                        }
                        if ("retire_slry_day".equals(names[i])) {
                            if (values[i] != null && !"".equals(values[i])) {
                                retire_slry_day = sdf.parse(values[i]);
                            } else {
                                retire_slry_day = null;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if ("empid".equals(names[i])) {
                    empid = values[i];
                }
            }
            //判断是否还能保存离退休信息
            Vector temp = new Vector();
            Connection conn = ConnectionPool.get();
            SQLFetcher sf = new SQLFetcher(conn);
            // Unlike the update check, rows with any change_reason count here.
            String tempsql = "select top 1 deal_date from hr_slr_change where empid=? and comp_code=? and copy_code=? order by deal_date desc";
            temp.add(empid);
            temp.add(compCode);
            temp.add(copyCode);
            Date sdeal_date = null;

            try {
                sf.init(tempsql, temp);
                String[][] tt = sf.getResultAsArray();
                if (tt == null) {
                    return xml.replaceAll("<error/>", "<error>没有薪酬变动信息，不做离退处理！</error>");
                }

                try {
                    if (tt[0][0] != null && !"".equals(tt[0][0])) {
                        sdeal_date = sdf.parse(tt[0][0]);
                    } else {
                        sdeal_date = null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // For a new record the three dates are required only when a previous deal_date
                // exists, so a blank deal_date in the latest row lets them all be omitted.
                if (retire_day == null && sdeal_date != null) {
                    return xml.replaceAll("<error/>", "<error>请录入离退休时间！</error>");
                }
                if (dealwith_day == null && sdeal_date != null) {
                    return xml.replaceAll("<error/>", "<error>请录入办理时间！</error>");
                }
                if (retire_slry_day == null && sdeal_date != null) {
                    return xml.replaceAll("<error/>", "<error>请录入离退休费发放时间！</error>");
                }
                if (sdeal_date != null && retire_day != null && (sdeal_date.after(retire_day) || sdeal_date.equals(retire_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的离退休时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }

                if (sdeal_date != null && dealwith_day != null && (sdeal_date.after(dealwith_day) || sdeal_date.equals(dealwith_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的办理时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }
                if (sdeal_date != null && retire_slry_day != null && (sdeal_date.after(retire_slry_day) || sdeal_date.equals(retire_slry_day))) {
                    return xml.replaceAll("<error/>", "<error>录入的离退休费时间必须大于薪酬变动信息中已有的办理时间！</error>");
                }

            } catch (SQLException ex) {
                return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
            } finally {
                ConnectionPool.release(conn);
            }

            keyMess = pkvalue.split("##");
            if (keyMess.length >= 2) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                // inserts[0] holds the declarations that must run before the insert that reads
                // their variables. inserts[1] and inserts[2] start with a comma and are appended
                // after the user's columns and markers.
                String[] inserts = getInsertSqlOfCN(fieldHasCodeList, keyValue);
                tologsql = " \n insert into " + quoteIdentifier(keyMess[1]) + " (" + s.substring(0, s.length() - 1) + ") values( " + val.substring(0, val.length() - 1) + ")";
                // Example: columns [a],[b] plus ,f1_cn and markers ?,? plus ,@f1_cn give insert
                // into [t1] ([a],[b],f1_cn) values( ?,?,@f1_cn).
                s = inserts[0] + " \n insert into " + quoteIdentifier(keyMess[1]) + " (" + s.substring(0, s.length() - 1) + inserts[1] + ") values( " +
                        val.substring(0, val.length() - 1) + inserts[2] + ")";
            }
        }

        String userCode = Preference.getUserCode(req);
        String ccode = Preference.getUnitCode(req);


        //例行必要的唯一性校验
        if (!tableid.equals("")) {
            // The key column name is passed only for updates. With a single pk_ field, keyMess[0]
            // is the empty id segment for inserts, since that empty segment is what made
            // getReqStatus choose insert.
            DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values, isUpdate, isUpdate ? pk.substring(3) : "", keyMess[0]);
            // A non-empty message from doCheck becomes the error, and any exception is reported
            // with its message instead of propagating.
            if (unique.hasUniqueCheck()) {
                try {
                    String uniqueMess = unique.doCheck();
                    if (!"".equals(uniqueMess)) {
                        return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    return xml.replaceAll("<error/>", "<error>唯一性校验异常：" + e.getMessage() + "</error>");
                }
            }
        }


        // Declares @userid from sys_user. It must come before the procedure call and the sys_log
        // insert, which both read it; if no user matches, @userid stays NULL.
        String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code=" + quoteLiteral(userCode) + " \n";

        String updateStr = "";
        String mrid = "-1";
        // The related-table procedure is added only when the table name contains hr_emp or hr_slr.
        // For updates @empid is read back by rid and the quoted record id is passed; for inserts
        // the submitted empid is used and -1 is passed.
        if (keyMess[1].indexOf("hr_emp") >= 0 || keyMess[1].indexOf("hr_slr") >= 0) {

            updateStr = "\n declare @empid varchar(40) ";
            if (isUpdate) {
                updateStr += "\n select @empid=empid from " + quoteIdentifier(keyMess[1]) + " where rid=" + quoteLiteral(keyMess[0]);
                mrid = quoteLiteral(keyMess[0]);
            } else {
                updateStr += "\n set @empid=" + quoteLiteral(empid);
            }
            // The call is skipped when @empid is empty. In T-SQL a NULL @empid also fails the
            // test, so a missing row means no call.
            updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate " + quoteLiteral(tableid) + "," + quoteLiteral(ccode) + ",@empid,@userid," + mrid + " \n end \n";
        }
        // Batch order: the main statements, @userid, the optional @empid block, then the log
        // insert. Outside string literals only the main statement has ? markers, so vt binds to
        // those alone.
        s += userid + updateStr + appendLog(tologsql, vt, req);

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            // The whole batch runs through one init call on one connection, and then commit is
            // called explicitly.
            sf.init(s, vt);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {

            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }

    }

    /**
     * 记录操作日志
     *
     * @param sql  原始SQL语句
     * @param vt   参数
     * @param req  httpRequest对象
     * @return 日志语句
     */
    private String appendLog(String sql, Vector vt, HttpServletRequest req) {
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();

        StringBuffer sb = new StringBuffer();
        // 日志内容作为字符串常量写入，单引号需转义
        sql = setParamToSql(sql, vt).replace("'", "''");
        // Reads @userid, so this text works only when appended after that declaration in the same
        // batch. compCode, copyCode and the remote address are placed between quotes as they are.
        sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code," +
                "oper_time,mach_name,contents) ").append(" values (@userid,'人力资源管理','人力资源管理','" +
                compCode + "','" + copyCode + "',getdate(),'" + machIP + "','" + sql + "') ");

        return sb.toString();
    }

    /**
     * 将名称作为SQL标识符引用
     */
    private String quoteIdentifier(String name) {
        // Doubles any ] inside the name: a]b becomes [a]]b], and a null name becomes [null]
        // through String.valueOf.
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * 将值作为SQL字符串常量引用
     */
    private String quoteLiteral(String value) {
        // Doubles inner single quotes: it's becomes 'it''s', and null becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * 用参数替换掉sql语句中的？
     *
     * @param sql sql语句
     * @param vt  参数
     * @return 替换后的sql
     */
    private String setParamToSql(String sql, Vector vt) {
        int i = 0;
        int j;
        int from = 0;
        // Each ? in turn is replaced by the next vt entry through String.valueOf, unquoted.
        // Example: update [t] set [a]=? where [rid]=? with x and r7 gives update [t] set [a]=x
        // where [rid]=r7.
        while ((j = sql.indexOf("?", from)) > 0) {
            String v = String.valueOf(vt.get(i));
            sql = sql.substring(0, j) + v + sql.substring(j + 1, sql.length());
            // Scanning resumes after the inserted value, so a ? inside a value is not itself
            // replaced.
            from = j + v.length();
            i++;
        }
        return sql;
    }

    /**
     * 实话处理数据的状态：添加/修改
     *
     * @param vo baseVO对象
     * @return 1表示添加，2表示修改，-1表示没有关键字
     */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames();
        for (int i = 0; i < names.length; i++) {
            // Only the first pk_ field decides. Its value is split on ##, and an empty first
            // segment means a new row: ##t1 gives 1, and r7##t1 gives 2.
            if (names[i].startsWith("pk_")) {
                String[] values = vo.getAllValues()[i].split("##");
                if (("").equals(values[0])) {
                    return 1;//添加
                } else {
                    return 2;//修改
                }
            }
        }
        return -1;//没有关键字，不能操作
    }

    /**
     * 获取某表有编码ID的字段以及编码表ID；
     *
     * @param table 某表ID；String
     * @return 二维数组   String[][] 0：字段ID；1：编码表ID；2：字段长度；
     */
    private String[][] getTableFieldsHasCodeId(String table) {
        // Returns only fields with a non-empty code_id, leaving out comp_code, copy_code,
        // dept_code and duty_code. Each row holds field_id, code_id and field_length as strings.
        String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=?" +
                " and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
        Vector<String> params = new Vector<String>();
        params.add(table);
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, params);
            // A query failure comes back as null, which both SQL builders treat as no coded
            // fields.
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * 获取向某表中插入数据时，语句中包含编码字段，插入对应的名称的语句；
     * @param fieldHasCodeList String[][]  某二维数组，由getTableFieldsHasCodeId 得到
     * @param requiredFields   HashMap<String,String>  某表中要添加的字段name和其内容；
     * @return String[] 0：声明及取名称的语句；1：追加的列；2：追加的值；
     */
    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields) {
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                // Only coded fields that were actually submitted get a name column, matched
                // exactly by field_id against the submitted names.
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    // Example: row {f1, c9, 20} with f1 submitted as A gives declare @f1_cn
                    // nvarchar(20), then exec getNameValueByCodeValueOfCodeTable 'A','c9',@f1_cn
                    // output, plus column ,f1_cn and value ,@f1_cn.
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable " + quoteLiteral(requiredFields.get(fieldHasCodeList[i][0])) + "," + quoteLiteral(fieldHasCodeList[i][1]) + ",@" + fieldHasCodeList[i][0] + "_cn output \n");
                    columns.append(
                            "," + fieldHasCodeList[i][0] + "_cn");
                    values.append(",@" + fieldHasCodeList[i][0] + "_cn");
                }
            }
        }
        // Three empty strings when nothing matches, so the insert is built unchanged.
        return new String[]{cns.toString(), columns.toString(), values.toString()};
    }

    /**
     * 获取更改某表中某条记录时，语句中包含编码字段，更改对应的名称的语句；
     * @param fieldHasCodeList String[][]  某二维数组，由getTableFieldsHasCodeId 得到
     * @param requiredFields   HashMap<String,String>  某表中要添加的字段name和其内容；
     * @param table  某表id
     * @param pk    主键名
     * @param pkValue 主键值
     * @return String语句；
     */

    private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table, String pk, String pkValue) {
        StringBuilder cns = new StringBuilder();
        StringBuilder updates = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable " + quoteLiteral(requiredFields.get(fieldHasCodeList[i][0])) + "," + quoteLiteral(fieldHasCodeList[i][1]) + ",@" + fieldHasCodeList[i][0] + "_cn output \n");
                    // Only the first assignment goes without a comma: fields f1 then f2 yield
                    // f1_cn=@f1_cn,f2_cn=@f2_cn.
                    if ("".equals(updates.toString())) {
                        updates.append(fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    } else {
                        updates.append("," + fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    }
                }
            }
            // Built only if at least one coded field was submitted. Its where clause embeds the
            // key as a quoted literal, whereas the main update binds it as a parameter.
            if (updates.length() > 0) {
                return cns.toString() + "\n update " + quoteIdentifier(table) + " set " + updates.toString() + " where " + quoteIdentifier(pk) + "=" + quoteLiteral(pkValue);
            }
        }
        // An empty result leaves the main update followed only by blank lines.
        return "";
    }
}
