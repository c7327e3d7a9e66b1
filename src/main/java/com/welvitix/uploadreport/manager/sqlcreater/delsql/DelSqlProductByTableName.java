/*
 * Builds one unconditional delete for each configured table of the accounting final-accounts app,
 * so that table's existing rows are removed ahead of the inserts. Only tables flagged DEL_YES and
 * not cancelled (isCancel 0) are included. genDelSql stores its arguments in fields that the
 * private helpers then read.
 */
package com.welvitix.uploadreport.manager.sqlcreater.delsql;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonTable;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.sqlcreater.SqlCreaterConst;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.List;

/**
 * 会计决算导入
 */
public class DelSqlProductByTableName implements DeleteSqlInterface {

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
		// With no table list, null is returned in place of the list that was passed in.
		if (listTable == null) {
			return null;
		}
		
		for (int i = 0; i < listTable.size(); i++) {
			if (listTable.get(i).getNIsDel() == SqlCreaterConst.DEL_YES && listTable.get(i).getIsCancel() == 0) { // 需要删除且未取消的表
				String strDelSql = createDefaultDelSql(listTable.get(i));
				listSql.add(strDelSql);
			}
		}
		return listSql;
	}
	
	/**
	 * 创建默认的delete sql
	 * 
	 * @return
	 */
	private String createDefaultDelSql(CommonTable commonTable) {
		// Missing base info gives null in place of a statement.
		ReportImportBaseInfo reportImportBaseInfo = reportFileInfoMgr.getReportImportInfo().getReportImportBaseInfo();
		if (reportImportBaseInfo == null) {
			return null;
		}
		if (commonTable.getIsCancel() == 1) { // 已经被取消的表，不需要删除
			return null;
		}
		
		StringBuffer bufferDelSql = new StringBuffer();
		bufferDelSql.append("delete from ");
		// There is no where clause, so every row of the table is deleted.
		bufferDelSql.append(commonTable.getStrTableName());
		return bufferDelSql.toString();
	}
}
