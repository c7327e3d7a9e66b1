/*
 * Pairs a module name with the name of its report file; the parsed report model keeps a list of
 * these.
 */
package com.welvitix.uploadreport.common.model;

public class ReportModuleDetail {
	private String strModuleName;
	private String strReportFileName;
	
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
