/*
 * Builds one report XML in stages through shared static state. startBuildXml creates a fresh
 * document whose "app" root carries the report's basic attributes. addResultSetToXml and
 * buildSqlSentence then append data under that root any number of times. endBuildXml writes the
 * document and records its path on the client info. Because the builder and root are static, the
 * calls must come in that order with one report at a time, and an add call before startBuildXml
 * fails on the null builder.
 */
package com.welvitix.uploadreport.manager.xml.buildxml;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.common.DesUtil;
import com.welvitix.uploadreport.common.Tools;
import com.welvitix.uploadreport.common.XmlBuilder;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.manager.ManagerUtil;
import com.welvitix.uploadreport.manager.model.TableFieldValue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

public class BuildReportXml {

	private static XmlBuilder xmlBuilder = null;
	
	private static Element rootElementApp = null;
	
	public static boolean startBuildXml(CommonBasicInfo commonBasicInfo) {
		if (commonBasicInfo == null) {
			return false;
		}
		
		// reportTime is set first because buildAppInfo reads it back for the reportTime attribute.
		commonBasicInfo.setReportTime(Tools.getDateLongToString(System.currentTimeMillis()));
		
		// Each start replaces the previous builder and root, dropping any document that was not
		// yet written.
		xmlBuilder = new XmlBuilder();
		xmlBuilder.createDocument();
		
		rootElementApp  = xmlBuilder.createRootElement("app");
		
		buildAppInfo(commonBasicInfo);
		
		return true;
	}
	
	/**
	 * 解密报表XML文件
	 * @return
	 */
	private static boolean deReportXml(String strXmlPath) {
		// Decrypts the file at strXmlPath plus ".vh" into strXmlPath itself, so "a.xml.vh" becomes
		// "a.xml".
		DesUtil desUtil = new DesUtil("CHANGEME");
		File fileOutXml = new File(strXmlPath);
		File fileInXml = new File(strXmlPath + ".vh");
		return desUtil.decrypt(fileInXml, fileOutXml);
	}
	
	/**
	 * 给Xml添加ResultSet
	 * @param listObject
	 * @param strTableName
	 */
	public static boolean addResultSetToXml(List<Object> listObject, String strTableName) {
		if (listObject == null || strTableName == null || strTableName.length() == 0) {
			return false;
		}
		
		// Each call adds its own resultSets element, so several tables end up as sibling
		// resultSets under app.
		Element resultSetsElement = xmlBuilder.addElement(rootElementApp, "resultSets");
		buildResultSetsInfo(resultSetsElement, strTableName);
		
		return buildResultSetInfo(listObject, resultSetsElement);
	}

	public static boolean endBuildXml(CltReportBasicInfoClient baseInfo) {
		//获取报表信息
		CommonBasicInfo commonBasicInfo = baseInfo.getCommonBasicInfo();
		
		
		// The output path comes from genFileXmlName; if the write throws IOException the path is
		// not recorded and false is returned.
		String strXmlPath = ManagerUtil.genFileXmlName(commonBasicInfo);
		try {
			xmlBuilder.write2(strXmlPath);
			baseInfo.addReportXmlName(strXmlPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 构建ResultSet
	 * @param listObject
	 * @param resultSetsElement
	 */
	private static boolean buildResultSetInfo(List<Object> listObject, Element resultSetsElement) {
		Element resultSetElement = null;
		
		try {
			for (int i = 0; i < listObject.size(); i++) {
				resultSetElement = xmlBuilder.addElement(resultSetsElement, "resultSet");
				
				// Every item must itself be a list of TableFieldValue. Any other item raises a
				// ClassCastException inside the try, which returns false and leaves the resultSet
				// elements already added in the document.
				@SuppressWarnings("unchecked")
				List<TableFieldValue> listFieldValus = (List<TableFieldValue>) listObject.get(i);
				
				buildFieldValueInfo(listFieldValus, resultSetElement);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 构建fieldValue
	 * @param listFieldValus
	 * @param resultSetElement
	 */
	private static boolean buildFieldValueInfo(List<TableFieldValue> listFieldValus, Element resultSetElement) {
		// A null inner list just leaves its resultSet element empty; the caller's loop carries on
		// regardless.
		if (listFieldValus == null) {
			return false;
		}
		
		Element fieldValueElement = null;
		if (listFieldValus.size() != 0) {
			TableFieldValue tableFieldValue = null;
			for (int i = 0; i < listFieldValus.size(); i++) {
				tableFieldValue = listFieldValus.get(i);
				Object objFieldValue = tableFieldValue.getObjValue();
				// Null and the empty string are both written as the text "null", so a blank field
				// gives value="null"; other values use toString().
				if (objFieldValue == null || objFieldValue.equals("")) {
					objFieldValue = "null";
				}
				fieldValueElement = xmlBuilder.addElement(resultSetElement, "fieldValue");
				xmlBuilder.addAttribute(fieldValueElement, "fieldName", tableFieldValue.getStrField());
				xmlBuilder.addAttribute(fieldValueElement, "value", objFieldValue.toString());
			}
		}
		
		return true;
	}
	
	/**
	 * 构建resultSets 存放模块详细信息
	 * @param resultSetsElement
	 * @param strTableName
	 */
	private static void buildResultSetsInfo(Element resultSetsElement, String strTableName) {
		xmlBuilder.addAttribute(resultSetsElement, "tableName", strTableName);
		// desc repeats the table name.
		xmlBuilder.addAttribute(resultSetsElement, "desc", strTableName);
	}

	
	/**
	 * 构建app 存放报表基础信息
	 * @param commonBasicInfo
	 */
	private static void buildAppInfo(CommonBasicInfo commonBasicInfo) {
		xmlBuilder.addAttribute(rootElementApp, "reportUnit", commonBasicInfo.getReportUnit());
		xmlBuilder.addAttribute(rootElementApp, "reportPerson", commonBasicInfo.getReportPerson());
		xmlBuilder.addAttribute(rootElementApp, "reportUploadData", commonBasicInfo.getReportUploadYear() + commonBasicInfo.getReportUploadMonth());
		xmlBuilder.addAttribute(rootElementApp, "reportTime", commonBasicInfo.getReportTime());
		xmlBuilder.addAttribute(rootElementApp, "reportUnitId", commonBasicInfo.getReportUnitId());
		// Records whatever key commonBasicInfo holds when the build starts.
		xmlBuilder.addAttribute(rootElementApp, "key", commonBasicInfo.getKey());
	}
	
	/**
	 * 创建仅仅用来产生SQL标记的XML
	 * @param listSql
	 */
	public static boolean buildSqlSentence(List<String> listSql) {
		if (listSql == null) {
			return false;
		}
		
		// An empty list still adds an empty sql element.
		Element sqlElement = xmlBuilder.addElement(rootElementApp, "sql");
		Element sqlSentence = null;
		for (int i = 0; i < listSql.size(); i++) {
			sqlSentence = xmlBuilder.addElement(sqlElement, "sqlSentence");
			xmlBuilder.addAttribute(sqlSentence, "value", listSql.get(i));
		}
		
		return true;
	}
}
