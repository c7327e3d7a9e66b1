/*
 * Writes the info.xml validation summary into the generation directory. A root "validate" element
 * carries the data date, file count, unit name and code, formatted upload time and report ID as
 * attributes. A "modules" child holds one "module" element per report XML with its module name and
 * file name. ReportUploadZipMgr later moves this file into the package.
 */
package com.welvitix.uploadreport.manager.xml.buildxml;

import com.welvitix.uploadreport.common.Tools;
import com.welvitix.uploadreport.common.XmlBuilder;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.uploadreport.manager.model.xml.validate.ModuleInfo;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;

import java.util.List;

import org.w3c.dom.Element;

public class BuildInfoXml {

	public boolean buildValidateInfoXml(ValidateBaseInfo baseInfo) {
		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.createDocument();	
		
		// Any exception while building or writing is printed and turned into false, which the
		// uploader reports as code 4.
		try {
			Element rootElementApp  = xmlBuilder.createRootElement("validate");
			
			buildValidateInfo(xmlBuilder, rootElementApp, baseInfo);
			
			buildModulesInfo(xmlBuilder, rootElementApp, baseInfo);
			
			String strInfoXmlPath = ReportCommonConst.REPORT_GEN_PATH + "info.xml";
			xmlBuilder.write2(strInfoXmlPath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void buildValidateInfo(XmlBuilder xmlBuilder, Element rootElementApp, ValidateBaseInfo baseInfo) { 
		xmlBuilder.addAttribute(rootElementApp, "dataDate", baseInfo.getStrDataDate());
		xmlBuilder.addAttribute(rootElementApp, "fileNums", baseInfo.getStrFileNums());
		xmlBuilder.addAttribute(rootElementApp, "unitName", baseInfo.getStrUnitName());
		xmlBuilder.addAttribute(rootElementApp, "unitCode", baseInfo.getStrUnitCode());
		// uploadTime is held as epoch milliseconds and converted to text only here.
		xmlBuilder.addAttribute(rootElementApp, "uploadTime", Tools.getDateLongToString(baseInfo.getUploadTime()));
		xmlBuilder.addAttribute(rootElementApp, "reportId", baseInfo.getStrReportId());
	}
	
	private void buildModulesInfo(XmlBuilder xmlBuilder, Element rootElementApp, ValidateBaseInfo baseInfo) {
		Element modulesElement = xmlBuilder.addElement(rootElementApp, "modules");
		
		List<ModuleInfo> listModuleInfo = baseInfo.getListModuleInfo();
		ModuleInfo moduleInfo = null;
		// Module elements follow the order of the file list that CreateValidateInfo was given.
		for (int i = 0; i < listModuleInfo.size(); i++) {
			moduleInfo = listModuleInfo.get(i);
			Element moduleElement = xmlBuilder.addElement(modulesElement, "module");
			xmlBuilder.addAttribute(moduleElement, "name", moduleInfo.getStrModule());
			xmlBuilder.addAttribute(moduleElement, "moduleXml", moduleInfo.getStrModuleXml());
		}
	}
}
