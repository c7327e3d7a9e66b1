/*
 * Builds one shared CommonTableMgr on first request from the XML file named by the
 * "interboroughTable" client property. getCommonTableMgr drives the parse. It walks app elements,
 * then the tables under each app's tables element, then each table's field children, creating
 * model objects through the manager's factory methods. The app list is stored in the manager only
 * after the whole tree is read. A missing property or any exception leaves the cached manager
 * null, so the next call tries again.
 */
package com.welvitix.uploadreport.common.model.xmlparser;

import com.welvitix.uploadreport.client.util.SaClientProperties;
import com.welvitix.uploadreport.common.XmlParser;
import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonField;
import com.welvitix.uploadreport.common.model.xml.CommonTable;

import java.util.List;

import org.w3c.dom.Element;

public class ParserCommonXmlImpl {

	/**
	 * Cached manager shared by all callers; it is set to null again whenever loading fails.
	 */
	private static CommonTableMgr commonTableMgr = null;
	/**
	 * Private so the class is used only through its static methods.
	 */
	private  ParserCommonXmlImpl()
	{
		
	}
	
	/**
	 * 解析XML文件
	 * @param strXmlPath
	 * @param commonTableMgr
	 * @return
	 */
	private static boolean ParserXml(String strXmlPath,CommonTableMgr commonTableMgr)
	{
		// A null manager fails before the file is opened.
		if(commonTableMgr == null)
		{
			return false;
		}
		try
		{
			XmlParser parser = new XmlParser(strXmlPath);			
			List<CommonApp> listCommonApp = commonTableMgr.initListCommonApp();
			
			Element elementRoot = parser.getRootElement();
			Element[] elementApp = XmlParser.getChildElements(elementRoot, ParserXmlConst.STR_APP);
			// Fills and returns the same list, or returns null when there are no app elements;
			// that null is then stored as the manager's app list.
			listCommonApp =setCommonAppInfo(elementApp,listCommonApp,commonTableMgr);		
			commonTableMgr.setListApp(listCommonApp);			
		}
		catch (Exception e) 
		{
			// Any exception raised while parsing, including a number attribute that cannot be
			// parsed, is printed and reported as failure.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 设置应用对象属性信息
	 * @param elementApps
	 * @param listCommonApp
	 * @param commonTableMgr
	 * @return
	 */
	private static List<CommonApp> setCommonAppInfo(Element[] elementApps,List<CommonApp> listCommonApp,CommonTableMgr commonTableMgr)
	{
		if(elementApps == null)
		{
			return null;
		}
		CommonApp commonApp = null;
		for(int i=0;i<elementApps.length;i++)
		{
			commonApp = commonTableMgr.initCommonApp();
			// This key is what CommonTableMgr.getCommonAppFromKey later matches without regard to
			// case.
			String strAppKey = XmlParser.getElementAttrValueByAttrName(elementApps[i], ParserXmlConst.STR_KEY);
			commonApp.setStrAppKey(strAppKey);
			Element elementTables[] = getElementTables(elementApps[i]);
			
			List<CommonTable> listTable = commonTableMgr.initListCommonTable();
			listTable =  setCommonTableInfo(elementTables,listTable,commonTableMgr);
			
			commonApp.setListTable(listTable);
			listCommonApp.add(commonApp);
		}
		return listCommonApp;
	}
	
	
	/**
	 * 获取app下table节点
	 * @param elementApp
	 * @return
	 */
	private static Element[] getElementTables(Element elementApp)
	{
		if(elementApp == null)
		{
			return null;
		}
		// Tables are read from a wrapper child element of the app, not directly from the app
		// element.
		Element elementTagTables = XmlParser.getChildElement(elementApp, ParserXmlConst.STR_TAG_TABLES);
		Element elementTables[] = XmlParser.getChildElements(elementTagTables, ParserXmlConst.STR_TABLE);
		return elementTables;
	}
	
	
	
	private static List<CommonTable> setCommonTableInfo(Element[] elementTables,List<CommonTable> listTable,CommonTableMgr commonTableMgr)
	{
		// With no table elements the app's table list becomes null instead of empty.
		if(elementTables == null)
		{
			return null;
		}
		CommonTable commonTable = null;
		for(int i=0;i<elementTables.length;i++)
		{
			commonTable = commonTableMgr.initCommonTable();
			
			String strTableName = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.STR_TABLENAME);
			String strTableDesc = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.STR_DESC);
			String strInfoType = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.STR_TABLE_ISTYPEINFO);
			String strSorter = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.STR_TABLESORTER);
			String strIsDel = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.STR_TABLEISDEL);
			String strCancel = XmlParser.getElementAttrValueByAttrName(elementTables[i], ParserXmlConst.IS_CANCEL);
			// A missing delete flag or cancel flag defaults to DEL_NO so the parseInt calls below
			// get a value.
			if(strIsDel == null)
			{
				strIsDel = ParserXmlConst.DEL_NO;
			}
			
			if(strCancel == null)
			{
				strCancel = ParserXmlConst.DEL_NO;
			}
			
			// Delete keys are read only when the delete flag equals DEL_YES; otherwise the array
			// stays null.
			String arrDelPk[] = null;
			if(strIsDel.equals(ParserXmlConst.DEL_YES))
			{
				arrDelPk = genDelPk(elementTables[i]);
			}
			
			commonTable.setStrTableName(strTableName);
			commonTable.setStrDesc(strTableDesc);
			// Info type and sorter have no default, so a missing or non-numeric attribute makes
			// parseInt throw and the whole parse fail.
			commonTable.setNInfoType(Integer.parseInt(strInfoType));
			commonTable.setNSorter(Integer.parseInt(strSorter));
			commonTable.setNIsDel(Integer.parseInt(strIsDel));
			commonTable.setArrDelPk(arrDelPk);
			commonTable.setIsCancel(Integer.parseInt(strCancel));
			// The table is added before its fields are attached; the list holds the same object,
			// so the fields set below still show up through it.
			listTable.add(commonTable);
			
			
			Element elementFields = XmlParser.getChildElement(elementTables[i], ParserXmlConst.STR_FIELDS);
			Element[] elementField = getElementFieldsChild(elementFields);
			List<CommonField> listField = commonTableMgr.initListCommonField();
			listField = setCommonFieldInfo(elementField,listField,commonTableMgr);
			commonTable.setListFields(listField);
		}		
		return listTable;
	}
	
	
	/**
	 * 生成删除主键
	 * @param elementTable
	 * @return
	 */
	private static String[] genDelPk(Element elementTable)
	{
		String strDelPk = XmlParser.getElementAttrValueByAttrName(elementTable, ParserXmlConst.STR_TABLE_DELPK);	
		// When the delete flag is DEL_YES this attribute is required, since a null value here
		// throws and fails the parse.
		return strDelPk.split(ParserXmlConst.SPLIT_COMMA);
	}
	
	
	
	/**
	 * 获取field的子节点
	 * @param elementFields
	 * @return
	 */
	private static Element[] getElementFieldsChild(Element elementFields)
	{
		if(elementFields == null)
		{
			return null;
		}
		// Takes every child element whatever its tag, so each one becomes a field.
		return XmlParser.getChildElements(elementFields);
	}
	
	
	
	private static List<CommonField> setCommonFieldInfo(Element[] elementField,List<CommonField> listField,CommonTableMgr commonTableMgr)
	{
		if(elementField == null)
		{
			return null;
		}
		// An empty field list is treated like a missing one and gives null.
		if(elementField.length == 0)
		{
			return null;
		}
		CommonField commonField = null;
		for(int i=0;i<elementField.length;i++)
		{
			commonField = commonTableMgr.initCommonField();
			String strFieldName = XmlParser.getElementAttrValueByAttrName(elementField[i], ParserXmlConst.STR_FIELD_NAME);
			String strFieldType = XmlParser.getElementAttrValueByAttrName(elementField[i], ParserXmlConst.STR_FIELD_TYPE);
			String strFieldDesc = XmlParser.getElementAttrValueByAttrName(elementField[i], ParserXmlConst.STR_FIELD_DESC);
			
			commonField.setStrFieldName(strFieldName);
			commonField.setStrType(strFieldType);
			commonField.setStrDesc(strFieldDesc);
			listField.add(commonField);
		}
		return listField;
	}

	/**
	 * Synchronized so that concurrent first calls parse the file only once and other callers wait
	 * for the result.
	 */
	public static synchronized CommonTableMgr getCommonTableMgr()
	{
		if(commonTableMgr == null)
		{
			// Assigned before parsing and reset to null on either failure path, so a failed load
			// is never cached and the next call retries.
			commonTableMgr = new CommonTableMgr();
			String strPath = SaClientProperties.getProperty("interboroughTable");
			if(strPath == null)
			{
				commonTableMgr = null;
				return null;
			}
			if(!ParserXml(strPath,commonTableMgr))
			{
				commonTableMgr = null;
				return null;
			}
		}
		return commonTableMgr;
	}
}
