/*
 * Loads the upload and zip handling settings from the client properties once, when the class
 * loads. All the fields are non-final statics, so any code can reassign them for the whole JVM.
 * Numeric settings such as the timer stay strings, and callers have to parse them.
 */
package com.welvitix.uploadreport.common.report;

import com.welvitix.uploadreport.client.util.SaClientProperties;

public class ReportZipConst {
    /**
     * This is a string from the properties file. It is null if the key is absent.
     */
    public static String UPLOAD_THREAD_TIMER        = SaClientProperties.getProperty("uploadTreadTimer");
    public static String DIR_UPLOAD_TEMP            = SaClientProperties.getProperty("uploadTemp");
    public static String DIR_UPLLOAD_PATH           = SaClientProperties.getProperty("uploadPath");
    public static String DIR_UPLOAD_FORMAL          = SaClientProperties.getProperty("uploadFormal");
    public static String DIR_UPLOAD_VALIDATE        = SaClientProperties.getProperty("uploadErrorBak");
    public static String DIR_UNZIP_BAK              = SaClientProperties.getProperty("unZipBak");
    public static String DIR_REPORT_ERROR_BAK       = SaClientProperties.getProperty("reportErrorBak");
    public static String DIR_PREZIP_FORMAL          = SaClientProperties.getProperty("preZipFormal");
    public static String DIR_ZIP_FORMAL             = SaClientProperties.getProperty("zipFormal");
    public static String DIR_ZIP_FORMAL_BAK         = SaClientProperties.getProperty("strZipFormalBak");
    public static String USE_SQLCOPY                = SaClientProperties.getProperty("useSqlCopy");
    public static String REPORT_REC_URL             = SaClientProperties.getProperty("reportRecURL");

    /**
     * This value is set in code, not read from properties.
     */
    public static int USE_SQL                       = 1;

    /**
     * Same value as ReportCommonConst.INFO_XML.
     */
    public static final String STR_INFO             = "info.xml";
}
