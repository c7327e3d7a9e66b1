/*
 * Root of a parsed report upload, joining system base info, the report header, a
 * ReportImportSqlSentence and a list of data tables. The tables nest downward: ReportImportData
 * holds ReportImportRs rows, and each row holds ReportImportFieldValue pairs.
 */
package com.welvitix.uploadreport.manager.model.xml;

import com.welvitix.uploadreport.common.model.sysinfo.SysBaseInfo;

import java.util.List;

/**
 * 申报 xml 信息
 */
public class ReportImportInfo {
	/**
	 * 系统基础数据
	 */
	private SysBaseInfo sysBaseInfo;
	/**
	 * 申报基础数据
	 */
	private ReportImportBaseInfo reportImportBaseInfo;
	/**
	 *  多条状态单条申报数据
	 */
	private ReportImportSqlSentence reportImportSqlSentence;
	/**
	 * 多条申报数据
	 */
	private List<ReportImportData> listImportData;
	
	public SysBaseInfo getSysBaseInfo() {
		return sysBaseInfo;
	}
	public void setSysBaseInfo(SysBaseInfo sysBaseInfo) {
		this.sysBaseInfo = sysBaseInfo;
	}
	/**
	 * Returns the stored list itself, null until set, so changes through it affect this object.
	 */
	public List<ReportImportData> getListImportData() {
		return listImportData;
	}
	public void setListImportData(List<ReportImportData> listImportData) {
		this.listImportData = listImportData;
	}
	public ReportImportBaseInfo getReportImportBaseInfo() {
		return reportImportBaseInfo;
	}
	public void setReportImportBaseInfo(ReportImportBaseInfo reportImportBaseInfo) {
		this.reportImportBaseInfo = reportImportBaseInfo;
	}
	public ReportImportSqlSentence getReportImportSqlSentence() {
		return reportImportSqlSentence;
	}
	public void setReportImportSqlSentence(
			ReportImportSqlSentence reportImportSqlSentence) {
		this.reportImportSqlSentence = reportImportSqlSentence;
	}
}
