/*
 * Declares a single operation that builds a report's XML from client basic information and returns
 * an int result code, which the implementations take from ReportFunctionConst.
 */
package com.welvitix.uploadreport.manager.report;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;

public interface ReportFunctionInterface
{
    /**
     * 生成报表XML
     * 
     * @param cltReportBasicInfo
     * @return 处理结果码
     */
    public int genReportXml(CltReportBasicInfoClient cltReportBasicInfo);

}
