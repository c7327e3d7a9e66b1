/*
 * Saves one higher-education record posted from a form, choosing insert or update from the pk_
 * field and building a parameterized INSERT or UPDATE from the other fields. For inserts it first
 * compares the submitted graduation and handling dates with the employee's latest hr_emp_degree
 * row. The statement is then extended into one T-SQL batch that fills display-name columns for
 * coded fields, calls hr_changetableRelate for hr_emp or hr_slr tables, and writes a sys_log row
 * holding the statement with its values inlined. A DataUnique check runs before the batch, and
 * every outcome is reported by filling the msg or error element of a fixed XML reply.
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
 *高等学历子集保存：
 *1.新增：录入的毕业时间、办理时间须大于已有学历记录中的时间。
 *2.保存后执行卡上联动并记录日志。
 */
public class DyDataHigherEducationAction extends Action {
	
	/**
	 * Returns the XML reply on every path: validation failures and SQL errors come back in the
	 * error element rather than as exceptions, and success is reported only after the combined
	 * batch has run and been committed.
	 */
	@Override
	public String execute(HttpServletRequest request){

		BaseVO vo=new BaseVO(request);
		// Reply template: success fills msg and failures fill error, and the other placeholders
		// stay empty.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
				"<record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		
        // Status 1 means the pk_ value has an empty key part (new record) and 2 a non-empty one.
        // With -1 no pk_ field was posted, and the request is rejected before any SQL is built.
        int status = getReqStatus(vo);
        boolean isUpdate = false;
        switch (status) {
        case 1:
        	isUpdate = false;
        	break;
        case 2: 
        	isUpdate = true;
        	break;
        default: 
        	return xml.replaceAll("<error/>","<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        
        // Dates are compared at day precision. A value not in yyyy-MM-dd form fails to parse, the
        // error is only printed, and the date stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        String empid ="";
        String sql="";
        String tologsql="";
        String val="";
        String pk = "";
        String pkvalue="";
        String tableid = "";
        String[] keyMess;
        // vt holds the JDBC parameters in the same order as the ? placeholders of the main INSERT
        // or UPDATE. For updates the key value is appended last to match the WHERE placeholder.
        Vector<Object>  vt=new Vector<Object>();

        // keyValue maps each submitted non-key field to its raw value and later decides which
        // coded fields need a display-name column.
        HashMap<String,String> keyValue = new HashMap<String,String>();
        if(!isUpdate){
        	Date graduate_day = null;
    		Date deal_date = null;
        	for (int i = 0; i < names.length; i++) {
        		// Only a name starting with pk_ counts as the key field, and a name containing pk_
        		// elsewhere is an ordinary column. The key field's value carries the record key
        		// and the table id separated by ##.
        		if(names[i].indexOf("pk_")!=-1&&names[i].indexOf("pk_")<=0){
        			if(names[i].indexOf("pk_")==0){
        				pk = names[i];
        				pkvalue = values[i];
        			}
        		}else{
        			keyValue.put(names[i], values[i]);
        			sql += quoteName(names[i])+",";
                	val += "?,";
                	// Empty input is bound as a typed SQL NULL instead of an empty string.
                	if("".equals(values[i])){
                		vt.add(new NullObject(Types.VARCHAR));
                	}else{
                		vt.add(values[i]);
                	}
                	try {	
	                	if (("graduate_day").equals(names[i])){
	                		if((values[i] != null && !"".equals(values[i]))==true){
	                			graduate_day = sdf.parse(values[i]);
	                		}else{
	                			graduate_day = null;
	                		}
	                	}
	                	if(("deal_date").equals(names[i])){
	                		if((values[i] != null && !"".equals(values[i]))==true){
	                			deal_date = sdf.parse(values[i]);
	                		}else{
	                			deal_date = null;
	                		}
	                	}             	
	                }catch(ParseException e){
	                	e.printStackTrace();
	                }
        		}
        		if("empid".equals(names[i])){
            		empid = values[i];
            	}
        	}
        	Vector<String>  temp=new Vector<String>();
    		// This lookup uses its own pooled connection, which is released before the write batch
    		// takes another one.
    		Connection conn = ConnectionPool.get();
    		SQLFetcher sf= new SQLFetcher(conn);
    		
    		// Fetches the employee's existing degree row with the latest graduation date. The new
    		// record must be strictly later than it in both dates.
    		String tempsql = "select top 1 graduate_day,deal_date from hr_emp_degree" +
    				" where empid=? order by graduate_day desc";
    		temp.add(empid);
    		try {
    			sf.init(tempsql, temp);
    			String[][]  tt=sf.getResultAsArray();
    			if(tt!=null&&!"null".equals(tt)&&!"".equals(tt)){	
    				Date sgraduate_day = null;
    				Date sdeal_date = null;
    				try {	
                    	if ((tt[0][0] != null && !"".equals(tt[0][0]))==true){
                    		sgraduate_day = sdf.parse(tt[0][0]);
                    	}else{
                    		sgraduate_day = null;
                    	}
                    	if((tt[0][1] != null && !"".equals(tt[0][1]))==true){
                    		sdeal_date = sdf.parse(tt[0][1]);
                    	}else{
                    		sdeal_date = null;
                    	}             	
                    }catch(ParseException e){
                    	e.printStackTrace();
                    }
    				if(!"".equals(sgraduate_day)&&"".equals(graduate_day)==true){
    					return xml.replaceAll("<error/>","<error>录入的毕业时间必须大于已有的毕业时间！</error>");
    				}else if(sgraduate_day != null&&graduate_day == null){
    					return xml.replaceAll("<error/>","<error>录入的毕业时间必须大于已有的毕业时间！</error>");
    				}else if(sgraduate_day != null&&graduate_day != null&&(
    						sgraduate_day.after(graduate_day)||sgraduate_day.equals(graduate_day))){
    					return xml.replaceAll("<error/>","<error>录入的毕业时间必须大于已有的毕业时间！</error>");
    				}else if(sdeal_date != null&&deal_date == null){
    					return xml.replaceAll("<error/>","<error>录入的办理时间应大于已有的办理时间，请重新录入后再保存！</error>");
    				}else if(sdeal_date != null&&deal_date != null&&(
    						sdeal_date.after(deal_date)||sdeal_date.equals(deal_date))){
    					return xml.replaceAll("<error/>","<error>录入的办理时间应大于已有的办理时间，请重新录入后再保存！</error>");
    				}
    			}
    		} catch (SQLException ex) {
    			// If the lookup fails, the converted message replaces the error element and the
    			// insert is never attempted.
    			String st=SQLUtils.convertSQLException(ex);
    			return xml.replaceAll("<error/>", st);
    		} finally{
    			ConnectionPool.release(conn);
    		}
        	// keyMess[0] is the record key, empty for new records, and keyMess[1] is the table id.
        	// For example, ##hr_emp_degree splits into an empty key and the table id.
        	keyMess = pkvalue.split("##");
        	if(keyMess.length >= 2){
        		tableid = keyMess[1];
        		String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
        		String[] inserts = getInsertSqlOfCN(fieldHasCodeList,keyValue);
        		// The logged statement leaves out the coded-name columns and their declare/exec
        		// prelude, so the log shows only the submitted columns.
        		tologsql= " \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0,sql.length()-1)+") values( "+val.substring(0,val.length()-1)+")";
        		// The prelude declares and fills each @field_cn variable before the INSERT. The
        		// returned column and value suffixes start with a comma, so they attach after the
        		// last user column and placeholder.
        		sql =inserts[0]+" \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0,sql.length()-1)+inserts[1]+") values( "+val.substring(0,val.length()-1)+inserts[2]+")";
        	}
        }else{
        	// Same field scan as for inserts, except each column becomes col=?, and no date-order
        	// checks are made.
        	for (int i = 0; i < names.length; i++) {
        		if(names[i].indexOf("pk_")!=-1&&names[i].indexOf("pk_")<=0){
        			if(names[i].indexOf("pk_")==0){
        				pk = names[i];
        				pkvalue = values[i];
        			}
        		}else{
        			keyValue.put(names[i], values[i]);
        			sql += quoteName(names[i])+"=?,";
                	if("".equals(values[i])){
                		vt.add(new NullObject(Types.VARCHAR));
                	}else{
                		vt.add(values[i]);
                	}
        		}
        		if("empid".equals(names[i])){
            		empid = values[i];
            	}
        	}
        	keyMess = pkvalue.split("##");
        	if(keyMess.length >= 2){
        		tableid = keyMess[1];
        		String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
        		// pk.substring(3) strips the pk_ prefix to get the key column name. The follow-up
        		// UPDATE refreshes the coded-name columns of the same row by that key.
        		String updates = getUpdataSqlOfCN(fieldHasCodeList,keyValue,tableid,pk.substring(3),keyMess[0]);
        		tologsql="update "+quoteName(keyMess[1])+" set "+ sql.substring(0,sql.length()-1)+" where "+quoteName(pk.substring(3))+"=?" ;
        		// The WHERE placeholder of the main UPDATE is bound to keyMess[0], which is added
        		// to vt next. The follow-up text uses inlined literals and adds no placeholders of
        		// its own.
        		sql = "update "+quoteName(keyMess[1])+" set "+ sql.substring(0,sql.length()-1)+" where "+quoteName(pk.substring(3))+"=? \n"+updates+" \n";
        		vt.add(keyMess[0]);
        	}
        }
		
        String userCode = Preference.getUserCode(request);
        String ccode=Preference.getUnitCode(request);
        if(tableid.equals("")==false){
        		//验证唯一性
        		DataUnique unique = new DataUnique(userCode,tableid,ccode,names,values,isUpdate,
        				(isUpdate?pk.substring(3):""),keyMess[0]);
        		
        		// The save is aborted with the returned text when DataUnique has rules for this
        		// table and reports a non-empty message, or when the check throws.
        		if(unique.hasUniqueCheck()){
	        		try {
	        			String uniqueMess = unique.doCheck();
	        			if(!"".equals(uniqueMess)){
	        				return xml.replaceAll("<error/>","<error>"+uniqueMess+"</error>");
	        			}
					} catch (Exception e) {
						return xml.replaceAll("<error/>","<error>唯一性校验异常："+e.getMessage()+"</error>");
					}
        		}
        }
        
		//是否有卡上联动
		String userid=" \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code="+quoteValue(userCode)+" \n";
		String updateStr="";
		String mrid="-1";
		// Linkage runs only for tables whose id contains hr_emp or hr_slr. On update the employee
		// is read back from the stored row by rid and that rid is passed as mrid; on insert the
		// submitted empid is used and mrid stays -1. The procedure is skipped when @empid ends up
		// empty.
		if(keyMess[1].indexOf("hr_emp")>=0||keyMess[1].indexOf("hr_slr")>=0){
			updateStr= "\n declare @empid varchar(40) ";
			if(isUpdate){
				updateStr+="\n select @empid=empid from "+ quoteName(keyMess[1]) +" where rid="+quoteValue(keyMess[0]);
				mrid=keyMess[0];//修改时传入记录rid，新增时为-1
			}else{
				updateStr+="\n set @empid="+quoteValue(empid);
			}
				updateStr+="\n if(@empid!='') \n begin \n exec hr_changetableRelate "+quoteValue(tableid)+","+quoteValue(ccode)+",@empid,@userid,"+quoteValue(mrid)+" \n end \n";
		}
			
        // The order matters: the main statement, then the @userid declaration, then the linkage
        // block and the log insert, which both read @userid. All of it runs as one batch, with vt
        // bound only to the main statement's placeholders.
        sql = sql+userid+updateStr+appendLog(tologsql,vt, request);			
		Connection conn = ConnectionPool.get();
		SQLFetcher sf= new SQLFetcher(conn);
		try {
			
			sf.init(sql, vt);
			// The batch is committed explicitly after it runs, and the finally block returns the
			// connection to the pool in every case.
			conn.commit();
			return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
			
		} catch (SQLException ex) {
			String st=SQLUtils.convertSQLException(ex);
			return xml.replaceAll("<error/>", st);
		} finally{
			ConnectionPool.release(conn);
		}
	}
	
	/**
	 * 拼接日志语句
	 */		
	private String appendLog(String sql,Vector<Object>  vt,HttpServletRequest req){
		String compCode =Preference.getUnitCode(req);
		String copyCode =Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();
		StringBuffer sb = new StringBuffer();
		// Values are inlined into the statement text, and then single quotes are doubled so the
		// text fits inside the contents string literal. For example, name=? with O'Neil becomes
		// name=O''Neil, which the literal reads back as name=O'Neil.
		sql = setParamToSql(sql,vt).replace("'", "''");
		
		// The row records the session unit and copy codes, the server time from getdate(), and the
		// client's remote address. @userid must already be declared earlier in the batch.
		sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
		  .append(" values (@userid,'人力资源管理','人力资源管理',"+quoteValue(compCode)+","+quoteValue(copyCode)+",getdate(),"+quoteValue(machIP)+",'"+sql+"') ");
		return sb.toString();
	}
	private String quoteName(String name){
		// Bracket-quotes an identifier and doubles any ] inside it, so a]b becomes [a]]b].
		return "["+name.replace("]", "]]")+"]";
	}
	private String quoteValue(String value){
		// Single-quotes a literal and doubles any embedded quotes. A null argument becomes the
		// text 'null' through String.valueOf.
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	private String setParamToSql(String sql,Vector<Object>  vt){
		int i = 0;
		int j =0;
		int from = 0;
		// Replaces each ? from left to right with the string form of the next vt element. For
		// example, a=?,b=? with x? and y becomes a=x?,b=? after the first pass; the search resumes
		// at index 4, finds the ? at 7, and the result is a=x?,b=y.
		while((j=sql.indexOf("?", from))>0){
			String param = String.valueOf(vt.get(i));
			sql = sql.substring(0,j)+param+sql.substring(j+1,sql.length());
			// 跳过已替换的参数值，避免值中的"?"被再次替换
			from = j+param.length();
			i++;
		}
		return sql;
	}
	
	/**
	 * 本子集维护类型:增、改
	 * @param vo
	 * @return  1、增加(pk_值为空); 2、修改(pk_有值); -1、其他无获取请求信息 
	 */
	private int getReqStatus(BaseVO vo){
		String[] names = vo.getNames();				
		for (int i = 0; i < names.length; i++) {
			// Only the first field whose name starts with pk_ decides the status, and only the
			// part before the first ## is tested. For example, 12##hr_emp_degree gives 2.
			if(names[i].startsWith("pk_")){
				String[] values=vo.getAllValues()[i].split("##");
				if("".equals(values[0])){
					return 1;
				}else{
					return 2;
				}
			}
		}
		return -1;
	}
	
	private   String getUpdataSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields,String table,String pk,String pkValue){
		StringBuilder cns = new StringBuilder();
		StringBuilder updates = new StringBuilder("");
		if(fieldHasCodeList!=null){
			for(int i=0;i<fieldHasCodeList.length;i++){
				if(requiredFields.containsKey(fieldHasCodeList[i][0])){
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable "+quoteValue(requiredFields.get(fieldHasCodeList[i][0]))+","+quoteValue(fieldHasCodeList[i][1])+",@"+fieldHasCodeList[i][0]+"_cn output \n");
					if("".equals(updates.toString())){
						updates.append(fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
					}else{
						updates.append(","+fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
					}
				}
			}
			if(updates.length()>0){
				return cns.toString()+"\n update "+quoteName(table)+" set "+updates.toString()+" where "+quoteName(pk)+"="+quoteValue(pkValue);
			}
		}
		return "";
	}
	private   String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields){
		StringBuilder cns = new StringBuilder("");
		StringBuilder columns = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		if(fieldHasCodeList!=null){
			for(int i=0;i<fieldHasCodeList.length;i++){
				if(requiredFields.containsKey(fieldHasCodeList[i][0])){
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable "+quoteValue(requiredFields.get(fieldHasCodeList[i][0]))+","+quoteValue(fieldHasCodeList[i][1])+",@"+fieldHasCodeList[i][0]+"_cn output \n");
					columns.append(","+fieldHasCodeList[i][0]+"_cn");
					values.append(",@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		}
		return new String[]{cns.toString(),columns.toString(),values.toString()};
	}
	
	/**
	 * Lists a table's coded fields as rows of field_id, code_id and field_length, skipping fields
	 * without a code id and the comp, copy, dept and duty code fields. A SQL error yields null,
	 * which both SQL builders treat as no coded fields.
	 */
	private  String[][] getTableFieldsHasCodeId(String table){
		String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
		Vector<String> params = new Vector<String>();
		params.add(table);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf= new SQLFetcher(conn);
		try {
			sf.init(sql, params);
			return sf.getResultAsArray();
		}catch (SQLException ex) {
			return null;
		} finally{
			ConnectionPool.release(conn);
		}
	}
}
