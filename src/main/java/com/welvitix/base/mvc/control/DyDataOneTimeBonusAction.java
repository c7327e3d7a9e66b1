/*
 * Inserts or updates one row in a table named in the submitted pk_ value, and returns a GBK XML
 * reply with its msg or error element filled in. execute reads the request fields and uses
 * getReqStatus to choose insert or update. It builds a parameterized statement, plus T-SQL that
 * fills each coded column's _cn name column, a uniqueness check, an optional hr_changetableRelate
 * call and a sys_log insert. For inserts it first rejects an evaluate_year that is not above the
 * employee's latest year in hr_emp_evaluate. The whole batch is sent in one SQLFetcher call and
 * then committed.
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
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 一次性奖金维护
 */
public class DyDataOneTimeBonusAction extends Action {
	
	public DyDataOneTimeBonusAction() {
	}

	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		boolean isUpdate = false;
		String xml = "<?xml version='1.0' encoding='GBK'?><root>"
				+ "<msg/><error/>" + "<record><total/></record>"
				+ "<activeHead/><thead/><tbody></tbody></root>";
		// 当前记录状态：1 新增，2 修改
		int status = this.getReqStatus(vo);
		// getReqStatus returns -1 when no field name starts with pk_, which ends the request with
		// the missing-information error.
		switch (status) {
		case 1:
			isUpdate = false;
			break;
		case 2:
			isUpdate = true;
			break;
		default:
			return xml
					.replaceAll("<error/>",
							"<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
		}
		String[] names = vo.getNames();
		String[] values = vo.getAllValues();
		String empid = "";
		String sql = "";//完成表更新、插入操作的sql语句
		String tologsql ="";//记入日志的sql语句，不含代码名称字段的处理
		String val = "";
		String pk = "";
		String pkvalue = "";
		String tableid = "";
		Vector<Object> vt = new Vector<Object>();
		HashMap<String, String> keyValue = new HashMap<String, String>();//存放字段名和字段值，以供生成代码名称语句时使用
		String[] keyMess;
		if (!isUpdate) {
			//新增记录
			//记录年度
			String evaluate_year="";
			for (int i = 0; i < names.length; i++) {
				// Only a name that starts with pk_ passes this test, so it is taken as the key
				// field. Every other field becomes a column, a placeholder and a bound value, and
				// an empty string is bound as a VARCHAR NullObject.
				if (names[i].indexOf("pk_") != -1
						&& (names[i].indexOf("pk_") <= 0)) {
					if (names[i].indexOf("pk_") == 0) {
						pk = names[i];
						pkvalue = values[i];
					}
				} else {
					keyValue.put(names[i], values[i]);
					sql += quoteName(names[i]) + ",";
					val += "?,";
					if ("".equals(values[i])) {
						vt.add(new com.welvitix.base.sql.NullObject(
								java.sql.Types.VARCHAR));
					} else {
						vt.add(values[i]);
					}
					if ("evaluate_year".equals(names[i])) {
						evaluate_year=values[i];
					}
				}
				// empid is captured whatever branch the field took, for the year check and the
				// related-table call.
				if ("empid".equals(names[i])) {
					empid = values[i];
				}
			}
			//已有的考核年度
			String sevaluate_year="";
			Vector<Object> temp = new Vector<Object>();
			temp.add(empid);
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			// Descending order with top 1 yields the employee's latest evaluate_year, for example
			// 2022.
			String tempsql = "select top 1 evaluate_year from hr_emp_evaluate where empid=? "
					+ "order by evaluate_year desc";
			try {
				sf.init(tempsql, temp);
				String[][] tt = sf.getResultAsArray();
				if (tt != null && !"null".equals(tt) && !"".equals(tt)) {
					sevaluate_year=tt[0][0];
					// An existing year with no year entered is rejected, just like a year that is
					// too small.
					if (!"".equals(sevaluate_year)&&"".equals(evaluate_year))
					{ return xml.replaceAll("<error/>","<error>录入的考核年度必须大于已有的考核年度！</error>");}
					
					if (!"".equals(sevaluate_year)&&!"".equals(evaluate_year))
					{
					// With a stored 2022, entering 2022 is rejected and 2023 passes.
					if (Integer.valueOf(evaluate_year).intValue()<=Integer.valueOf(sevaluate_year).intValue())
					{return xml.replaceAll("<error/>","<error>录入的考核年度必须大于已有的考核年度！</error>");}
				   }
				}
			}catch (SQLException ex) {
					return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			}finally {
					ConnectionPool.release(conn);
			}
			
			// The pk value has the form rowid##tableid, so "##t1" splits into an empty row id and
			// table t1.
			keyMess = pkvalue.split("##");
			if (keyMess.length >= 2) {
				tableid = keyMess[1];
				String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				String[] inserts = getInsertSqlOfCN(fieldHasCodeList, keyValue);
				// The logged copy leaves names unbracketed and omits the _cn parts; substring
				// drops the trailing comma.
				tologsql = " \n insert into "
						+ keyMess[1] + " (" + sql.substring(0, sql.length() - 1)
						+ ") values( " + val.substring(0, val.length() - 1)
						+ ")";
				// inserts[0] holds the declarations and exec calls, so it must come before the
				// insert. inserts[1] and inserts[2] each begin with a comma and extend the column
				// and value lists.
				sql = inserts[0] + " \n insert into "
						+ quoteName(keyMess[1]) + " (" + sql.substring(0, sql.length() - 1)
						+ inserts[1] + ") values( "
						+ val.substring(0, val.length() - 1) + inserts[2] + ")";
			}
		} else {
			//修改记录
			for (int i = 0; i < names.length; i++) {
				if (names[i].indexOf("pk_") != -1
						&& (names[i].indexOf("pk_") <= 0)) {
					if (names[i].indexOf("pk_") == 0) {
						pk = names[i];
						pkvalue = values[i];
					}
				} else {
					keyValue.put(names[i], values[i]);
					sql += quoteName(names[i]) + "=?,";
					if ("".equals(values[i])) {
						vt.add(new com.welvitix.base.sql.NullObject(
								java.sql.Types.VARCHAR));
					} else {
						vt.add(values[i]);
					}
				}
				if ("empid".equals(names[i])) {
					empid = values[i];
				}
			}
			keyMess = pkvalue.split("##");
			if (keyMess.length >= 2) {
				tableid = keyMess[1] ;
				String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
				// substring(3) strips the pk_ prefix, so pk_rid gives the key column rid.
				String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid, pk.substring(3), keyMess[0]);
				tologsql = "update "
						+ keyMess[1] + " set " + sql.substring(0, sql.length() - 1)
						+ " where " + pk.substring(3) + "=?";
				sql = "update "
						+ quoteName(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1)
						+ " where " + quoteName(pk.substring(3)) + "=? \n" 
						+ updates + " \n";
				// The row id is added last because the where placeholder follows every set
				// placeholder.
				vt.add(keyMess[0]);
			}
		}
		String userCode = Preference.getUserCode(request);
		String ccode = Preference.getUnitCode(request);
		//验证唯一性
		if (!tableid.equals("")) {
			// On update the key column and row id are passed so the check can exclude the row
			// itself.
			DataUnique unique = new DataUnique(userCode, tableid, ccode, names,
					values, isUpdate, isUpdate ? pk.substring(3) : "",keyMess[0]);
			if (unique.hasUniqueCheck()) {
				try {
					String uniqueMess = unique.doCheck();
					if (!"".equals(uniqueMess)) {
						return xml.replaceAll("<error/>", "<error>"
								+ uniqueMess + "</error>");
					}
				} catch (Exception e) {
					return xml.replaceAll("<error/>",
							"<error>唯一性校验异常：" + e.getMessage() + "</error>");
				}
			}
		}
		//声明当前用户id变量，供关联更新和日志记录使用
		String userid=" \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+userCode+"' \n";
		String updateStr="";
		String mrid="-1";
		// Only hr_emp or hr_slr tables call hr_changetableRelate. On update @empid is read from
		// the stored row by rid, and mrid carries the row id. On insert the submitted empid is
		// used and mrid stays -1.
		if(keyMess[1].indexOf("hr_emp")>=0||keyMess[1].indexOf("hr_slr")>=0){
				updateStr="\n declare @empid varchar(40) ";
			if (isUpdate){
				updateStr+="\n select @empid=empid from "
						+ quoteName(keyMess[1]) + " where rid='" + quote(keyMess[0]) + "'";
				mrid=keyMess[0];
			}
			else updateStr+="\n set @empid='"+quote(empid)+"'";

		updateStr+="\n if(@empid!='') \n begin \n exec hr_changetableRelate '"
						  + quote(tableid) + "','" + quote(ccode) + "',@empid,@userid,'" + quote(mrid) + "' \n end \n";
		}
		
		// Every placeholder lies in the leading statement, so vt binds in order. The log text has
		// its values inlined by setParamToSql.
		sql = sql +userid+ updateStr +appendLog(tologsql,vt,request);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, vt);
			// Commits the batch run by init before the connection is released in finally.
			conn.commit();
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
	}
	//日志记录
	private String appendLog(String sql,Vector<Object> vt,HttpServletRequest req){
		String compCode = Preference.getUnitCode(req);
		String copyCode = Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();
		StringBuffer sb = new StringBuffer();
		sql=setParamToSql(sql,vt);
		sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
		  .append(" values (@userid,'人力资源管理','人力资源管理','"+quote(compCode)+"','"+quote(copyCode)+"',getdate(),'"+quote(machIP)+"','"+quote(sql)+"') ");
		return sb.toString();
	}
	private static String quote(String s) {
		// Doubles single quotes so the value can sit inside a T-SQL string literal; null is
		// returned as null.
		return s == null ? null : s.replace("'", "''");
	}
	private static String quoteName(String s) {
		// Wraps a name in square brackets and doubles any closing bracket, so a]b becomes [a]]b].
		return "[" + s.replace("]", "]]") + "]";
	}
	private String setParamToSql(String sql,Vector<Object> vt){
		int j;
		int from = 0;
		// Each placeholder is replaced by the next value, and from moves past the inserted text.
		// For example "x=? where id=?" with 5 and r1 gives "x=5 where id=r1".
		for(int i=0;(j = sql.indexOf("?", from))>0;i++){
			String v = String.valueOf(vt.get(i));
			sql = sql.substring(0,j)+v+sql.substring(j+1,sql.length());
			from = j + v.length();
		}
		return sql;
	}
	
	/**
	 * The first pk_ field decides the status: "##t1" has an empty row id and means insert (1),
	 * while "r9##t1" means update (2).
	 */
	private int getReqStatus(BaseVO vo) {
		String[] names = vo.getNames();
		for (int i = 0; i < names.length; i++) {
			// 检查提交的主键值，如果为空则为新增记录
			if (names[i].startsWith("pk_")) {
				String[] values = vo.getAllValues()[i].split("##");
				if ("".equals(values[0])) {
					// 新增状态
					return 1;
				} else {

					// 修改状态
					return 2;

				}
			}
		}
		return -1;
	}

	/**
	 * 连接更新语句
	 * @param fieldHasCodeList 带代码的字段列表
	 * @param requiredFields 提交的字段名和字段值
	 * @param table 表名称
	 * @param pk    主键标识
	 * @param pkValue 主键值
	 * @return 更新代码名称字段的sql语句
	 */
	private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table, String pk , String pkValue) {
		// For each coded field that was submitted, this declares @field_cn sized by field_length
		// and fills it through getNameValueByCodeValueOfCodeTable from the code and code_id. It
		// then adds one update setting every field_cn by key, and returns an empty string when
		// nothing matches or the list is null.
		StringBuilder cns = new StringBuilder();
		StringBuilder updates = new StringBuilder("");
		if (fieldHasCodeList != null) {
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
					cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"
							+ quote(requiredFields.get(fieldHasCodeList[i][0])) + "','"
							+ quote(fieldHasCodeList[i][1]) + "',@"
							+ fieldHasCodeList[i][0] + "_cn output \n");
					if("".equals(updates.toString())){
						updates.append(fieldHasCodeList[i][0] + "_cn=@"+ fieldHasCodeList[i][0] + "_cn");
					}else{
						updates.append(","+fieldHasCodeList[i][0] + "_cn=@"+ fieldHasCodeList[i][0] + "_cn");
					}
				}
			}
			
			if (updates.length() == 0) {
				return "";
			}
			return cns.toString()+"\n update " +quoteName(table) + " set "+updates.toString() + " where "+quoteName(pk) +"='"+ quote(pkValue) + "'";
		} else {
			return "";
		}
	}

	private String[] getInsertSqlOfCN(String[][] fieldHasCodeList,HashMap<String, String> requiredFields) {
		StringBuilder cns = new StringBuilder("");
		StringBuilder columns = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		if (fieldHasCodeList != null) {
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
					cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar("+fieldHasCodeList[i][2]+")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"
							+ quote(requiredFields.get(fieldHasCodeList[i][0])) + "','"
							+ quote(fieldHasCodeList[i][1]) + "',@"
							+ fieldHasCodeList[i][0] + "_cn output \n");
					columns.append(","+fieldHasCodeList[i][0] + "_cn");
					values.append(",@" + fieldHasCodeList[i][0] + "_cn");
					
				}
			}
		}
		return new String[]{cns.toString(),columns.toString(),values.toString()};
	}

	/**
	 * Reads the field_id, code_id and field_length of each column with a code table, leaving out
	 * comp_code, copy_code, dept_code and duty_code. It returns null on SQLException, and callers
	 * then add no _cn columns.
	 */
	private String[][] getTableFieldsHasCodeId(String table) {
		String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
		Vector<Object> params = new Vector<Object>();
		params.add(table);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, params);
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			return null;
		} finally {
			ConnectionPool.release(conn);
		}
	}
}
