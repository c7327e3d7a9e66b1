/*
 * One data row as an ordered list of field/value pairs.
 */
package com.welvitix.uploadreport.manager.model.xml;

import java.util.List;

/**
 * 申报数据一条记录
 */
public class ReportImportRs {
	/**
	 * Declared without a modifier, so same-package classes can also reach it directly.
	 */
	List<ReportImportFieldValue> listFieldValue;

	public List<ReportImportFieldValue> getListFieldValue() {
		return listFieldValue;
	}

	public void setListFieldValue(List<ReportImportFieldValue> listFieldValue) {
		this.listFieldValue = listFieldValue;
	}
	
}
