/*
 * Builds a module's report XML by running every statement configured in its "sql_<key>.xml" file.
 * genReportXml validates the base info and key, and writeReportXml loads the configuration list.
 * doWriteXml opens the document with startBuildXml, executes each configured statement in list
 * order, adds each result set under its configured table name, and closes with endBuildXml. Any
 * failure returns a ReportFunctionConst code immediately and leaves endBuildXml uncalled.
 */
package com.welvitix.uploadreport.manager.report.module;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.common.xml.sqlxml.CommonSqlAttribute;
import com.welvitix.uploadreport.common.xml.sqlxml.CommonSqlFileMgr;
import com.welvitix.uploadreport.manager.dbmgr.DaoReportProcesser;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;
import com.welvitix.uploadreport.manager.report.ReportFunctionInterface;
import com.welvitix.uploadreport.manager.xml.buildxml.BuildReportXml;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 默认的处理模块xml构建<br>
 * 一般性的非特殊模块，皆可以走默认处理模块。<br>
 * 只要在sql配置文件中，配置好就可以了 <br>
 */
public class DefaultReportXmlBuilder implements ReportFunctionInterface
{

    private static Logger log = Logger.getLogger(DefaultReportXmlBuilder.class);

    private CommonSqlFileMgr commonSqlFileMgr;

    public DefaultReportXmlBuilder(CommonSqlFileMgr commonSqlFileMgr)
    {
        this.commonSqlFileMgr = commonSqlFileMgr;
    }

    @Override
    public int genReportXml(CltReportBasicInfoClient cltReportBasicInfo)
    {

        CommonBasicInfo commonBasicInfo = cltReportBasicInfo.getCommonBasicInfo();
        if (commonBasicInfo == null)
        {
            return ReportFunctionConst.WRITE_XML_TYPE_NOBASEINFO;
        }

        // Only a null key is rejected here; an empty key still passes and looks up "sql_.xml".
        String strKeyModule = commonBasicInfo.getKey();
        if (strKeyModule == null)
        {
            return ReportFunctionConst.KEY_MODULE_NULL;
        }

        String strXmlName = "sql_" + strKeyModule + ".xml";

        return this.writeReportXml(cltReportBasicInfo, strXmlName);
    }

    private int writeReportXml(CltReportBasicInfoClient cltReportBasicInfo, String strXmlName)
    {
        // A null or empty configuration list means the module has nothing to report, and the build
        // is never started.
        List<CommonSqlAttribute> listCommonSqlCfg = CommonSqlFileMgr.findSqlFileWithXmlName(strXmlName);
        if (listCommonSqlCfg == null || listCommonSqlCfg.size() == 0)
        {
            return ReportFunctionConst.WRITE_XML_TYPE_NOSQLCONF;
        }

        return this.doWriteXml(listCommonSqlCfg, cltReportBasicInfo);
    }

    /**
     * 处理listCommonSqlCfg中的sql，放在newdata的xml中
     * 
     * @param listCommonSqlCfg
     * @return
     */
    private int doWriteXml(List<CommonSqlAttribute> listCommonSqlCfg, CltReportBasicInfoClient cltReportBasicInfo)
    {
        CommonBasicInfo commonBasicInfo = cltReportBasicInfo.getCommonBasicInfo();

        boolean bWriteType = true;
        // 获取具体SQL语句
        CommonSqlAttribute commonSqlAttribute = null;
        try
        {
            // startBuildXml must succeed before any table section is added.
            bWriteType = BuildReportXml.startBuildXml(commonBasicInfo);
            if (bWriteType == false)
            {
                return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
            }

            // 循环处理每一条记录
            DaoReportProcesser daoProcesser = new DaoReportProcesser();
            // Table sections are written in configuration list order; one processor serves every
            // statement, and each result list is read right after its own executeSql, before the
            // next statement runs.
            for (int i = 0; i < listCommonSqlCfg.size(); i++)
            {
                commonSqlAttribute = listCommonSqlCfg.get(i);

                // 生成SQL语句
                String strSql = CreateSqlSentence.genSql(commonSqlAttribute.getStrSql().split("\\$"), commonBasicInfo);
                log.debug("SQL===" + strSql);
                // genSql assembles the statement from the configured SQL split at each '$'; an
                // empty result stops the build with a configuration error rather than an execution
                // error.
                if (strSql == null || strSql.length() == 0)
                { // 若未找到sql, 则出错返回
                    return ReportFunctionConst.WRITE_XML_TYPE_SQL_CONF_ERROR;
                }

                boolean bExeSql = daoProcesser.executeSql(strSql);
                if (bExeSql == false)
                { // 执行sql时出错
                    return ReportFunctionConst.WRITE_XML_TYPE_SQL_EXE_ERROR;
                }

                // Each configuration entry supplies its own section name for its rows.
                bWriteType = BuildReportXml
                        .addResultSetToXml(daoProcesser.getListObject(), commonSqlAttribute.getStrTableName());
                if (bWriteType == false)
                { // 写xml错误
                    return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
                }

            }// end for

            // endBuildXml takes the client object rather than the base info, and it is reached
            // only when every statement has succeeded.
            bWriteType = BuildReportXml.endBuildXml(cltReportBasicInfo);
            if (bWriteType == false)
            {
                return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
            }

            return ReportFunctionConst.WRITE_XML_TYPE_OK;
        }
        catch (Exception e)
        {
            // Any exception ends here as WRITE_XML_TYPE_UNKNOW, including the NullPointerException
            // raised when a configuration entry has no SQL text to split.
            e.printStackTrace();

            return ReportFunctionConst.WRITE_XML_TYPE_UNKNOW;
        }
    }
}
