/*
 * Holds the shared constants for report XML generation. These are the names of the related wage
 * tables, the element and attribute names used in the report XML and in returned information, the
 * result codes that genReportXml implementations return, and the status codes for validation,
 * upload and message retrieval. Several groups reuse the same numbers: 0 is WRITE_XML_TYPE_OK,
 * VALIDATE_OK and RETURN_MSG_OK alike, and 3 is both WRITE_XML_TYPE_ERROR and ERROR_UPLOAD. A code
 * can only be read together with the group its caller returns from.
 */
package com.welvitix.uploadreport.manager.report;

/**
 * Contains only static final fields. The WRITE_XML_TYPE_ and KEY_ codes are the values
 * BudgetReportXmlBuilder and DefaultReportXmlBuilder return: 0 for success, 1 to 9 for specific
 * failures, and -1 for an exception caught during building.
 */
public class ReportFunctionConst
{

    /**
     * 需要删除的表，目前为硬编码,这是关联表
     */
    public final static String TABLE_WAGE_N_DATA = "WAGE_N_DATA";

    /**
     * Second of the hard-coded related wage tables, written in upper case like TABLE_WAGE_N_DATA.
     */
    public final static String TABLE_WAGE_FIX_DATA = "WAGE_FIX_DATA";

    /**
     * Third table of the same hard-coded set.
     */
    public final static String TABLE_WAGE_UNSURE_DATA = "WAGE_UNSURE_DATA";

    /**
     * xml string
     */
    public final static String XML_app = "app";

    /**
     * The values from here to XML_value are literal XML names, so changing one changes the name of
     * every element or attribute built from that constant.
     */
    public final static String XML_reportUnit = "reportUnit";

    public final static String XML_reportPerson = "reportPerson";

    public final static String XML_reportUploadData = "reportUploadData";

    public final static String XML_reportTime = "reportTime";

    public final static String XML_reportUnitId = "reportUnitId";

    public final static String XML_key = "key";

    public final static String XML_resultSets = "resultSets";

    public final static String XML_tableName = "tableName";
    
    public final static String XML_desc = "desc";

    public final static String XML_resultSet = "resultSet";

    public final static String XML_fieldValue = "fieldValue";

    public final static String XML_fieldName = "fieldName";

    public final static String XML_value = "value";

    /** 需要产生的sql */
    public final static String XML_SQL = "sql";

    /** 需要删除的主键值 */
    public final static String XML_DELPK = "delPk";

    /** 需要删除的tableName */
    public final static String XML_DELTABLENAME = "delTableName";

    /** 需要删除的运行值 */
    public final static String XML_PK_VALUE = "delPkValue";

    public final static String XML_SQLSENTENCE = "sqlSentence";

    /** 返回信息的 属性值 */
    public final static String VAL_VALIDATE = "validate";

    /**
     * The names from here to VAL_REPORT_ID belong to the returned information described above
     * VAL_VALIDATE. They are camel-case literals, unlike the upper-case table names.
     */
    public final static String VAL_DATADATE = "dataDate";

    public final static String VAL_FILENUMS = "fileNums";

    public final static String VAL_UNITNAME = "unitName";

    public final static String VAL_UNITCODE = "unitCode";

    public final static String VAL_MODULES = "modules";

    public final static String VAL_MODULE = "module";

    public final static String VAL_NAME = "name";

    public final static String VAL_MODULEXML = "moduleXml";

    public final static String VAL_UPLOAD_TIME = "uploadTime";

    public final static String VAL_REPORT_ID = "reportId";

    /**
     * 表示WriteXmlType的值
     */
    public final static int WRITE_XML_TYPE_OK = 0;

    /**
     * 表示 sql配置读取时,发生错误
     */
    public final static int WRITE_XML_TYPE_SQL_CONF_ERROR = 1;

    /**
     * 表示 执行sql时,发生错误
     */
    public final static int WRITE_XML_TYPE_SQL_EXE_ERROR = 2;

    /**
     * 表示 写xml文件时,发生错误
     */
    public final static int WRITE_XML_TYPE_ERROR = 3;

    /**
     * 没有配置sql文件
     */
    public final static int WRITE_XML_TYPE_NOSQLCONF = 4;

    /**
     * 客户端未提供基本信息
     */
    public final static int WRITE_XML_TYPE_NOBASEINFO = 5;

    /**
     * 模块名为空
     */
    public final static int KEY_MODULE_NULL = 6;

    /**
     * 预算模块产生生成sql失败
     */
    public final static int KEY_BUDGET_CREATSQL_ERROR = 7;

    /**
     * 预算模块，找不到table
     */
    public final static int KEY_BUDGET_FINDTABLE_ERROR = 8;

    /**
     * 预算模块，找执行sql时出错
     */
    public final static int KEY_BUDGET_FINDSQL_ERROR = 9;

    /**
     * 未知异常
     */
    public final static int WRITE_XML_TYPE_UNKNOW = -1;

    /**
     * 校验通过
     */
    public final static int VALIDATE_OK = 0;

    /**
     * 校验未通过
     */
    public final static int VALIDATE_FALE = 1;

    /**
     * 上传报表成功
     */
    public final static int UPLOAD_OK = 2;

    /**
     * 处理错误
     */
    public final static int ERROR_UPLOAD = 3;

    /**
     * 拒绝报表(主要是说因为报表还在处理中, 这个过程中, 不能够直接覆盖掉以前的报表)
     */
    public final static int REFUSE_REPORT = 4;

    /**
     * 未知
     */
    public final static int UNKNOWN = 5;

    /**
     * 获取校验信息出错, error code
     */
    public final static int ERROR_GET_RETURN_MSG = -1;

    /**
     * 更新导入日志信息时出错, error code
     */
    public final static int ERROR_UPDATE_LOG = -2;

    /**
     * 获取返回信息正常, ok code
     */
    public final static int RETURN_MSG_OK = 0;

}
