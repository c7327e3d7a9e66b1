/*
 * Serializable record that ties an integer state to a report ID and a unit code.
 */
package com.common.mq;

import java.io.Serializable;

public class MQReturnAttribute implements Serializable {
	
	private static final long serialVersionUID = 6068968807450728602L;
	private int  		nState;
	private String  	strReportId;
	private String 		strUnitCode;
	public int getNState() {
		return nState;
	}
	/**
	 * The accessors use the NState form, and this setter assigns its parameter straight to nState.
	 */
	public void setNState(int state) {
		nState = state;
	}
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
	
	
}
