/*
 * Static helpers that build upload names and ids: a zip name from unit code and data date, an XML
 * path from a base directory, unit, key, year and month, and a numeric id from the clock plus a
 * random long.
 */
package com.welvitix.uploadreport.manager;

import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;

import java.util.Random;

public class ManagerUtil {

	/**
	 * 生成zip格式的文件名
	 * 
	 * 单位代码_资料日期.zip
	 * 
	 * @param baseInfo
	 */
	public static String genZipName(ValidateBaseInfo baseInfo) {
		// With unit code U1 and data date D1 the result is U1_D1.zip.
		StringBuffer bufferZipName = new StringBuffer();
		bufferZipName.append(baseInfo.getStrUnitCode()+"_");
		bufferZipName.append(baseInfo.getStrDataDate());
		bufferZipName.append(".zip");
		
		return bufferZipName.toString();
	}

	public static long gen32RandomId() {
		
		// The sum of the current millis and a random long can wrap around, so the id may be any
		// long value, negative included.
		long lSysMillis = System.currentTimeMillis();
		Random random = new Random();
		long lRandom = random.nextLong();
		
		return (lSysMillis+lRandom);
	}

	public static String genFileXmlName(CommonBasicInfo commonBasicInfo) {
		StringBuffer bufferXmlName = new StringBuffer();
		// The base path is appended with no separator, so it must already end with one; year and
		// month are then joined with nothing between them.
		bufferXmlName.append(commonBasicInfo.getStrGenXmlPath());
		bufferXmlName.append(commonBasicInfo.getReportUnitId()+"_"); //单位代码
		bufferXmlName.append(commonBasicInfo.getKey()+"_");//模块 标记
		bufferXmlName.append(commonBasicInfo.getReportUploadYear());//年
		bufferXmlName.append(commonBasicInfo.getReportUploadMonth());//月
		bufferXmlName.append(".xml");
		return bufferXmlName.toString();
	}

}
