/*
 * Builds report XMLs for one or more modules and packs them into a single upload. The request key
 * holds comma-separated module names, and each module writes its XML into the generation
 * directory. The upload step lists that directory, keeps the requested files, writes a validation
 * info file and zips everything. When MQ is enabled it then sends the validation info and deletes
 * the zip; in every case it logs the upload. The validateBaseInfo field links the private steps:
 * buildValidateInfoXml must run first because createZip, mqPutMessage, the zip-name lookups and
 * logReport all read it. Each failing step returns its own state code and stops the run.
 */
package com.welvitix.uploadreport.manager.upload;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.common.model.ReportUploadInfo;
import com.welvitix.uploadreport.common.mq.MQUploadMgr;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.uploadreport.manager.ManagerUtil;
import com.welvitix.uploadreport.manager.dbmgr.ReportLogMgr;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;
import com.welvitix.uploadreport.manager.report.ReportFunctionMgr;
import com.welvitix.uploadreport.manager.xml.buildxml.BuildInfoXml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportUploadMgr {

	/**
	 * Set by buildValidateInfoXml and read by every later step of an upload; it keeps the previous
	 * run's value until the next run replaces it.
	 */
	private ValidateBaseInfo validateBaseInfo = null;
	
	
	/**
	 * 按上报信息中逗号分隔的各模块生成报表XML，再打包上报
	 * @param baseInfo
	 * @return 生成XML及ZIP的状态；成功时strMsg及strReportZipName为zip包名
	 */
	public ReportUploadInfo uploadReport(CltReportBasicInfoClient baseInfo) {
		ReportUploadInfo reportUploadInfo = new ReportUploadInfo();
		CommonBasicInfo commonBasicInfo = baseInfo.getCommonBasicInfo();
		// The generation, zip output and staging directories are created before any module writes;
		// mkdirs just returns false when a directory already exists, and that result is ignored.
		new File(ReportCommonConst.REPORT_GEN_PATH).mkdirs();
		new File(ReportCommonConst.REPORT_GEN_ZIP).mkdirs();
		new File(ReportCommonConst.REPORT_NEED_ZIP).mkdirs();
		commonBasicInfo.setStrGenXmlPath(ReportCommonConst.REPORT_GEN_PATH);
		
		List<String> listFileName = new ArrayList<String>();
		// For example, the key "A,B" yields modules "A" and "B". Each name is written back into
		// the key before its generator runs, so after the loop the key holds only the last module
		// name.
		String[] arrModule = commonBasicInfo.getKey().split(",");
		for (int i = 0; i < arrModule.length; i++) {
			commonBasicInfo.setKey(arrModule[i]);
			int nGenXmlState = ReportFunctionMgr.selectReportModule(arrModule[i]).genReportXml(baseInfo);
			// The first module that does not report WRITE_XML_TYPE_OK ends the whole call, and
			// XMLs already written by earlier modules stay in the generation directory.
			if (nGenXmlState != ReportFunctionConst.WRITE_XML_TYPE_OK) {
				reportUploadInfo.setNGenXmlState(nGenXmlState);
				reportUploadInfo.setNGenZipState(ReportCommonConst.STATE_UPLOAD_NOXML);
				reportUploadInfo.setStrMsg("生成报表XML失败：" + arrModule[i]);
				return reportUploadInfo;
			}
			// The XML name is read after generation, so it is the name the module set for the file
			// it just wrote.
			listFileName.add(commonBasicInfo.getReportXmlName());
		}
		
		int nGenZipState = uploadReport(listFileName, baseInfo);
		reportUploadInfo.setNGenZipState(nGenZipState);
		if (nGenZipState != ReportCommonConst.STATE_UPLOAD_OK) {
			reportUploadInfo.setStrMsg("生成上报ZIP包失败");
			return reportUploadInfo;
		}
		// On success the zip name goes into both the zip-name field and the message.
		reportUploadInfo.setStrReportZipName(commonBasicInfo.getStrZipName());
		reportUploadInfo.setStrMsg(commonBasicInfo.getStrZipName());
		return reportUploadInfo;
	}
	
	/**
	 * 上报报表
	 * @param listFileName
	 * @param baseInfo
	 */
	public int uploadReport(List<String> listFileName, CltReportBasicInfoClient baseInfo) {
		sysoutListFileName(listFileName);
		
		CommonBasicInfo commonBasicInfo = baseInfo.getCommonBasicInfo();
		
		//1.加载生成报表Path下的所有文件
		File[] fileXmlLoad = loadReportXml();
		// listFiles yields null when the path is not a readable directory, which is reported
		// differently from an empty directory.
		if (fileXmlLoad == null) {
			return ReportCommonConst.STATE_UPLOAD_LOADERR;
		}
		
		if (fileXmlLoad.length == 0) {
			return ReportCommonConst.STATE_UPLOAD_NOXML;
		}
		
		sysoutLoadFileName(fileXmlLoad);
		
		//2.与需上报的XML名称标签匹配
		List<File> listFileXml = findReportXml(listFileName, fileXmlLoad);
		
		if (listFileXml == null || listFileXml.size() == 0) {
			return ReportCommonConst.STATE_UPLOAD_NOFINDXML;
		}
		
		//生成上报ID
		long lReportId = ManagerUtil.gen32RandomId();
		
		//3.生成上报报表的校验信息文件（info.xml）
		if (!buildValidateInfoXml(listFileXml, lReportId)) {
			return ReportCommonConst.STATE_UPLOAD_NOVALIDATEXML;
		}
		
		//4.将需要上传的报表XML打包压缩成zip包
		if (!createZip(listFileXml)) {
			return ReportCommonConst.STATE_UPLOAD_GENZIP;
		}
		
		// Without MQ, the zip stays in the zip directory after the call.
		if (commonBasicInfo.isUseMq()) {
			//5.MQ传递上报的校验信息
			if (!mqPutMessage(validateBaseInfo)) {
				return ReportCommonConst.STATE_UPLOAD_MQ_MSG;
			}
			
			//6.上报之后删除ZIP包
			String strZipPath = ReportCommonConst.REPORT_GEN_ZIP + ManagerUtil.genZipName(validateBaseInfo);
			if (!delUploadedZip(strZipPath)) {
				return ReportCommonConst.STATE_UPLOAD_DEL_ZIP;
			}
		}
	
		//7.记录上报信息
		if (!logReport(lReportId)) {
			return ReportCommonConst.STATE_ERROR_LOG;
		}
		// The zip name is set on the request only after logging succeeds.
		baseInfo.setStrZipName(ManagerUtil.genZipName(validateBaseInfo));
		return ReportCommonConst.STATE_UPLOAD_OK;
	}
	
	
	private void sysoutLoadFileName(File[] fileXmlLoad) {
		if (fileXmlLoad == null || fileXmlLoad.length == 0) {
			for (int i = 0; i < fileXmlLoad.length; i++) {
						
			}
		}
	}

	private void sysoutListFileName(List<String> listFileName) {
		if (listFileName != null && listFileName.size() != 0) {
			for (int i = 0; i < listFileName.size(); i++) {
				
			}
		}
	}

	/**
	 * 删除已经上报成功的压缩包
	 * @param strFilePath
	 * @return
	 */
	private boolean delUploadedZip(String strFilePath) {
		try {
			FileTools.delDir(strFilePath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 使用MQ上报
	 * @param baseInfo
	 * @return
	 */
	private boolean mqPutMessage(ValidateBaseInfo baseInfo) {
		if (baseInfo == null) {
			return false;
		}
		MQUploadMgr mqUploadMgr = new MQUploadMgr();
		return mqUploadMgr.startMQ(baseInfo);
	}

	/**
	 * 生成上报的校验文件信息
	 * @param listFileXml
	 * @param lReportId
	 */
	private boolean buildValidateInfoXml(List<File> listFileXml, long lReportId) {
		// A null result from createValidateInfo is reported as a failure to build the validation
		// file.
		validateBaseInfo = CreateValidateInfo.createValidateInfo(listFileXml, lReportId);
		 
		if (validateBaseInfo == null) {
			return false;
		}
		
		BuildInfoXml buildInfoXml = new BuildInfoXml();
		return buildInfoXml.buildValidateInfoXml(validateBaseInfo);
	}

	/**
	 * 创建上报的压缩包
	 * @param listFileXml
	 */
	private boolean createZip(List<File> listFileXml) {
		ReportUploadZipMgr zipMgr = new ReportUploadZipMgr();
		return zipMgr.createZip(listFileXml, validateBaseInfo);
	}

	/**
	 * 装载生成好的报表XML文件
	 * @return
	 */
	private File[] loadReportXml() {
		File fileXmlPath = new File(ReportCommonConst.REPORT_GEN_PATH);
		
		if (fileXmlPath == null) {
			return null;
		} 
		
		File[] fileXml = null;
		try {
			// The listing includes every entry in the directory, not only XML files; findReportXml
			// filters it afterwards.
			fileXml = fileXmlPath.listFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileXml;
	}

	/**
	 * 找到需要上报的XML文件
	 * @param listFileName
	 * @param fileXml
	 * @return
	 */
	private List<File> findReportXml(List<String> listFileName, File[] fileXml) {
		List<File> listFileXml = new ArrayList<File>();
		
		// A null or empty name list returns null, which the caller treats the same as finding no
		// matching file.
		if (listFileName == null) {
			return null;
		} 
		
		if (listFileName.size() == 0) {
			return null;
		}
		
		
		for (int i = 0; i < fileXml.length; i++) {
			File file = fileXml[i];
			if (isReportXml(file, listFileName)) {
				listFileXml.add(file);
			}
		}
		
		return listFileXml;
	}
	
	/**
	 * 是否是需要上报的XML文件
	 * @param fileXml
	 * @param listFileName
	 * @return
	 */
	private boolean isReportXml(File fileXml, List<String> listFileName) {
		// Linear scan of the requested names for each directory entry, so the cost is files times
		// names.
		for (int i = 0; i < listFileName.size(); i++) {
			String strFileName = listFileName.get(i);
			if (strFileName.equalsIgnoreCase(fileXml.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 记录上报日志到数据库
	 * @param lReportId 
	 */
	private boolean logReport(long lReportId) {
		ReportLogMgr reportLogMgr = new ReportLogMgr();
		return reportLogMgr.addReportInfoLog(validateBaseInfo, lReportId);
	}
}
