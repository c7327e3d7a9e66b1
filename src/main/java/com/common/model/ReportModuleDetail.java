/*
 * Holds one entry of an uploaded report: a module name and the name of the report file that
 * belongs to that module.
 */
package com.common.model;

public class ReportModuleDetail {
	private String strModuleName;			//模块名称
	private String strReportFileName;		//报表文件名称
	public String getStrModuleName() {
		return strModuleName;
	}
	public void setStrModuleName(String strModuleName) {
		this.strModuleName = strModuleName;
	}
	public String getStrReportFileName() {
		return strReportFileName;
	}
	public void setStrReportFileName(String strReportFileName) {
		this.strReportFileName = strReportFileName;
	}
	
	
	
}
