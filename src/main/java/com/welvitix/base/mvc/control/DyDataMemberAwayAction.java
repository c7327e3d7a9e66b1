/*
 * Saves one HR form record and returns a fixed XML reply with either the msg or the error element
 * filled in. The first field whose name starts with "pk_" holds "key##tableid"; an empty key means
 * insert, any other key means update. Inserts first check the submitted leave_day and dealwith_day
 * against the employee's latest salary-change deal_date. Both paths build one T-SQL batch with
 * positional parameters. The batch adds code-to-name lookups, runs a uniqueness check, calls
 * hr_changetableRelate for hr_emp/hr_slr tables, writes a sys_log row, and is executed and
 * committed in one call.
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

public class DyDataMemberAwayAction extends Action{

	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		// Reply template; each return fills exactly one placeholder, either msg or error, and
		// leaves the rest empty.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		boolean isUpdate;
		// getReqStatus gives 1 when the key part is empty, 2 when it is present, and -1 when no
		// pk_ field exists.
		switch ( getReqStatus(vo) ) {
		case 1:		isUpdate = false; break;
		case 2:		isUpdate = true;  break;
		default : 	return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String []names = vo.getNames();
		String []values = vo.getAllValues();
		String empid = "";
		String sql = "";
		String tologsql = "";
		String val = "";
		String pk = "";
		String pkvalue = "";
		String tableid = "";
		// Positional parameters in the same order as the '?' marks; an empty form value is bound
		// as a typed VARCHAR NULL.
		Vector<Object> vt = new Vector<Object>();
		HashMap<String, String> keyValue = new HashMap<String, String>();
		String []keyMess;
		String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
		if(!isUpdate){
			Date leave_day=null;
			Date dealwith_day=null;
			for(int i=0;i<names.length;i++){
				// A name is a data column unless it starts with "pk_", so "emp_pk_x" is still a
				// column. An insert's pk value such as "##hr_emp_x" splits into ["", "hr_emp_x"].
				if(names[i].indexOf("pk_")==-1||names[i].indexOf("pk_")>0){
					keyValue.put(names[i], values[i]);
					sql+=quoteName(names[i])+",";
					val+="?,";
					if("".equals(values[i])){
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					}else{
						vt.add(values[i]);
					}
					// A date that fails to parse is only printed and stays null, which later
					// triggers the matching date-required error when a prior deal_date exists.
					try {					
	                    if("leave_day".equals(names[i]))	
	                    	if(values[i]==null || "".equals(values[i])) 
	                    		leave_day=null;
	                    	else leave_day=sdf.parse(values[i]);
	                    if("dealwith_day".equals(names[i]))
	                    	if(values[i]==null || "".equals(values[i]))
	                    		dealwith_day=null;
	                    	else dealwith_day=sdf.parse(values[i]);
					}catch(ParseException e){
						e.printStackTrace();
					}
				}else if(names[i].indexOf("pk_")==0){
					pk=names[i];
					pkvalue=values[i];
				}
				if("empid".equals(names[i])){ //取人员编号
					empid=values[i];
				}
				
			}
			Vector<String> temp=new Vector<String>();
			Date sdeal_date=null;
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			// SQL Server "top 1 ... order by deal_date desc" returns the employee's most recent
			// salary-change date in this unit and copy.
			String tempsql="select top 1 deal_date from hr_slr_change where empid=? and comp_code=?"+
				" and copy_code=? order by deal_date desc";
			temp.add(empid);
			temp.add(compCode);
			temp.add(copyCode);
			try {
				sf.init(tempsql,temp);
				String tt[][]=sf.getResultAsArray();
				// No result row means the employee has no salary record yet, so the insert is
				// refused.
				if(tt==null || "null".equals(tt)|| "".equals(tt)){
					return xml.replaceAll("<error/>", "<error>该人员以前未进行工资核定，请在【变动维护】中先进行相关操作！</error>");
				}else{
					try {
						if(tt[0][0]==null || "".equals(tt[0][0]))
							sdeal_date=null;
							else sdeal_date=sdf.parse(tt[0][0]);
					}catch(ParseException e){
						e.printStackTrace();
					}
					
					// The four date rules apply only when a prior deal_date exists; both submitted
					// dates must then be present and strictly later, so a leave day equal to the
					// last deal date is rejected.
					if(leave_day==null && sdeal_date!=null)	
						return xml.replaceAll("<error/>", "<error>请录入离职时间！</error>");
					if(dealwith_day==null && sdeal_date!=null) 
						return xml.replaceAll("<error/>", "<error>请录入办理时间！</error>");
					if(sdeal_date!=null && leave_day!=null && (sdeal_date.after(leave_day) || sdeal_date.equals(leave_day))){ 
						return xml.replaceAll("<error/>", "<error>录入的离职时间必须大于薪酬变动信息中已有的办理时间！</error>");
					}
					if(sdeal_date!=null && dealwith_day!=null && (sdeal_date.after(dealwith_day) || sdeal_date.equals(dealwith_day))){ 
						return xml.replaceAll("<error/>", "<error>录入的办理时间必须大于薪酬变动信息中已有的办理时间！</error>");
					}
				}
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				// This lookup connection is released here; the final batch takes a new one from
				// the pool.
				ConnectionPool.release(conn);
			}
			keyMess = pkvalue.split("##");
			if(keyMess.length >= 2){
				tableid = keyMess[1];
				String [][]fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				String []inserts = getInsertSqlOfCN(fieldHasCodeList,keyValue);
				// tologsql is the plain insert kept for the log; sql prepends the code-lookup
				// declarations and appends the extra _cn columns and variables. The substring
				// drops the trailing comma.
				tologsql = " \n insert into "+quoteName(keyMess[1])+" ("+ sql.substring(0,sql.length()-1) + ") values( "+ val.substring(0,val.length()-1) + ")";
				sql = inserts[0] + " \n insert into "+quoteName(keyMess[1])+" ("+ sql.substring(0,sql.length()-1) +inserts[1] + ") values( "+ val.substring(0,val.length()-1) +inserts[2]+ ")";
			}
		}else{
			for(int i=0;i<names.length;i++){
				if(names[i].indexOf("pk_")==-1||names[i].indexOf("pk_")>0){
					keyValue.put(names[i], values[i]);
					sql+=quoteName(names[i])+"=?,";
					if("".equals(values[i])){
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					}else{
						vt.add(values[i]);
					}
				}else if(names[i].indexOf("pk_")==0){
					pk=names[i];
					pkvalue=values[i];
				}
				if("empid".equals(names[i])){ //取人员编号
					empid=values[i];
				}
			}
			keyMess = pkvalue.split("##");
			if(keyMess.length >= 2){
				tableid = keyMess[1];
				String [][]fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				// pk.substring(3) removes the "pk_" prefix to get the key column, e.g. "pk_rid"
				// becomes "rid".
				String updates = getUpdataSqlOfCN(fieldHasCodeList,keyValue,tableid,pk.substring(3),keyMess[0]);
				tologsql = "update "+quoteName(keyMess[1])+" set " + sql.substring(0,sql.length()-1) + " where "+quoteName(pk.substring(3))+"=?";
				sql = "update "+quoteName(keyMess[1])+" set " + sql.substring(0,sql.length()-1) + " where "+quoteName(pk.substring(3))+"=? \n"+updates+" \n";
				// The key value goes last because it binds to the final "where ...=?" placeholder.
				vt.add(keyMess[0]);
			}
		}
		
		//检查唯一项
		String userCode = Preference.getUserCode(request);//当前操作用户代码
		String ccode = Preference.getUnitCode(request);//当前操作企业代码
		if(!tableid.equals("")){
			// The key column is passed only for updates; inserts pass an empty column name.
			DataUnique unique = new DataUnique(userCode,tableid,ccode,names,values,isUpdate,isUpdate?pk.substring(3):"",keyMess[0]);
			if(unique.hasUniqueCheck()){
				try{
					String uniqueMess = unique.doCheck();
					if(!"".equals(uniqueMess)){
						return xml.replaceAll("<error/>", "<error>"+uniqueMess+"</error>");
					}
				}catch(Exception e){
					return xml.replaceAll("<error/>", "<error>唯一性校验异常："+e.getMessage()+"</error>");
				}
			}
		}
		
		//log
		String userid= " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+userCode+"' \n";
		String updateStr = "";
		String mrid = "-1";
		// For hr_emp/hr_slr tables, an update reads @empid from the stored row and passes the row
		// key as mrid. An insert uses the submitted empid and mrid "-1".
		if(keyMess[1].indexOf("hr_emp") >= 0 || keyMess[1].indexOf("hr_slr") >= 0 ){
			updateStr = "\n declare @empid varchar(40) ";
			if(isUpdate){
				updateStr += "\n select @empid=empid from "+quoteName(keyMess[1])+" where rid='"+escapeQuotes(keyMess[0])+"'";
				mrid = keyMess[0];
			}else{
				updateStr += "\n set @empid='"+escapeQuotes(empid)+"'";
			}
			updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate '"+escapeQuotes(tableid)+"','"+ccode+"',@empid,@userid,'"+escapeQuotes(mrid)+"' \n end \n";
		}
		// Order: main statement, @userid declaration, relate call, then the log insert.
		sql = sql + userid + updateStr + appendLog(tologsql,vt,request);
		
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			// All statements run as one batch with vt bound to its '?' marks; the commit is
			// reached only when no SQLException occurs.
			sf.init(sql,vt);
			conn.commit();
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
	}
	
	//单引号转义，用于拼入SQL字符串常量
	private static String escapeQuotes(String s){
		// Doubles single quotes for a SQL string literal, e.g. O'Neil becomes O''Neil; null passes
		// through.
		return s == null ? null : s.replace("'", "''");
	}
	
	//标识符加方括号并转义，用于拼入SQL对象名
	private static String quoteName(String name){
		// Brackets an identifier and doubles any closing bracket, e.g. a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}
	
	/**
	 * Builds the sys_log insert, whose contents column is the statement with parameter values
	 * inlined and then quote-escaped.
	 */
	private String appendLog(String sql,Vector<Object> vt,HttpServletRequest req){
		String compCode = Preference.getUnitCode(req);
		String copyCode = Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();
		StringBuffer sb = new StringBuffer();
		sql = setParamToSql(sql,vt);
		sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
		  .append(" values (@userid,'人力资源管理','人力资源管理','"+compCode+"','"+copyCode+"',getdate(),'"+machIP+"','"+escapeQuotes(sql)+"') ");
		return sb.toString();
	}
	private String setParamToSql(String sql,Vector<Object> vt){
		int i = 0;
		int j = 0;
		int from = 0;
		// Replaces each '?' in turn with String.valueOf of the next vt element. For example, "set
		// [a]=? where [rid]=?" with ["x","5"] becomes "set [a]=x where [rid]=5".
		while((j = sql.indexOf("?", from))>0){
			String param = String.valueOf(vt.get(i));
			sql = sql.substring(0,j)+param+sql.substring(j+1,sql.length());
			//跳过已替换的参数值，避免值中的"?"被再次替换
			from = j + param.length();
			i++;
		}
		return sql;
	}
	
	/**
	 * Only the first pk_ field is examined; its value "12##hr_emp" splits to "12", giving status
	 * 2.
	 */
	private int getReqStatus(BaseVO vo){
		String []names = vo.getNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith("pk_")) {
				String []values = vo.getAllValues()[i].split("##");
				if ("".equals(values[0])) return 1;
				else return 2;
			}
		}
		return -1; //缺少主键字段
	}
	
	private String getUpdataSqlOfCN(String[][] fieldHasCodeList,HashMap<String, String> requiredFields,String table,String pk,String pkValue){
		StringBuilder cns = new StringBuilder();
		StringBuilder updates = new StringBuilder("");
		if(fieldHasCodeList != null)
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if(requiredFields.containsKey(fieldHasCodeList[i][0])){
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"+escapeQuotes(requiredFields.get(fieldHasCodeList[i][0]))+"','"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
					if("".equals(updates.toString()))
						updates.append(fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
					else
						updates.append(","+fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		else {
			return "";
		}
		if(updates.length() == 0)
			return "";
		return cns.toString() + "\n update "+quoteName(table)+" set " + updates.toString() + " where "+quoteName(pk)+"='"+escapeQuotes(pkValue)+"'";
	}
	
	private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String, String> requiredFields){
		StringBuilder cns = new StringBuilder("");
		StringBuilder columns = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		if(fieldHasCodeList != null)
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if(requiredFields.containsKey(fieldHasCodeList[i][0])){
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"+escapeQuotes(requiredFields.get(fieldHasCodeList[i][0]))+"','"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
					columns.append(","+fieldHasCodeList[i][0]+"_cn");
					values.append(",@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		return new String[]{cns.toString(),columns.toString(),values.toString()};
	}
	//得到表字段对应的码表ID
	private String[][] getTableFieldsHasCodeId(String table){
		// Each row is field_id, code_id and field_length for a field bound to a code table,
		// skipping the unit, copy, department and duty codes. Index order matters to the two
		// builders above.
		String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
		Vector<String> params = new Vector<String>();
		params.add(table);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, params);
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			// A failed query yields null, which both builders treat as no coded fields.
			return null;
		} finally {
			ConnectionPool.release(conn);
		}
	}

}
