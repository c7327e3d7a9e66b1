/*
 * Records a staff conversion, meaning a salary and duty change, for one employee from a submitted
 * form, and returns an XML reply with either `<msg>` or `<error>` filled in. `execute` reads the
 * name/value pairs and decides between insert and update from the `pk_` field. For inserts it
 * first checks the new dates and assessment year against the employee's latest `hr_slr_change`
 * row. It then builds one SQL batch and runs it, and finally calls the `confirmSlary` procedure
 * and `SalStand` to confirm and recompute salary. The batch holds the main statement, the
 * code-to-name columns built from `getTableFieldsHasCodeId`, a copy into `hr_slr_dutylevel`, a
 * relate-procedure call and a `sys_log` insert that reads the `@userid` declared earlier in the
 * same batch.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.NullObject;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.DataUnique;
import com.welvitix.hbos.hr.SalStand;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DyDataMemberConversionAction extends Action{

	@Override
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
//		返回XML结构
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		// Status 1 means the key part of the `pk_` value is empty, so this is an insert. Status 2
		// means it is an update. Status -1 means the form has no `pk_` field, and the request is
		// answered at once with an error.
		int status = getReqStatus(vo);
		boolean isUpdate;
		switch(status){
		case 1: isUpdate=false;break;
		case 2: isUpdate=true;break;
		default:
			return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
		}
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
		String names[] = vo.getNames();//标识符name
		String values[] = vo.getAllValues();//字段值value
		String empid = "";
		String sql = "";
		String tologsql ="";
		String val="";
		String pk = "";
		String pkvalue = "";
		String tableid="";
		String dutyname="";
		Vector<Object> vt = new Vector<Object>();
		HashMap<String,String> keyValue = new HashMap<String,String>();
		Date slry_bdate = null;		//拟变动日期
		Date deal_date = null;			//办理日期
		String evaluate_year = "";		//考核年度
		String compCode = Preference.getUnitCode(request);//单位编码
		String copyCode = Preference.getCopyCode(request);//副套账编码
		// The copies are two slots longer so that `comp_code` and `copy_code` can be appended for
		// the uniqueness check. Only the insert branch fills them, so on update both arrays stay
		// all null.
		int namesvalueslen =names.length;
		int newnamesvaluescopy = namesvalueslen+2;
		String namesCopy[] =new String[newnamesvaluescopy];
		String valuesCopy[] =new String[newnamesvaluescopy];
		String keyMess[];
		if(!isUpdate){
			for(int i=0;i<names.length;i++){
				// The `pk_` field holds "keyValue##tableName" and is not a column, so it is left
				// out of the column list.
				if(names[i].indexOf("pk_")==0){//如果以pk_开头,为主键
					pk = names[i];
					pkvalue = values[i];
					continue;
				} else if("dutyname".equals(names[i])){ //职务名称
					dutyname=values[i];
					continue;
				}
				// Every other field except `semp_name`, `conversionemp` and `dutyname` becomes a
				// column with a `?` placeholder, in the same order as `vt`. Empty strings are
				// bound as VARCHAR nulls through `NullObject`.
				if(!("semp_name".equals(names[i]))&&!"conversionemp".equals(names[i])){
					keyValue.put(names[i], values[i]);
					sql +=quoteName(names[i])+",";
					val +="?,";
					if("".equals(values[i]))
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					else
						vt.add(values[i]);
				}
				//保存数据，赋值（变动时间+办理时间+考核年度）
				//判断变动时间与办理时间谁大，考核年度则是比较是否大于等于的关系
				//变动时间
				try{
					// A date that fails to parse is only printed and the variable keeps its
					// earlier value, so the later comparison may skip it.
					if("slry_bdate".equals(names[i])){
						if(values[i]==null||"".equals(values[i]))
							slry_bdate=null;
						else
							slry_bdate=sdf.parse(values[i]);
					}
					//办理时间
					if("deal_date".equals(names[i])){
						if(values[i]==null||"".equals(values[i]))
							deal_date=null;
						else
							deal_date=sdf.parse(values[i]);
					}
				}catch(ParseException e)
				{e.printStackTrace();
				}
				//考核年度
				if("evaluate_year".equals(names[i])){
					evaluate_year = values[i];
				}
				if("empid".equals(names[i]))
					empid = values[i];
			}
			//拷贝字段数据
			System.arraycopy(names, 0, namesCopy, 0, namesvalueslen);
			System.arraycopy(values, 0, valuesCopy, 0, namesvalueslen);
			// `comp_code` and `copy_code` come from the session preferences only when the form did
			// not supply them. The test is a substring search on the column text built so far.
			if(sql.indexOf("comp_code")<0){
				sql += "comp_code,";
				val +="?,";
				vt.add(compCode);
				namesCopy[namesvalueslen] ="comp_code";
				valuesCopy[namesvalueslen] = compCode;
			}
			if(sql.indexOf("copy_code")<0){
				sql +="copy_code,";
				val +="?,";
				vt.add(copyCode);
				namesCopy[namesvalueslen+1] ="copy_code";
				valuesCopy[namesvalueslen+1] = copyCode;
			}
			
			//如果是拟定日期的数据小于hr_slr_change表中与员工对应的已保存数据的任职开始时间,禁止用户保存此次操作
			Vector<String> temp = new Vector<String>();
			Connection conn= ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			// Takes the employee's newest change row by `slry_bdate`, so each new conversion must
			// move forward from it.
			String tempsql = "select top 1 slry_bdate,deal_date,evaluate_year from hr_slr_change where empid=? and comp_code=? and copy_code=? order by slry_bdate desc";
			temp.add(empid);
			temp.add(compCode);
			temp.add(copyCode);
			try{
				sf.init(tempsql,temp);
				String tt[][]=sf.getResultAsArray();
				if(tt==null||"null".equals(tt)||"".equals(tt))
					return xml.replaceAll("<error/>", "<error>该人员以前没有任职信息或未进行工资核定，请在【变动维护】中先进行相关操作！</error>");
				else{
					Date sslry_bdate = null;		//拟变动日期
					Date sdeal_date = null;			//办理日期
					String sevaluate_year = "";		//考核年度
					try{
						if(tt[0][0]==null||"".equals(tt[0][0]))
							sslry_bdate = null;
						else
							sslry_bdate=sdf.parse(tt[0][0]);
						if(tt[0][1]==null||"".equals(tt[0][1]))
							sdeal_date = null;
						else
							sdeal_date=sdf.parse(tt[0][1]);
					}catch(ParseException e)
					{e.printStackTrace();
					}
					sevaluate_year =tt[0][2]==null?"":tt[0][2];
					//如果保存的数据中起薪日期/办理日期不大于已有数据的对应日期则禁止保存此数据
					if(sslry_bdate!=null&&slry_bdate!=null&&(sslry_bdate.after(slry_bdate)||sslry_bdate.equals(slry_bdate)))
						return xml.replaceAll("<error/>", "<error>录入的起薪时间应大于已有的起薪时间，请重新录入后再保存！</error>");
					if(sdeal_date!=null&&deal_date!=null&&(sdeal_date.after(deal_date)||sdeal_date.equals(deal_date)))
						return xml.replaceAll("<error/>", "<error>录入的办理时间应大于已有的办理时间，请重新录入后再保存！</error>");
					// When a year is already stored, the entered year must be non-empty and
					// numerically at least as large. With "2021" stored, "2020" is rejected and
					// "2021" passes; a non-numeric entry raises the `NumberFormatException` caught
					// below.
					if(!"".equals(sevaluate_year)&&"".equals(evaluate_year))
						return xml.replaceAll("<error/>", "<error>录入的考核年度必须大于等于已有的考核年度，请重新录入后再保存！</error>");
					else if(!"".equals(sevaluate_year)&&!"".equals(evaluate_year)&&Integer.valueOf(evaluate_year)<Integer.valueOf(sevaluate_year))
						return xml.replaceAll("<error/>", "<error>录入的考核年度必须大于等于已有的考核年度，请重新录入后再保存！</error>");
				}
			}
			catch(SQLException ex){
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			}
			catch(NumberFormatException ex){
				return xml.replaceAll("<error/>", "<error>录入的考核年度格式不正确，请重新录入后再保存！</error>");
			}
			finally {
				ConnectionPool.release(conn);
			}
			// On insert the split gives "" and the table name. The change reason is fixed to "04"
			// and added as one more bound column.
			keyMess = pkvalue.split("##");
			sql +="change_reason,";
			val +="?,";
			vt.add("04");
			if(keyMess.length >=2){
				tableid = keyMess[1]; //表名
				String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				String[] inserts = getInsertSqlOfCN(fieldHasCodeList,keyValue);
				// `tologsql` keeps only the plain insert for the log. The executed text prepends
				// the `_cn` declarations and appends their columns and variables; a coded field f
				// adds ",f_cn" to the columns and ",@f_cn" to the values.
				tologsql = " \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0,sql.length()-1)+") values( "+val.substring(0,val.length()-1)+")";
				sql = inserts[0]+" \n insert into "+quoteName(keyMess[1])+" ("+sql.substring(0,sql.length()-1)+inserts[1]+") values( "+val.substring(0,val.length()-1)+inserts[2]+")";
				
			}
		}else{
			//修改
			for(int i=0;i<names.length;i++){
				if(names[i].indexOf("pk_")==0){
					pk = names[i];
					pkvalue = values[i];
				}else if("dutyname".equals(names[i])){ //职务名称
					dutyname=values[i];
				}else if(!"semp_name".equals(names[i])&&!"conversionemp".equals(names[i])){
					keyValue.put(names[i], values[i]);
					// Each field becomes "[name]=?," and its value is bound in the same order. The
					// key value is added to `vt` last to fill the WHERE placeholder.
					sql +=quoteName(names[i])+"=?,";
					if("".equals(values[i]))
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					else
						vt.add(values[i]);
				}
				if("empid".equals(names[i]))
					empid = values[i];
			}
			//主键值在第一个值,表名在第二个值
			keyMess = pkvalue.split("##");
			if(keyMess.length >=2){
				tableid = keyMess[1];
				String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				// `pk.substring(3)` drops the "pk_" prefix to get the key column name.
				String updates = getUpdataSqlOfCN(fieldHasCodeList,keyValue,quoteName(tableid),quoteName(pk.substring(3)),keyMess[0]); // keyMess[0] 主键值
				tologsql = "update "+quoteName(keyMess[1])+" set "+sql.substring(0,sql.length()-1)+" where "+quoteName(pk.substring(3))+"=?";
				sql="update "+quoteName(keyMess[1])+" set "+sql.substring(0,sql.length()-1)+" where "+quoteName(pk.substring(3))+"=? \n"+updates+" \n";
				vt.add(keyMess[0]);//给sql语句中的 “？” 赋值
			}
		}

		//添加初始化“人员和机构相关信息”调用的存储过程所需参数开始
		String userCode=Preference.getUserCode(request);
		String ccode=Preference.getUnitCode(request); //单位编码
		if(!tableid.equals("")){
			// `DataUnique` receives the extended name/value arrays and, for updates, the key
			// column and value, so duplicates are rejected before anything is written.
			DataUnique unique = new DataUnique(userCode,tableid,ccode,namesCopy,valuesCopy,isUpdate,isUpdate?pk.substring(3):"",keyMess[0]);
			if(unique.hasUniqueCheck()){ //如果有唯一性校验
				try{
					String uniqueMess = unique.doCheck(); //判断是否有重复的字段
					if(!"".equals(uniqueMess))
						return xml.replaceAll("<error/>", "<error>"+uniqueMess+"</error>");
				}catch(Exception e){
					return xml.replaceAll("<error/>", "<error>唯一性校验异常："+e.getMessage()+"</error>");
				}
			}
		}

		// Copies the employee's newest `hr_slr_change` row into `hr_slr_dutylevel` with the
		// submitted duty name. Values are written inline as literals, with quotes doubled by
		// `escapeSql`.
		sql += "\n insert into hr_slr_dutylevel(empid,comp_code,copy_code,duty_date,deal_date,duty_level,file_by, hsc_rid,duty_name)"+
				" select top 1 empid,comp_code,copy_code,duty_date,deal_date,dutylevel,fileby,rid,'"+escapeSql(dutyname)+"' from hr_slr_change where " +
				"empid='"+escapeSql(empid)+"' and comp_code='"+compCode+"' and copy_code='"+copyCode+"' order by slry_bdate desc \n";//增加任职信息
		// `@userid` is looked up from `sys_user`. The `sys_log` insert and the later "select
		// @userid" both depend on this declaration appearing earlier in the batch.
		String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+userCode+"' \n";
		String updateStr = "";
		String mrid="-1";
		// The relate procedure runs only for tables whose name contains `hr_emp` or `hr_slr`. On
		// update, `@empid` is read from the row by rid and the key is passed as `mrid`; on insert,
		// the submitted `empid` is used and `mrid` stays "-1".
		if(keyMess[1].indexOf("hr_emp")>=0 || keyMess[1].indexOf("hr_slr")>=0){
			updateStr = "\n declare @empid varchar(40) ";
			if(isUpdate){
				updateStr+="\n select @empid=empid from "+quoteName(keyMess[1])+" where rid='"+escapeSql(keyMess[0])+"'";
				mrid = keyMess[0];
			}else{
				updateStr+="\n set @empid='"+escapeSql(empid)+"'";
			}
			updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate '"+escapeSql(tableid)+"','"+ccode+"',@empid,@userid,'"+escapeSql(mrid)+"' \n end \n";
		}
		sql+=userid+updateStr;
		//添加初始化“人员和机构相关信息”调用的存储过程所需参数结束
		String resultXml = appendLog(tologsql, vt, request);//日志SQL
		sql+=resultXml;
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try{
			sf.init(sql,vt);
			//为DyDataCheckSalAction调用的核定操作提供参数转入
			Vector<Object> temp = new Vector<Object>();
			DyDataCheckSalAction dyDataCheckSalAction = new DyDataCheckSalAction();
			String user[][] = null;
			String usertemp = "";
			// Runs the `@userid` lookup again through `DyDataCheckSalAction.getResults` to get the
			// user id that `confirmSlary` needs.
			user =dyDataCheckSalAction.getResults(conn, sf, userid+" \n select @userid", temp);//userid 放在最前面
			usertemp = user[0][0];
			// The procedure reports its outcome through the OUTPUT parameter, which the final
			// select returns as `ret[0][0]`.
			String tempsql ="DECLARE @returnvalue varchar(8000) \n exec confirmSlary '"+usertemp+"','"+compCode+"','"+copyCode+"','"+escapeSql(empid)+"','人员转制',@retnstr=@returnvalue OUTPUT \n select @returnvalue";
			try{

				String ret[][] = dyDataCheckSalAction.getResults(conn, sf, tempsql, temp);
				// The commit runs before the result text is checked, and any text other than the
				// success message is returned in `<msg>`.
				conn.commit();
				if(!"核定工资成功".equals(ret[0][0]))
				{
					resultXml = xml.replaceAll("<msg/>", "<msg>"+ret[0][0]+"</msg>");
					return resultXml ;
				}
				else
				{
					//核定工资成功后调用存储过程用于计算核定后的用户指定的计算公式
					SalStand salStand = new SalStand(usertemp,empid,compCode,copyCode);
					// Recomputes the user-defined formulas after confirmation. Only the exact
					// success text maps to the success message; null or anything else maps to the
					// failure message.
					String tempResult = salStand.calculateAfterUserFormulaValue();
					conn.commit();
					if(tempResult!=null&&"成功".equals(tempResult))
						resultXml = xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
					else
						resultXml = xml.replaceAll("<msg/>", "<msg>操作失败</msg>");
				}
			}catch(SQLException ex) {
				resultXml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			}catch(Exception e){
				resultXml = xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
			}
		}catch(SQLException ex) {
			resultXml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}
		catch(Exception e){
			// Any other exception from the main batch is reported as a failure in `<msg>`, not in
			// `<error>`.
			resultXml = xml.replaceAll("<msg/>", "<msg>操作失败</msg>");
		}
		finally {
			ConnectionPool.release(conn);
		}
		return resultXml ;
	}
	 private String appendLog(String sql,Vector<Object> vt,HttpServletRequest req )
	 {
		 String compCode=Preference.getUnitCode(req);
		 String copyCode=Preference.getCopyCode(req);
		 String machIP=req.getRemoteAddr();
		 StringBuffer sb=new StringBuffer();
		 sql=setParamToSql(sql,vt);
		 // Quotes are doubled after the substitution so that the whole statement, values included,
		 // fits inside one string literal.
		 sql=sql.replace("'", "''");
		 sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
		   .append(" values (@userid,'人力资源管理','人力资源管理','"+compCode+"','"+copyCode+"',getdate(),'"+machIP+"','"+sql+"') ");
		 return sb.toString();
	 }
	 /**
	  * Replaces each `?` in order with `String.valueOf` of the next `vt` element, resuming the
	  * search after the inserted text. For "a=?,b=?" with ["x?","y"], `from` becomes 4 after the
	  * first pass, so the next match is position 7 and the result is "a=x?,b=y".
	  */
	 private String setParamToSql(String sql,Vector<Object> vt)
	 {
		 int i=0,j,from=0;
		 // 从上次替换的值之后继续查找，避免值中的“?”被再次替换
		 while ((j=sql.indexOf("?",from))>0) {
			 String param=String.valueOf(vt.get(i));
			 sql= sql.substring(0,j) +param + sql.substring(j+1,sql.length());
			 from=j+param.length();
			 i++;
		 }
		 return sql;
	 }

	 /**
	  * 转义SQL字符串常量中的单引号
	  */
	 private String escapeSql(String value)
	 {
		 return value==null?null:value.replace("'", "''");
	 }

	 /**
	  * 以方括号引用表名或字段名（支持以“.”分隔的多段名称）
	  */
	 private String quoteName(String name)
	 {
		 // The -1 limit keeps empty segments. Each segment is bracketed with `]` doubled, so
		 // "dbo.t]x" becomes "[dbo].[t]]x]".
		 String[] parts = name.split("\\.", -1);
		 StringBuilder sb = new StringBuilder();
		 for(int i=0;i<parts.length;i++){
			 if(i>0)
				 sb.append('.');
			 sb.append('[').append(parts[i].replace("]", "]]")).append(']');
		 }
		 return sb.toString();
	 }

	/**
	 * 判断提交数据的状态为新增or修改
	 * @param vo BaseVO
	 * @return 1: 新增数据, 2: 修改数据, <0: 未决状态
	 */
	private int getReqStatus(BaseVO vo){
		// Only the first `pk_` field counts. For example, "##hr_x" splits into "" and "hr_x",
		// giving 1.
		String[] names = vo.getNames();
		for(int i=0; i<names.length; i++){
			if(names[i].startsWith("pk_")){
				String[] values = vo.getAllValues()[i].split("##");
				if("".equals(values[0]))
					return 1;
				else
					return 2;
			}
		}
		return -1;
	}
	
	/**
	 * 联动信息,获取修改的存储过程 (添加代码又转换成中文来显示的批量数据转换语句) 
	 */
	private String getUpdataSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields,String table,String pk,String pkValue)
	{
		// For each coded field present in the submitted values, declares `@f_cn` sized by the
		// field length and fills it through `getNameValueByCodeValueOfCodeTable` from the code
		// value and code id. One UPDATE then sets every `f_cn` on the row keyed by `pkValue`.
		StringBuilder cns=new StringBuilder();
		StringBuilder updates=new StringBuilder("");
		if(fieldHasCodeList!=null)
		{
			for(int i=0;i<fieldHasCodeList.length;i++)
			{
				if(requiredFields.containsKey(fieldHasCodeList[i][0]))
				{
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"+escapeSql(requiredFields.get(fieldHasCodeList[i][0]))+"','"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
					if("".equals(updates.toString()))
						updates.append(fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
					else
						updates.append(","+fieldHasCodeList[i][0]+"_cn=@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
			// 没有需要转换的字段时不生成update语句
			if(updates.length()==0)
				return "";
			return cns.toString()+"\n update "+table+" set "+updates.toString()+" where "+pk+"='"+escapeSql(pkValue)+"'";
		}
		return "";
	}
	/**
	 * 联动信息,获取新增的存储过程
	 */
	private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String,String> requiredFields)
	{
		// Returns three parts: the declaration text, a column suffix and a value suffix. Each
		// suffix entry starts with a comma so it can be appended to existing lists; all three are
		// empty when nothing matches or the list is null.
		StringBuilder cns=new StringBuilder("");
		StringBuilder columns=new StringBuilder("");
		StringBuilder values=new StringBuilder("");
		if(fieldHasCodeList!=null)
		{
			for(int i=0;i<fieldHasCodeList.length;i++)
			{
				if(requiredFields.containsKey(fieldHasCodeList[i][0]))
				{
					cns.append(" declare @"+fieldHasCodeList[i][0]+"_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"+escapeSql(requiredFields.get(fieldHasCodeList[i][0]))+"','"+fieldHasCodeList[i][1]+"',@"+fieldHasCodeList[i][0]+"_cn output \n");
					columns.append(","+fieldHasCodeList[i][0]+"_cn");
					values.append(",@"+fieldHasCodeList[i][0]+"_cn");
				}
			}
		}
		return new String[]{cns.toString(),columns.toString(),values.toString()};
	}
	/**
	 * 联动信息,获取表中有CODE关联的字段 
	 * @return [字段名,代码ID,字段长度]
	 */
	private String[][] getTableFieldsHasCodeId(String table)
	{
		// Each row is [field id, code id, length]. A `SQLException` is swallowed and null is
		// returned, which both builders treat as having no coded fields.
		String sql="select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";//comp_code/copy_code/dept_code/duty_code 代码中有 即便是含有这些字段也不用转换中文
		Vector<String> params=new Vector<String>();
		params.add(table);
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		try
		{
			sf.init(sql,params);
			return sf.getResultAsArray();
		}catch(SQLException ex){}
		finally
		{
			ConnectionPool.release(conn);
		}
		return null;
	}
}
