/*
 * Carries an uploaded system upgrade file together with its original file name and content type.
 * It only stores and returns these three values and does no checks or conversion of its own.
 */
package com.welvitix.base.mvc.sys;

import java.io.File;

/**
 * 功能：软件系统文件升级业务Vo类
 * 
 */
public class SystemUpdateFileVo {
	//软件系统升级文件
	private File dataFile;
	//软件系统升级文件名称
	private String dataFileFileName;
	//软件系统升级文件ContentType
	private String dataFileContentType;
	
	public String getDataFileFileName() {
		return dataFileFileName;
	}
	public void setDataFileFileName(String dataFileFileName) {
		this.dataFileFileName = dataFileFileName;
	}
	public String getDataFileContentType() {
		return dataFileContentType;
	}
	public void setDataFileContentType(String dataFileContentType) {
		this.dataFileContentType = dataFileContentType;
	}
	public File getDataFile() {
		return dataFile;
	}
	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}
 
}
