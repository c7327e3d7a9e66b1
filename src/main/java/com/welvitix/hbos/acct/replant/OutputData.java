/*
 * Exports accounting data as a zip archive for download, using request parameters read in the
 * constructor. doOutput chooses a full-database export (backupAllData) or a per-ledger-set export
 * (backupAcctData) from data_type. Both clear a staging directory under the download folder, fill
 * it with database dumps and copied .cll report files, and compress it into a date-stamped
 * archive. The product name from the connection metadata selects between SQL Server BACKUP/bcp and
 * sys_dump command lines. Connection settings come from a properties file into static fields that
 * all instances share, and execMsg returns either the archive link or an error text through
 * getExecMsg.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.VhZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.log4j.Logger;

/**
 * Each instance serves one request, because the constructor binds it to that request's company,
 * ledger set, year and date. The static fields, however, are shared by every instance in the JVM.
 */
public class OutputData {
    private static Logger log = Logger.getLogger(OutputData.class);

    /**
     * Holds the result for the client: a relative link to the finished archive on success, or a
     * message on failure. Every failing step overwrites it, so it shows the last step that set it.
     */
    private String execMsg = null;
    private String acctDataName = null;// 账套数据名
    private String allDataName = null;// 全库数据名

    /**
     * Caches the table list read from the properties file; only entries whose value is "table" are
     * kept. Once loaded it is never reloaded, so changes to the file need a restart to take
     * effect.
     */
    private static List tableNames = null;// 配置文件中账套表名集合
    /**
     * Relative to appPath. On systems whose separator is not '/', the constructor rewrites the
     * slashes to backslashes.
     */
    private String propPath = "WEB-INF/conf/databak_cfg.properties";

    /**
     * Relative to appPath. The archives are written directly in this directory, and tmpZipDir is a
     * subdirectory of it.
     */
    private String downLoadDir = "hbos/acct/acct/replant/downloadFile/";// 复制到客户端目录
    /**
     * Staging directory under downLoadDir. delFiles empties it before each export, and its
     * contents become the archive.
     */
    private String tmpZipDir = "tmp";// 存放临时备份文件目录

    /**
     * Folder that holds the .cll report files for this company, ledger set and year; copyCll reads
     * from it.
     */
    private String cllDataPath = null;// 报表路径

    private String winName = "window";
    private String osName = null;

    private String msProName = "microsoft sql server";
    private String kbProName = "kingbasees";
    /**
     * Static and assigned only from connection metadata in backupAllData or getBakDataInfo. The
     * branch tests in both backup methods need it to be set before they run.
     */
    private static String curProName = null;

    /**
     * The connection settings below are static and are overwritten by getDbInfo on each
     * construction. The dump command lines are built from whatever values the most recent instance
     * loaded.
     */
    private static String dbname = null;
    private static String hostip = null;
    private static String username = null;
    private static String password = null;

    private String comp_name;// 公司名称
    private String comp_code;// 公司代码
    private String copy_code;// 账套
    private String acct_year;// 年度
    private String is_end;// 季末标记
    private String bakDataInfo;
    private String dataDesc = "dataDesc";// 备份数据描述

    private Connection conn = null;
    private String curDate;
    private String appPath = null;
    private String data_type = null;
    /**
     * getBakDataInfo fills this with ",zchecktype<type_id>" entries, which the SQL Server branch
     * appends to the explicit column lists.
     */
    private String selfCheckFields = "";// 自定义字段名
    private String selfCheckStr = "zchecktype";// 自定义字段前缀

    /**
     * Reads every request parameter once. None of them is checked for null here.
     */
    public OutputData(HttpServletRequest request) {
        this.comp_code = request.getParameter("comp_code");
        this.copy_code = request.getParameter("copy_code");
        this.acct_year = request.getParameter("acct_year");
        this.is_end = request.getParameter("is_end");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        curDate = sdf.format(cal.getTime());
        // Archive names carry the yyyy-MM-dd date, so a second export of the same kind on the same
        // day replaces the first (doOutput deletes the old file).
        acctDataName = "acct_" + curDate + ".zip";
        allDataName = "all_" + curDate + ".zip";
        appPath = request.getSession().getServletContext().getRealPath("/");
        // Guarantees a trailing separator, so plain concatenations such as appPath + downLoadDir
        // form valid paths.
        if (!appPath.endsWith(File.separator)) appPath += File.separator;
        data_type = request.getParameter("data_type");// allData: 全库导出，acctData: 账套导出
        // Built with '/' and converted below. Only in that converted branch is appPath prefixed;
        // on '/' systems the path stays relative and copyCll resolves it against the process
        // working directory.
        cllDataPath = "Data/" + this.comp_code + "/acct/" + this.copy_code + "/" + this.acct_year + "/ReportData";
        if (!File.separator.equals("/")) {
            // In the replaceAll replacement text, "\\\\" is two backslash characters, which the
            // regex engine reads as one literal backslash. So "Data/C1/acct" becomes
            // "Data\C1\acct".
            cllDataPath = appPath + cllDataPath.replaceAll("/", "\\\\");
            propPath = propPath.replaceAll("/", "\\\\");
            downLoadDir = downLoadDir.replaceAll("/", "\\\\");
        }
        // Lowercased so that the later indexOf("window") test matches names such as "Windows 10".
        this.osName = System.getProperty("os.name").toLowerCase();
        String proFilePath = appPath + this.propPath;
        // Loads the host, database, user and password into the static fields before any export
        // method builds a command line.
        this.getDbInfo(proFilePath);
    }

    /**
     * Returns "success" or "error"; the details are in getExecMsg. A data_type other than allData
     * or acctData does nothing and still returns "success". A missing data_type parameter makes
     * the equals call throw NullPointerException.
     */
    public String doOutput() {
        String success = "success";
        String error = "error";

        // Deleting the same-day archive first stops a stale file from being served if the new
        // export fails part way.
        if (data_type.equals("allData")) {
            // 判断文件是否存在，存在就先删除
            if (this.isExists(appPath + downLoadDir + allDataName)) {
                File f = new File(appPath + downLoadDir + allDataName);
                f.delete();
            }
            if (!this.backupAllData(appPath))
                return error;
        } else if (data_type.equals("acctData")) {
            // 判断文件是否存在，存在就先删除
            if (this.isExists(appPath + downLoadDir + acctDataName)) {
                File f = new File(appPath + downLoadDir + acctDataName);
                f.delete();
            }
            // Loads the configured table names (and the connection settings again on the first
            // call). backupAcctData then rebuilds its list from the database catalog.
            List tables = this.getAcctTables(appPath + this.propPath);
            if (tables != null && tables.size() < 1) {
            }
            // Any failure inside backupAcctData has already put its message in execMsg, or has
            // only been logged.
            if (!this.backupAcctData(tables, appPath)) {
                return error;
            }
        }
        return success;
    }

    /**
     * 备份全部数据
     */
    public boolean backupAllData(String appPath) {
        // Takes a pooled connection to read the product name and catalog.
        conn = ConnectionPool.get();
        try {
            this.curProName = conn.getMetaData().getDatabaseProductName();
        } catch (Exception ex) {
            log.error("", ex);
        }
        // The catalog name is used only when the properties file supplied no dbname.
        if (dbname == null) {
            try {
                dbname = conn.getCatalog();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            Runtime run = Runtime.getRuntime();
            Process p = null;

            // The link is set before any work so the caller gets a path on success. The prefix
            // depends on is_end: "1" gives the deeper relative path, and in that case the report
            // copy below is also skipped.
            if (is_end != null && is_end.equals("1"))
                execMsg = "../../acct/replant/downloadFile/" + allDataName;
            else
                execMsg = "../downloadFile/" + allDataName;

            // 删除临时目录文件内容
            if (!this.delFiles(appPath + downLoadDir + tmpZipDir)) {
                // delFiles returns false only on a SecurityException. Individual files that fail
                // to delete do not stop the export.
                execMsg = "删除临时文件内容失败!";
                return false;
            }
            // sqlserver动态备份
            if (curProName.toLowerCase().equals(msProName)) {
                // SQL Server path. The server writes a native .bak into the staging directory,
                // then the Data tree and reports are added and zip4j packages everything.
                log.debug("--------备份财务数据 windows sqlserver begin-----------");
                // 备份数据库
                Boolean backUpRes = backup(appPath + downLoadDir + tmpZipDir + File.separator + dbname + "_" + curDate + ".bak", dbname);
                // backUpRes controls only this log line.
                if (backUpRes) {
                    log.info("备份数据库成功" + appPath + downLoadDir + tmpZipDir + File.separator + dbname + "_" + curDate + ".bak'\"");
                }
                // 1 拷贝cll
                if (is_end == null || !is_end.equals("1")) {
                    this.copyCll();
                }

                // 2 将Data复制到tmp目录，保留目录结构
                FileTools.copyDirRecur(appPath + File.separator + "Data", appPath + downLoadDir + tmpZipDir + File.separator + "Data");
                // Removed first because zip4j's ZipFile adds entries to an existing archive
                // instead of replacing it.
                File file = new File(appPath + downLoadDir + allDataName);
                if (file.exists()) {
                    file.delete();
                }
                ZipFile zip = new ZipFile(appPath + downLoadDir + allDataName);
                ZipParameters para = new ZipParameters();
                // COMP_STORE keeps entries uncompressed. The compression level on the next line
                // only applies to deflate, so it has no effect here.
                para.setCompressionMethod(Zip4jConstants.COMP_STORE);// 仅存储，不压缩
                para.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                file = new File(appPath + downLoadDir + tmpZipDir);
                // Adds each top-level entry of the staging directory separately, so the archive
                // root holds the .bak file, the Data folder and the .cll files with no "tmp"
                // prefix.
                String[] list = file.list();
                ArrayList<File> fileList = new ArrayList<File>(list.length);
                for (String aList : list) {
                    File file1 = new File(file, aList);
                    if (file1.isDirectory()) {
                        zip.addFolder(file1, para);
                    } else if (file1.isFile()) {
                        zip.addFile(file1, para);
                    }
                }
                log.debug("--------备份财务数据  end-----------");
                return true;
            }
            // kingbasees全库备份
            else if (curProName.toLowerCase().equals(kbProName) && osName.indexOf(winName) >= 0) {
                // KingbaseES on Windows. sys_dump writes a dump of the PUBLIC schema into the
                // staging directory, then VhZipFile packages it.
                log.debug("--------备份财务数据 kingbasees  begin-----------");
                String command = "sys_dump -h " + hostip + " -p 54321 -U " + username + " -W " + password + " -n PUBLIC -f " + appPath + downLoadDir + tmpZipDir + File.separator + dbname + "_" + curDate + ".bak " + dbname;
                p = run.exec(command);
                log.debug("----调用备份命令: " + maskPassword(command));
                // 将消息输出
                this.printInfo(p.getInputStream(), p.getErrorStream());
                // Success means the dump process ended with exit code 0. printInfo has already
                // read its output streams to the end.
                if (p.waitFor() == 0 || p.exitValue() == 0) {
                    // 2 拷贝cll
                    if (is_end == null || !is_end.equals("1")) {
                        this.copyCll();
                    }
                    // 压缩临时目录
                    VhZipFile.compress(appPath + downLoadDir + tmpZipDir, appPath + downLoadDir, allDataName, appPath + downLoadDir + tmpZipDir);
                    // Unlike the SQL Server branch, this path does not copy the Data directory
                    // into the archive.
                    log.debug("--------备份财务数据  end-----------");
                    return true;
                } else {
                    log.error("---数据库 " + dbname + "备份失败!");
                    execMsg = "---数据库 " + dbname + "备份失败!";
                    return false;
                }
            }
            // 其它数据库
            else {
                // Any other product returns true without creating an archive, and execMsg still
                // holds the link set above.
                return true;
            }
        } catch (IOException ex) {
            // IOException is caught before the general Exception, so packaging and process-start
            // failures get their own message.
            execMsg = "备份文件打包失败";
            log.error(execMsg, ex);
            return false;
        } catch (Exception ex) {
            execMsg = "全库备份失败!";
            log.error(execMsg, ex);
            return false;
        }
    }

    // 备份数据库sql server
    public static boolean backup(String diskFilePath, String dbname) {
        // Server-side T-SQL backup to the given file path. NOINIT appends to an existing media
        // file instead of overwriting it, and STATS=10 reports progress every ten percent. The
        // name is bracketed and the path is a Unicode N'' literal, but neither is escaped.
        String bakSql = "BACKUP DATABASE[" + dbname + "] TO DISK=N'" + diskFilePath + "'" + " WITH NOFORMAT, NOINIT, NAME=N'" + dbname + "-Full Database Backup', SKIP, NOREWIND, NOUNLOAD, STATS=10";
        PreparedStatement ps = null;
        try {
            log.debug("----调用备份命令: " + bakSql);
            // Takes its own pooled connection, separate from the instance field conn.
            Connection connDb = ConnectionPool.get();
            ps = connDb.prepareStatement(bakSql);
            // Returns true once execute completes without an SQLException. Any server error
            // surfaces as that exception and yields false.
            ps.execute();
            return true;
        } catch (SQLException e) {
            log.error("----调用备份命令出错: ", e);
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 备份账套数据
     *
     * @param lst     表名集合
     * @param appPath 项目发布所在路径
     */
    public boolean backupAcctData(List lst, String appPath) {
        // Filled by getBakDataInfo with table name mapped to WHERE clause. Both it and genDataInfo
        // read from this map.
        HashMap tblCond = new HashMap();
        // Replaces the list passed in with the tables found in the database catalog. It also sets
        // curProName, comp_name and selfCheckFields, which the code below relies on.
        lst = this.getBakDataInfo(lst, tblCond);
        try {
            Runtime run = Runtime.getRuntime();
            Process p = null;

            // 删除临时目录文件内容
            if (!this.delFiles(appPath + downLoadDir + tmpZipDir)) {
                execMsg = "删除临时文件内容失败!";
                return false;
            }

            // sqlserver
            if (curProName.toLowerCase().equals(msProName)) {
                // SQL Server path. Each table is exported with bcp queryout to <table>.txt in the
                // staging directory, filtered by its WHERE clause. A descriptor file is then
                // written and everything is zipped.
                log.debug("--------备份财务数据  begin-----------");
                // Trailing separator so the table and descriptor file names can be appended
                // directly.
                String bcpPath = appPath + downLoadDir + tmpZipDir + File.separator;
                for (int i = 0; i < lst.size(); i++) {
                    // Concatenating with "" turns each list element into its string form.
                    String curTbl = lst.get(i) + "";
                    // 去掉摘要中的回车、换行和制表符
                    curTbl = curTbl.toLowerCase();
                    // "*" is kept for every table except the five handled below. For those,
                    // explicit columns let the summary be cleaned and the custom check columns be
                    // added.
                    String fields = "*";
                    // The ternaries below each replace fields only when curTbl matches their table
                    // and otherwise keep the current value. So exactly one column list applies,
                    // and summary has carriage returns, line feeds and tabs removed so each row
                    // stays on one line of the bcp output.
                    if (curTbl.equals("acct_check_items") || curTbl.equals("acct_check_items_temp") || curTbl.equals("acct_check_ledger") || curTbl.equals("acct_templet_items") || curTbl.equals("acct_templet_items_temp")) {
                        if (this.comp_code.toLowerCase().equals("y0534")) {
                            // selfCheckFields is an instance field, so the ",null " added here
                            // builds up across the five tables in this loop. Starting from
                            // ",zchecktype1", the first matching table gets ",zchecktype1,null "
                            // and the second ",zchecktype1,null ,null ".
                            selfCheckFields = selfCheckFields + ",null ";
                            // The acct_check_items list puts summary before occur_date. The _temp
                            // list below has no occur_date and puts order_id and order_date first.
                            fields = curTbl.equals("acct_check_items") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", occur_date, order_id, order_date, cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_items_temp") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, order_id, order_date, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_ledger") ? "id, comp_code, copy_code, acct_year, acct_subj_code, acct_month, curr_code, exch_rate, bal_cs, bal_os, this_cd, this_od, this_cc, this_oc, sum_cd, sum_od, sum_cc, sum_oc, end_cs, end_os"
                                    + ", start_num, in_num, out_num, in_sum_num, out_sum_num, end_num"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items_temp") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                        } else if (this.comp_code.toLowerCase().equals("y0545")) {
                            // For this company the extra null column is prepended instead, and it
                            // also accumulates per matching table: ",zchecktype1" becomes
                            // ",null,zchecktype1", then ",null,null,zchecktype1".
                            selfCheckFields = ",null" + selfCheckFields;
                            fields = curTbl.equals("acct_check_items") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", occur_date, order_id, order_date, cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_items_temp") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, order_id, order_date, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_ledger") ? "id, comp_code, copy_code, acct_year, acct_subj_code, acct_month, curr_code, exch_rate, bal_cs, bal_os, this_cd, this_od, this_cc, this_oc, sum_cd, sum_od, sum_cc, sum_oc, end_cs, end_os"
                                    + ", start_num, in_num, out_num, in_sum_num, out_sum_num, end_num"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items_temp") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                        } else {
                            // Default case: the same column lists followed by only the
                            // self-defined check fields.
                            fields = curTbl.equals("acct_check_items") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", occur_date, order_id, order_date, cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_items_temp") ? "acct_check_id, vouch_detail_id, line, comp_code, copy_code, acct_year, acct_subj_code, order_id, order_date, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", cheq_type_code, cheq_no, check_bank_id, check_run_id, other_bank_no, curr_code, exch_rate, amt_debit, amt_credit, amt_debit_f, amt_credit_f, num_debit, num_credit, price, is_init"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_check_ledger") ? "id, comp_code, copy_code, acct_year, acct_subj_code, acct_month, curr_code, exch_rate, bal_cs, bal_os, this_cd, this_od, this_cc, this_oc, sum_cd, sum_od, sum_cc, sum_oc, end_cs, end_os"
                                    + ", start_num, in_num, out_num, in_sum_num, out_sum_num, end_num"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                            fields = curTbl.equals("acct_templet_items_temp") ? "templet_item_id, templet_detail_id, line, replace(replace(replace(summary,char(13),''),char(10),''),char(9),'')"
                                    + ", checktype1, checktype2, checktype3, checktype4, checktype5, checktype6, checktype7, checktype8, checktype9, checktype10, checktype11, checktype12, checktype13, checktype14, checktype15"
                                    + ", checktype16, checktype17, checktype18"
                                    + selfCheckFields :
                                    fields;
                        }
                    }
                    // In the bcp command, -E keeps identity values and -w writes Unicode character
                    // data. The query sits inside double quotes, which is why quoteValue turns '"'
                    // and cmd special characters into char() expressions. Every listed table has
                    // an entry in tblCond, because both come from the same query.
                    String command = "bcp \" select " + fields + " from " + dbname + ".dbo." + curTbl + tblCond.get(curTbl)
                            + "\" queryout \"" + bcpPath + curTbl + ".txt \" -E -w -S" + hostip + " -U" + username + " -P" + password;
                    // Run through "cmd /c", so this path needs a Windows host and bcp on the PATH.
                    p = run.exec("cmd /c " + command);
                    log.debug("----调用备份命令: " + maskPassword(command));
                    // 将消息输出
                    this.printInfo(p.getInputStream(), p.getErrorStream());
                    // Stops at the first table that fails. Files already exported stay in the
                    // staging directory until the next delFiles.
                    if (!(p.waitFor() == 0 || p.exitValue() == 0)) {
                        log.error("---表 " + curTbl + "备份失败!");
                        execMsg = "---表 " + curTbl + "备份失败!";
                        return false;
                    }
                }

                // 2 拷贝cll
                this.copyCll();

                // 4 生成得数据文件描述
                this.genDataInfo(bcpPath + "dataInfo.properties", lst, tblCond);
                // 5 压缩临时目录
                VhZipFile.compress(appPath + downLoadDir + tmpZipDir, appPath + downLoadDir, acctDataName, appPath + downLoadDir + tmpZipDir);
                // Set only after the archive has been written, unlike backupAllData, which sets
                // its link before doing any work.
                execMsg = "../downloadFile/" + acctDataName;
                log.debug("----data output result: " + this.getExecMsg());
                log.debug("--------备份财务数据  end-----------");
                return true;
            }
            // kingbasees
            else if (curProName.toLowerCase().equals(kbProName) && osName.indexOf(winName) >= 0) {
                // Clears the staging directory a second time. The same call already ran before the
                // branch.
                if (!this.delFiles(appPath + downLoadDir + tmpZipDir)) {
                    execMsg = "删除临时文件内容失败!";
                    return false;
                }
                log.debug("--------备份财务数据  begin-----------");
                for (int i = 0; i < lst.size(); i++) {
                    String curTbl = lst.get(i) + "";
                    // One sys_dump per table, limited to PUBLIC.<TABLE> with the table name
                    // uppercased for both the -t argument and the .dmp file name. No WHERE filter
                    // applies, so tblCond is not used here.
                    String command = "sys_dump -h " + hostip + " -p 54321 -U " + username + " -W " + password + " -t PUBLIC." + curTbl.toUpperCase() + "               -f " + appPath + downLoadDir + tmpZipDir + File.separator + curTbl.toUpperCase()
                            + ".dmp                " + dbname + "\n";
                    p = run.exec(command);
                    log.debug("----调用备份命令: " + maskPassword(command));
                    // 将消息输出
                    this.printInfo(p.getInputStream(), p.getErrorStream());
                    if (!(p.waitFor() == 0 || p.exitValue() == 0)) {
                        log.error("---表 " + curTbl + "备份失败!");
                        execMsg = "---表 " + curTbl + "备份失败!";
                        return false;
                    }
                }
                // 2 拷贝cll
                this.copyCll();
                // 压缩临时目录
                VhZipFile.compress(appPath + downLoadDir + tmpZipDir, appPath + downLoadDir, acctDataName, appPath + downLoadDir + tmpZipDir);
                execMsg = "../downloadFile/" + acctDataName;
                log.debug("--------备份财务数据  end-----------");
                return true;
            }
            // 其它情况
            else {
                // Fallback for products other than SQL Server, and for KingbaseES off Windows. It
                // runs the same per-table sys_dump commands as the branch above.
                if (!this.delFiles(appPath + downLoadDir + tmpZipDir)) {
                    execMsg = "删除临时文件内容失败!";
                    return false;
                }
                log.debug("--------备份财务数据  begin-----------");
                for (int i = 0; i < lst.size(); i++) {
                    String curTbl = lst.get(i) + "";
                    // Identical to the KingbaseES command. It requires a sys_dump executable to be
                    // resolvable for any product that reaches this branch.
                    String command = "sys_dump -h " + hostip + " -p 54321 -U " + username + " -W " + password + " -t PUBLIC." + curTbl.toUpperCase() + "               -f " + appPath + downLoadDir + tmpZipDir + File.separator + curTbl.toUpperCase()
                            + ".dmp                " + dbname + "\n";
                    p = run.exec(command);
                    log.debug("----调用备份命令: " + maskPassword(command));
                    // 将消息输出
                    this.printInfo(p.getInputStream(), p.getErrorStream());
                    if (!(p.waitFor() == 0 || p.exitValue() == 0)) {
                        log.error("---表 " + curTbl + "备份失败!");
                        execMsg = "---表 " + curTbl + "备份失败!";
                        return false;
                    }
                }
                // 2 拷贝cll
                this.copyCll();
                // 压缩临时目录
                VhZipFile.compress(appPath + downLoadDir + tmpZipDir, appPath + downLoadDir, acctDataName, appPath + downLoadDir + tmpZipDir);
                execMsg = "../downloadFile/" + acctDataName;
                log.debug("--------备份财务数据  end-----------");
                return true;
            }
        } catch (IOException ex) {
            execMsg = "备份文件打包失败!";
            log.error(execMsg, ex);
            return false;
        } catch (Exception ex) {
            log.error("", ex);
            return false;
        }
    }

    /**
     * 从数据库中获得要备份的表及其过滤条件
     *
     * @param lst     表名集合（会被重新生成）
     * @param tblCond 表名到where条件的映射
     * @return 表名集合
     */
    private List getBakDataInfo(List lst, HashMap tblCond) {
        // Reads the SQL Server catalog to decide which tables to export and how to filter each
        // one. It also loads the company name and the self-defined check column names.
        String sql = "";
        // Overwrites the instance connection, which the finally block releases back to the pool.
        conn = ConnectionPool.get();
        Statement stmt = null;
        ResultSet rs = null;
        // The incoming list is replaced, so the caller's configured tables have no effect on what
        // is exported.
        lst = new ArrayList();
        try {
            // Sets the static product name that the branch tests in backupAcctData read.
            this.curProName = conn.getMetaData().getDatabaseProductName();
            stmt = conn.createStatement();
            // Lists user tables named acct_% plus sys_copy. The CASE on syscolumns emits a
            // condition fragment for each of comp_code, copy_code and acct_year that the table
            // has, and MAX per table keeps the non-empty fragment. A table with comp_code and
            // acct_year only yields " and comp_code=@comp_code" and "" and " and
            // acct_year=@acct_year".
            sql = " select distinct t3.name,t3.id,max(t3.comp_code) comp_code,max(t3.copy_code) copy_code,max(t3.acct_year) acct_year \n"
                    + "\t\t\t\t from ( \n"
                    + "\t\t\t\t \tselect distinct t1.name,t1.id, \n"
                    + "\t\t\t\t \tcase t2.name when 'comp_code' then ' and comp_code=@comp_code' else '' end comp_code, \n"
                    + "\t\t\t\t \tcase t2.name when 'copy_code' then ' and copy_code=@copy_code' else '' end copy_code, \n"
                    + "\t\t\t\t \tcase t2.name when 'acct_year' then ' and acct_year=@acct_year' else '' end acct_year \n"
                    + "\t\t\t\t \tfrom ( "
                    + "\tselect distinct b.name,b.id from sysindexes a,sysobjects b where a.id=b.id and b.type='u' and b.name like 'acct_%'  \n"
                    + "\t\t\t\t \t\t\t\tunion"
                    + "\tselect distinct b.name,b.id from sysindexes a,sysobjects b where a.id=b.id and b.type='u' and b.name in ('sys_copy') \n"
                    + " \t\t\t\t\t\t\t\tunion all \n"
                    + "\t\t\t\t \t\t\t\tselect distinct b.name,b.id from sysindexes a,sysobjects b where a.id=b.id and b.type='u' and b.name like 'acct_%' and a.rowcnt=0 and a.indid=255 \n"
                    + "\t\t\t\t \t\t\t\t) t1 left join syscolumns t2 on t1.id=t2.id ) t3 \n"
                    + "\t\t\t\t group by t3.name ,t3.id \n"
                    + "\t\t\t\t --having len(max(t3.comp_code))>0 and len(max(t3.copy_code))>0 --and len(max(t3.acct_year))>0 \n"
                    + "\t\t\t\t order by t3.name \n";
            rs = stmt.executeQuery(sql);
            String curCond = "";
            String curTblName = "";
            while (rs.next()) {
                curTblName = rs.getString("name");
                // Produces a clause such as " where 1=1  and comp_code=@comp_code and
                // acct_year=@acct_year". A table with none of the three columns gets just " where
                // 1=1 ", which exports all its rows.
                curCond = " where 1=1 " + rs.getString("comp_code") + rs.getString("copy_code") + rs.getString("acct_year");
                // replaceAll treats $ and \ in the replacement specially, so quoteValue returns
                // Matcher.quoteReplacement output to keep the values literal. With comp_code C1
                // the fragment becomes "comp_code='C1'".
                curCond = curCond.replaceAll("@comp_code", quoteValue(this.comp_code));
                curCond = curCond.replaceAll("@copy_code", quoteValue(this.copy_code));
                curCond = curCond.replaceAll("@acct_year", quoteValue(this.acct_year));
                // Table order follows the ORDER BY on name, so the bcp exports and the descriptor
                // lines come out alphabetically.
                lst.add(curTblName);
                tblCond.put(curTblName, curCond);
            }

            // 获取公司名称
            PreparedStatement ps = conn.prepareStatement("select comp_name from sys_company where comp_code=?");
            // If no row matches, comp_name stays null and genDataInfo writes "null" into the
            // descriptor line.
            ps.setString(1, comp_code);
            rs = ps.executeQuery();
            if (rs.next())
                this.comp_name = rs.getString("comp_name");
            ps.close();
            // 获取自定义类别字段
            ps = conn.prepareStatement("select type_id from acct_self_type where comp_code=? and copy_code=?");
            ps.setString(1, comp_code);
            ps.setString(2, copy_code);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The column name is the fixed prefix zchecktype plus the type_id; for example,
                // type_id 3 adds ",zchecktype3".
                selfCheckFields = selfCheckFields + "," + selfCheckStr + rs.getString(1);// store field like
                // ',zchecktype1'
            }

            rs.close();
            ps.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("", ex);
            // On failure the tables collected so far are still returned, so a partial list can be
            // exported. The error is only logged and execMsg is left unchanged.
            return lst;
        } finally {
            // Runs on both success and failure, returning the instance connection to the pool.
            ConnectionPool.release(conn);
        }
        return lst;
    }

    // 生成where条件中的字符串常量，转义单引号，命令行特殊字符以char()表示
    private static String quoteValue(String value) {
        // A null parameter becomes the string literal 'null' and not SQL NULL, so it matches only
        // rows that hold the text null.
        if (value == null) {
            return Matcher.quoteReplacement("'null'");
        }
        StringBuilder quoted = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            // Doubling the quote keeps it inside the T-SQL string literal: O'Neil becomes
            // 'O''Neil'.
            if (c == '\'') {
                quoted.append("''");
            } else if (c == '"' || c == '%' || c == '^' || c == '&' || c == '|' || c == '<' || c == '>' || c < 0x20) {
                // The double quote, the cmd metacharacters % ^ & | < > and control characters
                // never appear raw on the command line. Each is rebuilt by T-SQL concatenation, so
                // a&b becomes 'a'+char(38)+'b'.
                quoted.append("'+char(").append((int) c).append(")+'");
            } else {
                quoted.append(c);
            }
        }
        quoted.append("'");
        // Escapes $ and \ so the result can be used as a replaceAll replacement.
        return Matcher.quoteReplacement(quoted.toString());
    }

    // 日志中隐藏数据库密码
    private static String maskPassword(String text) {
        // An empty password is passed through unchanged, because replacing "" would insert the
        // mask between every character.
        if (password == null || password.length() == 0) {
            return text;
        }
        // Literal, non-regex replacement of every occurrence, so passwords that contain regex
        // characters are masked as well.
        return text.replace(password, "******");
    }

    // 拷贝报表目录中的cll文件到临时目录
    private void copyCll() {
        // Copies only the top-level .cll files from cllDataPath. A missing folder is skipped
        // silently.
        log.debug("拷贝cll报表文件   begin...  " + this.cllDataPath);
        File cllDir = new File(cllDataPath);
        if (cllDir.exists()) {
            File[] cllFiles = cllDir.listFiles();
            for (int i = 0; i < cllFiles.length; i++) {
                // 判断是否为cll文件
                if (cllFiles[i].getAbsolutePath().toLowerCase().endsWith(".cll")) {
                    // The name is cut at the first dot, so "bal.v2.cll" keeps only "bal".
                    String destName = cllFiles[i].getName().substring(0, cllFiles[i].getName().indexOf("."));
                    // The suffix keeps reports from different companies, ledger sets and years
                    // apart: "bal.cll" becomes "bal-C1-01-Y.cll" for comp_code C1, copy_code 01
                    // and acct_year Y.
                    destName += "-" + comp_code + "-" + copy_code + "-" + acct_year + ".cll";
                    destName = appPath + downLoadDir + tmpZipDir + File.separator + destName;
                    FileTools.copyFile(cllFiles[i].getAbsolutePath(), destName);
                }
            }
        }

        log.debug("拷贝cll报表文件   end");
    }

    // 删除目录dir中的文件，目录不存在时创建
    public boolean delFiles(String dir) {
        // Returns false only when a SecurityException is thrown. A delete that returns false is
        // ignored.
        boolean delFlag = true;
        try {
            File file = new File(dir);
            // Creates the staging directory on first use, so the export methods can write into it
            // without checking first.
            if (!file.exists())
                file.mkdirs();
            File[] files = file.listFiles();
            // Deletes direct entries only. File.delete removes a subdirectory only if it is empty,
            // so copied folder trees can remain from an earlier run.
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (SecurityException ex) {
            execMsg = "删除历史文件失败!";
            delFlag = false;
            log.error(execMsg, ex);
        }
        return delFlag;
    }

    /**
     * 获得要备份的账套中的表
     *
     * @param propPath 配置文件路径
     * @return 表名集合
     */
    public List getAcctTables(String propPath) {
        // The table list and connection settings load only on the first successful call per JVM.
        // If that load fails, tableNames stays null and the next call tries again.
        if (tableNames == null) {
            try {
                List lst = new ArrayList();
                FileInputStream fin = new FileInputStream(propPath);
                InputStream in = new BufferedInputStream(fin);
                Properties props = new Properties();
                props.load(in);
                Enumeration e = props.propertyNames();
                while (e.hasMoreElements()) {
                    String curTblName = e.nextElement() + "";
                    String contentStr = props.getProperty(curTblName + "");// 值为table的键是要备份的表
                    if (contentStr != null) {
                        // A property marks a table for backup when its value, trimmed, is exactly
                        // "table". Entries such as hostip are skipped unless their value is
                        // "table".
                        if (contentStr.trim().equals("table")) {
                            lst.add(curTblName);
                        }
                    }
                }
                tableNames = lst;
                // Also refreshes the static connection fields, the same way getDbInfo does.
                this.hostip = props.getProperty("hostip");
                this.dbname = props.getProperty("dbname");
                this.username = props.getProperty("username");
                this.password = props.getProperty("password");
            } catch (FileNotFoundException ex) {
                execMsg = "配置文件" + propPath + " 未找到!";
                log.error(execMsg, ex);
            } catch (Exception ex) {
                execMsg = "读取配置文件" + propPath + " 失败!";
                log.error(execMsg, ex);
            }
        }
        return tableNames;
    }

    /**
     * 获得备份项目数据库
     *
     * @param propPath 配置文件路径
     */
    public void getDbInfo(String propPath) {
        // Runs on every construction and overwrites the static connection fields. A missing or
        // unreadable file leaves the previous values and sets execMsg.
        try {
            FileInputStream fin = new FileInputStream(propPath);
            InputStream in = new BufferedInputStream(fin);
            Properties props = new Properties();
            props.load(in);
            this.hostip = props.getProperty("hostip");
            this.dbname = props.getProperty("dbname");
            this.username = props.getProperty("username");
            this.password = props.getProperty("password");
            log.debug("\n--------初始化数据库参数----------\n");
            // The password is shown only as asterisks in this log line.
            log.debug("--------\thostip:" + this.hostip + "\tdbname:" + this.dbname + "\tusername:" + this.username + "\tpassword:******" + "\n");
        } catch (FileNotFoundException ex) {
            execMsg = "配置文件" + propPath + " 未找到!";
            log.error(execMsg, ex);
        } catch (Exception ex) {
            execMsg = "读取配置文件" + propPath + " 失败!";
            log.error(execMsg, ex);
        }
    }

    // 将备份进程的输出和错误信息写入日志
    public void printInfo(InputStream info, InputStream errinfo) {
        // Reads a child process's output until both streams close, so the waitFor that follows
        // returns once the process has ended. Standard output is read to the end before standard
        // error is read, and every line is logged at debug level.
        try {
            BufferedInputStream in = new BufferedInputStream(info);
            BufferedInputStream err = new BufferedInputStream(errinfo);
            BufferedReader inBr = new BufferedReader(new InputStreamReader(in));
            BufferedReader errBr = new BufferedReader(new InputStreamReader(err));
            String lineStr;

            while ((lineStr = inBr.readLine()) != null) {
                log.debug("bak info: " + lineStr);
            }
            while ((lineStr = errBr.readLine()) != null) {
                log.debug("error info: " + lineStr);
            }
            in.close();
            err.close();
            inBr.close();
            errBr.close();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param dataUrl 文件
     * @return true 存在 false不存在
     */
    public boolean isExists(String dataUrl) {
        // Returns true for both files and directories at the path.
        File file = new File(dataUrl);
        if (!file.exists())
            return false;
        return true;
    }

    /**
     * 获得消息描述
     *
     * @return 消息回传客户端的描述
     */
    public String getExecMsg() {
        // Null until an export step or a configuration failure sets it.
        return execMsg;
    }

    /**
     * 关闭数据集结果
     */
    public void closeObj(ResultSet rs, Statement stmt) {
        // Closes the result set and then the statement. An exception on the first close is logged,
        // and the statement close is skipped.
        try {
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * 数据校验
     */
    public void dataCheck() {
    }

    /**
     * 生成备份数据描述文件
     *
     * @return 是否生成成功
     */
    public boolean genDataInfo(String filePath, List tables, HashMap where) {
        // Writes the dataInfo.properties descriptor into the staging directory. The first line
        // describes the company, ledger set and year, followed by one table=where line for each
        // table filtered by copy_code.
        log.debug("generate bakDataDesc: " + filePath + "   begin");
        boolean result = true;
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            // Deleted and recreated so the descriptor never keeps lines from an earlier export.
            if (file.exists())
                file.delete();
            file.createNewFile();
            fos = new FileOutputStream(file);
            int cnt = tables.size();
            String curTbl = "";
            String curWhere = "";
            // The key is dataDesc, and the value looks like "Name:C1,账套:01,年度:Y".
            this.bakDataInfo = this.dataDesc + "=" + this.comp_name + ":" + this.comp_code + ",账套:" + this.copy_code + ",年度:" + this.acct_year;
            // Encodes with the platform default charset and decodes the bytes as GBK. The text is
            // unchanged only when the default charset is GBK.
            this.bakDataInfo = new String(this.bakDataInfo.getBytes(), "gbk");
            this.bakDataInfo += "\n";
            // getBytes uses the platform default charset for the file contents.
            fos.write(this.bakDataInfo.getBytes());
            for (int i = 0; i < cnt; i++) {
                curTbl = tables.get(i).toString();
                curWhere = where.get(curTbl).toString();
                // Only tables whose clause filters on copy_code are listed; for example,
                // "acct_vouch= where 1=1  and comp_code='C1' and copy_code='01'".
                if (curWhere.indexOf("copy_code") != -1) {
                    curTbl = curTbl + "=" + curWhere + "\n";
                    fos.write(curTbl.getBytes());
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
            result = false;
        } finally {
            this.closeStream(fos);
        }
        log.debug("generate bakDataDesc: " + filePath + "   end");
        return result;
    }

    /**
     * Flushes and closes the stream. When the file was never opened, fos is null and the resulting
     * exception is caught and logged.
     */
    private void closeStream(FileOutputStream fos) {
        try {
            fos.flush();
            fos.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public String getBakFileName() {
        // Returns the full-export archive name whatever data_type was requested.
        return this.allDataName;
    }

    public String getDownloadDir() {
        // Absolute directory where the archives are written; appPath already ends with a
        // separator.
        return this.appPath + this.downLoadDir;
    }

}
