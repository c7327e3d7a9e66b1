/*
 * Contract for filling a ReportFileInfoMgr from the XML file at a path.
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

public interface ParserReportXml {

	public ReportFileInfoMgr getReportFileInfoMgr(String strPath, ReportFileInfoMgr reportFileInfo);
}
