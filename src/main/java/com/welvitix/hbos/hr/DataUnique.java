/*
 * Checks whether the values about to be saved for one table would duplicate existing rows, using
 * uniqueness rules loaded through a stored query. The constructor pairs field names with their
 * values and loads the rule rows. doCheck then runs three steps. assUnique groups rule rows into
 * one condition per rule and collects their values in sqlParams. constrctCheckSql joins one count
 * select per rule with UNION ALL and rebuilds sqlParams to match the placeholder order.
 * getChechResults maps each positive count to that rule's message. The comp_code and copy_code
 * setters must run before doCheck, because the WHERE prefix reads those fields.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.exception.AppException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class DataUnique {

    /**
     * When true, getUniqueInfo and getChechResults return fixed arrays and never query the
     * database.
     */
    private  boolean test = false;

    private String userid;
    private String tableid;
    private String compcode;
    private String copycode;
    private String pk;
    private String pkvalue;
    private boolean isUpdate;
    private String tablekind;
    /**
     * Prefix for every WHERE clause, built from the first rule row only. Each part ends in "and "
     * so the rule condition can follow it directly; it stays empty when neither flag is "1".
     */
    private String compAcopyStr = "";

    private HashMap<String,String> params = new HashMap<String,String>();
    private HashMap<String,String> descs = new HashMap<String,String>();

    /**
     * Placeholder values in SQL text order. assUnique fills it with condition values only;
     * constrctCheckSql then rebuilds it with key and owner values interleaved.
     */
    private Vector<String> sqlParams = new Vector<String>();

    /**
     * Number of condition values per rule, parallel to index. It is used to cut the flat list of
     * condition values back into per-rule groups.
     */
    private Vector<Integer> paramCounts = new Vector<Integer>();

    private String[][] uniqueInfo;

    /**
     * Keys "mes0", "mes1", ... in rule order. Entry i names both the joined condition in the
     * assUnique map and the message in descs.
     */
    private Vector<String> index = new Vector<String>();
    private static String sqlid = "hr_common_datafielduniquecheck_info";
    private static String union = " union all ";

    /**
     * Rules are loaded here already, so hasUniqueCheck can answer before doCheck. Names and values
     * are paired by position.
     */
    public DataUnique(String userid,String tableid,String compcode,String[] names,String[] values,boolean isUpdate,String pk,String value){
        this.userid = userid;
        this.tableid = tableid;
        this.compcode = compcode;
        this.isUpdate = isUpdate;
        this.pk = pk;
        this.pkvalue = value;
        initParams(names,values);
        uniqueInfo = getUniqueInfo();
    }

    /**
     * Reloads the rules instead of using the constructor snapshot. Returns the joined messages of
     * all violated rules, or "" when there are no rules or no duplicates.
     */
    public String doCheck() throws Exception{
        String[][] checkinfos = getUniqueInfo();
        String checkSql = "";
        if(checkinfos != null){
            checkSql = constrctCheckSql(assUnique(checkinfos));
            return getChechResults(checkSql);
        }
        return "";
    }

    public boolean hasUniqueCheck(){
        if(uniqueInfo != null && uniqueInfo.length >0)
            return true;
        return false;
    }


    private String getChechResults(String checkSql){
        String res[][] = null;
        if(test){
            res = new String[][]{{"1"},{"2"}};
        }else{
            res = getStringArrayResult(checkSql,sqlParams);
        }
        StringBuffer mes = new StringBuffer();
        if(res != null){
            for(int i=0;i< res.length;i++){
                // Row i holds the count of the i-th select in the union, so any count above zero
                // marks rule i as duplicated. For example, counts {"1"},{"2"} add the messages for
                // both mes0 and mes1.
                if(Integer.parseInt(res[i][0])>0){
                    mes.append(descs.get("mes"+i)).append(";\n");
                }
            }
        }
        return mes.toString();
    }

    /**
     * Rows with the same id in column 0 that arrive one after another form one rule. Rows
     * (U1,"a=?",A), (U1,"b=?",B), (U2,"c=?",C) give mes0="a=? and b=?" and mes1="c=?", paramCounts
     * [2,1] and sqlParams [A,B,C].
     */
    private HashMap<String,String> assUnique(String[][] checkinfos) throws Exception{
        HashMap<String,String> map = new HashMap<String,String>();
        String tuniqueid = "";
        String twhere = "";
        tablekind = "";
        int ind = 0;
        for(int i=0;i<checkinfos.length;i++){
           // After the loop tablekind holds the last row's kind, and constrctCheckSql applies that
           // one kind to every select.
           if(!tablekind.equals(checkinfos[i][5])){
                tablekind = checkinfos[i][5];
            }
            // The comp and copy flags in columns 6 and 7 are read from the first row only and
            // apply to all rules.
            if(i == 0){
                compAcopyStr = "";
                if("1".equals(checkinfos[i][6])){
                    compAcopyStr = compAcopyStr + " comp_code='"+compcode+"' and ";
                }
                if("1".equals(checkinfos[i][7])){
                    compAcopyStr = compAcopyStr + " copy_code='"+copycode+"' and ";
                }
            }
            if(!tuniqueid.equals(checkinfos[i][0])){
                tuniqueid = checkinfos[i][0];
                setSqlParams(checkinfos[i][4]);
                paramCounts.add(1);
                map.put("mes"+ind,checkinfos[i][2]);
                descs.put("mes"+ind,checkinfos[i][3]);
                index.add("mes"+ind);
                ind++;
            }else{
                setSqlParams(checkinfos[i][4]);
                // This row continues the current rule, so its count goes up and its condition is
                // joined onto the previous key with "and".
                paramCounts.set(ind-1, paramCounts.get(ind-1) + 1);
                twhere = map.get("mes"+(ind-1)) + " and " + checkinfos[i][2];
                map.put("mes"+(ind-1),twhere);
            }
        }
        return map;
    }

    /**
     * Throws AppException when a rule names a field that was not passed to the constructor, so
     * every rule field must be among the names.
     */
    private void setSqlParams(String pName) throws Exception{
        String p = params.get(pName);
        if(p != null){
            sqlParams.add(p);
        }else
            throw new AppException("参数异常");
    }


    private String constrctCheckSql(HashMap<String,String> map){
        StringBuffer sb = new StringBuffer();
        // Keeps the condition values and empties sqlParams, which is then refilled in the exact
        // order in which "?" appears in the union text.
        Vector<String> conditionParams = new Vector<String>(sqlParams);
        sqlParams.clear();
        int pos = 0;
        int sign = 0;
        for(int i=0;i<index.size();i++){
            sign++;
            // For an update the row's own key comes first, because "pk!=?" precedes the rule
            // condition in the select.
            if(isUpdate){
                sqlParams.add(pkvalue);
            }
            for(int k=0;k<paramCounts.get(i);k++){
                sqlParams.add(conditionParams.get(pos++));
            }
            if(isUpdate){
                // getAppndsID runs after this rule's condition values are added, so any owner
                // values it adds follow them, as in the text. With update, kind hr_dpt and pk rid,
                // each select takes pkvalue, its condition values, pkvalue, pkvalue.
                sb.append("select count(1) as cou from " + tableid + " where " + compAcopyStr + quoteName(pk) + "!=? and " + map.get(index.get(i)) + getAppndsID(tableid,tablekind));
            }else{
                sb.append("select count(1) as cou from " + tableid + " where " + compAcopyStr + map.get(index.get(i)) + getAppndsID(tableid,tablekind));
            }
            // Adds a separator between selects but none after the last one.
            if(sign<index.size())
                sb.append(union);
        }
        return sb.toString();
    }

    /**
     * Wraps the key column in brackets and doubles any "]", so "a]b" becomes "[a]]b]".
     */
    private static String quoteName(String name){
        return "[" + name.replace("]", "]]") + "]";
    }

    private String getAppndsID(String table_id,String table_kind){
        String appends = "";
        // These three tables get no owner restriction and add no parameters.
        if(("sys_emp".equals(table_id) || "sys_dept".equals(table_id) || "sys_emp_duty".equals(table_id))){
            return appends;
        }
        if(isUpdate){
            if("hr_dpt".equals(table_kind)){
                // Limits the check to rows of the same owner as the edited row, excluding that row
                // itself. Both placeholders take pkvalue; a key other than rid adds nothing.
                if(pk.equals("rid")){
                  appends = " and deptid= (select deptid from "+table_id+" where rid=?) and rid!=?";
                  sqlParams.add(pkvalue);
                  sqlParams.add(pkvalue);
                }
            }else if("hr_dty".equals(table_kind)){
                if(pk.equals("rid")){
                  appends = " and dutyid= (select dutyid from "+table_id+" where rid=?) and rid!=?";
                  sqlParams.add(pkvalue);
                  sqlParams.add(pkvalue);
                }
            }else{
                if(pk.equals("rid")){
                  appends = " and empid= (select empid from "+table_id+" where rid=?) and rid!=?";
                  sqlParams.add(pkvalue);
                  sqlParams.add(pkvalue);
                }
            }
        }else{
             if("hr_dpt".equals(table_kind)){
                // On insert, the check is limited to the supplied owner id. If that field was not
                // passed, the whole table is checked.
                if(params.containsKey("deptid")){
                  appends = " and deptid= ? ";
                  sqlParams.add(params.get("deptid"));
                }
            }else if("hr_dty".equals(table_kind)){
                if(params.containsKey("dutyid")){
                  appends = " and dutyid= ? ";
                  sqlParams.add(params.get("dutyid"));
                }
            }else{
                if(params.containsKey("empid")){
                  appends = " and empid= ? ";
                  sqlParams.add(params.get("empid"));
                }
            }
        }
        return appends;
    }

    private void initParams(String[] names,String[] values){
        // When the arrays are missing or differ in length, params stays empty, and any rule then
        // fails in setSqlParams.
        if(names == null || values == null ||names.length != values.length)
            return;
        for(int i=0;i<names.length;i++){
            params.put(names[i],values[i]);
        }
    }


    private String[][] getUniqueInfo(){
        if(test){
            return new String[][]{
                    {"sys_emp_duty_001","sys_emp_duty","comp_code=?","s","test1"},{"sys_emp_duty_001","sys_emp_duty","comp_name=?","s","test2"},{"sys_emp_duty_002","sys_emp_duty","comp_name=?","ss","test1"}
            };
        }else{
            // The stored statement is bound with userid, tableid and compcode, in that order.
            String sql = SQLComplex.fetch(sqlid);
            Vector<String> vt = new Vector<String>();
            vt.add(userid);
            vt.add(tableid);
            vt.add(compcode);
            return getStringArrayResult(sql,vt);
        }
    }

    private String[][] getStringArrayResult(String sql,Vector<String> vt){
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, vt);
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			// A SQL error yields null. doCheck reads that as no rules, and getChechResults reads
			// it as no duplicates.
			return (String[][]) null;
		}finally{
            ConnectionPool.release(conn);
        }
    }

    public void setCompcode(String compcode) {
        this.compcode = compcode;
    }

    public void setCopycode(String copycode) {
        this.copycode = copycode;
    }

    public static void main(String []args){

    }

}
