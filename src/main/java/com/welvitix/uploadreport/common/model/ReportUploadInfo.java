/*
 * Plain holder for the result of building a report upload: separate integer states for the XML and
 * ZIP steps, an error message and the produced ZIP name, all accessed through getters and setters.
 */
package com.welvitix.uploadreport.common.model;

public class ReportUploadInfo {
	/**
	 * Both state fields start at 0 until a setter runs; this class gives their values no meaning.
	 */
	private int nGenXmlState;
	private int nGenZipState;
	/**
	 * 生成xml及zip报错信息提示
	 */
	private String strMsg;
	/**
	 * 生成的上报zip包名
	 */
	private String strReportZipName;
	
	public int getNGenXmlState() {
		return nGenXmlState;
	}
	public void setNGenXmlState(int genXmlState) {
		nGenXmlState = genXmlState;
	}
	public int getNGenZipState() {
		return nGenZipState;
	}
	public void setNGenZipState(int genZipState) {
		nGenZipState = genZipState;
	}
	public String getStrMsg() {
		return strMsg;
	}
	public void setStrMsg(String strMsg) {
		this.strMsg = strMsg;
	}
	public String getStrReportZipName() {
		return strReportZipName;
	}
	public void setStrReportZipName(String strReportZipName) {
		this.strReportZipName = strReportZipName;
	}
	
	
}
