/*
 * Builds the budget report XML from a fixed set of budget type flags, not by running every
 * statement in the module's SQL file. genReportXml checks the base info and module key, and
 * writeReportXml requires the "sql_<key>.xml" configuration to exist. doWriteXml then drives
 * BuildReportXml from startBuildXml, through one addResultSetToXml per flag, to endBuildXml.
 * Before the per-table queries, it hands BuildReportXml a batch of delete and insert statements
 * that CreatBudgAuditSql builds for every flag. Each failure maps to its own ReportFunctionConst
 * code and returns at once, so endBuildXml is reached only when every step succeeded.
 */
package com.welvitix.uploadreport.manager.report.module;

import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.client.util.CreatBudgAuditSql;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.uploadreport.common.xml.sqlxml.CommonSqlAttribute;
import com.welvitix.uploadreport.common.xml.sqlxml.CommonSqlFileMgr;
import com.welvitix.uploadreport.manager.dbmgr.DaoReportProcesser;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;
import com.welvitix.uploadreport.manager.report.ReportFunctionInterface;
import com.welvitix.uploadreport.manager.xml.buildxml.BuildReportXml;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BudgetReportXmlBuilder implements ReportFunctionInterface
{

    private static Logger log = Logger.getLogger(BudgetReportXmlBuilder.class);

    private CommonSqlFileMgr commonSqlFileMgr;

    public BudgetReportXmlBuilder(CommonSqlFileMgr commonSqlFileMgr)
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

        String strKeyModule = commonBasicInfo.getKey();
        if (strKeyModule == null)
        {
            return ReportFunctionConst.KEY_MODULE_NULL;
        }

        // The module key picks the SQL configuration file, so a key of "budget" reads
        // "sql_budget.xml".
        String strXmlName = "sql_" + strKeyModule + ".xml";
        return this.writeReportXml(cltReportBasicInfo, strXmlName);
    }

    private int writeReportXml(CltReportBasicInfoClient cltReportBasicInfo, String strXmlName)
    {
        List<CommonSqlAttribute> listCommonSqlCfg = CommonSqlFileMgr.findSqlFileWithXmlName(strXmlName);
        // An empty configuration list is treated like a missing file, so the XML build never
        // starts.
        if (listCommonSqlCfg == null || listCommonSqlCfg.size() == 0)
        {
            return ReportFunctionConst.WRITE_XML_TYPE_NOSQLCONF;
        }

        return doWriteXml(listCommonSqlCfg, cltReportBasicInfo, strXmlName);
    }

    /**
     * 处理listCommonSqlCfg中的sql，放在newdata的xml中
     * 
     * @param listCommonSqlCfg
     * @return
     */
    private int doWriteXml(List<CommonSqlAttribute> listCommonSqlCfg, CltReportBasicInfoClient cltReportBasicInfo,
            String strXmlName)
    {
        CommonBasicInfo commonBasicInfo = cltReportBasicInfo.getCommonBasicInfo();

        boolean bWriteType = true;

        String strYear = commonBasicInfo.getReportUploadYear();
        String strMonth = commonBasicInfo.getReportUploadMonth();

        // 类型标志
        commonBasicInfo.setStrTypeFlag("1,3,5"); // 设置预算类型
        // The flags are written onto the shared CommonBasicInfo and then read back, replacing
        // whatever the caller had set; the same object is later passed to
        // CreatBudgAuditSql.creatSql and to genSql.
        String strTypeFlag = commonBasicInfo.getStrTypeFlag();

        try
        {
            // startBuildXml must come first, and every later early return skips endBuildXml, so a
            // failed run never finishes the document.
            bWriteType = BuildReportXml.startBuildXml(commonBasicInfo);
            if (bWriteType == false)
            {
                return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
            }

            // "1,3,5" splits into ["1","3","5"], and this array fixes both the order of the
            // statements below and the order of the table sections in the XML.
            String[] arrTypeFlag = strTypeFlag.split(",");
            // 得到表头数据
            String[] arrId = createId(arrTypeFlag, strYear, strMonth, commonBasicInfo.getReportUnitId());

            // Deletes are added before inserts, so with three flags the list holds the three
            // delete statements first, then the three inserts, each in flag order.
            List<String> listSql = new ArrayList<String>();
            listSql = createDelSql(listSql, arrId);
            listSql = createInsertSql(listSql, arrTypeFlag, strYear, strMonth, commonBasicInfo);
            // The whole delete and insert batch goes to BuildReportXml before any per-table query
            // runs.
            BuildReportXml.buildSqlSentence(listSql);

            String strTableName = null;
            for (int i = 0; i < arrTypeFlag.length; i++)
            {
                // If the ReportCommonConst values match the numbers in the branch comments, flags
                // 1, 3 and 5 resolve to BUDG_YEAR_START, BUDG_ADJUSTMENT and BUDG_PERFORM.
                strTableName = findTableNameWithTypeFlag(arrTypeFlag[i]);
                if (strTableName == null)
                {
                    return ReportFunctionConst.KEY_BUDGET_FINDTABLE_ERROR; // 找不到table
                }

                // 根据表名称查找sql配置
                CommonSqlAttribute commonSqlAttribute = CommonSqlFileMgr.findSqlAttribute(strXmlName, strTableName);
                // The table name must also have an entry in the module's SQL file, otherwise that
                // flag has no query and the build stops.
                if (commonSqlAttribute == null)
                {
                    return ReportFunctionConst.KEY_BUDGET_FINDSQL_ERROR;
                }

                // A new processor is created for each table, and its result list is read right
                // after its own executeSql.
                DaoReportProcesser daoProcesser = new DaoReportProcesser();

                // 生成SQL语句
                String strSql = CreateSqlSentence.genSql(commonSqlAttribute.getStrSql().split("\\$"), commonBasicInfo);
                log.debug("SQL===" + strSql);
                // genSql builds the statement from the configured SQL split at each '$', so
                // "a$b$c" gives three pieces; a null or empty result is reported as a
                // configuration error, not an execution error.
                if (strSql == null || strSql.length() == 0)
                { // 若未找到sql, 则出错返回
                    return ReportFunctionConst.WRITE_XML_TYPE_SQL_CONF_ERROR;
                }

                boolean bExeSql = daoProcesser.executeSql(strSql);
                if (bExeSql == false)
                { // 执行sql时出错
                    return ReportFunctionConst.WRITE_XML_TYPE_SQL_EXE_ERROR;
                }

                // Rows go under the table name stored in the SQL configuration entry, which comes
                // from the lookup above rather than directly from findTableNameWithTypeFlag.
                bWriteType = BuildReportXml
                        .addResultSetToXml(daoProcesser.getListObject(), commonSqlAttribute.getStrTableName());
                if (bWriteType == false)
                { // 写xml错误
                    return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
                }
            }// end for

            bWriteType = BuildReportXml.endBuildXml(cltReportBasicInfo);
            if (bWriteType == false)
            {
                return ReportFunctionConst.WRITE_XML_TYPE_ERROR;
            }

            return ReportFunctionConst.WRITE_XML_TYPE_OK;

        }
        catch (Exception e)
        {
            e.printStackTrace();

            // This also catches the NullPointerException thrown by createDelSql or createInsertSql
            // and a NumberFormatException from a non-numeric flag, so all of them are reported as
            // WRITE_XML_TYPE_UNKNOW.
            return ReportFunctionConst.WRITE_XML_TYPE_UNKNOW; // 未知异常
        }
    }

    /**
     * 产生 删除的sql 语句
     * 
     * @param listSql
     *            要加到的sql 列表
     * @return
     */
    private List<String> createDelSql(List<String> listSql, String[] arrId)
    {
        // Appends to the caller's list and returns that same list; a null or empty delete
        // statement for any id throws NullPointerException, which aborts the whole build.
        for (int i = 0; i < arrId.length; i++)
        {
            String strDelSql = CreatBudgAuditSql.createDelSql(arrId[i]);
            if (strDelSql == null || strDelSql.length() == 0)
            {
                throw new NullPointerException();
            }
            listSql.add(strDelSql);
        }
        return listSql;
    }

    /**
     * Adds one insert statement per flag in flag order, with the same rule as createDelSql: an
     * empty statement aborts by NullPointerException.
     */
    private List<String> createInsertSql(List<String> listSql, String[] arrTypeFlag, String strYear, String strMonth,
            CommonBasicInfo commonBasicInfo)
    {
        for (int i = 0; i < arrTypeFlag.length; i++)
        {
            String strBugdetInsertSql = CreatBudgAuditSql.creatSql(strYear, arrTypeFlag[i], strMonth, commonBasicInfo);
            if (strBugdetInsertSql == null || strBugdetInsertSql.length() == 0)
            {
                throw new NullPointerException();
            }

            listSql.add(strBugdetInsertSql);
        }
        return listSql;
    }

    /**
     * Returns ids aligned by index with arrTypeFlag, so arrId[i] is built from the year, month,
     * report unit id and arrTypeFlag[i].
     */
    private String[] createId(String[] arrTypeFlag, String strYear, String strMonth, String strUintId)
    {
        String[] arrId = new String[arrTypeFlag.length];
        for (int i = 0; i < arrTypeFlag.length; i++)
        {
            arrId[i] = CreatBudgAuditSql.creatId(strYear, arrTypeFlag[i], strMonth, strUintId);
        }
        return arrId;
    }

    /**
     * 根据类型标志查找对应的表名
     * 
     * @param strTypeFlag
     * @return
     */
    private static String findTableNameWithTypeFlag(String strTypeFlag)
    {
        if (strTypeFlag == null)
        {
            return null;
        }

        // parseInt throws NumberFormatException for a non-numeric flag, and a number that matches
        // none of the six constants falls through to null, which the caller reports as
        // KEY_BUDGET_FINDTABLE_ERROR.
        int nTypeFlag = Integer.parseInt(strTypeFlag);
        if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_YEAR_START == nTypeFlag)
        { // 1、 年初预算
            return "BUDG_YEAR_START";
        }
        else if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_ITEM_YEAR_START == nTypeFlag)
        { // 2、 年初预算分解数
            return "BUDG_ITEM_YEAR_START";
        }
        else if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_ADJUSTMENT == nTypeFlag)
        { // 3、 月度计划预算调整: 如指标调整
            return "BUDG_ADJUSTMENT";
        }
        else if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_ITEM_ADJUSTMENT == nTypeFlag)
        { // 4、 月度计划预算调整: 如分解调整
            return "BUDG_ITEM_ADJUSTMENT";
        }
        else if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_PERFORM == nTypeFlag)
        { // 5、约束性指定考核指标
            return "BUDG_PERFORM";
        }
        else if (ReportCommonConst.BUDGET_TYPEFLAG_BUDG_ITEM_PERFORM == nTypeFlag)
        { // 6、约束性指定考核指标分解
            return "BUDG_ITEM_PERFORM";
        }
        return null;
    }

}
