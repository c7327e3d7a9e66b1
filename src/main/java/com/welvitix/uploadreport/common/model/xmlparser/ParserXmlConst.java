/*
 * Tag and attribute names read by the table definition parser, plus the comma separator for delete
 * keys and the "0" and "1" flag values.
 */
package com.welvitix.uploadreport.common.model.xmlparser;

public class ParserXmlConst {
	public static final String STR_APP = "app";
	public static final String STR_KEY = "key";
	public static final String STR_TAG_TABLES = "tables";
	public static final String STR_TABLE = "table";
	public static final String STR_TABLENAME = "tableName";
	public static final String STR_TABLE_ISTYPEINFO="isInfoType";
	public static final String STR_TABLESORTER = "sorter";
	public static final String STR_TABLEISDEL = "isDel";
	public static final String STR_DESC = "desc";
	public static final String STR_FIELDS = "fields";
	public static final String STR_FIELD_NAME = "fieldName";
	public static final String STR_FIELD_TYPE = "type";
	/**
	 * Same text as STR_DESC, so tables and fields both read their description from a desc
	 * attribute.
	 */
	public static final String STR_FIELD_DESC = "desc";
	public static final String STR_TABLE_DELPK = "delPk";
	public static final String SPLIT_COMMA = ",";
	public static final String IS_CANCEL = "iscancel";
	/**
	 * Also used as the default for a missing iscancel attribute, not only for isDel.
	 */
	public static final String DEL_NO = "0";
	public static final String DEL_YES = "1";
	
}
