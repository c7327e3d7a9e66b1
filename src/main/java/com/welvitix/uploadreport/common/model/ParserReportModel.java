/*
 * Holds one parsed report: its id, unit code, data date, upload time, and the list of module
 * entries that name each module's report file.
 */
package com.welvitix.uploadreport.common.model;

import java.util.List;

public class ParserReportModel {
	private String strReportId;
	private String strUnitCode;
	/**
	 * Stays null until set; each entry is a ReportModuleDetail that pairs a module name with its
	 * report file name.
	 */
	private List<ReportModuleDetail> listReportDetail;
	/**
	 * Kept as text; no date format is enforced here.
	 */
	private String strDataDate;
	/**
	 * 上报时间
	 */
	private String strUploadTime;
	
	
	public String getStrReportId() {
		return strReportId;
	}
	public void setStrReportId(String strReportId) {
		this.strReportId = strReportId;
	}
	public String getStrUnitCode() {
		return strUnitCode;
	}
	public void setStrUnitCode(String strUnitCode) {
		this.strUnitCode = strUnitCode;
	}
	public List<ReportModuleDetail> getListReportDetail() {
		return listReportDetail;
	}
	public void setListReportDetail(List<ReportModuleDetail> listReportDetail) {
		this.listReportDetail = listReportDetail;
	}
	public String getStrDataDate() {
		return strDataDate;
	}
	public void setStrDataDate(String strDataDate) {
		this.strDataDate = strDataDate;
	}
	public String getStrUploadTime() {
		return strUploadTime;
	}
	public void setStrUploadTime(String strUploadTime) {
		this.strUploadTime = strUploadTime;
	}
	
}
