/*
 * Saves one submitted form row into a table named by the request, doing an insert or an update
 * depending on whether the key field carries a row id. It builds a parameterized statement from
 * the form fields, runs a uniqueness check, then appends further T-SQL to the same batch: a user
 * id lookup, an optional talent relation procedure, a sys_log insert and an optional employee sync
 * procedure. The whole batch runs in one call and is then committed. The result is an XML template
 * with either its msg or its error element filled in.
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

import org.apache.log4j.Logger;

public class DyData3Action extends Action {

    private static Logger log = Logger.getLogger(DyData3Action.class);

    public String execute(HttpServletRequest request) {

        BaseVO vo = new BaseVO(request);
        // Template whose empty msg and error elements are swapped for filled ones to form every
        // reply.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

        int status = getReqStatus(vo);
        boolean isUpdate = false;
        switch (status){
            case 1: isUpdate = false;break;
            case 2: isUpdate = true;break;
            default: return xml.replaceAll("<error/>","<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }

        String[] names = vo.getNames();
        String[] values = vo.getAllValues();

        String talent_id = "";

        String sql = "";                //sql语句
        String tologsql = "";           //记录在sys_log中的信息
        String val = "";
        String pk = "";                 //主键
        String pkvalue = "";            //主键值
        String tableid = "";

        Vector<Object> vt = new Vector<Object>();
        HashMap<String,String> keyValue = new HashMap<String,String>();
        String[] keyMess;

        if(isUpdate){
            for (int i=0; i<names.length; i++){
                // A name starting with "pk_" is the key field, and its value has the form "<row
                // id>##<table id>". Any other name, including ones with "pk_" further in, is a
                // data column.
                if(names[i].indexOf("pk_") == -1 || names[i].indexOf("pk_") > 0){
                    keyValue.put(names[i],values[i]);
                    sql += quoteName(names[i]) + "=?,";
                    // Empty strings are bound as typed VARCHAR nulls, not as empty text.
                    if("".equals(values[i])){
                        vt.add( new NullObject(Types.VARCHAR));
                    }else{
                        vt.add(values[i]);
                    }
                } else if(names[i].indexOf("pk_") == 0){
                    pk = names[i];
                    pkvalue = values[i];
                }
                if(("talent_id").equals(names[i])){
                    talent_id = values[i];
                }
            }

            // Bound values are in form field order, so the row id is added last to match the final
            // "?" in the WHERE clause.
            keyMess = pkvalue.split("##");
            if(keyMess.length >= 2){
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                String updates = getUpdataSqlOfCN(fieldHasCodeList,keyValue,tableid,pk.substring(3),keyMess[0]);

                // The log copy leaves out the extra update text; the trailing comma of the SET
                // list is cut off with substring.
                tologsql = "update " + quoteName(keyMess[1]) + " set " + sql.substring(0,sql.length()-1) + " where "+quoteName(pk.substring(3)) + "=?";
                sql = "update " + quoteName(keyMess[1]) + " set " + sql.substring(0,sql.length()-1) + " where "+quoteName(pk.substring(3)) + "=? \n" +updates +" \n";

                vt.add(keyMess[0]);
            }

        }else{  //新增
            for (int i=0; i<names.length; i++){
                if(names[i].indexOf("pk_") == -1 || names[i].indexOf("pk_") > 0){
                    keyValue.put(names[i],values[i]);
                    sql += quoteName(names[i]) + ",";
                    val += "?,";
                    if("".equals(values[i])){
                        vt.add( new NullObject(Types.VARCHAR));
                    }else{
                        vt.add(values[i]);
                    }
                } else if(names[i].indexOf("pk_") == 0){
                    pk = names[i];
                    pkvalue = values[i];
                }
                if(("talent_id").equals(names[i])){
                    talent_id = values[i];
                }
            }
            // After the split, keyMess[1] is read below whatever the mode, so the key value must
            // contain "##".
            keyMess = pkvalue.split("##");
            if(keyMess.length >= 2){
                tableid = keyMess[1];
                String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
                getInsertSqlOfCN(fieldHasCodeList,keyValue);

                // A form with only the key field produces no columns, and nothing is written.
                if("".equals(sql)|| sql.length() < 1){
                    return xml.replaceAll("<msg/>","<msg>没有数据需要保存！</msg>");
                }else{
                    tologsql = " \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0,sql.length()-1) +") values( "  + val.substring(0,val.length()-1)+")";
                    // For inserts the executed statement and the logged statement are the same
                    // text.
                    sql = tologsql ;
                }
            }
        }

        //唯一性校验
        String userCode = Preference.getUserCode(request);
        String ccode = Preference.getUnitCode(request);
        if(!tableid.equals("")){
            // The key column name (the field name minus "pk_") is passed only for updates; inserts
            // pass an empty string.
            DataUnique unique = new DataUnique(userCode,tableid,ccode,names,values,isUpdate,isUpdate?pk.substring(3):"",keyMess[0]);
            if(unique.hasUniqueCheck()){
               try {
                    String uniqueMess = unique.doCheck();
                    if(!"".equals(uniqueMess)){
                        return xml.replaceAll("<error/>","<error>" + uniqueMess + "</error>");
                    }
                } catch (Exception e) {
                    return xml.replaceAll("<error/>","<error>唯一性校验异常："+e.getMessage()+"</error>");
                }
            }
        }

        // Declares @userid in the batch; the talent procedure and the sys_log insert appended
        // later both read it, so this text must come before them.
        String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+String.valueOf(userCode).replace("'", "''")+"' \n";
        String updateStr = "";
        String mrid = "-1";
        // For tables whose name contains "hr_talent_", the talent id comes from the form on
        // insert, or from the stored row by rid on update. In the update case the row id goes to
        // the procedure instead of "-1".
        if(keyMess[1].indexOf("hr_talent_") >= 0){
            updateStr = "\n declare @talent_id varchar(40) ";
            if(!isUpdate){      //新增
                updateStr += "\n set @talent_id='"+talent_id.replace("'", "''")+"'";
            }else{
                updateStr += "\n select @talent_id=talent_id from " + quoteName(keyMess[1])+" where rid='"+keyMess[0].replace("'", "''")+"'";
                mrid = keyMess[0];
            }
            updateStr += "\n if(@talent_id!='') \n begin \n exec hr_changetableRelate2 '"+tableid.replace("'", "''")+"','"+String.valueOf(ccode).replace("'", "''")+"',@talent_id,@userid,'"+mrid.replace("'", "''")+"' \n end \n";
        }

        sql += userid + updateStr + appendLog(tologsql,vt,request);
        if(keyMess[1].equals("sys_emp")){
            // Passes the first and third bound values, which depend on the order of the submitted
            // fields.
            sql += "\n exec getMsgFromSysempTableIntoEmployee '"+String.valueOf(vt.get(0)).replace("'", "''") + "','"+String.valueOf(vt.get(2)).replace("'", "''")+"'";
        }

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, vt);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
           // The converted exception text replaces the whole empty error element, not just its
           // content.
           return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * Builds a sys_log insert whose contents are the logged statement with its parameters written
     * in, and every single quote doubled.
     */
    private String appendLog(String sql, Vector<Object> vt,HttpServletRequest req){
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();
        StringBuffer sb = new StringBuffer();
        sql = setParamToSql(sql,vt);
        sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
          .append(" values (@userid,'人力资源管理','人力资源管理','"+String.valueOf(compCode).replace("'", "''")+"','"+String.valueOf(copyCode).replace("'", "''")+"',getdate(),'"+String.valueOf(machIP).replace("'", "''")+"','"+sql.replace("'", "''")+"') ");
        return sb.toString();
    }

    /**
     * Bracket-quotes an identifier and doubles any closing bracket, e.g. "a]b" becomes "[a]]b]".
     */
    private static String quoteName(String name){
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Replaces each "?" in turn with the next bound value, written as plain text without quotes,
     * or null for NullObject. The search resumes after the inserted text, so a "?" inside a value
     * is not replaced. Example: "set [a]=? where [rid]=?" with values x and R1 gives "set [a]=x
     * where [rid]=R1".
     */
    private String setParamToSql(String sql, Vector<Object> vt){
        int i=0,j,from=0;
        while((j=sql.indexOf("?",from)) > 0){
            String s = String.valueOf(vt.get(i) instanceof NullObject ? "null":vt.get(i));
            sql = sql.substring(0,j) + s + sql.substring(j+1,sql.length());
            from = j + s.length();
            i++;
        }
        return sql;
    }

    /**
     *
     * @param vo
     * @return  -1:错误;  1:添加;  2:修改
     */
    private int getReqStatus(BaseVO vo){  //-1:错误;  1:增加;  2:修改
        // Only the first "pk_" field decides. An empty row id, as in "##hr_talent_edu", means
        // insert (1); "R01##sys_emp" means update (2); no key field gives -1.
        String[] names = vo.getNames();
        for (int i = 0; i < names.length; i++) {
            if(names[i].startsWith("pk_")){
                String[] values = vo.getAllValues()[i].split("##");
                if("".equals(values[0])){      //增加状态
                    return 1;
                }else{
                    return 2;
                }
            }
        }
        return -1;
    }


    /**
     * Returns an empty string for any input, so only blank lines follow the update statement.
     */
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String,String> requiredFields, String table, String pk, String pkValue){
        StringBuilder cns = new StringBuilder("");

        return "";
    }


    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String,String> requiredFields){
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");

        if(fieldHasCodeList != null){
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if(requiredFields.containsKey(fieldHasCodeList[i][0])){
                    cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '"+requiredFields.get(fieldHasCodeList[i][0])+"','"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
                    columns.append(","+fieldHasCodeList[i][0]+"_cn");
                    values.append(",@"+fieldHasCodeList[i][0]+"_cn");
                }
            }
        }

        return new String[]{cns.toString(),columns.toString(),values.toString()};
    }

    //查找表中带Code_id的字段列表
    private String[][] getTableFieldsHasCodeId(String table){
        // Selects the table's fields that have a non-empty code_id, leaving out the four
        // organisation columns, in the column order getInsertSqlOfCN indexes.
        String sql = " select field_id,code_id,field_length from sys_hr_table_structure where table_id='"+table.replace("'", "''")+"'" +
                     " and code_id is not null and code_id !=''" +
                     " and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'" ;
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
         try {
            sf.init(sql, null);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
           // On a query error the exception is logged and null is returned; getInsertSqlOfCN
           // treats null as no coded fields.
           log.error(ex);
        } finally {
            ConnectionPool.release(conn);
        }
        return null;
    }

    /**
     * Runs the two SQL-text builders on fixed sample data. getTableFieldsHasCodeId is not called,
     * so no database is touched.
     */
    public static void main(String[] args) {
        DyData3Action dda = new DyData3Action();
        String[][] fieldHasCodeList = new String[][]{{"col1","codeid1","20"},{"col2","codeid2","40"},{"col3","codeid3","50"}};
        HashMap<String,String> requiredFields = new HashMap<String,String>();
        requiredFields.put("col1","v1");
        requiredFields.put("col2","v2");

        dda.getInsertSqlOfCN(fieldHasCodeList,requiredFields);
        dda.getUpdataSqlOfCN(fieldHasCodeList,requiredFields,"sys_emp","rid","1111");
    }
}
