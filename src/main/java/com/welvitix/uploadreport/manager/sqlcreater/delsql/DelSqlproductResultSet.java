/*
 * Builds row-by-row deletes for the wage module. For each table flagged DEL_YES it emits one
 * delete per imported record of that table, matching the record's own values in the table's
 * delete-key columns. createDelSqlMgr walks the configured tables, and createDefaultDelSql fetches
 * each table's records from ReportFileInfoMgr. getDelCondition and getPkFiledValue build each
 * where clause, and addOneTableDelSqlToList appends the batch to the shared list. genDelSql must
 * set the fields before the helpers run.
 */
package com.welvitix.uploadreport.manager.sqlcreater.delsql;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonTable;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportFieldValue;
import com.welvitix.uploadreport.manager.model.xml.ReportImportRs;
import com.welvitix.uploadreport.manager.sqlcreater.SqlCreaterConst;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 按每条记录的主键值生成删除sql
 *
 */
public class DelSqlproductResultSet implements DeleteSqlInterface {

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
			if (listTable.get(i).getNIsDel() == SqlCreaterConst.DEL_YES) { // 从common中获得的，且需要删除的
				List<String> listOneTableDelSql =  createDefaultDelSql(listTable.get(i));
				listSql = addOneTableDelSqlToList(listSql, listOneTableDelSql);
			}
		}
		return listSql;
	}
	
	private List<String> addOneTableDelSqlToList(List<String> listSql, List<String> listOneTableDelSql) {
		// A null batch (no base info or no key columns) and an empty batch (no records) both leave
		// the list unchanged.
		if (listOneTableDelSql == null) {
			return listSql;
		}
		if (listOneTableDelSql.size() == 0) {
			return listSql;
		}
		for (int i = 0; i < listOneTableDelSql.size(); i++) {
			listSql.add(listOneTableDelSql.get(i));
		}
		
		return listSql;
	}
	
	/**
	 * 创建默认的delete sql
	 * 
	 * @return
	 */
	private List<String> createDefaultDelSql(CommonTable commonTable) {
		List<String> listOneTableDelSql = new ArrayList<String>();
		
		ReportImportBaseInfo reportImportBaseInfo = reportFileInfoMgr.getReportImportInfo().getReportImportBaseInfo();
		List<ReportImportRs> listRs = reportFileInfoMgr.getRsFromTableName(commonTable.getStrTableName());
		
		if (reportImportBaseInfo == null) {
			return null;
		}
		
		// 获取where条件参数
		String[] arrDelPk = commonTable.getArrDelPk();
		if (arrDelPk == null || arrDelPk.length == 0) {
			return null;
		}
		
		// When the record lookup for this table returns null or nothing, an empty batch is
		// returned and no delete is made for the table.
		if (listRs == null || listRs.size() == 0) {
			return listOneTableDelSql;
		}
		
		// One statement per record: a file holding three records for a table yields three deletes
		// for that table.
		for (int i = 0; i < listRs.size(); i++) {
			StringBuffer bufferDelSql = new StringBuffer();
			bufferDelSql.append("delete from ");
			bufferDelSql.append(commonTable.getStrTableName());
			bufferDelSql.append(" where ");
			bufferDelSql.append(getDelCondition(listRs.get(i), arrDelPk));
			listOneTableDelSql.add(bufferDelSql.toString());
		}
		
		return listOneTableDelSql;
	}
	

		
	/**
	 * 得到主键字段拼装的删除字段
	 * 
	 * @param reportImportRs
	 * @return
	 */
	private String getDelCondition(ReportImportRs reportImportRs, String[] arrDelPk) {
		List<ReportImportFieldValue> listFieldValue = reportImportRs.getListFieldValue();
		
		StringBuffer bufferCond = new StringBuffer();
		
		// Key columns keep their configured order and are joined with and. Keys emp_code and
		// year_month on a record holding E1 and 202403 give "emp_code='E1' and
		// year_month='202403'".
		for (int i = 0; i < arrDelPk.length; i++) {
			bufferCond.append(arrDelPk[i] + "=");
			String strPkValue = escapeLiteral(getPkFiledValue(arrDelPk[i], listFieldValue));
			
			if (i != arrDelPk.length - 1) {
				bufferCond.append("'" + strPkValue + "'" + " and ");
			} else {
				bufferCond.append("'" + strPkValue + "'");
			}
		}
		
		return bufferCond.toString();
	}

	/**
	 * Doubles single quotes inside the value; null passes through unchanged.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 得到主键字段的值
	 * 
	 * @return
	 */
	private String getPkFiledValue(String strPkFieldName, List<ReportImportFieldValue> listFieldValue) {
		
		// Field names compare case-insensitively and the first match wins; null is returned when
		// no field matches.
		for (int i = 0; i < listFieldValue.size(); i++) {
			if (strPkFieldName.equalsIgnoreCase(listFieldValue.get(i).getStrFieldName())) {
				return listFieldValue.get(i).getStrValue();
			}
		}
		
		return null;
	}
}
