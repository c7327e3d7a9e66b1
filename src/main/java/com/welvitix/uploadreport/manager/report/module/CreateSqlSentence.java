/*
 * Builds a SQL statement from a template that was split on $. Each piece that exactly equals a
 * known placeholder name is replaced with a value from CommonBasicInfo, and the pieces are joined.
 * For example, "where m='$月$'" splits into "where m='", "月" and "'", and with a month of 07 it
 * becomes "where m='07'".
 */
package com.welvitix.uploadreport.manager.report.module;

import com.welvitix.uploadreport.common.model.CommonBasicInfo;

public class CreateSqlSentence
{
    /** 年月 */
    private static final String STR_YEARMONTH = "年月";
    /** 年 */
    private static final String STR_YEAR = "年";
    /** 月 */
    private static final String STR_MONTH = "月";
    /** 类型标志 */
    private static final String STR_TYPEFLAG = "类型标志";
    /** 单位编码 */
    private static final String STR_UNITCODE = "单位编码";
    
    /** 账套 */
    private static final String STR_COPY = "帐套";

    /** 报表编码 */
    private static final String STR_REPORT_CODE = "报表编码";
    /** 系统模块 */
    private static final String STR_SYS_MOD = "模块";
    /** 表套 */
    private static final String STR_GROUP_CODE = "表套";

    /**
     * 将按$拆分的sql片段中的变量替换后拼接成sql语句
     * @param arrItemSourceSql
     *            拆分后的sql片段
     * @param commonBasicInfo
     *            用于替换变量的基本信息
     * @return 产生的Sql语句
     */
    public static String genSql(String[] arrItemSourceSql, CommonBasicInfo commonBasicInfo)
    {
        // Both callers treat this null as a configuration error.
        if (arrItemSourceSql == null || arrItemSourceSql.length == 0)
        {
            return null;
        }

        StringBuffer bufferSql = new StringBuffer();
        for (int i = 0; i < arrItemSourceSql.length; i++)
        {
            // Pieces that match no placeholder are kept as literal text without their $ signs. A
            // placeholder whose value is null is appended by StringBuffer as the text null.
            bufferSql.append(replaceVariable(arrItemSourceSql[i], commonBasicInfo));
        }

        return bufferSql.toString();
    }

    /**
     * 替换变量
     * @param strVariable
     *            变量
     * @param commonBasicInfo
     *            基本信息
     * @return 替换后的变量对应的含义
     */
    private static String replaceVariable(String strVariable, CommonBasicInfo commonBasicInfo)
    {
        // A piece matches only if it is the whole placeholder, with no surrounding spaces. The
        // copy placeholder must be written 帐套, exactly as in STR_COPY, for it to be replaced.
        if (STR_YEARMONTH.equalsIgnoreCase(strVariable))
        { // 年月
            strVariable = commonBasicInfo.getReportUploadYear() + commonBasicInfo.getReportUploadMonth();
        }
        else if (STR_YEAR.equalsIgnoreCase(strVariable))
        { // 年
            strVariable = commonBasicInfo.getReportUploadYear();
        }
        else if (STR_MONTH.equalsIgnoreCase(strVariable))
        { // 月
            strVariable = commonBasicInfo.getReportUploadMonth();
        }
        else if (STR_TYPEFLAG.equalsIgnoreCase(strVariable))
        {
            strVariable = commonBasicInfo.getStrTypeFlag();
        }
        else if (STR_COPY.equalsIgnoreCase(strVariable))
        {
            strVariable = commonBasicInfo.getStrCopy();
        }
        else if (STR_UNITCODE.equalsIgnoreCase(strVariable))
        { // 单位编码
            strVariable = commonBasicInfo.getReportUnitId();
        }
        else if (STR_REPORT_CODE.equalsIgnoreCase(strVariable))
        { // 报表编码
            strVariable = commonBasicInfo.getStrReportCode();
        }
        else if (STR_SYS_MOD.equalsIgnoreCase(strVariable))
        { // 系统模块
            strVariable = commonBasicInfo.getStrSysMod();
        }
        else if (STR_GROUP_CODE.equalsIgnoreCase(strVariable))
        { // 表套
            strVariable = commonBasicInfo.getStrGroupCode();
        }

        return strVariable;
    }
}
