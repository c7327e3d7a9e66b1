/*
 * Implements the report interface with a genReportXml that always returns 0, equal to
 * WRITE_XML_TYPE_OK, and ignores its argument. ReportFunctionMgr creates only the budget and
 * default builders, never this class.
 */
package com.welvitix.uploadreport.manager.report.module;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.manager.report.ReportFunctionInterface;

public class ReportFunctionWage implements ReportFunctionInterface
{

    /**
     * This public query string is never read by genReportXml here.
     */
    public static final String strSqlOne = "select * from wage_n_data";

    public static final String strSqlTwo = "select * from log_sys_exam_type";

    private static final String testOne = "insert xxxxxxx value yyyyy";

    private static final String testTwo = "insert yyyyyyy value zzzzz";

    /**
     * 删除要求的拼装，与xml对应关系
     */
    private static final String testDelPk = "%wage_id,wage_table_id%,%acct_year%";

    /**
     * 需要删除的表,与xml对应关系
     */
    private static final String testDelTableName = "wage_n_data,wage_unsure_data";

    /**
     * 需要删除的列.与xml对应关系
     */
    private static final String testDelPkValue = "1234567890";

    public ReportFunctionWage()
    {

    }

    @Override
    public int genReportXml(CltReportBasicInfoClient cltReportBasicInfo)
    {
        // The argument is not read, so even a null one is accepted and still gives 0.
        return 0;
    }

}
