/*
 * Gathers the settings shared by report generation and upload. Four mutable working paths are
 * built from the web application's WEB-INF path when the class loads. Fixed paths come from the
 * client properties. The class also holds the upload status codes, file name parts and extensions,
 * the module keys with their labels, and the budget type flags with their table names. Code that
 * reads the mutable paths sees whatever value a setter last stored, because the static fields are
 * shared by every caller in the JVM.
 */
package com.welvitix.uploadreport.common.report;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.uploadreport.client.util.SaClientProperties;

public class ReportCommonConst {
    /**
     * Built from the WEB-INF path with a trailing backslash, so callers can append a file name
     * directly; the separator is Windows-style. ReportServlet sets them again before each
     * generation through the setters below.
     */
    public static String REPORT_GEN_PATH = ActionServlet.getWebInfPath() + "reportgenpath" + "\\";           //生成xml的文件路径
    public static String REPORT_GEN_ZIP  = ActionServlet.getWebInfPath() + "zipgenpath" + "\\";              //生成zip的文件路径
    public static String REPORT_NEED_ZIP = ActionServlet.getWebInfPath() + "reportneedzip" + "\\";          //需要生成zip路径
    /**
     * This is the bare WEB-INF path with no trailing separator, unlike the three paths above.
     */
    public static String WEB_ROOT_PATH   = ActionServlet.getWebInfPath();                                    //web根路径

    /**
     * These come from the properties file and are final, so unlike the fields above they cannot be
     * changed at run time.
     */
    public static final String REPORT_GEN_PATH1 = SaClientProperties.getProperty("reportGenPath");                  //生成xml的文件路径
    public static final String REPORT_GEN_ZIP1  = SaClientProperties.getProperty("zipGenPath");                     //生成zip的文件路径
    public static final String REPORT_NEED_ZIP1 = SaClientProperties.getProperty("reportNeedZip");                  //需要生成zip路径

    /**
     * ParserSqlFileXml resolves this property into the path of the index file that lists every SQL
     * configuration file.
     */
    public static final String SQL_FILE         = SaClientProperties.getProperty("sqlfile");

    //上传状态
    public static final int STATE_UPLOAD_LOADERR        = 1;           //上传状态：加载配置文件发生错误
    /**
     * Each failure stage has its own code from 1 to 8, and 0 means success, so the caller can tell
     * which step stopped an upload.
     */
    public static final int STATE_UPLOAD_NOXML          = 2;           //给出上传的子系统没有生成xml文件
    public static final int STATE_UPLOAD_NOFINDXML      = 3;           //不能找到要生成的xml文件
    public static final int STATE_UPLOAD_NOVALIDATEXML  = 4;           //xml文件不符合校验要求
    public static final int STATE_UPLOAD_GENZIP         = 5;           //生成zip包时出现异常
    public static final int STATE_UPLOAD_MQ_MSG         = 6;           //mq传输发生了异常
    public static final int STATE_UPLOAD_DEL_ZIP        = 7;           //删除发送成功的zip包时，出现了异常
    public static final int STATE_ERROR_LOG             = 8;           //日志表操作异常
    /**
     * Zero is the only success value. Any non-zero value means the upload stopped.
     */
    public static final int STATE_UPLOAD_OK             = 0;           //执行成功

    /**
     * Same value as ReportZipConst.STR_INFO.
     */
    public static final String INFO_XML                 = "info.xml";
    /**
     * Extensions include the leading dot, so they are appended straight to a base name, as in name
     * + STR_ZIP.
     */
    public static final String STR_ZIP                  = ".zip";
    public static final String STR_XML                  = ".xml";
    public static final String STR_VH                   = ".vh";
    public static final String STR_DE_PWS               = "vhReport";

    //采集子系统定义
    public static final String MODULE_WAGE                  = "wage";
    public static final String MODULE_EQUI                  = "equi";
    public static final String MODULE_BUDGET                = "budget";
    public static final String MODULE_LEECHDOM              = "leechdom";
    public static final String MODULE_MATERIAL              = "material";
    public static final String MODULE_ACCT                  = "acct";

    /**
     * This key and its label exist only here and not in CommonReportConst.
     */
    public static final String MODULE_REPORT                = "acctRep";

    public static final String MODULE_WAGE_C                = "工资";
    public static final String MODULE_EQUI_C                = "固定资产";
    public static final String MODULE_BUDGET_C              = "预算";
    public static final String MODULE_LEECHDOM_C            = "药品";
    public static final String MODULE_MATERIAL_C            = "物资";
    public static final String MODULE_ACCT_C                = "会计";

    public static final String MODULE_REPORT_C              = "报表备份";

    /**
     * The flags 1 to 6 follow the same order as the BUDGET_TABLE_* names below, so flag 3 goes
     * with BUDG_ADJUSTMENT.
     */
    public static final int BUDGET_TYPEFLAG_BUDG_YEAR_START         = 1;
    public static final int BUDGET_TYPEFLAG_BUDG_ITEM_YEAR_START    = 2;
    public static final int BUDGET_TYPEFLAG_BUDG_ADJUSTMENT         = 3;
    public static final int BUDGET_TYPEFLAG_BUDG_ITEM_ADJUSTMENT    = 4;
    public static final int BUDGET_TYPEFLAG_BUDG_PERFORM            = 5;
    public static final int BUDGET_TYPEFLAG_BUDG_ITEM_PERFORM       = 6;

    /**
     * These values are table names, so they have to match the database table identifiers exactly.
     */
    public static final String BUDGET_TABLE_BUDG_YEAR_START         = "BUDG_YEAR_START";                //年度预算（预算建立-预算编制录入）
    public static final String BUDGET_TABLE_BUDG_ITEM_YEAR_START    = "BUDG_ITEM_YEAR_START";           //明细预算（预算建立-预算编制录入）
    public static final String BUDGET_TABLE_BUDG_ADJUSTMENT         = "BUDG_ADJUSTMENT";                //项目(科目)预算调剂
    public static final String BUDGET_TABLE_BUDG_ITEM_ADJUSTMENT    = "BUDG_ITEM_ADJUSTMENT";           //明细预算调剂
    public static final String BUDGET_TABLE_BUDG_PERFORM            = "BUDG_PERFORM";                   //项目(科目)预算执行
    public static final String BUDGET_TABLE_BUDG_ITEM_PERFORM       = "BUDG_ITEM_PERFORM";              //明细预算执行

    /**
     * The setters are plain assignments with no synchronization or validation. A caller that wants
     * to append file names has to pass its own trailing separator.
     */
    public static void setWEB_ROOT_PATH(String strWebRootPath) {
        WEB_ROOT_PATH = strWebRootPath;
    }

    public static void setREPORT_GEN_PATH(String strReportGenPath) {
        REPORT_GEN_PATH = strReportGenPath;
    }

    public static void setREPORT_GEN_ZIP(String strReportGenZip) {
        REPORT_GEN_ZIP = strReportGenZip;
    }

    public static void setREPORT_NEED_ZIP(String strReportNeedZip) {
        REPORT_NEED_ZIP = strReportNeedZip;
    }
}
