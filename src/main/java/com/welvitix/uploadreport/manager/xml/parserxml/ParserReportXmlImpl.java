/*
 * Parses a report XML file into a ReportImportInfo tree and stores it in the caller's
 * ReportFileInfoMgr. parserReportXml drives the walk: root attributes become base info, the values
 * of the sqlSentence elements under sql become a statement list, and each resultSets child becomes
 * a table of rows of field name/value pairs. Each set helper builds one level and hands it back
 * for the next. The manager receives the result only after every step succeeds, and
 * getReportFileInfoMgr turns a failure into a null return.
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

import com.welvitix.uploadreport.common.XmlParser;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportData;
import com.welvitix.uploadreport.manager.model.xml.ReportImportFieldValue;
import com.welvitix.uploadreport.manager.model.xml.ReportImportInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportRs;
import com.welvitix.uploadreport.manager.model.xml.ReportImportSqlSentence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ParserReportXmlImpl implements ParserReportXml {
	
	/**
	 * Returns the same manager instance that was passed in when parsing succeeds, so callers can
	 * keep their own reference; null signals a failed or skipped parse.
	 */
	private ReportFileInfoMgr getReportInfoMgr(
			String strPath, 
			ReportFileInfoMgr reportFileInfoMgr) {
		if (parserReportXml(strPath, reportFileInfoMgr))
			return reportFileInfoMgr;
		else
			return null;
	}
	
	/**
	 * Returns false for a null manager, a null root element or any exception, and true only after
	 * the built info is stored in the manager.
	 */
	public boolean parserReportXml(String strXmlPath, ReportFileInfoMgr reportFileInfoMgr) {
		if (reportFileInfoMgr == null)
			return false;
		try {
			XmlParser parser = new XmlParser(strXmlPath);
			// The info object is fresh for every parse, so a reparse replaces earlier data rather
			// than merging with it.
			ReportImportInfo reportImportInfo = reportFileInfoMgr.initReportImportInfo();
			
			Element elementAppRoot = parser.getRootElement();
			if (elementAppRoot == null)
				return false;
			      
			// setAppBaseInfo returns null only for a null root, which was rejected above, so this
			// reassignment keeps a usable object.
			reportImportInfo = setAppBaseInfo(elementAppRoot, reportImportInfo, reportFileInfoMgr);
			Element elementSql = XmlParser.getChildElement(elementAppRoot, ParserReportConst.STR_SQL);
			// Called even when the sql child is absent; in that case the sentence object holds a
			// null list, not an empty one.
			reportImportInfo = setSqlInfo(elementSql, reportImportInfo);
			
			Element[] elementResultSets = XmlParser.getChildElements(elementAppRoot, ParserReportConst.STR_RESULTSETS);
			List<ReportImportData> listData = setResultSetsInfo(elementResultSets, reportImportInfo);
			reportImportInfo.setListImportData(listData);
			// Stored last, so a parse that throws earlier leaves the manager's previous info
			// untouched.
			reportFileInfoMgr.setReportImportInfo(reportImportInfo);
			return true;
		
		} catch (Exception e) {
			// Exceptions are printed and swallowed; callers see only the false return.
			e.printStackTrace();
		}
		return false;
	}
	
	private ReportImportInfo setSqlInfo(Element elementSql, ReportImportInfo reportImportInfo) {
		ReportImportSqlSentence reportImportSqlSentence = new ReportImportSqlSentence();
		List<String> listSql = null;
		if (elementSql != null) {
			listSql = new ArrayList<String>();
			Element []elementSqlSentenceS = XmlParser.getChildElements(elementSql, ParserReportConst.STR_SQLSENTENCE);
			Element elementSqlSentence = null;
			for (int i = 0; i < elementSqlSentenceS.length; i++) {
				elementSqlSentence = elementSqlSentenceS[i];
				// Each sqlSentence element contributes its value attribute in document order, one
				// list entry per element.
				String strSql = XmlParser.getElementAttrValueByAttrName(elementSqlSentence, ParserReportConst.STR_VALUE);
				listSql.add(strSql);
			}
		}
		reportImportSqlSentence.setListSql(listSql);
		reportImportInfo.setReportImportSqlSentence(reportImportSqlSentence);
		return reportImportInfo;
	}
	
	/**
	 * Copies six header attributes of the root, such as reportUnit and key, into a base-info
	 * object created by the manager and attaches it to the import info.
	 */
	private ReportImportInfo setAppBaseInfo(
			Element elementAppRoot, 
			ReportImportInfo reportImportInfo,
			ReportFileInfoMgr reportFileInfoMgr) {
		if (elementAppRoot == null)
			return null;
		String strAppReportUnit = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_REPORT_UNIT);
		String strAppReportPerson = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_REPORT_PERSON);
		String strAppReportUploadData = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_REPORT_UPLOAD_DATA);
		String strAppReportTime = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_REPORT_TIME);
		String strAppReportUnitId = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_REPORT_UNIT_ID);
		String strAppReportKey = XmlParser.getElementAttrValueByAttrName(
				elementAppRoot, ParserReportConst.STR_KEY);
		
		ReportImportBaseInfo reportImportBaseInfo = reportFileInfoMgr.initReportImportBaseInfo();
		reportImportBaseInfo.setStrReportUnit(strAppReportUnit);
		reportImportBaseInfo.setStrReportPerson(strAppReportPerson);
		reportImportBaseInfo.setStrReportUploadData(strAppReportUploadData);
		reportImportBaseInfo.setStrReportTime(strAppReportTime);
		reportImportBaseInfo.setStrReportUnitId(strAppReportUnitId);
		reportImportBaseInfo.setStrKey(strAppReportKey);
		
		reportImportInfo.setReportImportBaseInfo(reportImportBaseInfo);
		return reportImportInfo;
	
	}
	
	/**
	 * Builds one ReportImportData per resultSets element, in document order, with its tableName
	 * and desc attributes and its rows; a null array yields null rather than an empty list.
	 */
	private List<ReportImportData> setResultSetsInfo(Element []elementResultSets,
			ReportImportInfo reportImportInfo) {
		if (elementResultSets == null)
			return null;
		List<ReportImportData> listData = new ArrayList<ReportImportData>();
		ReportImportData reportImportData = null;
		for (int i = 0; i < elementResultSets.length; i++) {
			reportImportData = new ReportImportData();
			String strTableName = XmlParser.getElementAttrValueByAttrName(
					elementResultSets[i], ParserReportConst.STR_TABLE_NAME);
			String strTableDesc = XmlParser.getElementAttrValueByAttrName(
					elementResultSets[i], ParserReportConst.STR_TABLE_DESC);
			reportImportData.setStrTableName(strTableName);
			reportImportData.setStrTableDesc(strTableDesc);
			
			Element[] elementResultSet = XmlParser.getChildElements(
					elementResultSets[i], ParserReportConst.STR_RESULTSET);
			List<ReportImportRs> listImportRs = setResultSetInfo(elementResultSet);
			reportImportData.setListImportRs(listImportRs);
			listData.add(reportImportData);
		}
		return listData;
	}
	
	/**
	 * Each resultSet element becomes one row object holding the list built from its fieldValue
	 * children.
	 */
	private List<ReportImportRs> setResultSetInfo(Element[] elementResultSet) {
		if (elementResultSet == null)
			return null;
		List<ReportImportRs> listImportRs = new ArrayList<ReportImportRs>();
		ReportImportRs reportImportRs = null;
		for (int i = 0; i < elementResultSet.length; i++) {
			Element[] elementFieldValue = XmlParser.getChildElements(
					elementResultSet[i], ParserReportConst.STR_FIELDVALUE);
			reportImportRs = new ReportImportRs();
			List<ReportImportFieldValue> listFieldValue = setFieldValueInfo(elementFieldValue);
			reportImportRs.setListFieldValue(listFieldValue);
			listImportRs.add(reportImportRs);
		}
		return listImportRs;
	}
	
	/**
	 * Pairs the fieldName and value attributes of each fieldValue element; the value goes through
	 * setSafeValue on the field object.
	 */
	private List<ReportImportFieldValue> setFieldValueInfo(Element[] elementFieldValue) {
		if (elementFieldValue == null)
			return null;
		List<ReportImportFieldValue> listFieldValue = new ArrayList<ReportImportFieldValue>();
		ReportImportFieldValue reportImportFieldValue = null;
		for (int i = 0; i < elementFieldValue.length; i++) {
			reportImportFieldValue = new ReportImportFieldValue();
			String strFieldName = XmlParser.getElementAttrValueByAttrName(
					elementFieldValue[i], ParserReportConst.STR_FIELDNAME);
			String strValue = XmlParser.getElementAttrValueByAttrName(
					elementFieldValue[i], ParserReportConst.STR_VALUE);
			reportImportFieldValue.setStrFieldName(strFieldName);
			reportImportFieldValue.setSafeValue(strValue);
			listFieldValue.add(reportImportFieldValue);
		}
		return listFieldValue;
	}
	
	/**
	 * Delegates to the private wrapper, so the argument is returned on success and null on
	 * failure.
	 */
	@Override
	public ReportFileInfoMgr getReportFileInfoMgr(String strPath, ReportFileInfoMgr reportFileInfoMgr) {
		reportFileInfoMgr = this.getReportInfoMgr(strPath, reportFileInfoMgr);
		return reportFileInfoMgr;
	}
	


}
