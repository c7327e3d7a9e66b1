/*
 * One app entry from the table definition XML: the app's key attribute and the tables declared
 * under its tables element, in document order.
 */
package com.welvitix.uploadreport.common.model.xml;

import java.util.List;

/**
 * 用户上报模板XML文件定义与组报模板XML文件差异对象模型
 */
public class CommonApp {
	private String strAppKey;
	private List<CommonTable> listTable;
	
	
	public String getStrAppKey() {
		return strAppKey;
	}
	public void setStrAppKey(String strAppKey) {
		this.strAppKey = strAppKey;
	}
	public List<CommonTable> getListTable() {
		return listTable;
	}
	public void setListTable(List<CommonTable> listTable) {
		this.listTable = listTable;
	}
	
	
	
}
