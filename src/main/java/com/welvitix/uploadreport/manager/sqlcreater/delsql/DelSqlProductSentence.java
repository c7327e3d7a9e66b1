/*
 * Copies the SQL statements carried in the import file into the list as its delete statements, in
 * file order. The table definitions are only checked for a null list; their flags do not affect
 * which statements are added.
 */
package com.welvitix.uploadreport.manager.sqlcreater.delsql;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonTable;
import com.welvitix.uploadreport.manager.model.xml.ReportImportSqlSentence;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.List;

/**
 * 使用导入文件中给出的sql语句作为删除sql
 *
 */
public class DelSqlProductSentence implements DeleteSqlInterface {

	private ReportFileInfoMgr reportFileInfoMgr = null;
	private CommonApp commonApp = null;

	@Override
	public List<String> genDelSql(List<String> listSql, CommonApp commonApp, ReportFileInfoMgr reportFileInfoMgr) {
		this.commonApp = commonApp;
		this.reportFileInfoMgr = reportFileInfoMgr;
		listSql = createDelSqlMgr(listSql);
		return listSql;
	}
	
	/**
	 * 根据已知信息组装删除sql结果集
	 */
	private List<String> createDelSqlMgr(List<String> listSql) {
		List<CommonTable> listTable = commonApp.getListTable();
		if (listTable == null) {
			return null;
		}
		
		// Expects the file's sql sentence section and its statement list to be present.
		ReportImportSqlSentence reportImportSqlSentence = reportFileInfoMgr.getReportImportInfo().getReportImportSqlSentence();
		
		List<String> listSqlSentence = reportImportSqlSentence.getListSql();
		for (int i = 0; i < listSqlSentence.size(); i++) {
			listSql.add(listSqlSentence.get(i));
		}
		
		return listSql;
	}
}
