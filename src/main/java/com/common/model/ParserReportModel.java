/*
 * Plain data holder for one uploaded report. It pairs the report ID, unit code, data period and
 * upload time with a list of per-module entries, each of which names a module and its report file.
 * Values are only stored and returned through getters and setters, with no checks.
 */
package com.common.model;

import java.util.List;

public class ParserReportModel {
	private String	strReportId;					//报表ID
	private String	strUnitCode;					//单位代码
	private String	strDataDate;					//上传数据期间
	private List<ReportModuleDetail>  listReportDetail;	//上传报表具体信息
	private String  strUploadTime;					//上传时间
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
	/**
	 * The list is kept as the same reference the caller passes, so later changes to it show
	 * through the getter.
	 */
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
