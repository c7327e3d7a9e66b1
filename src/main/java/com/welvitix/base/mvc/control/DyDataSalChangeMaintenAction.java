/*
 * Saves one submitted HR form row, either as an insert or as an update of the table named in the
 * form's pk_ field, and answers with a small GBK XML document whose msg or error element is filled
 * in. execute decides between insert and update with getReqStatus and collects the non-key fields
 * into a column list and a parameter vector. For leave and retirement tables it checks the entered
 * dates against the latest deal_date in hr_slr_change, and it adds statements that fill the *_cn
 * name columns of coded fields. It then runs a DataUnique check and sends a single T-SQL batch,
 * made of the main statement, an optional hr_changetableRelate call and a sys_log insert, over one
 * pooled connection before committing. sqlEscape and sqlIdentifier quote the values and
 * identifiers that are joined into the SQL text.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The only instance state is the static logger, so execute can create a fresh instance just to run
 * the final batch.
 */
public class DyDataSalChangeMaintenAction extends Action {

    private static Logger log = Logger.getLogger(DyDataSalChangeMaintenAction.class);

    /**
     * These are the return codes of getReqStatus; any other result, which in practice is -1, makes
     * execute reply with the missing-key error.
     */
    private static final int REQ_TYPE_INSERT = 1;
    private static final int REQ_TYPE_UPDATE = 2;

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);
        // Every exit path fills either the msg or the error placeholder of this template with
        // replaceAll and returns it, so the client always gets the same outer structure.
        String xml = "<?xml version='1.0' encoding='GBK'?><root>" + "<msg/>" + "<error/>" + "<record><total/></record>" + "<activeHead/>" + "<thead/>" + "<tbody></tbody></root>";
        boolean isUpdate = true;
        switch (getReqStatus(vo)) {
            case REQ_TYPE_INSERT:
                isUpdate = false;
                break;
            case REQ_TYPE_UPDATE:
                isUpdate = true;
                break;
            default:
                return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        // names and values are parallel arrays; index i of one matches index i of the other
        // throughout execute.
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        //用于标示员工 离退休时间，离职时间，办理时间等
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String empid = "";
        //执行的sql
        String sql = "";
        //给日志使用的sql
        String tologsql = "";
        String val = "";
        String pk = "";
        String pkvalue = "";
        String tableid = "";
        // Holds the bound parameters in the same order as the '?' placeholders appended to sql,
        // because both are added in the same loop iteration; on update the row key is appended
        // last for the where clause.
        Vector<Object> vt = new Vector<Object>();
        // Maps each submitted non-key field name to its raw value so the *_cn helpers can tell
        // which coded fields were actually sent.
        HashMap<String, String> keyValue = new HashMap<String, String>();
        // The unit code and copy code narrow the hr_slr_change lookups to the current unit and
        // copy.
        String compCode = Preference.getUnitCode(request);
        String copyCode = Preference.getCopyCode(request);
        // These dates stay null unless a non-empty value parses as yyyy-MM-dd; a ParseException is
        // only printed, so an unparseable date leaves the earlier value in place and skips its
        // validation.
        Date retire_day = null;
        Date dealwith_day = null;
        Date retire_slry_day = null;
        String tablename = "";
        // The value of the last pk_ field is used, for example "1001##hr_emp_retire", so the table
        // checks below look for the table name at an index greater than 0, after the "##"
        // separator.
        for (int i = 0; i < names.length; i++) {
            if (names[i].indexOf("pk_") == 0) {
                tablename = values[i];
            }
        }
        String[] keyMess;
        if (isUpdate) {

            // Updates to hr_emp_retire or hr_slr_retire_rate rows get date validation; all other
            // updates go to the plain branch below.
            if (tablename != null && !"".equals(tablename) && (tablename.indexOf("hr_emp_retire") > 0 || tablename.indexOf("hr_slr_retire_rate") > 0)) {

                for (int i = 0; i < names.length; i++) {
                    //过滤以pk开始的字段名；
                    if (names[i].indexOf("pk_") == -1 || (names[i].indexOf("pk_") > 0)) {
                        keyValue.put(names[i], values[i]);
                        sql += sqlIdentifier(names[i]) + "=?,";
                        // An empty totalslry or retire_money is bound as 0, while any other empty
                        // field is bound as a typed VARCHAR null rather than as an empty string.
                        if ("".equals(values[i])) {
                            if (names[i].equals("totalslry") || names[i].equals("retire_money")) {
                                vt.add(0);
                            } else {
                                vt.add(new NullObject(java.sql.Types.VARCHAR));
                            }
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
                    } else {

                        // Only a name starting with "pk_" reaches this point; its value has the
                        // form key##table.
                        if (names[i].indexOf("pk_") == 0) {
                            pk = names[i];
                            pkvalue = values[i];
                        }
                    }
                }
                Vector<String> temp = new Vector<String>();
                //获取数据库连接，并进行查询校验
                Connection conn = ConnectionPool.get();
                SQLFetcher sf = new SQLFetcher(conn);
                // pkvalue is expected as "rid##table"; when it has fewer than two parts, rid and
                // temptableid stay empty.
                String[] temptableidarray = pkvalue.split("##");
                String rid = "";
                String temptableid = "";
                if (temptableidarray.length >= 2) {
                    rid = temptableidarray[0];
                    temptableid = temptableidarray[1];
                }
                // In this branch the employee id is read from the stored row rather than taken
                // from a form field.
                String empidSql = "select empid from " + sqlIdentifier(temptableid) + " where rid = '" + sqlEscape(rid) + "'";
                try {
                    //先取该记录对应的人员编号
                    sf.init(empidSql, temp);
                    String[][] tt = sf.getResultAsArray();
                    // When the result is null, empid stays empty and the next lookup runs with an
                    // empty empid.
                    if (tt != null) {
                        empid = tt[0][0];
                    }
                    // This picks the latest deal_date of the employee's change rows, ignoring rows
                    // whose change_reason is '41'.
                    String tempsql = "select top 1 deal_date from hr_slr_change where change_reason <> '41' and empid='" + sqlEscape(empid) + "' and comp_code='" + sqlEscape(compCode) + "' and copy_code= '" + sqlEscape(copyCode) + "' order by deal_date desc";
                    sf.init(tempsql, temp);
                    tt = sf.getResultAsArray();
                    // A null result means there is no earlier change row, and the update is
                    // refused.
                    if (tt == null || "null".equals(tt) || "".equals(tt)) {
                        return xml.replaceAll("<error/>", "<error>该人员以前没有任职信息或未进行工资核定！</error>");
                    }
                    Date sdeal_date = null;
                    try {
                        if (tt[0][0] != null && !"".equals(tt[0][0])) {
                            sdeal_date = sdf.parse(tt[0][0]);
                        } else {
                            sdeal_date = null;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Each entered date must be strictly later than the latest deal_date. A date
                    // on the same day is rejected and the next day passes; a null date on either
                    // side skips its check.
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
                    // The validation connection is released here, before the write later takes its
                    // own connection.
                    ConnectionPool.release(conn);
                }
            } else {//离职和其他类型变动
                for (int i = 0; i < names.length; i++) {
                    if (names[i].indexOf("pk_") == -1 || (names[i].indexOf("pk_") > 0)) {
                        keyValue.put(names[i], values[i]);
                        sql += sqlIdentifier(names[i]) + "=?,";
                        if ("".equals(values[i])) {
                            if (names[i].equals("totalslry") || names[i].equals("retire_money")) {
                                vt.add(0);
                            } else {
                                vt.add(new NullObject(java.sql.Types.VARCHAR));
                            }
                        } else {
                            vt.add(values[i]);
                        }
                    } else {

                        if (names[i].indexOf("pk_") == 0) {
                            pk = names[i];
                            pkvalue = values[i];
                        }
                    }
                    if ("empid".equals(names[i])) {
                        empid = values[i];
                    }
                }
            }
            // For "1001##hr_emp_x", keyMess is ["1001", "hr_emp_x"], giving the row key and the
            // table id.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 2) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                // pk.substring(3) removes the "pk_" prefix, so "pk_rid" becomes the key column
                // rid.
                String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid, pk.substring(3), keyMess[0]);
                // tologsql keeps only the main update, so the log records the changed fields
                // without the *_cn statements.
                tologsql = "update " + sqlIdentifier(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1) + " where " + sqlIdentifier(pk.substring(3)) + "=?";
                // For fields a and b this gives "update [hr_emp_x] set [a]=?,[b]=? where [rid]=?"
                // followed by the *_cn statements, which hold literal values and no placeholders,
                // so vt needs just the key added last.
                sql = "update " + sqlIdentifier(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1) + " where " + sqlIdentifier(pk.substring(3)) + "=? \n" + updates + " \n";
                vt.add(keyMess[0]);
            }
        } else {//添加的情况

            // Inserts into hr_emp_leave are checked against the latest deal_date; this is tested
            // before the retire case.
            if (tablename != null && !"".equals(tablename) && tablename.indexOf("hr_emp_leave") > 0) {

                Date leave_day = null;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].indexOf("pk_") == -1 || (names[i].indexOf("pk_") > 0)) {
                        keyValue.put(names[i], values[i]);
                        sql += sqlIdentifier(names[i]) + ",";
                        val += "?,";
                        if ("".equals(values[i])) {
                            if (names[i].equals("totalslry") || names[i].equals("retire_money")) {
                                vt.add(0);
                            } else {
                                vt.add(new NullObject(java.sql.Types.VARCHAR));
                            }
                        } else {
                            vt.add(values[i]);
                        }
                        try {
                            if ("leave_day".equals(names[i])) {
                                if (values[i] != null && !"".equals(values[i])) {
                                    leave_day = sdf.parse(values[i]);
                                } else {
                                    leave_day = null;
                                }
                            }
                            if ("dealwith_day".equals(names[i])) {
                                if (values[i] != null && !"".equals(values[i])) {
                                    dealwith_day = sdf.parse(values[i]);
                                } else {
                                    dealwith_day = null;
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (names[i].indexOf("pk_") == 0) {
                            pk = names[i];
                            pkvalue = values[i];
                        }
                    }

                    // empid is read inside the loop whether or not the field passed the pk_
                    // filter.
                    if ("empid".equals(names[i])) {
                        empid = values[i];
                    }
                }
                Vector<String> temp = new Vector<String>();
                //获取数据库连接，并进行查询校验
                Connection conn = ConnectionPool.get();
                SQLFetcher sf = new SQLFetcher(conn);
                // Unlike the update lookup, this one does not filter on change_reason.
                String tempsql = "select top 1 deal_date from hr_slr_change where empid='" + sqlEscape(empid) + "' and comp_code='" + sqlEscape(compCode) + "' and copy_code= '" + sqlEscape(copyCode) + "' order by deal_date desc";
                try {
                    sf.init(tempsql, temp);
                    String[][] tt = sf.getResultAsArray();
                    // A null result means the employee has no earlier change row, and the user is
                    // told to add one first.
                    if (tt == null || "null".equals(tt) || "".equals(tt)) {
                        return xml.replaceAll("<error/>", "<error>该人员以前未进行工资核定，请在【变动维护】中先进行相关操作！</error>");
                    }
                    Date sdeal_date = null;
                    try {
                        if (tt[0][0] != null && !"".equals(tt[0][0])) {
                            sdeal_date = sdf.parse(tt[0][0]);
                        } else {
                            sdeal_date = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // When a previous deal_date exists, both the leave date and the dealing date
                    // become mandatory before the ordering checks run.
                    if (leave_day == null && sdeal_date != null) {
                        return xml.replaceAll("<error/>", "<error>请录入离职时间！</error>");
                    }
                    if (dealwith_day == null && sdeal_date != null) {
                        return xml.replaceAll("<error/>", "<error>请录入办理时间！</error>");
                    }

                    if (sdeal_date != null && leave_day != null && (sdeal_date.after(leave_day) || sdeal_date.equals(leave_day))) {
                        return xml.replaceAll("<error/>", "<error>录入的离职时间必须大于薪酬变动信息中已有的办理时间！</error>");
                    }

                    if (sdeal_date != null && dealwith_day != null && (sdeal_date.after(dealwith_day) || sdeal_date.equals(dealwith_day))) {
                        return xml.replaceAll("<error/>", "<error>录入的办理时间必须大于薪酬变动信息中已有的办理时间！</error>");
                    }

                } catch (SQLException ex) {
                    return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                } finally {
                    ConnectionPool.release(conn);
                }
            } else if (tablename != null && !"".equals(tablename) && tablename.indexOf("hr_emp_retire") > 0) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i].indexOf("pk_") == -1 || (names[i].indexOf("pk_") > 0)) {
                        keyValue.put(names[i], values[i]);
                        sql += sqlIdentifier(names[i]) + ",";
                        val += "?,";
                        if ("".equals(values[i])) {
                            if (names[i].equals("totalslry") || names[i].equals("retire_money")) {
                                vt.add(0);
                            } else {
                                vt.add(new NullObject(java.sql.Types.VARCHAR));
                            }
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
                    } else {
                        if (names[i].indexOf("pk_") == 0) {
                            pk = names[i];
                            pkvalue = values[i];
                        }
                    }

                    if ("empid".equals(names[i])) {
                        empid = values[i];
                    }
                }

                Vector<String> temp = new Vector<String>();
                //获取数据库连接，并进行查询校验
                Connection conn = ConnectionPool.get();
                SQLFetcher sf = new SQLFetcher(conn);
                String tempsql = "select top 1 deal_date from hr_slr_change where empid='" + sqlEscape(empid) + "' and comp_code='" + sqlEscape(compCode) + "' and copy_code= '" + sqlEscape(copyCode) + "' order by deal_date desc";
                try {
                    sf.init(tempsql, temp);
                    String[][] tt = sf.getResultAsArray();
                    // Only a null result is refused here; a row whose deal_date is empty leaves
                    // sdeal_date null, and every date check below is then skipped.
                    if (tt == null) {
                        return xml.replaceAll("<error/>", "<error>没有薪酬变动信息，不做离退处理！</error>");
                    }
                    Date sdeal_date = null;
                    try {
                        if (tt[0][0] != null && !"".equals(tt[0][0])) {
                            sdeal_date = sdf.parse(tt[0][0]);
                        } else {
                            sdeal_date = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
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
            } else {
                // Inserts into any other table skip date validation altogether.
                for (int i = 0; i < names.length; i++) {
                    if (names[i].indexOf("pk_") == -1 || (names[i].indexOf("pk_") > 0)) {
                        keyValue.put(names[i], values[i]);
                        sql += sqlIdentifier(names[i]) + ",";
                        val += "?,";
                        if ("".equals(values[i])) {
                            if (names[i].equals("totalslry") || names[i].equals("retire_money")) {
                                vt.add(0);
                            } else {
                                vt.add(new NullObject(java.sql.Types.VARCHAR));
                            }
                        } else {
                            vt.add(values[i]);
                        }
                    } else {
                        if (names[i].indexOf("pk_") == 0) {
                            pk = names[i];
                            pkvalue = values[i];
                        }
                    }

                    if ("empid".equals(names[i])) {
                        empid = values[i];
                    }
                }
            }
            // On insert the key value looks like "##table", which splits into ["", table], so
            // keyMess[0] is empty.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 2) {
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                String[] inserts = getInsertSqlOfCN(fieldHasCodeList, keyValue);
                tologsql = " \n insert into " + sqlIdentifier(keyMess[1]) + " (" + sql.substring(0, sql.length() - 1) + ") values( " + val.substring(0, val.length() - 1) + ")";
                // The *_cn declarations come first so their variables exist before the insert. For
                // columns a and sex with coded sex, this gives "insert into [t] ([a],[sex],sex_cn)
                // values( ?,?,@sex_cn)".
                sql = inserts[0] + " \n insert into " + sqlIdentifier(keyMess[1]) + " (" + sql.substring(0, sql.length() - 1) + inserts[1] + ") values( " + val.substring(0, val.length() - 1) + inserts[2] + ")";
            }
        }
        String userCode = Preference.getUserCode(request);
        String ccode = Preference.getUnitCode(request);
        // The uniqueness check runs only when a table id was parsed; it gets the key column name
        // on update and an empty string on insert.
        if (!tableid.equals("")) {
            DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values, isUpdate, isUpdate ? pk.substring(3) : "", keyMess[0]);
            unique.setCopycode(Preference.getCopyCode(request));
            if (unique.hasUniqueCheck()) {
                try {
                    String uniqueMess = unique.doCheck();
                    // A non-empty message from doCheck is treated as a violation and returned as
                    // the error.
                    if (!"".equals(uniqueMess)) {
                        return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    return xml.replaceAll("<error/>", "<error>唯一性校验异常：" + e.getMessage() + "</error>");
                }
            }
        }
        // @userid is declared before the relate call and the sys_log insert, because both of them
        // refer to it.
        String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='" + sqlEscape(userCode) + "' \n";
        String updateStr = "";
        String mrid = "-1";
        // Only tables whose id contains hr_emp or hr_slr get the hr_changetableRelate call.
        if (keyMess[1].indexOf("hr_emp") >= 0 || keyMess[1].indexOf("hr_slr") >= 0) {
            updateStr = "\n declare @empid varchar(40) ";
            if (isUpdate) {
                // On update the employee id is read back from the stored row by its key, and mrid
                // passes that key to the procedure.
                updateStr += "\n select @empid=empid from " + sqlIdentifier(keyMess[1]) + " where rid='" + sqlEscape(keyMess[0]) + "'";
                mrid = keyMess[0];
            } else {
                updateStr += "\n set @empid='" + sqlEscape(empid) + "'";
            }
            // The procedure is skipped when @empid is empty; on insert mrid stays '-1'.
            updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate '" + sqlEscape(tableid) + "','" + sqlEscape(ccode) + "',@empid,@userid,'" + sqlEscape(mrid) + "' \n end \n";
        }
        // The final batch runs in this order: *_cn statements with the main statement, the @userid
        // lookup, the relate call, then the log insert.
        sql += userid + updateStr + appendLog(tologsql, vt, request);
        DyDataSalChangeMaintenAction dyDataSalChangeAction = new DyDataSalChangeMaintenAction();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        Preference.getAcctYear(request);
        try {
            // The whole batch runs as one call with vt bound to the main statement's placeholders,
            // and it is committed only when that call does not throw.
            dyDataSalChangeAction.getResults(conn, sf, sql, vt);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } catch (Exception e) {
            // Only non-SQL failures log the full batch text.
            log.info(sql);
            return xml.replaceAll("<error/>", "<error>操作失败：" + e.getMessage() + "</error>");
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * 执行查询
     */
    private String[][] getResults(Connection conn, SQLFetcher sf, String sql, Vector<Object> vt) throws Exception {
        // Passes sql and its parameters to the fetcher and returns the result array; a
        // SQLException is rethrown unchanged for execute to convert into the error element.
        try {
            sf.init(sql, vt);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private String appendLog(String sql, Vector<Object> vt, HttpServletRequest req) {
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();
        StringBuffer sb = new StringBuffer();
        sql = setParamToSql(sql, vt);
        // The inlined statement is stored as a quoted literal, so its single quotes are doubled
        // first.
        sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ").append(" values (@userid,'人力资源管理','人力资源管理','" + sqlEscape(compCode) + "','" + sqlEscape(copyCode) + "',getdate(),'" + sqlEscape(machIP) + "','" + sqlEscape(sql) + "') ");
        return sb.toString();
    }

    /**
     * Replaces each '?' in turn with String.valueOf of the matching vt entry, unquoted. For "set
     * [a]=? where [rid]=?" with ["x?", "1001"], the first '?' becomes x?, the search then resumes
     * after it, and the result is "set [a]=x? where [rid]=1001".
     */
    private String setParamToSql(String sql, Vector<Object> vt) {
        int j;
        int i = 0;
        //从已替换参数之后继续查找，避免参数值中的问号被当作占位符
        int from = 0;
        // The test is > 0, so a '?' at index 0 would not be replaced; the statements passed in
        // start with "update" or with whitespace.
        while ((j = sql.indexOf("?", from)) > 0) {
            String param = String.valueOf(vt.get(i));
            sql = sql.substring(0, j) + param + sql.substring(j + 1, sql.length());
            from = j + param.length();
            i++;
        }
        return sql;
    }

    //拼入SQL字符串常量前转义单引号
    private String sqlEscape(String value) {
        // Doubles each single quote, so O'Brien becomes O''Brien; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    //拼入SQL语句前将表名、列名用方括号括起
    private String sqlIdentifier(String name) {
        // Wraps the name in brackets and doubles any ']', so a]b becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Only the first field whose name starts with "pk_" decides the result: an empty key part
     * before "##" means insert and a non-empty one means update.
     */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("pk_")) {
                // "##hr_emp_leave" splits to ["", "hr_emp_leave"], giving insert, while
                // "1001##hr_emp_leave" gives update; an empty value splits to [""] and also counts
                // as insert.
                String[] values = vo.getAllValues()[i].split("##");
                if ("".equals(values[0])) {
                    return REQ_TYPE_INSERT;
                } else {
                    return REQ_TYPE_UPDATE;
                }
            }
        }
        return -1;
    }

    //获取编号类型字段字段对应名称的更新语句
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table, String pk, String pkValue) {
        StringBuilder cns = new StringBuilder();
        StringBuilder updates = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0]))//判断所存在输入的列名
                {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + sqlEscape(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    // The first assignment is added without a leading comma and later ones with
                    // one, which keeps the set list valid.
                    if ("".equals(updates.toString())) {
                        updates.append(fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    }
                    else
                    {
                        updates.append("," + fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    }
                }
            }
            // When no coded field was submitted, an empty string is returned and the caller
            // appends nothing.
            if (updates.length() == 0) {
                return "";
            }
            // This update is not parameter-bound, so the key value is written as an escaped
            // literal.
            return cns.toString() + "\n update " + sqlIdentifier(table) + " set " + updates.toString() + " where " + sqlIdentifier(pk) + "='" + sqlEscape(pkValue) + "'";
        }
        return "";
    }

    //获取编码字段的对应的名称字段的插入语句
    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields) {
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0]))//判断所存在输入的列名
                {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + sqlEscape(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    columns.append("," + fieldHasCodeList[i][0] + "_cn");
                    values.append(",@" + fieldHasCodeList[i][0] + "_cn");
                }
            }
        }
        // The array always has three elements, each empty when nothing matched or when the list is
        // null.
        return new String[]{cns.toString(), columns.toString(), values.toString()};
    }

    //获取表中的编码类型的字段列表
    private String[][] getTableFieldsHasCodeId(String table) {
        String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id='" + sqlEscape(table) + "'" + " and code_id is not null and code_id !=''" + " and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, null);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
        } finally {
            ConnectionPool.release(conn);
        }
        return null;
    }
}
