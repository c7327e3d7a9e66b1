/*
 * Contract for parsing the uploaded report XML file at a given path into a ReportFileInfoMgr.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

/**
 * <b>功能：</b> 解析上传的XML报表文档转换为manager视图<br>
 * 
 */


public interface ParserReportXml {
	public ReportFileInfoMgr getReportFileInfoMgr(String strPath,ReportFileInfoMgr reportFileInfoMgr);

}
