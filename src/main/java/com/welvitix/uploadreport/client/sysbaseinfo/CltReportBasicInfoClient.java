/*
 * Collects report upload settings from a caller and stores each one on the single CommonBasicInfo
 * created in the constructor. getCommonBasicInfo hands that same object out. Every setter forwards
 * straight to it, so fields can be filled in any order and a later call overwrites an earlier one.
 * Only addReportXmlName does work of its own: it cuts a file path down to its bare name before
 * storing it.
 */
package com.welvitix.uploadreport.client.sysbaseinfo;

import com.welvitix.uploadreport.common.Tools;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;

public class CltReportBasicInfoClient {

	private CommonBasicInfo commonBasicInfo = null;
	
	public CltReportBasicInfoClient(){
		commonBasicInfo = new CommonBasicInfo();
	}
	
	/**
	 * 设置报表单位
	 * @param strReportUnit String
	 */
	public void setReportUnit(String strReportUnit){
		commonBasicInfo.setReportUnit(strReportUnit);
	}
	
	/**
	 * 设置上报人
	 * @param strReportperson String
	 */
	public void setReportPerson(String strReportperson){
		commonBasicInfo.setReportPerson(strReportperson);
	}
	
	/**
	 * 设置上报的上报年度
	 * @param strReportUploadYear String
	 */
	public void setReportUploadYear(String strReportUploadYear){
		commonBasicInfo.setReportUploadYear(strReportUploadYear);	
	}
	
	/**
	 * 设置上报的上报月份
	 * @param strReportUploadMoth String
	 */
	public void setReportUploadMonth(String strReportUploadMoth){
		commonBasicInfo.setReportUploadMonth(strReportUploadMoth);	
	}
	
	/**
	 * 上报时间
	 * @param strReportTime String
	 */
	public void setReportTime(String strReportTime){
		commonBasicInfo.setReportTime(strReportTime);	
	}
	
	
	/**
	 * 设置上报单位id
	 * @param strReportUnitId String
	 */
	public void setReportUnitId(String strReportUnitId){
		commonBasicInfo.setReportUnitId(strReportUnitId);	
	}
	
	/**
	 * 设置报表解压密钥
	 * @param strKey String
	 */
	public void setKey(String strKey){
		commonBasicInfo.setKey(strKey);
	}
	
	/**
	 * 得到报表基本信息
	 * @return CommonBasicInfo
	 */
	public CommonBasicInfo getCommonBasicInfo() {
		// Returns the field itself, so values set through later setter calls also show up in a
		// reference obtained earlier.
		return commonBasicInfo;
	}
	
	/**
	 * 是否使用mq
	 */
	public void setUseMq(boolean isUseMq){
		commonBasicInfo.setUseMq(isUseMq);
	}
	
	
	/**
	 * 设置 打包zip名字
	 * @param strZipName
	 */
	public void setStrZipName(String strZipName){
		commonBasicInfo.setStrZipName(strZipName);
	}

	/**
	 * 设置校验码
	 */
	public void setStrCopy(String strCopy){
		commonBasicInfo.setStrCopy(strCopy);
	}
	
	/**
	 * 设置 表名
	 */
	public void setStrReportCode(String strReportCode){
		commonBasicInfo.setStrReportCode(strReportCode);
	}
	
	/**
	 * 设置 报表类型，取数sql中以报表编码引用
	 */
	public void setReportTypeCode(String strReportTypeCode){
		commonBasicInfo.setStrReportCode(strReportTypeCode);
	}
	
	/**
	 *  设置 系统模块
	 */
	
	public void setSysMod(String strSysMod){
		commonBasicInfo.setStrSysMod(strSysMod);
	}
	
	/**
	 * 设置生成xml统一路径
	 */
	public void setGenXmlPath(String strGenXmlPath){
		commonBasicInfo.setStrGenXmlPath(strGenXmlPath);
	}
	
	/**
	 * 设置组编码
	 * @param strGroupCode
	 */
	public void setGroupCode(String strGroupCode){
		commonBasicInfo.setStrGroupCode(strGroupCode);
	}
	/**
	 * xml报表名，保留报表名 
	 * @param strReportXmlName
	 */
	public void addReportXmlName(String strReportXmlName){
		// The separator depends on the operating system name. An empty name or one starting with
		// Windows uses a backslash, and one starting with Linux uses a forward slash; any other
		// name leaves nLastIndex at -1, so the path is stored unchanged.
		String strOsName = Tools.getOsName();
		int nLastIndex = -1;
		if(strOsName.equalsIgnoreCase("")||strOsName.startsWith("Windows")){
		nLastIndex = strReportXmlName.lastIndexOf("\\");  // windows
		}
		if(strOsName.startsWith("Linux")){
			nLastIndex = strReportXmlName.lastIndexOf("/"); // linux
		}
		String strXmlName = strReportXmlName;
		// Only the text after the last separator is kept, so on Windows C:\out\a.xml becomes
		// a.xml, while a name without a separator is stored as given.
		if(nLastIndex != -1){
			strXmlName = strReportXmlName.substring(nLastIndex + 1,strReportXmlName.length());
		}
		commonBasicInfo.setReportXmlName(strXmlName );
	}
}
