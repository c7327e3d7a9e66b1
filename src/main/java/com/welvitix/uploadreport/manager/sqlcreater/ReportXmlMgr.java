/*
 * Uploads one report XML file into the database and sorts out failures. parserReportXmlToDB parses
 * the file and attaches the uploading system's info. It then hands the shared table configuration
 * and the parsed report to SqlProduct and maps the returned state to a result code. On parse,
 * SQL-building, parameter or insert errors the file is moved to the error backup directory. The
 * class also serves as a FileFilter that accepts .xml files.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.model.sysinfo.SysBaseInfo;
import com.welvitix.uploadreport.common.model.xmlparser.CommonTableMgr;
import com.welvitix.uploadreport.common.model.xmlparser.ParserCommonXmlImpl;
import com.welvitix.uploadreport.common.report.ReportZipConst;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.io.File;
import java.io.FileFilter;

/**
 * <b>功能：</b>接收上传过来的报表数据，并提交到数据库<br>
 *
 */
public class ReportXmlMgr implements FileFilter {
    // / <summary>
    // / 通用 配置管理器
    // / </summary>
    CommonTableMgr commonTableMgr;

    public ReportXmlMgr() {
        // Table configuration is fetched once per instance from ParserCommonXmlImpl and reused for
        // every upload.
        commonTableMgr = ParserCommonXmlImpl.getCommonTableMgr();
    }

    /**
     * 上传报表
     * @param sysBaseInfo
     * @param fileReportXml
     * @return
     */
    public int parserReportXmlToDB(SysBaseInfo sysBaseInfo, File fileReportXml) {
        // The whole upload runs in one try block; any exception is printed and yields ERROR_UNKONW
        // (-1).
        try {
            ReportFileInfoMgr reportFileInfoMgr = getReportFileInfoMgr(fileReportXml);
            // 不能解析
            if (reportFileInfoMgr == null) {
                // The backup path is the error directory constant with the file name appended, so
                // the constant must end with a separator.
                FileTools.moveLocalFile(fileReportXml.getPath(), ReportZipConst.DIR_REPORT_ERROR_BAK
                        + fileReportXml.getName());
                return SqlCreaterConst.ERROR_PARSERXML;
            }

            // 上传系统信息 将系统信息写入
            reportFileInfoMgr.getReportImportInfo().setSysBaseInfo(sysBaseInfo);

            // System info must be set before this, since base-info inserts read the user name and
            // report time from it.
            SqlProduct sqlProduct = new SqlProduct(commonTableMgr, reportFileInfoMgr);
            int nState = sqlProduct.reportUploadToDB();

            if (nState == SqlCreaterConst.ERROR_CREATESQL) {
                FileTools.moveLocalFile(fileReportXml.getPath(), ReportZipConst.DIR_REPORT_ERROR_BAK
                        + fileReportXml.getName());
                return SqlCreaterConst.ERROR_CREATESQL;
            }
            if (nState == SqlCreaterConst.ERROR_REPLACE_PARAMETER) {
                // 备份文件
                FileTools.moveLocalFile(fileReportXml.getPath(), ReportZipConst.DIR_REPORT_ERROR_BAK
                        + fileReportXml.getName());
                return SqlCreaterConst.ERROR_REPLACE_PARAMETER;
            }
            // Any state other than the three known errors counts as success, and the file stays
            // where it is.
            if (nState != SqlCreaterConst.ERROR_INSERTDB) {
                return SqlCreaterConst.UPLOAD_OK;
            }

            FileTools.moveLocalFile(fileReportXml.getPath(), ReportZipConst.DIR_REPORT_ERROR_BAK
                    + fileReportXml.getName());
            return SqlCreaterConst.ERROR_INSERTDB;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SqlCreaterConst.ERROR_UNKONW;
    }

    /**
     * 根据文件，生成新的上传类
     * @param fileXml 文件
     * @return  reportFileInfoMgr，解析失败时为 null
     */
    private ReportFileInfoMgr getReportFileInfoMgr(File fileXml) {
        if (fileXml == null) {
            return null;
        }
        ReportFileInfoMgr reportFileInfoMgr = new ReportFileInfoMgr();
        // 初始化解析xml文档的工具类
        ParserReportXml parserReportXml = new ParserReportXmlImpl();
        reportFileInfoMgr = parserReportXml.getReportFileInfoMgr(fileXml.getPath(), reportFileInfoMgr);
        // 返回解析文档工具类
        return reportFileInfoMgr;
    }

    /**
     * XML文档的过滤器
     * @param pathname
     * @return
     */
    public boolean accept(File pathname) {
        // Lower-casing makes the match case-insensitive: REPORT.XML is accepted, report.xml.bak is
        // not.
        String strFileName = pathname.getName().toLowerCase();
        if (strFileName.endsWith(".xml")) {
            return true;
        }
        return false;
    }
}
