/*
 * Searches the parsed app list for a field of a named table, matching table and field names
 * without regard to case. The public method runs the two private helpers in turn, once for every
 * app.
 */
package com.welvitix.uploadreport.common.model.xmlparser;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonField;
import com.welvitix.uploadreport.common.model.xml.CommonTable;

import java.util.List;

/**
 * 比较用户上报与组报定义差异数据
 */
public class CommonTableMath {

	/**
	 * 获取指定表一个字段
	 * @param listApp
	 * @param strTableName
	 * @param strFieldName
	 * @return
	 */
	public static CommonField getOneTableOneField(List<CommonApp> listApp,String strTableName,String strFieldName)
	{
		if(listApp == null)
		{
			return null;
		}
		CommonField commonField = null;
		// Every app must contain both the table and the field: the first app that lacks either
		// ends the search with null, and when all of them have it, the field from the last app is
		// returned.
		for(int i=0;i<listApp.size();i++)
		{
			List<CommonTable> listTable = listApp.get(i).getListTable();
			CommonTable commonTable = getFindedTable(strTableName,listTable);
			if(commonTable == null)
			{
				return null;
			}			
			commonField = getFindedField(strFieldName,commonTable);
			if(commonField == null)
			{
				return null;
			}
		}
		return commonField;
	}
	
	
	private static CommonTable getFindedTable(String strTableName,List<CommonTable> listTable)
	{
		for(int i=0;i<listTable.size();i++)
		{
			CommonTable commonTable = listTable.get(i);
			if(strTableName.equalsIgnoreCase(commonTable.getStrTableName()))
			{
				return commonTable;
			}
		}
		return null;
	}
	
	private static CommonField getFindedField(String strFieldName,CommonTable commonTable)
	{
		List<CommonField> listField = commonTable.getListFields();
		// A null field list, which the parser leaves on tables with no field elements, counts as
		// no match, and so does an empty one.
		if(listField == null)
		{
			return null;
		}
		if(listField.size() == 0)
		{
			return null;
		}
		for(int i=0;i<listField.size();i++)
		{
			CommonField commonField = listField.get(i);
			if(strFieldName.equalsIgnoreCase(commonField.getStrFieldName()))
			{
				return commonField;
			}
		}
		return null;
	}
}
