/*
 * Holds one ReportImportInfo, supplied through the setter, and answers lookups on it: the result
 * list for a table name, and raw values turned into SQL literals according to a declared type
 * name.
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportData;
import com.welvitix.uploadreport.manager.model.xml.ReportImportInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportRs;

import java.math.BigDecimal;
import java.util.List;

public class ReportFileInfoMgr {
	
	/**
	 * Set only by setReportImportInfo, and the lookup methods dereference it, so calling them
	 * before the setter throws NullPointerException.
	 */
	private ReportImportInfo reportImportInfo;
	
	public ReportImportInfo initReportImportInfo() {
		return new ReportImportInfo();
	}
	
	public ReportImportBaseInfo initReportImportBaseInfo() {
		return new ReportImportBaseInfo();
	}
	
	public List<ReportImportData> getAllReportImportData() {
		return reportImportInfo.getListImportData();
	}
	
	public List<ReportImportRs> getRsFromTableName(String strTableName) {
		List<ReportImportData> listReportImportData = this.getAllReportImportData();
		if (listReportImportData == null)
			return null;
		ReportImportData reportImportData = null;
		// A linear, case-insensitive scan in which the first matching table wins on duplicates;
		// null is returned both for a missing list and for no match.
		for (int i = 0; i < listReportImportData.size(); i++) {
			reportImportData = listReportImportData.get(i);
			if (strTableName.equalsIgnoreCase(reportImportData.getStrTableName())) {
				return reportImportData.getListImportRs();
			}
		}
		return null;
	}
	
	/**
	 * String, Data and DataTime values are quoted, with their single quotes doubled, so O'Neil
	 * becomes 'O''Neil'; int, decimal, float and any unknown type go through numericLiteral.
	 */
	public String getValueFromType(String strSourceValue, String strType) {
		String strTemp = "";
		if (strType.equalsIgnoreCase("String")) {
			strTemp = strSourceValue.replaceAll("'", "''");
			return "'" + strTemp + "'";
		} else if (strType.equalsIgnoreCase("int")) {
			return numericLiteral(strSourceValue);
		} else if (strType.equalsIgnoreCase("decimal")) {
			return numericLiteral(strSourceValue);
		} else if (strType.equalsIgnoreCase("Data")) {
			// quotes are doubled so the value stays inside the SQL literal
			return "'" + String.valueOf(strSourceValue).replaceAll("'", "''") + "'";
		} else if (strType.equalsIgnoreCase("DataTime")) {
			// String.valueOf turns a null value into the quoted text 'null', whereas the String
			// branch throws on null.
			return "'" + String.valueOf(strSourceValue).replaceAll("'", "''") + "'";
		}	else if (strType.equalsIgnoreCase("float")) {
			return numericLiteral(strSourceValue);
		}		
		return numericLiteral(strSourceValue);
	}

	/**
	 * Text that BigDecimal can parse is returned trimmed, so " 12.5 " becomes 12.5; anything else
	 * is quoted, so abc becomes 'abc'; null stays null.
	 */
	private String numericLiteral(String strValue) {
		if (strValue == null)
			return strValue;
		try {
			new BigDecimal(strValue.trim());
			return strValue.trim();
		} catch (NumberFormatException e) {
			return "'" + strValue.replaceAll("'", "''") + "'";
		}
	}

	public ReportImportInfo getReportImportInfo() {
		return reportImportInfo;
	}

	public void setReportImportInfo(ReportImportInfo reportImportInfo) {
		this.reportImportInfo = reportImportInfo;
	}

}
