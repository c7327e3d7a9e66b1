/*
 * Holds the header of a report upload as six plain strings, each with a getter and setter.
 * ReportImportInfo carries one instance next to the system info and the data tables.
 */
package com.welvitix.uploadreport.manager.model.xml;

/**
 * 申报 xml 基础信息
 */
public class ReportImportBaseInfo {
	private String strReportUnit;
	private String strReportPerson;
	private String strReportUploadData;
	private String strReportTime;
	private String strReportUnitId;
	private String strKey;
	/**
	 * Accessors store and return references as given; nothing is validated or defaulted, so any
	 * field never set reads as null.
	 */
	public String getStrReportUnit() {
		return strReportUnit;
	}
	public void setStrReportUnit(String strReportUnit) {
		this.strReportUnit = strReportUnit;
	}
	public String getStrReportPerson() {
		return strReportPerson;
	}
	public void setStrReportPerson(String strReportPerson) {
		this.strReportPerson = strReportPerson;
	}
	public String getStrReportUploadData() {
		return strReportUploadData;
	}
	public void setStrReportUploadData(String strReportUploadData) {
		this.strReportUploadData = strReportUploadData;
	}
	public String getStrReportTime() {
		return strReportTime;
	}
	public void setStrReportTime(String strReportTime) {
		this.strReportTime = strReportTime;
	}
	public String getStrReportUnitId() {
		return strReportUnitId;
	}
	public void setStrReportUnitId(String strReportUnitId) {
		this.strReportUnitId = strReportUnitId;
	}
	public String getStrKey() {
		return strKey;
	}
	public void setStrKey(String strKey) {
		this.strKey = strKey;
	}
}
