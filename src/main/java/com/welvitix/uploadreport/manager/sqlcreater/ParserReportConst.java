package com.welvitix.uploadreport.manager.sqlcreater;

/**
 * 
 * ParserReportConst 
 * 功能:参数
 */
public class ParserReportConst {
	
	
	/**
	 * app element,标志位
	 */

	public final static String STR_APP = "app";
	
	/**
	 * 单位
	 */
	public final static String STR_REPORT_UNIT = "reportUnit";
	
	/**
	 * 报表填报人
	 */
	public final  static String STR_REPORT_PERSON = "reportPerson";
	
	/**
	 * 报表填报日期
	 */
	public final static String STR_REPORT_TIME = "reportTime";
	
	/**
	 * 报表所属年月
	 */
	public final static String STR_REPORT_UPLOAD_DATA = "reportUploadData";
	
	/**
	 * 报表单位ID
	 */
	public final static String STR_REPORT_UNIT_ID= "reportUnitId";
	
	/**
	 * 数据关键字
	 */
	public final static String STR_KEY= "key";
	
	
	
	
	
	/**
	 * rs集合结果, 标志位
	 */
	public final static  String STR_RESULTSETS= "resultSets";
	
	/**
	 * table name
	 */
	public final  static String STR_TABLE_NAME = "tableName";
	
	/**
	 * table描述
	 */
	public final  static String STR_TABLE_DESC = "desc";
	
	
	
	
	/**
	 * rs element 标志位
	 */
	public final  static String STR_RESULTSET ="resultSet";
	
	
	
	
	/**
	 * fildvalue element 标志位
	 */
	
	public  final static String STR_FIELDVALUE = "fieldValue";

	/**
	 * field name 
	 */
	public final static String STR_FIELDNAME = "fieldName";
	
	/**
	 * value的值
	 */
	public final static String STR_VALUE = "value";
	
	/**
	 * SQL节点，标志位
	 */
	public final static String STR_SQL = "sql";
	
	/**
	 * SQL句子
	 */
	public final static String STR_SQLSENTENCE = "sqlSentence";
	
	/**
	 * 累计：删除后再上传的主键field
	 * rs element 标志位
	 */
	public final  static String STR_SQL_PKVALUE ="delPkValue";
	
	
	
	
	
	
	
	/**
	 * sql common element 标志位,是否启用的变量
	 */
	
	public final static String PRO_UPLOADTYPE = "isUploadType";

	/**
	 * sql common moudle 标志位
	 */
	public final static String PRO_MOUDULE = "moudle";
	
	/**
	 * sql common desc 标志位
	 */
	public final static String PRO_DESC = "desc";
	
	
	/**
	 * sql common sort 标志位
	 */
	public final static String PRO_SORT = "sort";
	
	/**
	 * sql common staticSql 标志位
	 */
	public final static String PRO_STATICSQL = "staticSql";
	
	/**
	 * sql common procedure 标志位
	 */
	public final static String PRO_PROCEDURE = "procedure";
	
	/**
	 * sql common parameter 标志位
	 */
	public final static String PRO_PARAMETER = "parameter";
	
	/**
	 * sql common type 标志位
	 */
	public final static String PRO_TYPE = "type";
	
	/**
	 * sql common value 标志位
	 */
	public final static String PRO_VALUE = "value";
	
	/**
	 * sql common sql-config 标志位
	 */
	public final static String PRO_SQL_CONFIG = "sql-config";
	
	
}
