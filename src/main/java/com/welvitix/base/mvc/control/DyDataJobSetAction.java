/*
 * Saves one row of a duty table named in the request, inserting or updating as getReqStatus
 * decides from the pk_ field. It answers with the same XML envelope, carrying either a message or
 * an error. Before the write it fills spell from dbo.getSpellCode on duty_name and rejects a
 * duty_code already used in the company. When a parent is given, the parent must not be a
 * last-level node, and duty_level is set to the parent's level plus one; DataUnique's check then
 * runs. All queries share one connection and SQLFetcher: temp is reused for each lookup, while vt
 * collects the main statement's parameters in placeholder order. The main statement, an @userid
 * lookup and a sys_log insert then run as one batch before the commit.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.DataUnique;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DyDataJobSetAction extends Action {

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        int status = getReqStatus(vo);
        boolean isUpdate = false;
        switch (status) {
            case STATUS_INSERT:
                isUpdate = false;
                break;
            case STATUS_UPDATE:
                isUpdate = true;
                break;
            default:
                return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        //操作人....
        String userCode = Preference.getUserCode(request);
        String ccode = Preference.getUnitCode(request);
        String duty_name = "";
        String sql = "";
        String val = "";
        String pk = "";
        String pkvalue = "";
        String tableid = "";
        String duty_codev = "";
        Vector<String> vt = new Vector<String>();
        Vector<String> temp = new Vector<String>();
        // Every early return below releases this connection itself; only the final execution
        // relies on finally.
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        String[] keyMess;
        if (isUpdate) {//更新操作...
            // Columns keep request order in the SET list, with spell=? placed just before
            // duty_name, so vt must be appended in exactly that sequence.
            for (int i = 0; i < names.length; i++) {
                if (names[i].indexOf("pk_") == -1 || names[i].indexOf("pk_") > 0) {
                    // Remembered for the duplicate-code check after the loop.
                    if("duty_code".equals(names[i]))
                        duty_codev = values[i];
                    if ("duty_name".equals(names[i])) {
                        duty_name = values[i];
                        String tempsql = "select dbo.getSpellCode(?,'')";
                        try {
                            temp.clear();
                            temp.add(duty_name);
                            // The function's single result becomes the spell value; a failing
                            // lookup ends the request with the converted SQL error.
                            sf.init(tempsql, temp);
                            String[][] tt = sf.getResultAsArray();
                            sql = sql + "spell=?,";
                            vt.add(tt[0][0]);
                        } catch (SQLException ex) {
                            ConnectionPool.release(conn);
                            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                        }
                    }
                    // Names are spliced into the statement, so anything not a plain or dotted
                    // ASCII identifier aborts.
                    if (!isIdent(names[i])) {
                        ConnectionPool.release(conn);
                        return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
                    }
                    sql = sql + names[i] + "=?,";
                    vt.add(values[i]);
                } else if (names[i].indexOf("pk_") == 0) {
                    pk = names[i];
                    pkvalue = values[i];
                }
            }
            // is_stop defaults to 0 when the assembled text does not yet mention it; the test is
            // on text, so any column whose name contains is_stop also counts.
            if (sql.indexOf("is_stop") < 0) {
                sql = sql + "is_stop=?,";
                vt.add("0");
            }
            // On update the pk_ value is 'dutyid##table##parent', so '12##sys_emp_duty##0101'
            // gives id 12, table sys_emp_duty and parent 0101; with fewer than three parts none of
            // the checks below run and tableid stays empty.
            keyMess = pkvalue.split("##");
            if (keyMess.length >= 3) {
                String u_parent = keyMess[2];
                try {
                    // Counts other rows (different dutyid) in the same company with the submitted
                    // duty_code; any hit means the code is taken.
                    String tpsql = "select count(*) from sys_emp_duty where dutyid != ? and duty_code = ? and comp_code = ?";
                    temp.clear();
                    temp.add(keyMess[0]);
                    temp.add(duty_codev);
                    temp.add(ccode);
                    sf.init(tpsql, temp);
                    String[][] tt = sf.getResultAsArray();
                    int ttv = Integer.valueOf(tt[0][0]);
                    if (ttv > 0) {
                        ConnectionPool.release(conn);
                        return xml.replaceAll("<error/>", "<error>保存失败:输入的编码规则重复，请重新输入!</error>");
                    }
                } catch (SQLException ex) {
                    ConnectionPool.release(conn);
                    return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                }
                // Parent 'O' skips the parent check, so no duty_level is added to the SET list.
                if (!"O".equals(u_parent)) {	//如果上级节点不是“O”，则需要判断
                	try {
	                    temp.clear();
	                    temp.add(keyMess[0]);
	                    temp.add(u_parent);
	                    temp.add(ccode);
	                    // The parent must exist in the company, excluding this row, and have
	                    // is_last '0'; the new level is the parent's plus one, so parent level 2
	                    // gives '3'.
	                    sf.init("select is_last,duty_level from sys_emp_duty where dutyid != ? and duty_code = ? and comp_code = ?", temp);
	                    String[][] tttemp = sf.getResultAsArray();
	                    String is_last = "";
	                    int duty_level = 0;
	                    if (tttemp == null) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码没有父级节点,不能更新,请重新输入!</error>");
	                    }
	                    if (tttemp.length <= 0) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码没有父级节点,不能更新,请重新输入!</error>");
	                    }
	                    is_last = tttemp[0][0];
	                    duty_level = Integer.valueOf(tttemp[0][1]);
	                    if (!"0".equals(is_last)) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码上级不能是末级,不能更新,请重新输入</error>");
	                    }
	                    sql = sql + "duty_level=?,";
	                    vt.add(String.valueOf((duty_level + 1)));
	                } catch (SQLException ex) {
	                    ConnectionPool.release(conn);
	                    return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
	                }
               }
                // Table and key column are spliced into the update, so both must pass isIdent;
                // pk.substring(3) drops the pk_ prefix.
                if (!isIdent(keyMess[1]) || !isIdent(pk)) {
                    ConnectionPool.release(conn);
                    return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
                }
                tableid = keyMess[1];
                // Trailing comma dropped; keyMess[0] goes into vt last to bind the WHERE
                // placeholder.
                sql = "update " + keyMess[1] + " set " + sql.substring(0, sql.length() - 1) + " where " + pk.substring(3) + "=?";
                vt.add(keyMess[0]);
            }


        } else {
            //增加的操作...
            for (int i = 0; i < names.length; i++) {

                // Mirrors the update loop but builds parallel column and placeholder lists; each
                // column name gets one ? and one vt value, keeping counts equal.
                if (names[i].indexOf("pk_") == -1 || names[i].indexOf("pk_") > 0) {
                    if("duty_code".equals(names[i])){
                    	try {
                            temp.clear();
                            temp.add(values[i]);
                            temp.add(ccode);
                            // On insert any existing row in the company with this duty_code is a
                            // duplicate, since there is no own id to exclude.
                            sf.init("select count(*) from sys_emp_duty where duty_code = ? and comp_code = ?", temp);
                            String[][] tt = sf.getResultAsArray();
                            int ttv = Integer.valueOf(tt[0][0]);
                            if (ttv > 0) {
                                ConnectionPool.release(conn);
                                return xml.replaceAll("<error/>", "<error>添加失败:输入的编码规则重复，请重新输入!</error>");
                            }
                        } catch (SQLException ex) {
                            ConnectionPool.release(conn);
                            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                        }
                    }
                    if ("duty_name".equals(names[i])) {
                        duty_name = values[i];
                        String tempsql = "select dbo.getSpellCode(?,'')";
                        try {
                            temp.clear();
                            temp.add(duty_name);
                            sf.init(tempsql, temp);
                            String[][] tt = sf.getResultAsArray();
                            sql = sql + "spell,";
                            val = val + "?,";
                            vt.add(tt[0][0]);
                        } catch (SQLException ex) {
                            ConnectionPool.release(conn);
                            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                        }
                    }
                    if (!isIdent(names[i])) {
                        ConnectionPool.release(conn);
                        return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
                    }
                    sql = sql + names[i] + ",";
                    val = val + "?,";
                    vt.add(values[i]);
                } else if (names[i].indexOf("pk_") == 0) {
                    pk = names[i];
                    pkvalue = values[i];
                }
            }
            // The insert pk_ value is 'parent###table'; '###sys_emp_duty' splits into an empty
            // parent and the table, so the parent check is skipped and no duty_level is added.
            keyMess = pkvalue.split("###");
            if (sql.indexOf("is_stop") < 0) {
                sql = sql + "is_stop,";
                val = val + "?,";
                vt.add("0");
            }
            if (keyMess.length >= 2) {
                String u_parent = keyMess[0];
                if(!"".equals(u_parent)){
	                try {
	                    temp.clear();
	                    temp.add(u_parent);
	                    temp.add(ccode);
	                    // Same parent rule as update: the parent must exist in the company and not
	                    // be last-level; the new level is its level plus one.
	                    sf.init("select is_last,duty_level from sys_emp_duty where duty_code = ? and comp_code = ?", temp);
	                    String[][] tttemp = sf.getResultAsArray();
	                    String is_last = "";
	                    int duty_level = 0;
	                    if (tttemp == null) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码没有父级节点,不能添加,请重新输入!</error>");
	                    }
	                    if (tttemp.length <= 0) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码没有父级节点,不能添加,请重新输入!</error>");
	                    }
	                    is_last = tttemp[0][0];
	                    duty_level = Integer.valueOf(tttemp[0][1]);
	                    if (!"0".equals(is_last)) {
	                        ConnectionPool.release(conn);
	                        return xml.replaceAll("<error/>", "<error>添加失败:职位编码上级不能是末级,不能添加,请重新输入</error>");
	                    }
	                    sql = sql + "duty_level,";
	                    val = val + "?,";
	                    vt.add(String.valueOf((duty_level + 1)));
	                } catch (SQLException ex) {
	                    ConnectionPool.release(conn);
	                    return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                	}
               }
                sf.getResultAsArray();
                if (!isIdent(keyMess[1])) {
                    ConnectionPool.release(conn);
                    return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
                }
                tableid = keyMess[1];
                sql = "insert into " + keyMess[1] + " (" + sql.substring(0, sql.length() - 1) + ") values( " + val.substring(0, val.length() - 1) + ")";

            }
        }
        // The unique check runs only once a statement was built; DataUnique gets the key column on
        // update or an empty one on insert, plus keyMess[0], which is the id on update and the
        // parent code on insert.
        if(!tableid.equals("")){
            DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values, isUpdate, isUpdate ? pk.substring(3) : "",keyMess[0]);
            unique.setCopycode(Preference.getCopyCode(request));
            if (unique.hasUniqueCheck()) {
                try {
                    String uniqueMess = unique.doCheck();
                    if (!"".equals(uniqueMess)) {
                        ConnectionPool.release(conn);
                        return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    ConnectionPool.release(conn);
                    return xml.replaceAll("<error/>", "<error>唯一性校验异常：" + e.getMessage() + "</error>");
                }
            }

        }
        // @userid is declared after the main statement so the log insert appended next can use it;
        // appendLog receives sql as it was before this concatenation, so the log records only the
        // main statement.
        String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='" + userCode + "' \n";
        sql = sql + userid + appendLog(sql, vt, request);
        try {
            // vt binds the main statement's placeholders; the log insert carries its values
            // inline.
            sf.init(sql, vt);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * Builds a sys_log insert with the company and copy codes, remote address, current time and
     * the main statement with its values filled in, its quotes doubled to fit one literal.
     */
    private String appendLog(String sql, Vector<String> vt, HttpServletRequest req) {
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();
        StringBuffer sb = new StringBuffer();
        sql = setParamToSql(sql, vt);
        sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
                .append(" values (@userid,'人力资源管理','人力资源管理','" + compCode + "','" + copyCode + "',getdate(),'" + machIP + "','"+sql.replace("'", "''")+"') ");
        return sb.toString();
    }
    //根据Vector的值，设置sql的具体值....
    private String setParamToSql(String sql,Vector<String> vt){
        // Replaces each ? in turn with the next vt value, unquoted, resuming after the inserted
        // text so a ? inside a value is not replaced again; 'a=?,b=?' with x,y gives 'a=x,b=y'.
        int i = 0 ,j = 0;
        int from = 0;
        while((j=sql.indexOf("?", from))>0){
            String value = String.valueOf(vt.get(i));
            sql = sql.substring(0,j)+value+sql.substring(j+1,sql.length());
            from = j + value.length();
            i++;
        }
        return sql;
    }

    private boolean isIdent(String s) {
        // ASCII identifiers only, optionally dotted; null is rejected.
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    }

    /**
     * Insert when the first pk_ value contains ###, update otherwise; no pk_ field returns -1,
     * which execute rejects.
     */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames();
        for (int i = 0; i < names.length; i++)
            if (names[i].startsWith("pk_")) {
                if (vo.getAllValues()[i].indexOf("###") >= 0)
                    return STATUS_INSERT;
                else return STATUS_UPDATE;
            }
        return -1;
    }

    private static final int STATUS_INSERT = 1;
    private static final int STATUS_UPDATE = 2;

}
