/*
 * One table of submitted data: the table name, its alias and the rows, each row a ReportImportRs
 * holding field/value pairs.
 */
package com.welvitix.uploadreport.manager.model.xml;

import java.util.List;

/**
 * 申报数据
 */
public class ReportImportData {
	/**
	 * 每行记录
	 */
	private List<ReportImportRs> listImportRs;
	/**
	 * 数据表名
	 */
	private String strTableName;
	/**
	 * 数据表别名
	 */
	private String strTableDesc;
	
	public List<ReportImportRs> getListImportRs() {
		return listImportRs;
	}
	/**
	 * The list is stored as given and is null until set; callers reading rows must handle that.
	 */
	public void setListImportRs(List<ReportImportRs> listImportRs) {
		this.listImportRs = listImportRs;
	}
	public String getStrTableName() {
		return strTableName;
	}
	public void setStrTableName(String strTableName) {
		this.strTableName = strTableName;
	}
	public String getStrTableDesc() {
		return strTableDesc;
	}
	public void setStrTableDesc(String strTableDesc) {
		this.strTableDesc = strTableDesc;
	}
	
	
}
