/*
 * Turns one parsed report file into an ordered list of SQL statements and hands that list to
 * ReportDao for execution. reportUploadToDB reads the module key from the report's base info.
 * createSqlCollection then picks a delete strategy for that key, and createListSql puts that
 * strategy's delete statements ahead of the insert statements from InsertSqlProduct. The budget
 * module gets no deletes; instead, three audit updates are appended after its inserts. Both
 * managers given to the constructor are shared by every generator created here.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.common.model.sysinfo.SysBaseInfo;
import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xmlparser.CommonTableMgr;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportInfo;
import com.welvitix.uploadreport.manager.sqlcreater.dao.ReportDao;
import com.welvitix.uploadreport.manager.sqlcreater.delsql.DelSqlProductByTableName;
import com.welvitix.uploadreport.manager.sqlcreater.delsql.DelSqlProductDefault;
import com.welvitix.uploadreport.manager.sqlcreater.delsql.DelSqlproductResultSet;
import com.welvitix.uploadreport.manager.sqlcreater.delsql.DeleteSqlInterface;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据文件信息生成sql语句
 *
 */
public class SqlProduct {

	/**
	 * Parsed report content, passed on to InsertSqlProduct and to each delete generator so every
	 * statement is built from the same file.
	 */
	private ReportFileInfoMgr reportFileInfoMgr = null;
	/**
	 * Table configuration, looked up by module key to get the CommonApp whose table list drives
	 * both deletes and inserts.
	 */
	private CommonTableMgr commonTableMgr = null;
	
	public SqlProduct(CommonTableMgr commonTableMgr, ReportFileInfoMgr reportFileInfoMgr) {
		this.commonTableMgr = commonTableMgr;
		this.reportFileInfoMgr = reportFileInfoMgr;
	}


	/**
	 * 根据文件信息生成执行sql语句结果集
	 */
	private SqlCollection createSqlCollection(String strModuleKey) {
		SqlCollection sqlCollection = new SqlCollection();
		List<String> listSql = new ArrayList<String>();
		// A key with no configured app gives null, which reportUploadToDB reports as
		// ERROR_CREATESQL.
		CommonApp commonApp = commonTableMgr.getCommonAppFromKey(strModuleKey);
		if (commonApp == null) {
			return null;
		}
		// The key checks below are independent ifs. A configured key that matches none of them
		// leaves listSql empty, which also ends as ERROR_CREATESQL. Wage deletes row by row,
		// material, cost and equipment use the default key-based delete, and acctRep clears whole
		// tables.
		DeleteSqlInterface deleteSqlInterface = new DelSqlProductDefault();
		
		if (SqlCreaterConst.KEY_WAGE.equalsIgnoreCase(strModuleKey) ) { // 工资
			deleteSqlInterface = new DelSqlproductResultSet();
			listSql = createListSql(listSql, deleteSqlInterface, commonApp);
			
		}
		if (SqlCreaterConst.KEY_MATERIAL.equalsIgnoreCase(strModuleKey) ) { // 材料
			listSql = createListSql(listSql, deleteSqlInterface, commonApp);
			
		}
		if (SqlCreaterConst.KEY_ACCT.equalsIgnoreCase(strModuleKey) ) { // 成本
			listSql = createListSql(listSql, deleteSqlInterface, commonApp);
		}
		if (SqlCreaterConst.KEY_EQUI.equalsIgnoreCase(strModuleKey) ) { // 设备
			listSql = createListSql(listSql, deleteSqlInterface, commonApp);
		}
		if (SqlCreaterConst.KEY_BUDGET.equalsIgnoreCase(strModuleKey) ) { // 预算
			// Passing null skips the delete step, so budget tables get inserts only, followed by
			// the audit updates.
			listSql = createListSql(listSql, null, commonApp);
			listSql = updateBudgSql(listSql);
		}
		if ("acctRep".equalsIgnoreCase(strModuleKey) ) { // 会计决算
			deleteSqlInterface = new DelSqlProductByTableName();
			listSql = createListSql(listSql, deleteSqlInterface, commonApp);
		}
		
		sqlCollection.setListSql(listSql);
		
		return sqlCollection;
	}

	/**
	 * 往sql列表里增加删除sql和insert sql
	 */
	private List<String> createListSql(List<String> listSql, DeleteSqlInterface deleteSqlInterface, CommonApp commonApp) {
		InsertSqlProduct insertSqlProduct = new InsertSqlProduct(reportFileInfoMgr);
		
		// With a strategy present, its deletes go into the list before the inserts are appended to
		// the same list.
		if (deleteSqlInterface != null) {
			listSql = deleteSqlInterface.genDelSql(listSql, commonApp, reportFileInfoMgr);
		}
		listSql = insertSqlProduct.createInsertSqlMgr(listSql, commonApp);
		for (int i = 0; i < listSql.size(); i++) {
		}
		return listSql;
	}
	

	/**
	 * 报表上传到db中
	 * 
	 * @return 2：上传成功，6：没有sql，7：上传失败
	 */
	public int reportUploadToDB() {
		String strModuleKey = this.reportFileInfoMgr.getReportImportInfo().getReportImportBaseInfo().getStrKey();
		SqlCollection sqlCollection = createSqlCollection(strModuleKey);
		// An empty list is treated like a missing one, and nothing is sent to the database.
		if (sqlCollection == null || sqlCollection.getListSql() == null || sqlCollection.getListSql().size() == 0) {
			return SqlCreaterConst.ERROR_CREATESQL;
		}
		
		if (uploadToDB(sqlCollection)) {
			return SqlCreaterConst.UPLOAD_OK;
		} else {
			return SqlCreaterConst.ERROR_INSERTDB;
		}
	}
	
	/**
	 * 将sql集合上传到数据库中
	 * 
	 * @return
	 */
	private boolean uploadToDB(SqlCollection sqlCollection) {
		ReportDao reportDao = new ReportDao();
		// Any exception from execution is printed and turned into false, so the caller returns
		// ERROR_INSERTDB instead of throwing.
		try {
			return reportDao.executeSqlCollection(sqlCollection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 预算类特殊处理，就是默认改变预算审核状态
	 * 
	 * @param listSql
	 * @return
	 */
	private List<String> updateBudgSql(List<String> listSql) {
		
		ReportImportInfo reportImportInfo = this.reportFileInfoMgr.getReportImportInfo();
		SysBaseInfo sysBaseInfo = reportImportInfo.getSysBaseInfo();
		ReportImportBaseInfo reportImportBaseInfo = reportImportInfo.getReportImportBaseInfo();
		
		// i takes the values 1, 3 and 5, giving three updates. Each id joins the upload data, i
		// and the unit id with no separator: upload data 202403 and unit U01 give '2024031U01' for
		// the first.
		for (int i = 1; i <= 5; i += 2) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("update budg_audit set import_person= ");
			buffer.append("'"+escapeLiteral(sysBaseInfo.getStrUserName())+"'");
			buffer.append(","); 
			buffer.append("import_time= ");
			buffer.append("'"+escapeLiteral(sysBaseInfo.getStrReportTime())+"'");
			buffer.append(" where id='");
			buffer.append(escapeLiteral(reportImportBaseInfo.getStrReportUploadData()));
			buffer.append(i);
			buffer.append(escapeLiteral(reportImportBaseInfo.getStrReportUnitId())+"'");
			listSql.add(buffer.toString());
			
		}
		return listSql;
	}

	/**
	 * Doubles each single quote so the value stays inside its quoted SQL literal; null passes
	 * through unchanged.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
