/*
 * Stages the chosen report XMLs and info.xml in the need-zip directory, compresses that directory
 * into a zip named from the validation info, then deletes the staged report XMLs. Every instance
 * uses the same staging directory, so zipping is serialized across instances.
 */
package com.welvitix.uploadreport.manager.upload;

import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.VhZipFile;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.uploadreport.manager.ManagerUtil;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;

import java.io.File;
import java.util.List;

public class ReportUploadZipMgr {

	/**
	 * 生成上报的ZIP包
	 * @param listFileXml
	 * @param baseInfo
	 * @return
	 */
	public synchronized boolean createZip(List<File> listFileXml, ValidateBaseInfo baseInfo) {
		// Callers create a new instance for each zip, so only this class-wide lock keeps two runs
		// from mixing files in the shared staging directory.
		synchronized (ReportUploadZipMgr.class) {
		if (listFileXml == null) {
			return false;
		}
		
		if (listFileXml.size() == 0) {
			return false;
		}
		
		//移动文件到需上报目录
		moveFileTo(listFileXml);
		
		//生成zip包
		String strZipName = ManagerUtil.genZipName(baseInfo);
		try {
			// The whole staging directory is compressed, not just the listed files, so every file
			// staged above ends up in the zip.
			VhZipFile.compress(ReportCommonConst.REPORT_NEED_ZIP, ReportCommonConst.REPORT_GEN_ZIP, strZipName, ReportCommonConst.REPORT_NEED_ZIP);
			
			//删除在需要上报目录里的文件
			delXmlFromReportNeedZipPath(listFileXml);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
		}
	}
	
	/**
	 * 将文件移动至需上报目录
	 * @param listFileXml
	 */
	private void moveFileTo(List<File> listFileXml) {
		for (int i = 0; i < listFileXml.size(); i++) {
			File file = listFileXml.get(i);
			// The destination is built by string concatenation, so REPORT_NEED_ZIP must end with a
			// path separator.
			FileTools.moveLocalFile(file.getPath(), ReportCommonConst.REPORT_NEED_ZIP + file.getName());
		}
		
		// info.xml is looked up by its fixed name in the generation directory.
		String strSrcInfoFilePath = ReportCommonConst.REPORT_GEN_PATH + "info.xml"; 
		String strMoveToInfoFilePath = ReportCommonConst.REPORT_NEED_ZIP + "info.xml";

		FileTools.moveLocalFile(strSrcInfoFilePath, strMoveToInfoFilePath);
	}

	/**
	 * 删除在需要上报目录里的文件
	 * @param listFileXml
	 */
	private void delXmlFromReportNeedZipPath(List<File> listFileXml) {
		String strNeedZipPath = ReportCommonConst.REPORT_NEED_ZIP;
		for (int i = 0; i < listFileXml.size(); i++) {
			FileTools.deleteLocalFile(strNeedZipPath + listFileXml.get(i).getName());
		}
	}
}
