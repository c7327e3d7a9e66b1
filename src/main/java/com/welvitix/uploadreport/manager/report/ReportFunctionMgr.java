/*
 * Picks the XML builder for a module name. The name budget, in any letter case, gets a
 * BudgetReportXmlBuilder, and every other name gets a DefaultReportXmlBuilder; both receive the
 * same CommonSqlFileMgr from ParserSqlFileXml.
 */
package com.welvitix.uploadreport.manager.report;

import com.welvitix.uploadreport.common.xml.sqlxml.CommonSqlFileMgr;
import com.welvitix.uploadreport.common.xml.sqlxml.ParserSqlFileXml;
import com.welvitix.uploadreport.manager.report.module.BudgetReportXmlBuilder;
import com.welvitix.uploadreport.manager.report.module.DefaultReportXmlBuilder;

/** 
 * 报表模块管理器
 * 
 * 针对不同的模块，采用不同的处理类
 *
 */
public class ReportFunctionMgr
{

    /**
     * 调用相应的处理类,来处理原始模块
     * 
     * @param strModuleName
     *            需要处理的模块名
     * @return
     */
    public static ReportFunctionInterface selectReportModule(String strModuleName)
    {
        ReportFunctionInterface reportFunction = null;
        CommonSqlFileMgr commonSqlFileMgr = ParserSqlFileXml.getCommonSqlFileMgr();
        // strModuleName must not be null because equalsIgnoreCase is called on it. For example,
        // "BUDGET" and "Budget" both pick the budget builder, while "wage" falls to the default.
        if (strModuleName.equalsIgnoreCase("budget"))
        { // 预算
            reportFunction = new BudgetReportXmlBuilder(commonSqlFileMgr);
        }
        else
        { // 默认处理
            reportFunction = new DefaultReportXmlBuilder(commonSqlFileMgr);
        }
        // A new builder is created on each call, so builders hold no state across requests.
        return reportFunction;
    }

}
