/*
 * Plain holder for one table field in a report template: its name, type and description, where the
 * description has only a setter.
 */
package com.welvitix.uploadreport.common.model.xml;

/**
 * 用户上报模板XML文件中表的一个字段定义
 */
public class CommonField {
	private String strFieldName;
	private String strType;
	private String strDesc;

	public String getStrFieldName() {
		return strFieldName;
	}

	public void setStrFieldName(String strFieldName) {
		this.strFieldName = strFieldName;
	}

	public String getStrType() {
		return strType;
	}

	public void setStrType(String strType) {
		this.strType = strType;
	}

	public void setStrDesc(String strDesc) {
		this.strDesc = strDesc;
	}
}
