/*
 * One field of a submitted row: a column name and its string value, settable raw or after
 * cleaning.
 */
package com.welvitix.uploadreport.manager.model.xml;

import com.welvitix.uploadreport.manager.xml.parserxml.ParserValidateTools;

/**
 * 申报数据每个字段值
 */
public class ReportImportFieldValue {
	/**
	 * 数据表字段名
	 */
	private String strFieldName;
	/**
	 * 表字段名对应的值
	 */
	private String strValue;
	
	public String getStrFieldName() {
		return strFieldName;
	}
	public void setStrFieldName(String strFieldName) {
		this.strFieldName = strFieldName;
	}
	public String getStrValue() {
		return strValue;
	}
	public void setValue(String strValue) {
		this.strValue = strValue;
	}
	/**
	 * Passes the input through ParserValidateTools.safeValue before storing, whereas setValue
	 * stores it untouched; both write the same field, so the last call wins.
	 */
	public void setSafeValue(String strValue){
		this.strValue = ParserValidateTools.safeValue(strValue);
	}
}
