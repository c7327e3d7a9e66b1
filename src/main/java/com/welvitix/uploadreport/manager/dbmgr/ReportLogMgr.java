/*
 * Keeps upload-log rows in REPORT_UPLOAD_LOG: one row per uploaded module is written when a report
 * is filed, and rows are later set to the state reported in MQ feedback. addReportInfoLog turns
 * the upload info into INSERT text through genSqlInsert, and updateReportLog turns feedback into
 * UPDATE text through genSqlUpdate after removeSameMsg has kept one entry per report id. Both
 * public methods run their statements over one pooled connection and statement, commit once,
 * return false on any exception, and release both in finally. Text values go through escapeSql,
 * and module aliases go through translateModuleName.
 */
package com.welvitix.uploadreport.manager.dbmgr;

import com.common.mq.MQReturnAttribute;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.Tools;
import com.welvitix.uploadreport.manager.model.xml.validate.ModuleInfo;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReportLogMgr {
    private static Logger log = Logger.getLogger(ReportLogMgr.class);
    
    private static final String DB_REPORT_INFO = "REPORT_UPLOAD_LOG";
    private static final String SQL_INSERT = 
        "INSERT INTO "+DB_REPORT_INFO+" (REPORT_ID,UPLOAD_TIME,UPLOAD_DATE,UPLOAD_MODULE_NAME,UPLOAD_STATE) VALUES ";
    private static final String SQL_UPDATE =
    	"UPDATE "+DB_REPORT_INFO+" SET UPLOAD_STATE = ";
    
	/**
	 * 记录申报信息到数据库
	 * @param baseInfo
	 * @param lReportId 申报id
	 */
	public boolean addReportInfoLog(ValidateBaseInfo baseInfo,long lReportId){
		// A null info object or a zero report id is rejected with false before any connection is
		// taken.
		if (baseInfo==null){
			
			return false;
		}
		
		if (lReportId==0){
			
			return false;
		}
		
		Connection connection = null;
        Statement statement = null;
        // The SQL is built before the connection is opened. An empty module list executes nothing
        // but still commits and returns true.
        List<String> listSql = genSqlInsert(baseInfo,lReportId);
        try {
            connection = ConnectionPool.get();
            statement = connection.createStatement();
            for (int i=0;i<listSql.size();i++){
            	statement.execute(listSql.get(i));
            	log.debug("执行插入log语句="+listSql.get(i));
            }
            // All inserts share one commit. If any statement throws, the method returns false
            // before reaching this commit.
            connection.commit();
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        } finally {
        	DaoReportProcesser.releaseSqlConnection(connection, statement);
        }

		return true;
	}
	
	/**
	 * 根据反馈信息更新log状态
	 * 
	 * @param listReturnMsg
	 */
	public boolean updateReportLog(List<MQReturnAttribute> listReturnMsg){
		// Null or empty feedback counts as success and touches no database.
		if (listReturnMsg==null||listReturnMsg.size()==0){
			
			return true;
		}
		
		Connection connection = null;
        Statement statement = null;
        List<String> listUpdateSql = genSqlUpdate(listReturnMsg);
        try {
            connection = ConnectionPool.get();
            statement = connection.createStatement();
            for (int i=0;i<listUpdateSql.size();i++){
            	statement.execute(listUpdateSql.get(i));
            	log.debug("执行更新log语句="+listUpdateSql.get(i));
            }
            connection.commit();
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        } finally {
        	DaoReportProcesser.releaseSqlConnection(connection, statement);
        }

		return true;
	}
	

	/**
	 * 根据反馈信息 生成更新sql
	 * 
	 * @param listReturnMsg
	 */
	private List<String> genSqlUpdate(List<MQReturnAttribute> listReturnMsg) {
		List<String> listSql = new ArrayList<String>();
		// For example, feedback [A state 1, B state 2, A state 3] becomes {A→3, B→2}, which gives
		// two UPDATEs. Their order follows HashMap iteration, not the input order.
		Map<String,MQReturnAttribute> mapReturnMsg = removeSameMsg(listReturnMsg);
		Collection<MQReturnAttribute> colReturnMsg = mapReturnMsg.values();
		Object[] arrObj = colReturnMsg.toArray();
		MQReturnAttribute returnAttribute = null;
		for (int i=0;i<arrObj.length;i++){
			returnAttribute = (MQReturnAttribute)arrObj[i];
			StringBuffer bufferSql = new StringBuffer();
			bufferSql.append(SQL_UPDATE);
			// The state is appended unquoted, as a number. Only the report id below is quoted and
			// escaped.
			bufferSql.append(returnAttribute.getNState());
			bufferSql.append(" WHERE ");
			bufferSql.append("REPORT_ID = '"+escapeSql(returnAttribute.getStrReportId())+"';");
			
			listSql.add(bufferSql.toString());
		}
		
		
		return listSql;
	}

	/**
	 * 按REPORT_ID去重，同一id保留最后一条反馈
	 */
	private Map<String, MQReturnAttribute> removeSameMsg(
			List<MQReturnAttribute> listReturnMsg) {
		Map<String,MQReturnAttribute> mapReturnMsg = new HashMap<String,MQReturnAttribute>();
		MQReturnAttribute returnAttribute = null;
		for (int i=0;i<listReturnMsg.size();i++){
			returnAttribute = listReturnMsg.get(i);
			// A later entry with the same id replaces the earlier one, so the last feedback wins.
			// All null ids share one key.
			mapReturnMsg.put(returnAttribute.getStrReportId(), returnAttribute);
		}
		
		
		return mapReturnMsg;
	}

	/**
	 * 每个模块生成一条插入sql
	 */
	private List<String> genSqlInsert(ValidateBaseInfo baseInfo,long lReportId) {
		List<ModuleInfo> listModuleInfo = baseInfo.getListModuleInfo();
		List<String> listSql = new ArrayList<String>();
		for (int i=0;i<listModuleInfo.size();i++){
			ModuleInfo moduleInfo = listModuleInfo.get(i);
			StringBuffer bufferSql = new StringBuffer();
			bufferSql.append(SQL_INSERT);
			// The report id is written unquoted. The upload time is formatted by
			// Tools.getDateLongToString and then quoted.
			bufferSql.append("("+lReportId+",");
			bufferSql.append("'"+Tools.getDateLongToString(baseInfo.getUploadTime())+"',");
			bufferSql.append("'"+escapeSql(baseInfo.getStrDataDate())+"',");
			// The translated names are fixed strings with no quotes, so they are not escaped.
			bufferSql.append("'"+translateModuleName(moduleInfo.getStrModule())+"',");
			bufferSql.append(ReportFunctionConst.UNKNOWN);//UPLOAD_STATE初始为5
			bufferSql.append(");");
			
			listSql.add(bufferSql.toString());
		}
		
		
		return listSql;
	}

	/**
	 * 转义sql字符串中的单引号
	 */
	private String escapeSql(String strValue) {
		// A null result concatenated into the quoted SQL becomes the text 'null'.
		if (strValue==null){
			
			return null;
		}
		
		// Doubling the quote keeps the value inside its literal, so O'Neil becomes O''Neil.
		return strValue.replace("'", "''");
	}

	/**
	 * 转化别名为模块名称
	 * 
	 * @param strModuleName
	 */
	private String translateModuleName(String strModuleName) {
		if (strModuleName==null){
			
			return "";
		}
		
		// Matching ignores case, so "WAGE" and "Wage" both map to 工资. Any unlisted alias gives an
		// empty string.
		if (strModuleName.equalsIgnoreCase("wage")){
			
			return "工资";
		} else if (strModuleName.equalsIgnoreCase("acct")){
			
			return "会计";
		} else if (strModuleName.equalsIgnoreCase("budget")){
			
			return "预算";
		} else if (strModuleName.equalsIgnoreCase("equi")){
			
			return "固定资产";
		} else if (strModuleName.equalsIgnoreCase("leechdom")){
			
			return "药品";
		} else if (strModuleName.equalsIgnoreCase("material")){
			
			return "物资";
		} else if (strModuleName.equalsIgnoreCase("acctRep")){
			
			return "报表备份";
		}
		
		return "";
	}

	/**
	 * Has an empty body and does nothing when run.
	 */
	public static void main(String[] args) {
	}

}
