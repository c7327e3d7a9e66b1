/*
 * Builds the validation summary for an upload from the report XML file names alone. Each name is
 * split on underscores into unit code, module and data date, and one ModuleInfo is recorded per
 * file. The file count, the current time and the report ID are then added.
 */
package com.welvitix.uploadreport.manager.upload;

import com.welvitix.uploadreport.manager.model.xml.validate.ModuleInfo;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateValidateInfo {
	
	/**
	 * 创建校验信息
	 * @param listFileXml
	 * @param lReportId
	 * @return
	 */
	public static ValidateBaseInfo createValidateInfo(List<File> listFileXml, long lReportId) {
		// A null or empty list gives null, which ReportUploadMgr treats as a failed info.xml
		// build.
		if (listFileXml == null) {
			return null;
		}
		
		if (listFileXml.size() == 0) {
			return null;
		}
		
		ValidateBaseInfo baseInfo = new ValidateBaseInfo();
		String strDataDate = null;
		String strUnitName = null;
		String strUnitCode = null;
		List<ModuleInfo> listModuleInfo = new ArrayList<ModuleInfo>();
		for (int i = 0; i < listFileXml.size(); i++) {
			ModuleInfo moduleInfo = new ModuleInfo();
			// Each name needs at least three underscore-separated parts and a dot in the third, or
			// the indexing or substring throws. For example, "0000001_wage_200809.xml" gives unit
			// "0000001", module "wage" and date "200809".
			String[] arrStr = listFileXml.get(i).getName().split("_");
			// Unit code, unit name and data date are overwritten on each pass, so the summary
			// keeps the values from the last file in the list.
			strUnitCode = arrStr[0];
			strUnitName = arrStr[0];
			int nDotIndex = arrStr[2].indexOf(".");
			strDataDate = arrStr[2].substring(0, nDotIndex);
			String strModule = arrStr[1];
			moduleInfo.setStrModule(strModule);
			moduleInfo.setStrModuleXml(listFileXml.get(i).getName());
			listModuleInfo.add(moduleInfo);
		}
		
		baseInfo.setStrFileNums(String.valueOf(listFileXml.size()));
		baseInfo.setStrDataDate(strDataDate);
		baseInfo.setStrUnitCode(strUnitCode);
		baseInfo.setStrUnitName(strUnitName);
		baseInfo.setListModuleInfo(listModuleInfo);
		baseInfo.setUploadTime(System.currentTimeMillis());
		baseInfo.setStrReportId(String.valueOf(lReportId));
		return baseInfo;
	}

	public static void main(String[] args) {
		String temp = "0000001_wage_200809.xml";
		temp.split("_");
		System.out.println();
	}
}
