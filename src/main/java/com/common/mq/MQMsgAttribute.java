/*
 * Serializable carrier that keeps a file name together with that file's raw bytes in one object.
 */
package com.common.mq;

import java.io.Serializable;

public class MQMsgAttribute implements Serializable {
	
	private static final long serialVersionUID = 2946365462868581769L;
	String 		strFileName;
	byte[]   	arrFileContent;
	public String getStrFileName() {
		return strFileName;
	}
	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}
	public byte[] getArrFileContent() {
		return arrFileContent;
	}
	/**
	 * The array reference is stored as given, not copied.
	 */
	public void setArrFileContent(byte[] arrFileContent) {
		this.arrFileContent = arrFileContent;
	}
	
}
