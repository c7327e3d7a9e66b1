/*
 * Names the XML elements and attributes read from the SQL index file and from each SQL
 * configuration file. It also holds the default upload type and the path separator.
 */
package com.welvitix.uploadreport.common.xml.sqlxml;

public class CommonSqlFileConst {
    public static final String XML_SQL_FILES                    = "sql-files"; 				//定义根节点名称
    /**
     * The index file's sql-file elements each carry a name attribute that points to one
     * configuration file.
     */
    public static final String XML_SQL_FILE                     = "sql-file";
    public static final String XML_SQL_NAME                     = "name";

    public static final String XML_SQL_CONFIG                   = "sql-config";
    public static final String XML_SQL                          = "sql";
    public static final String XML_TABLE_NAME                   = "tableName";
    public static final String XML_DESC                         = "desc";
    public static final String XML_ISUPLOADTYPE                 = "isUploadType";

    /**
     * This string is applied when isUploadType is missing and then parsed to the int 0.
     */
    public static final String XML_UPLOAD_TYPE_DEFAULT          = "0";

    /**
     * The file name of a configuration file is taken after the last occurrence of this separator.
     */
    public static final String SEPARATOR                        = "/";
}
