/*
 * Reads an uploaded report XML file into a ReportFileInfoMgr. parserReportXml runs the steps in
 * order. It copies the root app element's header attributes into base info and collects the value
 * attribute of each sqlSentence under the sql child. It then turns each resultSets child into a
 * table entry holding its resultSet rows and their fieldValue name/value pairs. The filled
 * ReportImportInfo is set on the manager only after every step succeeds; any exception is printed
 * and reported as failure, which getReportFileInfoMgr turns into a null result.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.common.XmlParser;
import com.welvitix.uploadreport.manager.model.xml.ReportImportBaseInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportData;
import com.welvitix.uploadreport.manager.model.xml.ReportImportFieldValue;
import com.welvitix.uploadreport.manager.model.xml.ReportImportInfo;
import com.welvitix.uploadreport.manager.model.xml.ReportImportRs;
import com.welvitix.uploadreport.manager.model.xml.ReportImportSqlSentence;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * xml 〉〉 manager<br>
 * 
 */
public class ParserReportXmlImpl implements ParserReportXml{
	
	
	
	/**
	 * 解析xml，返回 manager。
	 * @param strXmlPath 解析文件的路径
	 * @return xml文档的一个试图
	 */
	private ReportFileInfoMgr  getReportInfoMgr( String strXmlPath ,ReportFileInfoMgr reportFileInfoMgr){
		// On success the same manager object is returned, now holding the parsed report; on
		// failure the result is null.
		if(
				parserReportXml(strXmlPath,reportFileInfoMgr)
		){
			return reportFileInfoMgr;
		}
		return null;
	}
	
	/**
	 * 创建xml文档视图
	 * @param strXmlPath 解析文件的路径
	 * @param reportFileInfoMgr xml视图
	 * @return 是否解析成功
	 */
	public boolean parserReportXml(String strXmlPath ,ReportFileInfoMgr reportFileInfoMgr){
		
		// A null manager cannot receive results, so parsing is not attempted.
		if(reportFileInfoMgr==null){
			return false;
		}
		// Any exception from opening or reading the file, or from the steps below, is caught and
		// reported as false.
		try {			
			XmlParser parser = new XmlParser(strXmlPath);
			
			ReportImportInfo reportImportInfo = reportFileInfoMgr.initReportImportInfo();
			//app 节点
			Element elementAppRoot = parser.getRootElement();
			
			// A document without a root element counts as a parse failure.
			if(elementAppRoot==null){
				return false;
			}
			
			//获得app的基本信息
			reportImportInfo  =setAppBaseInfo(elementAppRoot,reportImportInfo,reportFileInfoMgr);
			
			//自定义sql语句
			Element elementSql = null;
			// setSqlInfo accepts a null element and then stores a null sentence list, which
			// InsertSqlProduct treats as having no custom SQL.
			elementSql = XmlParser.getChildElement(elementAppRoot,ParserReportConst.STR_SQL );
			//set sql 语句到视图
			reportImportInfo = setSqlInfo(elementSql,reportImportInfo);
			
			//获得resultSets节点
			Element[] elementResultSets = XmlParser.getChildElements(elementAppRoot,ParserReportConst.STR_RESULTSETS);
			
			List<ReportImportData> listData = setResultSetsInfo(elementResultSets,reportImportInfo);
			
			reportImportInfo.setListImportData(listData);
			// The manager receives the info only here, after all parsing steps have run without
			// throwing.
			reportFileInfoMgr.setReportImportInfo(reportImportInfo);
			return true;
		} catch (Exception e) {
			// Errors are printed, not rethrown; the method then falls through to false.
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 设置自定义sql语句
	 * @param elementSql
	 * @param reportImportInfo
	 * @return
	 */
	private ReportImportInfo setSqlInfo(Element elementSql,ReportImportInfo reportImportInfo){
		
		
		//readport sql list
		ReportImportSqlSentence reportImportSqlSentence = new ReportImportSqlSentence();
		
		// Stays null when there is no sql element, as opposed to an empty list when the element
		// has no sentences.
		List<String> listSql = null;
		
		//从xml获得sql语句
		if(elementSql!=null){
			listSql = new ArrayList<String>();
			
			//sqlSentence节点数组
			Element[] elementSqlSentenceS = XmlParser.getChildElements(elementSql,ParserReportConst.STR_SQLSENTENCE );
			
			Element elementSqlSentence =null;
			for(int i=0;i<elementSqlSentenceS.length;i++){
				elementSqlSentence = elementSqlSentenceS[i];
				
				// Each sentence's text comes from its value attribute and is kept in document
				// order, the order in which InsertSqlProduct appends it.
				String strSql = XmlParser.getElementAttrValueByAttrName(elementSqlSentence,ParserReportConst.STR_VALUE );
				
				listSql.add(strSql);
			}
		
		}
		
		reportImportSqlSentence.setListSql(listSql);
		
		reportImportInfo.setReportImportSqlSentence(reportImportSqlSentence);
		
		return reportImportInfo;
	}
	
	
	/**
	 * 从xml获得基本属性值
	 * @param elementAppRoot
	 * @return reportImportInfo
	 */
	private ReportImportInfo setAppBaseInfo(Element elementAppRoot ,ReportImportInfo reportImportInfo,ReportFileInfoMgr reportFileInfoMgr){
		
		if(elementAppRoot==null){
			return null;
		}

		// Six header attributes are read from the root element: unit, person, upload data, report
		// time, unit id and key.
		String strAppReportUnit = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_REPORT_UNIT);
		String strAppReportPerson = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_REPORT_PERSON);
		String strAppReportUploadData = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_REPORT_UPLOAD_DATA);
		String strAppReportTime = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_REPORT_TIME);
		String strAppReportUnitId = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_REPORT_UNIT_ID);
		//数据关键字
		String strAppReportKey = XmlParser.getElementAttrValueByAttrName(elementAppRoot,ParserReportConst.STR_KEY);

		
		//实例化基本信息类
		ReportImportBaseInfo reportImportBaseInfo =reportFileInfoMgr.initReportImportBaseInfo();										
		reportImportBaseInfo.setStrReportUnit(strAppReportUnit);
		reportImportBaseInfo.setStrReportPerson(strAppReportPerson);
		reportImportBaseInfo.setStrReportUploadData(strAppReportUploadData);
		reportImportBaseInfo.setStrReportTime(strAppReportTime);
		reportImportBaseInfo.setStrReportUnitId(strAppReportUnitId);
		reportImportBaseInfo.setStrKey(strAppReportKey);
		

		//把读取出来的基本信息管理类赋值给reportImportInfo类
		reportImportInfo.setReportImportBaseInfo(reportImportBaseInfo);
		return reportImportInfo;
		
	}
	

	/**
	 * 获得resultSets--base信息
	 * @param elementResultSets
	 * @param reportImportInfo
	 * @return 各个rs的集合
	 */
	private List<ReportImportData> setResultSetsInfo(Element[] elementResultSets,ReportImportInfo reportImportInfo){
		
		// With no resultSets array the data list is null, and it is stored on the report as it is.
		if(elementResultSets==null){
			return null;
		}
		
		List<ReportImportData> listData = new ArrayList<ReportImportData>();
		ReportImportData reportImportData=null;
		
		// Each resultSets element becomes one table entry carrying its tableName and desc
		// attributes.
		for(int i=0;i<elementResultSets.length;i++){
			reportImportData = new ReportImportData();
			
			String strTableName = XmlParser.getElementAttrValueByAttrName(elementResultSets[i],ParserReportConst.STR_TABLE_NAME);
			String strTableDesc = XmlParser.getElementAttrValueByAttrName(elementResultSets[i],ParserReportConst.STR_TABLE_DESC);
			
			reportImportData.setStrTableName(strTableName);
			reportImportData.setStrTableDesc(strTableDesc);
		
			//rs 节点
			Element[] elementResultSet = XmlParser.getChildElements(elementResultSets[i],ParserReportConst.STR_RESULTSET);
			
			//rs集合
			List<ReportImportRs> listImportRs = setResultSetInfo(elementResultSet);
			
			// Rows are attached in document order.
			reportImportData.setListImportRs(listImportRs);
						
			listData.add(reportImportData);
				
			
		}
		
	return listData;
		
		
	}

	private   List<ReportImportRs> setResultSetInfo(Element[] elementResultSet){
		
		if(elementResultSet==null){
			return null;
		}
		
		List<ReportImportRs> listImportRs = new ArrayList<ReportImportRs>();
		
		ReportImportRs reportImportRs = null;

		for(int i=0;i<elementResultSet.length;i++){

			// Each resultSet element becomes one row; its fieldValue children, in document order,
			// become the row's values, which InsertSqlProduct pairs with table fields by position.
			Element[] elementFieldValue = XmlParser.getChildElements(elementResultSet[i],ParserReportConst.STR_FIELDVALUE);
			reportImportRs= new ReportImportRs();
			
			List<ReportImportFieldValue> listFieldValue = setFieldValueInfo(elementFieldValue);
			
			reportImportRs.setListFieldValue(listFieldValue);
			
			listImportRs.add(reportImportRs);
		}
			
		return listImportRs;
		
		}
	
	/**
	 * @param elementFieldValue
	 * @return
	 */
	private List<ReportImportFieldValue> setFieldValueInfo(Element[] elementFieldValue){
		
		// A null array gives a null value list rather than an empty one.
		if(elementFieldValue==null){
			return null;
		}
		
		List<ReportImportFieldValue> listFieldValue = new ArrayList<ReportImportFieldValue>();
		ReportImportFieldValue reportImportFieldValue = null;
		
		for(int i=0;i<elementFieldValue.length;i++){
			reportImportFieldValue = new ReportImportFieldValue() ;
			
			String strFieldName  =XmlParser.getElementAttrValueByAttrName(elementFieldValue[i],ParserReportConst.STR_FIELDNAME);
			
			String strValue =  XmlParser.getElementAttrValueByAttrName(elementFieldValue[i],ParserReportConst.STR_VALUE);
			
			//设置属性值
			reportImportFieldValue.setStrFieldName(strFieldName);
			
			// The fieldName is stored but not used to match columns; the value is stored through
			// setSafeValue.
			reportImportFieldValue.setSafeValue(strValue);
			
			//加入到list
			listFieldValue.add(reportImportFieldValue);
	
			
		}
		
		return listFieldValue;
	}

	/**
	 * Interface entry point that delegates to getReportInfoMgr, so the result is null whenever
	 * parsing fails.
	 */
	@Override
	public ReportFileInfoMgr getReportFileInfoMgr(String strPath, ReportFileInfoMgr reportFileInfoMgr) {
		reportFileInfoMgr = getReportInfoMgr(strPath,reportFileInfoMgr);
		return reportFileInfoMgr;
	}



	}
