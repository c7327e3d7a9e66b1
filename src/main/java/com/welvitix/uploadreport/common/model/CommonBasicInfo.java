/*
 * Carries the settings of one report upload as plain strings plus one boolean flag. These cover
 * the reporting unit and its id, the person, the upload year, month and time, a key, the XML and
 * zip names, a copy marker, the report and group codes, the system mode and the path for generated
 * XML. Every accessor just reads or writes its field, with no checks or defaults, so a value never
 * set stays null, or false for the flag.
 */
package com.welvitix.uploadreport.common.model;

public class CommonBasicInfo {

	public String getStrGroupCode() {
		return strGroupCode;
	}
	public void setStrGroupCode(String strGroupCode) {
		this.strGroupCode = strGroupCode;
	}
	public String getStrGenXmlPath() {
		return strGenXmlPath;
	}
	public void setStrGenXmlPath(String strGenXmlPath) {
		this.strGenXmlPath = strGenXmlPath;
	}
	
	/**
	 * The backing field is spelled StrSysMod with a capital S, yet the bean property these
	 * accessors expose is still strSysMod.
	 */
	public String getStrSysMod() {
		return StrSysMod;
	}
	public void setStrSysMod(String strSysMod) {
		StrSysMod = strSysMod;
	}
	public String getStrReportCode() {
		return strReportCode;
	}
	public void setStrReportCode(String strReportCode) {
		this.strReportCode = strReportCode;
	}
	public String getReportUnit() {
		return reportUnit;
	}
	public void setReportUnit(String reportUnit) {
		this.reportUnit = reportUnit;
	}
	/**
	 * 机构编码即报表单位
	 */
	public void setOrgCode(String orgCode) {
		// Alias for setReportUnit: the organisation code is stored in reportUnit, so whichever of
		// the two setters runs last wins.
		this.reportUnit = orgCode;
	}
	public String getReportPerson() {
		return reportPerson;
	}
	public void setReportPerson(String reportPerson) {
		this.reportPerson = reportPerson;
	}
	public String getReportUploadYear() {
		return reportUploadYear;
	}
	public void setReportUploadYear(String reportUploadYear) {
		this.reportUploadYear = reportUploadYear;
	}
	public String getReportTime() {
		return reportTime;
	}
	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}
	public String getReportUnitId() {
		return reportUnitId;
	}
	public void setReportUnitId(String reportUnitId) {
		this.reportUnitId = reportUnitId;
	}
	/**
	 * 单位编码即上报单位id
	 */
	public void setInstitutionCode(String institutionCode) {
		// Alias for setReportUnitId: the institution code and the report unit id share one field,
		// and the later call overwrites the earlier.
		this.reportUnitId = institutionCode;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}


	public String getReportUploadMonth() {
		return reportUploadMonth;
	}


	public void setReportUploadMonth(String reportUploadMonth) {
		this.reportUploadMonth = reportUploadMonth;
	}


	public String getStrTypeFlag() {
		return strTypeFlag;
	}


	public void setStrTypeFlag(String strTypeFlag) {
		this.strTypeFlag = strTypeFlag;
	}


	public String getReportXmlName() {
		return reportXmlName;
	}


	public void setReportXmlName(String reportXmlName) {
		this.reportXmlName = reportXmlName;
	}
	
	/**
	 * Bean-style boolean accessor: the property is useMq, backed by the field isUseMq, and it is
	 * false until set.
	 */
	public boolean isUseMq() {
		return isUseMq;
	}


	public void setUseMq(boolean isUseMq) {
		this.isUseMq = isUseMq;
	}

	
	public String getStrZipName() {
		return strZipName;
	}


	public void setStrZipName(String strZipName) {
		this.strZipName = strZipName;
	}

	
	public String getStrCopy() {
		return strCopy;
	}


	public void setStrCopy(String strCopy) {
		this.strCopy = strCopy;
	}


	private String reportUnit;
	private String reportPerson;
	private String reportUploadYear;
	private String reportUploadMonth;
	private String reportTime;
	private String reportUnitId;
    private String key;
    private String strTypeFlag;//报送标志：1 正式报送；0 测试
    private String reportXmlName;
    private boolean isUseMq;//审计报送是否走mq消息
    private String strZipName;//zip文件名称
    private String strCopy;//是否复制上报
    private String strReportCode; // 报表编码
	private String StrSysMod;//系统模式标示，二次审计或者集团审计
	private String strGroupCode;// 组报编码
	private String strGenXmlPath ;//生成xml存放路径
}
