/*
 * Holds the XML element and attribute names the report parser looks up: the root element carries
 * the report header attributes, the sql and resultSets children carry statements and table rows,
 * and each fieldValue element carries a field name and a value.
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

public class ParserReportConst {

	public static final String STR_APP				= "app";
	public static final String STR_REPORT_UNIT 		= "reportUnit";
	public static final String STR_REPORT_PERSON 	= "reportPerson";
	public static final String STR_REPORT_TIME 		= "reportTime";
	public static final String STR_REPORT_UPLOAD_DATA = "reportUploadData";
	
	/**
	 * STR_VALUE names the attribute read from both sqlSentence and fieldValue elements, and
	 * STR_TABLE_DESC and PRO_DESC share the same text.
	 */
	public static final String STR_REPORT_UNIT_ID   = "reportUnitId";
	public static final String STR_KEY				= "key"; 
	public static final String STR_RESULTSETS 	    = "resultSets";
	public static final String STR_TABLE_NAME 		= "tableName";
    public static final String STR_TABLE_DESC 		= "desc";
	/**
	 * resultSets elements nest resultSet elements, which nest fieldValue elements, giving table,
	 * row and field levels.
	 */
	public static final String STR_RESULTSET 		= "resultSet";
	public static final String STR_FIELDVALUE 		= "fieldValue";
	public static final String STR_FIELDNAME 		= "fieldName";
	public static final String STR_VALUE 		    = "value";
	public static final String STR_SQL 				= "sql";
	public static final String STR_SQLSENTENCE 		= "sqlSentence";
	public static final String STR_SQL_PKVALUE		= "delPkValue";
	
	public static final String PRO_UPLOADTYPE		= "isUploadType";
	public static final String PRO_MOUDULE			= "moudle";
	public static final String PRO_DESC				= "desc";
	public static final String PRO_SORT				= "sort";
	public static final String PRO_STATICSQL		= "staticSql";
	public static final String PRO_PROCEDURE		= "procedure";
	public static final String PRO_PARAMETER		= "parameter";
	public static final String PRO_TYPE				= "type";
	public static final String PRO_VALUE			= "value";
	
	public static final String PRO_SQL_CONFIG = "sql-config";
}
