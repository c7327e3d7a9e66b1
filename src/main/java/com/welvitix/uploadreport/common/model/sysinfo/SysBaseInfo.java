/*
 * Holds a user name and a report time as strings, set either through the two-argument constructor
 * or through the setters.
 */
package com.welvitix.uploadreport.common.model.sysinfo;

public class SysBaseInfo {
	public SysBaseInfo() {
		
	}
	
	/**
	 * Fills both fields at once; the no-argument constructor leaves them null.
	 */
	public SysBaseInfo(String strUserName,String strReportTime)
	{
		this.strUserName = strUserName;
		this.strReportTime = strReportTime;
	}
	
	private String strUserName;
	private String strReportTime;
	
	public String getStrUserName() {
		return strUserName;
	}
	public void setStrUserName(String strUserName) {
		this.strUserName = strUserName;
	}
	public String getStrReportTime() {
		return strReportTime;
	}
	public void setStrReportTime(String strReportTime) {
		this.strReportTime = strReportTime;
	}
	
	
}
