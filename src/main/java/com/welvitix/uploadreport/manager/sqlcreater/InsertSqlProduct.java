/*
 * Turns a parsed report file into a list of SQL insert statements, one table definition at a time.
 * createInsertSqlMgr walks the app's tables in sorted order. For each one it either copies the
 * report's custom SQL sentences, or builds an "insert into T (f1,f2)" header and appends one
 * "values (...)" tail per row. Row values come from the report rows fetched by table name or, for
 * base-info tables, from the report header plus the uploading system's info. Every method reads
 * the same ReportFileInfoMgr, which must already hold a parsed report.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.common.model.sysinfo.SysBaseInfo;
import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonField;
import com.welvitix.uploadreport.common.model.xml.CommonTable;
import com.welvitix.uploadreport.common.model.xmlparser.CommonTableMgr;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportFieldValue;
import com.welvitix.uploadreport.manager.model.xml.ReportImportRs;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>功能：</b>生成插入语句<br>
 * 
 */

public  class InsertSqlProduct {

	/**
	 * Parsed report file: the source of custom SQL, of row data by table name, of value conversion
	 * by type, and of base info.
	 */
	private ReportFileInfoMgr reportFileInfoMgr;
	
	
	public InsertSqlProduct(ReportFileInfoMgr reportFileInfoMgr){
		this.reportFileInfoMgr = reportFileInfoMgr;
	}
	
	/**
	 * insert语句管理器
	 * @param listInsertSql 管理器容器
	 * @param commonApp
	 * @return 插入 sql list
	 */
	public List<String> createInsertSqlMgr(List<String> listInsertSql,CommonApp commonApp){
		// A null app returns null instead of the list, and nothing is added.
		if(commonApp==null){
			return null;
		}
		//对table排序
		List<CommonTable> listTable =CommonTableMgr.sortCommTableByTableSorter(commonApp.getListTable());
		// A null result from the sorter also returns null; statements already in the caller's list
		// stay there.
		if(listTable==null){
			return null;
		}
		CommonTable commonTable = null;
		for(int i=0;i<listTable.size();i++){
			commonTable=listTable.get(i);
			// Tables flagged as cancelled (isCancel 1) produce no statements.
			if(commonTable.getIsCancel()==1){
					continue;
			}
			// A table of SQL type builds no inserts; it copies every custom sentence from the
			// report, so two such tables add the sentences twice.
			if(commonTable.getNInfoType()==SqlCreaterConst.TYPE_INFO_SQL)
			{
				//插入sql请求语句
				getSqlSentence(listInsertSql);
				continue;
			}
			
			// The header is built once and reused unchanged as the prefix of every row's
			// statement.
			String strTableAndFields =createTable(commonTable);
			createInsertSqlWithParameter(strTableAndFields,commonTable,listInsertSql);
		}
		// The same list object that was passed in, with the new statements appended in table
		// order.
		return listInsertSql;
	}
	/**
	 * 获得自定义的sql语句
	 * @param listInsertSql
	 * @return
	 */
	private List<String> getSqlSentence(List<String> listInsertSql){
		// Reads the sentences captured from the report's sql element; this list is null when the
		// report had no sql element.
		List<String> listSql = reportFileInfoMgr.getReportImportInfo().getReportImportSqlSentence().getListSql();
		// Nothing is added when there are no sentences; createInsertSqlMgr ignores the null
		// return.
		if(listSql==null||listSql.size()==0){
			return null;
		}
		for(int i=0;i<listSql.size();i++){
			listInsertSql.add(listSql.get(i));
		}
		return listInsertSql;
	}
	/**
	 * 创建带参数的sql
	 * @param strTableAndFields sql table & field
	 * @param commonTable 
	 * @param listInsertSql 容器
	 * @return sql的list
	 * 
	 */
	private List<String>  createInsertSqlWithParameter(String strTableAndFields,CommonTable commonTable,List<String> listInsertSql){
		if(strTableAndFields==null){
			return null;
		}
		
		List<String> listValues = new ArrayList<String>();
		// Fills the fresh list with one values tail per row; a base-info table always gets exactly
		// one tail.
		listValues =createListValues(listValues,commonTable);
		
		// A table with no rows adds no statement at all.
		if(listValues==null||listValues.size()==0){
			return null;
		}
		// 完整的sql list
		for(int i=0;i<listValues.size();i++){
			// Example: header "insert into T (a,b)" and tail "values (v1,v2)" give "insert into T
			// (a,b)values (v1,v2)", with no space between the two parts.
			StringBuffer bufferInsert = new StringBuffer();
			bufferInsert.append(strTableAndFields);
			bufferInsert.append(listValues.get(i));
			listInsertSql.add(bufferInsert.toString());
			
		}
		return listInsertSql;
	}
	
	/**
	 * 创建table名称及字段列表
	 * @param commonTable xml定义模板实体
	 * @return insert into 表名 (字段)
	 * 
	 */
	private String createTable(CommonTable commonTable){
		StringBuffer bufferTable = new StringBuffer();
		bufferTable.append("insert into ");
		bufferTable.append(commonTable.getStrTableName());
		
		//创建 field
		List<CommonField> listField = commonTable.getListFields();
		// Appends the parenthesised column list in the table's defined field order, which is the
		// order that values are paired with.
		bufferTable.append(createFields(listField));
		
		return bufferTable.toString();
	}
	/**
	 * 创建field 项
	 * @param listField 
	 * @return  field字段
	 * 
	 */
	private String createFields(List<CommonField> listField){
		StringBuffer bufferField = new StringBuffer();
		CommonField commonField = null;
		bufferField.append(" (");
		//查看所有的字段
		for(int i=0;i<listField.size();i++){
			commonField = listField.get(i);
			//不是最后一个的时候字段为逗号分割
			if(i!=listField.size()-1){
				bufferField.append(commonField.getStrFieldName()+",");
			}else{
				bufferField.append(commonField.getStrFieldName()+")");
			}
		}
		
		return bufferField.toString();
	}
	
	private List<String> createListValues(List<String> listValues,CommonTable commonTable){
		// Rows for this table are fetched by its name from the parsed report.
		List<ReportImportRs> listReportRs =reportFileInfoMgr.getRsFromTableName(commonTable.getStrTableName());
		//从基本信息中获得 value项
		if(SqlCreaterConst.TYPE_INFO_BASE==commonTable.getNInfoType()){
			listValues = createValueFromBaseInfo(listValues,commonTable);
			return listValues;
		}
		ReportImportRs reportImportRs = null;
		
		// With no rows the list is returned empty, so the caller adds no statement.
		if(listReportRs==null||listReportRs.size()==0){
			return listValues;
		}
		
		for(int i=0;i<listReportRs.size();i++){
			reportImportRs = listReportRs.get(i) ;
			listValues.add(createValue(commonTable,reportImportRs));
		}
		return listValues;
	}
	private List<String> createValueFromBaseInfo(List<String> listValues,CommonTable commonTable){
		
		StringBuffer bufferValue = new StringBuffer();
		bufferValue.append("values (");
		// The closing parenthesis comes from createValuesFromAppBaseInfo.
		bufferValue.append(createValuesFromAppBaseInfo(commonTable));
		listValues.add(bufferValue.toString());
		return listValues;
	}
	
	/**
	 * 建立值
	 * @param commonTable
	 * @param reportImportRs 结果集的一行
	 * @return value values (xxx,xxx)
	 */
	private String createValue(CommonTable commonTable,ReportImportRs reportImportRs){
	
		List<CommonField> listCommonField = commonTable.getListFields();
		List<ReportImportFieldValue> listFieldValues = reportImportRs.getListFieldValue();
		
		StringBuffer bufferValue = new StringBuffer();
		
		bufferValue.append("values (");
		
		ReportImportFieldValue reportImportFieldValue = null;
		CommonField commonField = null;
		//按序号对应 field 与 fieldValue,并获得值
		for(int i=0;i<listFieldValues.size();i++){
			commonField =listCommonField.get(i) ;
			reportImportFieldValue=listFieldValues.get(i);
			
			String strFieldType =commonField.getStrType();
			String strSourceValue = reportImportFieldValue.getStrValue();
			// Conversion according to the field's declared type is left to the report manager.
			String strValue=reportFileInfoMgr.getValueFromType(strSourceValue,strFieldType);
			// Example: three values give "values (v1,v2,v3)".
			if(i!=listFieldValues.size()-1){
				bufferValue.append(strValue+",");
			}else{
				bufferValue.append(strValue+")");
			}
		}
		return bufferValue.toString();
	}
	
	
	/**
	 * 由appInfo 及系统信息生成基本信息的值
	 * @param commonTable
	 * @return 基本信息的值
	 */
	private  String createValuesFromAppBaseInfo(CommonTable commonTable){
		StringBuffer bufferAppBaseInfo = new StringBuffer();
		
		// System info must be set on the report beforehand; ReportXmlMgr does this before the SQL
		// is built.
		ReportImportBaseInfo reportImportBaseInfo =reportFileInfoMgr.getReportImportInfo().getReportImportBaseInfo();
		SysBaseInfo sysBaseInfo = reportFileInfoMgr.getReportImportInfo().getSysBaseInfo();			
		//设置值
		bufferAppBaseInfo.append( toSqlLiteral(reportImportBaseInfo.getStrReportUploadData()) + ",");
		bufferAppBaseInfo.append( toSqlLiteral(reportImportBaseInfo.getStrReportUnitId()) + ",");
		bufferAppBaseInfo.append( toSqlLiteral(sysBaseInfo.getStrUserName()) + ",");
		bufferAppBaseInfo.append( toSqlLiteral(sysBaseInfo.getStrReportTime()) + ",");
		bufferAppBaseInfo.append( toSqlLiteral(reportImportBaseInfo.getStrReportPerson()) + ",");
		bufferAppBaseInfo.append( toSqlLiteral(reportImportBaseInfo.getStrReportTime()) + ")");
		return bufferAppBaseInfo.toString();
	}
	
	/**
	 * 生成带单引号的字符串常量
	 * @param strValue 值
	 * @return 'value'
	 */
	private static String toSqlLiteral(String strValue){
		// String.valueOf turns null into the text null, giving 'null'; each single quote is
		// doubled, so O'Brien becomes 'O''Brien'.
		return "'" + String.valueOf(strValue).replace("'", "''") + "'";
	}
	
}
