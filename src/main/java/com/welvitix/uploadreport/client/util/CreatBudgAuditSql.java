/*
 * Builds SQL text for the budg_audit table. creatId derives a row key from year, month, type flag
 * and unit id, and creatSql puts that key, the current time and the reporter from a
 * CommonBasicInfo into an INSERT. createDelSql builds a DELETE by id, and string values pass
 * through escape before being placed in quotes.
 */
package com.welvitix.uploadreport.client.util;

import com.welvitix.uploadreport.common.model.CommonBasicInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreatBudgAuditSql {
	
	public static String creatId(String year,String type_flag,String months,String unitId){
		String id = "";
		if(year == null || year.equals("") || 
				unitId == null || unitId.equals("") || type_flag == null || type_flag.equals("")){
			// A missing year, unit id or type flag yields the key -1 instead of a partial key.
			return "-1";
		} else {
			if(months == null || months.equals("")){
				months = "00";
			}
			// Parts are joined without separators, so 2009, 11, 1 and A01 give 2009111A01.
			id = year + months + type_flag + unitId;
			return id;
		}
	}
	
	public static String creatSql(String year,String type_flag,String months,CommonBasicInfo baseInfo){
		
		String id = creatId(year,type_flag,months,baseInfo.getReportUnitId());
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowtime = sdf.format(cal.getTime());
		String reportperson = baseInfo.getReportPerson();
		
		StringBuffer strSb = new StringBuffer();
		strSb.append("insert into budg_audit");
		strSb.append("(id,budg_year,u_code,type_flag,up_time,up_person,months) values ('");
		strSb.append(escape(id));strSb.append("','");
		strSb.append(escape(year));strSb.append("','");
		strSb.append(escape(baseInfo.getReportUnitId()));strSb.append("',");
		strSb.append(type_flag);strSb.append(",'");
		strSb.append(nowtime);strSb.append("','");
		strSb.append(escape(reportperson));strSb.append("','");//months
		// The months column gets the caller's value, not the 00 default, because creatId only
		// changed its own copy of the parameter.
		strSb.append(escape(months));strSb.append("')");
	
		return strSb.toString();
	}
	
	public static String createDelSql(String strId){
		if(strId == null){
			throw new NullPointerException();
		}
		StringBuffer bufferDel = new StringBuffer();
		bufferDel.append("delete from budg_audit where id = ");
		bufferDel.append("'"+escape(strId)+"'");
		
		return bufferDel.toString();
	}
	
	private static String escape(String value){
		// Doubling each single quote keeps the value inside its SQL string literal; null is
		// returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	public static void main(String[] args){
		CommonBasicInfo baseInfo = new CommonBasicInfo();
		
		CreatBudgAuditSql.creatSql("2009", "1","11", baseInfo);
		
	}
	
}
