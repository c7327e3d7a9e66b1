/*
 * One table element from the definition XML: its name, description, info type, sort order, delete
 * and cancel flags, the delete key columns, and its field list.
 */
package com.welvitix.uploadreport.common.model.xml;

import java.util.List;

/**
 * 用户上报模板XML文件定义与组报模板XML文件差异对象模型
 */
public class CommonTable {
	private String strTableName;
	private String strDesc;
	private int nInfoType;
	/**
	 * Read from the sorter attribute; CommonTableMgr orders tables by ascending value of this
	 * field.
	 */
	private int nSorter;
	private int nIsDel;
	/**
	 * Set only when isDel is 1, from the comma-split delPk attribute, so "id,code" gives two
	 * entries; otherwise it stays null.
	 */
	private String[] arrDelPk;
	private List<CommonField> listFields;
	
	/**
	 * Parsed from the iscancel attribute, which falls back to 0 when absent.
	 */
	private int isCancel;
	
	
	public int getIsCancel() {
		return isCancel;
	}

	public void setIsCancel(int isCancel) {
		this.isCancel = isCancel;
	}

	public String getStrTableName() {
		return strTableName;
	}

	public void setStrTableName(String strTableName) {
		this.strTableName = strTableName;
	}

	public String getStrDesc() {
		return strDesc;
	}

	public void setStrDesc(String strDesc) {
		this.strDesc = strDesc;
	}

	public List<CommonField> getListFields() {
		return listFields;
	}

	public void setListFields(List<CommonField> listFields) {
		this.listFields = listFields;
	}
	
	
	public int getNSorter() {
		return nSorter;
	}

	public void setNSorter(int sorter) {
		nSorter = sorter;
	}

	public int getNInfoType() {
		return nInfoType;
	}

	public void setNInfoType(int infoType) {
		nInfoType = infoType;
	}

	public int getNIsDel() {
		return nIsDel;
	}

	public void setNIsDel(int isDel) {
		nIsDel = isDel;
	}

	public String[] getArrDelPk() {
		return arrDelPk;
	}

	public void setArrDelPk(String[] arrDelPk) {
		this.arrDelPk = arrDelPk;
	}	
	
}
