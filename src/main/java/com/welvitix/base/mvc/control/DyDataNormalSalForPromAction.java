/*
 * Saves one submitted form record as an insert or update into the table named inside the
 * primary-key value, and returns an XML reply string. execute picks the operation with
 * getReqStatus and builds a parameterized column list from the submitted fields. For inserts it
 * also checks that evaluate_year is later than the employee's latest stored year. It then adds
 * "_cn" name columns through getTableFieldsHasCodeId and the two CN builders, runs DataUnique
 * checks, and appends a user lookup, an optional hr_changetableRelate call and a sys_log insert
 * from appendLog, then executes the whole batch with vt and commits.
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

public class DyDataNormalSalForPromAction extends Action {
	
	/**
	 * 普通保存
	 */
	public String execute(HttpServletRequest req){
		BaseVO vo=new BaseVO(req);
		// Every outcome fills only one slot of this template: <msg/> on success or <error/> on
		// failure.
		String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		boolean isUpdate = false;
		// Status 1 means the key part before "##" is empty (insert), status 2 means it is present
		// (update); a form with no "pk_" field returns the error at once.
		int status =this.getReqStatus(vo);
		switch(status){
			case 1 : isUpdate = false;break;
			case 2 : isUpdate = true;break;
			default:{
				return xml.replaceAll("<error/>","<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
		    }
		}
		// names and values are parallel arrays, so index i pairs a field with its value
		// throughout.
		String[] names=vo.getNames();
		String[] values=vo.getAllValues();
		String empid="";
		//insert/update时生成的sql语句
		String sql="";
		//维护日志时候生成的sql语句
		String tologsql="";
		//insert语句的参数占位符
		String val="";
		//主键字段名称
		String pk="";
		String pkvalue="";
		String tableid="";
		// vt holds the ? parameters in placeholder order; blank values become a VARCHAR NullObject
		// so they are stored as NULL.
		Vector<Object> vt= new Vector<Object>();
		
		//提交的字段及其值，用于生成cn字段
		HashMap<String,String> keyValue=new HashMap<String,String>();
		
		String[] keyMess;
		//生成insert语句和参数
		if(!isUpdate){
			String evaluate_year="";
			for(int i=0;i<names.length;i++){
				// Only names beginning with "pk_" are treated as the key; a name like "a_pk_b"
				// still becomes a column, and if several fields start with "pk_" the last one wins
				// here.
				if(names[i].indexOf("pk_")==-1||names[i].indexOf("pk_")>0){
				
					keyValue.put(names[i], values[i]);
					sql+=quoteName(names[i])+",";
					val+="?,";
		    		if("".equals(values[i])) vt.add(new NullObject(Types.VARCHAR));
		    		else vt.add(values[i]);
					if("evaluate_year".equals(names[i])){
						evaluate_year=values[i];
					}
					
				}else if(names[i].indexOf("pk_")==0){
					pk=names[i];
					pkvalue=values[i];
				}
				if("empid".equals(names[i])){
					empid=values[i];
				}
			}
			
			//校验需要保存的考核年度必须大于以有的考核年度
			Vector <String>temp=new Vector<String>();
			temp.add(empid);
	    	Connection conn=ConnectionPool.get();
	    	SQLFetcher sf=new SQLFetcher(conn);
	    	// Ordering descending and taking the top row yields the employee's highest stored
	    	// evaluation year.
	    	String tempsql = "select top 1 evaluate_year from hr_emp_evaluate where empid=? order by evaluate_year desc";
	    	try{
	    		sf.init(tempsql, temp);
				String[][] tt=sf.getResultAsArray();
				if (tt!=null&&!"null".equals(tt)&&!"".equals(tt)){
					String sevaluate_year="";
					sevaluate_year=tt[0][0];
					if(!"".equals(sevaluate_year)&&"".equals(evaluate_year)){
						return xml.replaceAll("<error/>", "<error>录入的考核年度必须大于已有的考核年度！</error>");
					}else if(!"".equals(sevaluate_year)&&!"".equals(evaluate_year)&&Integer.valueOf(evaluate_year)<=Integer.valueOf(sevaluate_year)){
						return xml.replaceAll("<error/>", "<error>录入的考核年度必须大于已有的考核年度！</error>");
					}
				}
	    	}catch(SQLException ex){
	    		return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
	    	}finally{
	    		// This connection is released before the save below takes a fresh one from the
	    		// pool.
	    		ConnectionPool.release(conn);
	    	}
			
			 // The key value has the form "rid##table": "##hr_emp_x" splits to ["", "hr_emp_x"] on
			 // insert, while "15##hr_emp_x" gives rid 15 on update.
			 keyMess=  pkvalue.split("##");
			//防止为空数组
			if(keyMess.length>=2){
				tableid=keyMess[1];
				String[][] fieldHasCodeList=this.getTableFieldsHasCodeId(tableid);
				String[] inserts=this.getInsertSqlOfCN(fieldHasCodeList, keyValue);
				
				// The logged copy leaves out the _cn columns; substring drops the trailing comma
				// left by the loop.
				tologsql=" \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0, sql.length()-1)+") values( "+val.substring(0, val.length()-1)+")";
				
				
				// inserts[0] declares and fills the @field_cn variables ahead of the insert, and
				// inserts[1]/[2] begin with a comma, so a coded field sex appends ",sex_cn" and
				// ",@sex_cn".
				sql=inserts[0]+" \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0, sql.length()-1)+inserts[1]+") values( "+val.substring(0, val.length()-1)+inserts[2]+")";
			}
		}else{
			//生成update语句和参数
			for(int i=0;i<names.length;i++){
				if(names[i].indexOf("pk_")==-1||names[i].indexOf("pk_")>0){
					keyValue.put(names[i], values[i]);
					sql+=quoteName(names[i])+"=?,";
					if("".equals(values[i])) vt.add(new NullObject(Types.VARCHAR));
					else vt.add(values[i]);
				}else if(names[i].indexOf("pk_")==0){
					pk=names[i];
					pkvalue=values[i];
				}
				if("empid".equals(names[i])){
					empid=values[i];
				}
			}
			 keyMess=  pkvalue.split("##");
			//防止为空数组
			if(keyMess.length>=2){
				tableid=keyMess[1];
				String[][] fieldHasCodeList=this.getTableFieldsHasCodeId(tableid);
				// pk.substring(3) strips "pk_", so "pk_rid" names the column rid.
				String updates=this.getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid ,pk.substring(3), keyMess[0]);
				tologsql="update "+quoteName(keyMess[1])+" set "+sql.substring(0, sql.length()-1)+" where "+quoteName(pk.substring(3))+"=?";
				// The _cn update runs after the main update and targets the same row by key value.
				sql="update "+quoteName(keyMess[1])+" set "+sql.substring(0, sql.length()-1)+" where "+quoteName(pk.substring(3))+"=? \n"+updates+" \n";
				// The key value is added last to match the final "where ...=?" placeholder.
				vt.add(keyMess[0]);
			}
		}
		
		String userCode=Preference.getUserCode(req);
		String ccode=Preference.getUnitCode(req);
		//唯一性校验,如果有异常直接返回不执行sql insert/update
		if(!tableid.equals("")){
			// doCheck returns a message when a uniqueness rule is broken, and an empty string when
			// the record passes.
			DataUnique du = new DataUnique(userCode,tableid,ccode,names,values,isUpdate,isUpdate?pk.substring(3):"",keyMess[0]);
			du.setCopycode(Preference.getCopyCode(req));
			if(du.hasUniqueCheck()){
				try{
					String dureturn = du.doCheck();
					if(!"".equals(dureturn)){
						return xml.replaceAll("<error/>", "<error>"+dureturn+"</error>");
					}
				}catch(Exception e){
					return xml.replaceAll("<error/>", "<error>唯一性校验异常："+e.getMessage()+"</error>");
				}
			}
		}
		// @userid is declared once for the whole batch and read by both the procedure call and the
		// log insert, so it must come before them.
		String userid=" \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code="+quoteLiteral(userCode)+" \n";
		String updateStr="";
		String mrid="-1";
		// Only tables whose names contain hr_emp or hr_slr call hr_changetableRelate; inserts pass
		// mrid "-1" with the submitted empid, updates read empid from the stored row.
		if(keyMess[1].indexOf("hr_emp")>=0 || keyMess[1].indexOf("hr_slr")>=0){
			updateStr="\n declare @empid varchar(40) ";
			if(isUpdate){
				updateStr+="\n select @empid=empid from "+quoteName(keyMess[1])+" where rid="+quoteLiteral(keyMess[0]);
				mrid=keyMess[0];
			}else{
				updateStr+="\n set @empid="+quoteLiteral(empid);
			}
			updateStr+="\n if(@empid!='') \n begin \n exec hr_changetableRelate "+quoteLiteral(tableid)+","+quoteLiteral(ccode)+",@empid,@userid,"+quoteLiteral(mrid)+" \n end \n";
		}
		// Only the main statement contains ? placeholders, so vt lines up with the finished batch.
		sql+=userid+updateStr+appendLog(tologsql, vt, req);
		
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		try{
			sf.init(sql, vt);
			// The batch is committed explicitly; any SQLException is turned into the <error> text
			// instead.
			conn.commit();
			return xml.replaceAll("<msg/>","<msg>操作成功</msg>"); 
		}catch(SQLException ex){
			return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
		}finally{
			ConnectionPool.release(conn);
		}
		
	}
	/**
	 * 获接维护日志SQL语句，之类的SQL语句参数是利用？代替，所以需要传入参数vector,并且设置日志信息
	 * @param sql 需要维护的SQL语句
	 * @param vt 信息参数
	 * @return 拼接好的SQL语句INSERT INTO SYS_LOG
	 */
	private String appendLog(String sql,Vector<Object> vt,HttpServletRequest req) {
		String compCode = Preference.getUnitCode(req);
		String copyCode = Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();
		
		StringBuffer sb = new StringBuffer();
		// Parameter values are spliced into the logged text because the log stores the SQL as a
		// plain string.
		sql=this.setParamToSql(sql, vt);
		//日志内容作为字符串常量写入，需转义单引号
		sql=sql.replace("'", "''");
		sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
		.append(" values (@userid,'人力资源管理','人力资源管理',"+quoteLiteral(compCode)+","+quoteLiteral(copyCode)+",getdate(),"+quoteLiteral(machIP)+",'"+sql+"') ");
		return sb.toString();
	}
	
	/**
	 * Brackets quote an identifier and doubled "]" keeps it intact, e.g. a]b becomes [a]]b].
	 */
	private static String quoteName(String name){
		return "["+String.valueOf(name).replace("]", "]]")+"]";
	}
	
	/**
	 * Single quotes are doubled, so it's becomes 'it''s'; a null value becomes the text 'null'.
	 */
	private static String quoteLiteral(String value){
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	
	private String setParamToSql(String sql,Vector<Object> vt){
		int i=0;
		int j;
		//从已替换的参数值之后继续查找，避免参数值中的?被再次替换
		int from=0;
		// Values go in unquoted, in order: "a=?,b=? where rid=?" with 1, 2, 9 gives "a=1,b=2 where
		// rid=9".
		while((j=sql.indexOf("?", from)) > 0){
			String param=String.valueOf(vt.get(i));
			sql=sql.substring(0,j)+param+sql.substring(j+1,sql.length());
			// Searching resumes after the inserted value, so a ? inside a value is never taken for
			// a placeholder.
			from=j+param.length();
			i++;
		}
		return sql;
	}
	
	/**
	 * 获取本次操作的状态
	 * @param vo
	 * @return 1为insert操作；2为update操作-1为不能判定
	 */
	private int getReqStatus(BaseVO vo) {
		String[] names = vo.getNames();
		// Only the first field starting with "pk_" decides the status.
		for(int i=0;i<names.length;i++){
			if(names[i].startsWith("pk_")){
				String[] values=vo.getAllValues()[i].split("##");
				//如果需要判断的主键对应的的值为空则为insert操作；
				if("".equals(values[0])){
					return 1;
				}
					return 2;
			}
		}
		return -1;
	}
	
	/**
	 * 在数据对应的pkid的条件下更新cn字段值sql语句
	 * @param fieldHasCodeList 需要更新的字段的数据
	 * @param requiredFields 需要处理的值
	 * @param table 需要更新的表名名称
	 * @param pk 主键字段名称
	 * @param pkValue 主键值
	 * @return 更新cn字段所需的sql语句
	 */
	private String getUpdataSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields,String table,String pk,String pkValue){
		StringBuilder cns = new StringBuilder();
		StringBuilder updates = new StringBuilder("");
		if(fieldHasCodeList!=null){
		// Each row holds field_id, code_id and field_length, in the order the query selects them;
		// only fields that were submitted get a _cn value.
		for(int i=0;i<fieldHasCodeList.length;i++){
			if(requiredFields.containsKey(fieldHasCodeList[i][0])){
				// The procedure writes the code's name into the nvarchar variable sized by
				// field_length.
				cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
				cns.append(" exec getNameValueByCodeValueOfCodeTable "+quoteLiteral(requiredFields.get(fieldHasCodeList[i][0]))+",'"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
				
				// A comma goes only between assignments, never before the first.
				if("".equals(updates.toString())){
					updates.append(fieldHasCodeList[i][0]+"_cn"+"=@"+fieldHasCodeList[i][0]+"_cn");
				}else{
					updates.append(","+fieldHasCodeList[i][0]+"_cn"+"=@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		}
		// When no coded field was submitted the result is empty and execute appends nothing.
		if("".equals(updates.toString())){
			return "";
		}
		return  cns.toString()+"\n update "+quoteName(table)+" set "+updates.toString()+" where "+quoteName(pk)+"="+quoteLiteral(pkValue) ;
		}
		// A null list, which a failed lookup returns, also yields an empty string.
		return "";
	}
	
	/**
	 * 获取Insert语句的需要的拼接的数据
	 * @param fieldHasCodeList 获取值为多少的字段
	 * @param requiredFields 对应字段需要取值的值
	 * @return 0:head部分；1：字段部分；2：values部分
	 */
	private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields) {
		StringBuilder cns = new StringBuilder("");
		StringBuilder columns = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		if(fieldHasCodeList!=null){
			for(int i=0;i<fieldHasCodeList.length;i++){
				if(requiredFields.containsKey(fieldHasCodeList[i][0])){
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable "+quoteLiteral(requiredFields.get(fieldHasCodeList[i][0]))+",'"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
					columns.append(","+fieldHasCodeList[i][0]+"_cn");
					values.append(",@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		}
		// Returns the declare/exec head, the extra column list and the extra values list, all
		// empty when no coded field applies.
		return  new String[]{cns.toString(),columns.toString(),values.toString()};
	}
	
	/**
	 * 获取指定表中有代码值的字段名称以及字段获取cn值对应的代码表名称和需要的字段长度
	 * @param table 需要操作的表名
	 * @return 返回此表中有代码值的字段信息对应的二维数组
	 */
	private String[][] getTableFieldsHasCodeId(String table){
		// Rows with a null or empty code_id, and the comp_code, copy_code, dept_code and duty_code
		// fields, are left out.
		String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
		Vector<String> params=new Vector<String>();
		params.add(table);
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		try{
			sf.init(sql,params);
			return sf.getResultAsArray();
		}catch(SQLException ex){
			// On a query failure this returns null, and both CN builders treat that as a table
			// with no coded fields.
			return null;
		}finally{
			ConnectionPool.release(conn);
		}
	}
	
}
