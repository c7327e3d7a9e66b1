/*
 * Builds one delete for each configured table flagged DEL_YES, limited to the rows for the
 * report's period and unit. Each name in the table's delete-key array becomes one condition.
 * replaceParameter fills that condition from the report's base info, taking the upload data for
 * date columns and the unit id for unit columns, and the conditions are joined with and. genDelSql
 * stores the app and manager in fields first, and the helpers read those fields.
 */
package com.welvitix.uploadreport.manager.sqlcreater.delsql;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonTable;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.sqlcreater.SqlCreaterConst;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.List;

/**
 * 默认的删除sql
 *
 */
public class DelSqlProductDefault implements DeleteSqlInterface {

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
		
		for (int i = 0; i < listTable.size(); i++) {
			// Each flagged table adds one entry, whether or not the file holds rows for it.
			if (listTable.get(i).getNIsDel() == SqlCreaterConst.DEL_YES) { // 需要删除的表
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
		ReportImportBaseInfo reportImportBaseInfo = reportFileInfoMgr.getReportImportInfo().getReportImportBaseInfo();
		if (reportImportBaseInfo == null) {
			return null;
		}
		
		StringBuffer bufferDelSql = new StringBuffer();
		bufferDelSql.append("delete from ");
		bufferDelSql.append(commonTable.getStrTableName());
		bufferDelSql.append(" where ");
		
		// 获取where条件参数
		String[] arrDelPk = commonTable.getArrDelPk();
		// A table without delete-key columns gets null in place of a statement.
		if (arrDelPk == null || arrDelPk.length == 0) {
			return null;
		}
		
		for (int i = 0; i < arrDelPk.length; i++) {
			// Every condition but the last is followed by " and ": keys year_month and dept_code
			// give "year_month='202403' and dept_code='U01'".
			if (i != arrDelPk.length - 1) {
				bufferDelSql.append(replaceParameter(arrDelPk[i], reportImportBaseInfo) + " and ");
			} else {
				bufferDelSql.append(replaceParameter(arrDelPk[i], reportImportBaseInfo));
			}
		}
		
		return bufferDelSql.toString();
	}
	

		
	/**
	 * 替换参数
	 * 
	 * @param strDelPk
	 * @return
	 */
	private String replaceParameter(String strDelPk, ReportImportBaseInfo reportImportBaseInfo) {
		if (reportImportBaseInfo == null) {
			return null;
		}
		String strReplacedP = "";
		// Column names compare case-insensitively. The listed names are distinct, so at most one
		// branch applies, and a name not listed gives an empty string.
		if (strDelPk.equalsIgnoreCase("year_month")) {
			strReplacedP = strDelPk + "='" + escapeLiteral(reportImportBaseInfo.getStrReportUploadData()) + "'";
		}
		if (strDelPk.equalsIgnoreCase("asset_year_month")) {
			strReplacedP = strDelPk + "='" + escapeLiteral(reportImportBaseInfo.getStrReportUploadData()) + "'";
		}
		 
		if (strDelPk.equalsIgnoreCase("dept_code")) {
			strReplacedP = strDelPk + "='" + escapeLiteral(reportImportBaseInfo.getStrReportUnitId()) + "'";
		}
		if (strDelPk.equalsIgnoreCase("dis_code")) {
			strReplacedP = strDelPk + "='" + escapeLiteral(reportImportBaseInfo.getStrReportUnitId()) + "'";
		}
		
		if (strDelPk.equalsIgnoreCase("comp_subj_code")) { // 预算单位
			strReplacedP = strDelPk + "='" + escapeLiteral(reportImportBaseInfo.getStrReportUnitId()) + "'";
		}
		
		// Year and period are cut from fixed positions of the upload data: 202403 gives acct_year
		// '2024' and data_period '03'. Shorter text makes substring throw
		// StringIndexOutOfBoundsException.
		if (strDelPk.equalsIgnoreCase("acct_year")) {
			String strYear = reportImportBaseInfo.getStrReportUploadData().substring(0, 4);
			strReplacedP = strDelPk + "='" + escapeLiteral(strYear) + "'";
		}
		if (strDelPk.equalsIgnoreCase("data_period")) {
			String strDataPeriod = reportImportBaseInfo.getStrReportUploadData().substring(4, 6);
			strReplacedP = strDelPk + "='" + escapeLiteral(strDataPeriod) + "'";
		}
		return strReplacedP;
	}

	/**
	 * Doubles single quotes so the value stays inside its quoted literal; null is returned as is.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
}
