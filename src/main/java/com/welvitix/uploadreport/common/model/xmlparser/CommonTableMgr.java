/*
 * Holds the list of apps that ParserCommonXmlImpl builds from XML and installs through setListApp.
 * Apps are looked up by key without regard to case. Factory methods create the model objects and
 * lists that the parser fills in. A static helper orders a table list by each table's sorter
 * value.
 */
package com.welvitix.uploadreport.common.model.xmlparser;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.common.model.xml.CommonField;
import com.welvitix.uploadreport.common.model.xml.CommonTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description 管理类
 */
public class CommonTableMgr {
	/**
	 * Null until setListApp is called; getCommonAppFromKey reads it directly, so it must be set
	 * before any lookup.
	 */
	private List<CommonApp> listApp;
	
	public CommonField getOneTableOneField(String strTableName,String strFieldName)
	{
		return CommonTableMath.getOneTableOneField(listApp, strTableName, strFieldName);
	}
	
	
	/**
	 * Returns the first app whose key matches ignoring case, e.g. "ABC" finds an app keyed "abc";
	 * a null key or no match gives null.
	 */
	public CommonApp getCommonAppFromKey(String strKey)
	{
		if(strKey == null)
		{
			return null;
		}
		for(int i=0;i<listApp.size();i++)
		{
			if(listApp.get(i).getStrAppKey().equalsIgnoreCase(strKey))
			{
				return listApp.get(i);
			}
		}		
		return null;
	}

	public CommonApp initCommonApp()
	{
		return new CommonApp();
	}
	
	public CommonField initCommonField()
	{
		return new CommonField();
	}
	
	public CommonTable initCommonTable()
	{
		return new CommonTable();
	}
	
	public List<CommonTable> initListCommonTable()
	{
		return new ArrayList<CommonTable>();
	}
	
	
	public List<CommonField> initListCommonField()
	{
		return new ArrayList<CommonField>();
	}
	
	
	public List<CommonApp> initListCommonApp()
	{
		return new ArrayList<CommonApp>();
	}


	public List<CommonApp> getListApp() {
		return listApp;
	}


	public void setListApp(List<CommonApp> listApp) {
		this.listApp = listApp;
	}
	
	
	
	/**
	 * Copies every table's sorter value into an array and sorts it ascending, e.g. tables with
	 * sorters 3, 1, 3 give [1, 3, 3].
	 */
	private static int[] getCommtableSorter(List<CommonTable> sourceListCommonTable )
	{
		int i;
		CommonTable commonTable = null;
		int arrSorter[] = new int[sourceListCommonTable.size()];
		for(i=0;i<sourceListCommonTable.size();i++)
		{
			commonTable = sourceListCommonTable.get(i);
			arrSorter[i] = commonTable.getNSorter();
		}
		Arrays.sort(arrSorter);
		return arrSorter;
	}
	
	/**
	 * 
	 * @param sourceListCommonTable 待排序的表集合
	 * @return
	 */
	public static List<CommonTable> sortCommTableByTableSorter(List<CommonTable> sourceListCommonTable)
	{

		int i ;
		List<CommonTable> dstListCommonTable = new ArrayList<CommonTable>();
		CommonTable commonTable = null;
		// Each sorted value is mapped back to the first not yet taken table carrying it, so
		// tables sharing a sorter keep their original order.
		int arrSorter[] = getCommtableSorter(sourceListCommonTable);
		// Works on a copy so the caller's list is untouched; removing each taken table lets a
		// repeated sorter value map to the next table that carries it, e.g. A(3), B(1), C(3) come
		// out as B, A, C.
		List<CommonTable> remainListCommonTable = new ArrayList<CommonTable>(sourceListCommonTable);
		for(i=0;i<arrSorter.length;i++)
		{
			commonTable = getSortCommonTableByArrSorter(arrSorter[i],remainListCommonTable);
			// If a sorter value finds no remaining table, the whole sort returns null instead of a
			// partial list.
			if(commonTable == null)
			{
				return null;
			}
			remainListCommonTable.remove(commonTable);
			dstListCommonTable.add(commonTable);
		}
		return dstListCommonTable;
	}
	
	
	/**
	 * 根据排序的次序取指定的表
	 * @param nSorter
	 * @param sourceListCommonTable
	 * @return
	 */
	private static CommonTable getSortCommonTableByArrSorter(int nSorter,List<CommonTable> sourceListCommonTable)
	{
		// Linear scan that returns the first table whose sorter equals nSorter, or null when none
		// does.
		CommonTable commonTable = null;
		for(int i=0;i<sourceListCommonTable.size();i++)
		{
			commonTable = sourceListCommonTable.get(i);
			if(nSorter == commonTable.getNSorter())
			{
				return commonTable;
			}
		}
		return null;
	}
}
