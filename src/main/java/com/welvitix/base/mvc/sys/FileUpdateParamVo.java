/*
 * Plain holder for six strings that describe one file update: the target file name, the temporary
 * file given as a relative path, as a full path with name and as its full directory, the temporary
 * directory, and a record id. Each field has only a getter and a setter, so nothing is checked or
 * derived here; callers fill it and read it field by field.
 */
package com.welvitix.base.mvc.sys;

public class FileUpdateParamVo {
	//目标文件名
	private String strToFileName;
	//临时文件相对路径和文件名
	private String strRelativeFileName;
	//临时文件完整路径和文件名
	private String strFullFileName;
	//临时文件完整路径
	private String strFullPathName;
	//临时文件所在目录
	private String strTempDir;
	//记录Id
	private String strReCordId;
	
 
	public String getStrRelativeFileName() {
		return strRelativeFileName;
	}
	public void setStrRelativeFileName(String strRelativeFileName) {
		this.strRelativeFileName = strRelativeFileName;
	}
	public String getStrFullFileName() {
		return strFullFileName;
	}
	public void setStrFullFileName(String strFullFileName) {
		this.strFullFileName = strFullFileName;
	}
	public String getStrFullPathName() {
		return strFullPathName;
	}
	public void setStrFullPathName(String strFullPathName) {
		this.strFullPathName = strFullPathName;
	}
	public String getStrTempDir() {
		return strTempDir;
	}
	public void setStrTempDir(String strTempDir) {
		this.strTempDir = strTempDir;
	} 
	public String getStrReCordId() {
		return strReCordId;
	}
	public void setStrReCordId(String strReCordId) {
		this.strReCordId = strReCordId;
	}
	public String getStrToFileName() {
		return strToFileName;
	}
	public void setStrToFileName(String strToFileName) {
		this.strToFileName = strToFileName;
	}
}
