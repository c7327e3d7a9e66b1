/*
 * Imports an uploaded zip of accounting data into the database in one of two ways. Both share the
 * paths, codes, connection and message held in instance fields. doAcctInput unzips into a temp
 * folder and reads a description properties file whose keys name the tables. It then disables each
 * table's foreign keys, empties the tables, and parses one XML file per table through an
 * AcctDataProcess SAX handler given the connection. Finally it re-enables the keys, commits, and
 * copies .cll templates into per-company folders. doInput instead replaces the application's Data
 * folder and restores the whole current SQL Server database from a .bak file; setAppPath and
 * setUploadFile must be called before either entry point, and getExecMsg reports the outcome.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Keeps one import's codes, paths, upload name, connection and message in mutable fields, so an
 * instance serves a single import run at a time.
 */
public class AcctInputData {
    private static Logger log = Logger.getLogger(AcctInputData.class);

    /**
     * User-facing result text; each failure path overwrites it, so after a run it holds the last
     * message set, read through getExecMsg.
     */
    private String execMsg = null;
    private String separator = File.separator;
    private String propPath = "WEB-INF" + separator + "conf" + separator + "databak_cfg.properties";
    /**
     * Relative until setAppPath prefixes appPath; the trailing separator lets callers append a
     * file name directly, as insertAcctData does with the table name plus ".xml".
     */
    private String unZipDir = "hbos" + separator + "acct" + separator + "acct" + separator + "replant" + separator + "uploadFile" + separator + "tmp" + separator; //导入数据临时文件目录

    private String uploadDir = "hbos" + separator + "acct" + separator + "acct" + separator + "replant" + separator + "uploadFile" + separator; //上传文件目录
    private String comp_name = null;
    private String compCode = null;
    private String copyCode = null;
    private String acctYear = null;
    private String dataType = null;
    private String appPath = null;
    private String uploadFile = null;        //上传的文件名
    /**
     * Taken from ConnectionPool by doAcctInput or doInput and closed in their finally blocks; no
     * other method here opens it.
     */
    private Connection conn = null;

    //解压zip文件
    private boolean unZipFile(String zipFilePath, String unZipDir) {
        // Creates the folder if needed and empties it (delFiles, then any remaining plain files;
        // subfolders are kept) so files from an earlier import are not read as part of this one.
        // Extraction reads the uploadFile field and writes to the unZipDir field rather than the
        // parameters, which hold the same values when called from doAcctInput. A ZipException sets
        // execMsg and yields false.
        File tmpWorkDir = new File(unZipDir);//待解压目录
        if (!tmpWorkDir.exists()) {
            tmpWorkDir.mkdirs();
        }
        AcctOutputData.delFiles(unZipDir);
        File[] files = tmpWorkDir.listFiles();
        int filesCnt = files.length;
        for (int i = 0; i < filesCnt; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
        ZipFile zipFile = null;
        int upzipStutas = 0;
        try {
            zipFile = new ZipFile(uploadFile);
            zipFile.extractAll(this.unZipDir);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            upzipStutas = 1;

            if (upzipStutas != 0) {
                execMsg = "解压文件失败，无法导入数据!";
                return false;
            } else {
                return true;
            }
        }
    }

    //复制cll文件
    private void copyCllFiles() {
        // Scans only the top level of unZipDir and copies each .cll file into the folder tree of
        // the company, copy and year encoded in its name.
        File tmpWorkDir = new File(unZipDir);
        File[] upFiles = tmpWorkDir.listFiles();
        for (int i = 0; i < upFiles.length; i++) {
            String srcPath = upFiles[i].getAbsolutePath();
            String curName = upFiles[i].getName();
            //判断tmp文件夹下的文件是否为cll文件
            //是的话复制到新的路径下
            if (upFiles[i].isFile() && curName.toLowerCase().endsWith(".cll")) {
                //文件名格式：模板名-单位编码-账套号-年度.cll
                //获得tmp下的文件的单位编码、账套号、年度
                String comp_code = curName.substring(curName.indexOf("-") + 1, curName.indexOf("."));
                // For rep-001-01-2020.cll the text between the first '-' and the first '.' is
                // 001-01-2020, split into company 001, copy 01 and year 2020, and the template
                // name rep is kept, so the file lands at
                // appPath/Data/001/acct/01/2020/ReportData/rep.cll. Fewer than three dash fields
                // after the template name throw ArrayIndexOutOfBoundsException.
                String[] tmpStrings = comp_code.split("-");
                comp_code = tmpStrings[0];
                String copy_code = tmpStrings[1];
                String acct_year = tmpStrings[2];
                curName = curName.substring(0, curName.indexOf("-"));
                String destPath = appPath + "Data" + separator + comp_code + separator + "acct" + separator + copy_code + separator + acct_year + separator + "ReportData" + separator;
                //重新建立新的路径
                File destDir = new File(destPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                destPath = destPath + curName + ".cll";
                FileTools.copyFile(srcPath, destPath);  //复制
                log.debug("进行复制模板 srcfile: " + srcPath + "destfile: " + destPath);
            }
        }
    }

    /*
     * 向数据表中插入数据
     * boolean class
     * param conn Connection
     * */
    public boolean insertAcctData(Connection conn, HashMap<String, String> tables, List<String> tblOrder, Statement stmt, HashMap<String, String> selfCheckRel) {
        // Parses one XML file per table name through a single reused SAX reader and
        // AcctDataProcess handler, switching setTableName before each parse. Any exception,
        // including the handler reporting -1 from getInsertFlag after a file, stops the loop, sets
        // the failure message and returns false. Nothing is rolled back here; that is left to the
        // caller.
        log.debug("----------in insertAcctData method-----------begin   ");
        try {
            AcctDataProcess adp = new AcctDataProcess();
            // Reads SQL Server's current identity value of eight tables in one row and passes each
            // to the handler before parsing; if no row comes back, no setter is called. The passed
            // Statement is closed and replaced first, so the caller's statement must not be
            // executed on afterwards.
            String sql = "select ident_current('acct_tell'),ident_current('acct_cheque_book'),ident_current('acct_vouch_detail'),ident_current('acct_templet_detail'),ident_current('acct_vouch'),ident_current('acct_templet'),ident_current('acct_rectpay'),ident_current('acct_rectpay_detail')";
            stmt.close();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                adp.setAcct_tell_id(rs.getInt(1));
                adp.setAcct_cheque_book_id(rs.getInt(2));
                adp.setAcct_vouch_detail_id(rs.getInt(3));
                adp.setAcct_templet_detail_id(rs.getInt(4));
                adp.setAcct_vouch_id(rs.getInt(5));
                adp.setAcct_templet_id(rs.getInt(6));
                adp.setAcct_rectpay_id(rs.getInt(7));
                adp.setAcct_rectpay_detail_id(rs.getInt(8));
            }

            adp.setToDb(AcctComm.ACCT_DATA_INSERT_DB);
            adp.setStmt(stmt);
            adp.setConn(conn);
            adp.setSelfCheckRel(selfCheckRel);
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            //禁止解析外部实体
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(adp);

            //解析xml文件并利用conn写入数据库
            for (int i = tblOrder.size() - 1; i >= 0; i--) {
                // Walks tblOrder from last to first. The file is the table name lower-cased plus
                // .xml, e.g. ACCT_VOUCH reads acct_vouch.xml, and a table with no file is skipped
                // without error.
                File file = new File(unZipDir + tblOrder.get(i).toLowerCase() + ".xml");
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    InputSource is = new InputSource(fis);
                    adp.setTableName(tblOrder.get(i));
                    log.log(Priority.DEBUG, "开始解析----" + tblOrder.get(i));
                    xmlReader.parse(is);
                    log.log(Priority.DEBUG, "完成解析----" + tblOrder.get(i));
                    fis.close();
                    if (adp.getInsertFlag() == -1) {
                        throw new Exception("数据插入失败！");
                    }
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
            execMsg = "数据导入失败!";
            return false;
        }
        execMsg = "数据导入成功!";
        log.debug("----------in insertAcctData method-----------end   ");
        return true;
    }

    /*
     * 恢复前删除表中已存在的数据
     * param stmt Statement
     * throws SQLException
     * */
    public void delCurAcctData(HashMap<String, String> tables, List<String> delTblOrder, Statement stmt)
            throws SQLException {
        // Each table's stored query is cut from its first "where" to "order by" (or the end) and
        // reused as the delete filter. For example, select * from acct_vouch where comp_code='001'
        // order by vouch_id becomes delete from acct_vouch with(rowlock)  where comp_code='001'. A
        // query without "where" makes substring throw, and a missing map entry gives a
        // NullPointerException; only SQLException sets execMsg before rethrowing.
        log.debug("----------in delCurAcctData method-----------begin   ");
        try {
            log.debug("----恢复前清理帐套数据，请稍后...");
            int listCnt = delTblOrder.size();
            for (int i = 0; i < listCnt; i++) {
                String curTbl = delTblOrder.get(i);
                String where = tables.get(curTbl);
                where = where.substring(where.indexOf("where"), where.indexOf("order by") > -1 ? where.indexOf("order by") : where.length());
                String delSql = "delete from " + curTbl + " with(rowlock)  " + where;
                stmt.executeUpdate(delSql);
            }
        } catch (SQLException sex) {
            execMsg = "还原数据前，清除数据表失败，请重新导入!";
            throw sex;
        }
        log.debug("----------in delCurAcctData method-----------end   ");
    }

    /*
    * 释放资源
    * param con Connection
    * param stmt Statement
    * */
    public void releaseRes(Connection con, Statement stmt) {
        // Closes the statement before the connection; any failure is only logged.
        try {
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /*
    * 释放连接资源
    * param con Connection
    * */
    public void releaseConn(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /*
        * 释放资源
        * param con Connection
        * param stmt Statement
        * */
    public void releaseRes(Connection con, Statement stmt, ResultSet rs) {
        // Same as the two-argument form, with the result set closed first.
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /*
    * 回滚对数据库的修改
    * param con Connection
    * */
    public void rollback(Connection con) {
        // Errors, including a null connection, are logged and swallowed, so catch blocks calling
        // this can still set their message and return.
        try {
            con.rollback();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /*
    * 获取导入过程中的提示信息
    * return String
    * */
    public String getExecMsg() {
        return execMsg;
    }

    /*
    * 获取待删除表名列表，返回时含有存在外键关系的表，则要将主表放前，外键表放后
    * @param conn Connection
    * return List
    * throws SQLException
    * */
    public List<String> getDelTbls(Connection conn, Statement stmt) throws SQLException {
        // Runs the stored procedure sp_get_ForeignTablelist with three empty arguments and returns
        // its tbname column in row order; only the result set is closed, the statement stays with
        // the caller.
        ResultSet rs = null;
        List<String> delTblOrder = new ArrayList<String>();
        rs = stmt.executeQuery("exec sp_get_ForeignTablelist '','','' ");
        while (rs.next()) {
            delTblOrder.add(rs.getString("tbname"));
        }
        rs.close();
        return delTblOrder;
    }

    /*
    * 获取待删除表名列表，返回时含有存在外键关系的表，则要将主表放前，外键表放后
    * @param orderData 导入数据文件中的表名
    * return List
    * throws SQLException
    * */
    public List<String> getDelTbls(Statement stmt, HashMap<String, String> orderData) throws SQLException {
        // Same query, but keeps only names that map to a non-null value in orderData, so the
        // procedure's order is kept while the list is limited to tables in the import file.
        ResultSet rs = null;
        List<String> delTblOrder = new ArrayList<String>();
        rs = stmt.executeQuery("exec sp_get_ForeignTablelist '','','' ");
        while (rs.next()) {
            String tname = rs.getString("tbname");
            if (orderData.get(tname) != null) {
                delTblOrder.add(tname);
            }
        }
        rs.close();
        return delTblOrder;
    }

    /*
    * 检查数据基本信息是否匹配当前会话信息
    * param stmt
    * param bakDataDesc String
    * return boolean
    * */
    public boolean checkDataInfo(Statement stmt, String bakDataDesc) {
        // The company-name lookup only fills comp_name; its failures are logged and do not affect
        // the result. With compCode 001 and copyCode 01 the description must contain 单位:001,账套:01.
        // On a mismatch the message joins both texts with literal backslash-n sequences, not line
        // breaks. bakDataDesc must not be null.
        ResultSet rs = null;
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement("select comp_name from sys_company where comp_code=?");
            ps.setString(1, compCode);
            rs = ps.executeQuery();
            if (rs.next()) {
                comp_name = rs.getString("comp_name");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            log.error("", ex);
        }
        String curDataInfo = "单位:" + compCode + ",账套:" + copyCode;
        if (!bakDataDesc.contains(curDataInfo)) {
            execMsg = ("导入账套为：" + bakDataDesc + "\\n当前账套为：" + curDataInfo + "\\n请确认一致后再导入！");
            return false;
        }
        return true;
    }

    /*
    * 修改帐套表中的帐套信息
    * */
    public void updateTable(Statement stmt) {
        // No commit happens here, so the change joins the caller's transaction; SQL errors are
        // only logged.
        try {
            String sql = "";
            // SQL Server's UPDATE ... FROM join copies the listed columns from the sys_copy_bak
            // row with the same company and copy code into sys_copy, limited to the current
            // compCode and copyCode; with no matching backup row nothing changes.
            sql += "update sys_copy \n" +
                    "set copy_name=b.copy_name, \n" +
                    "co_code=b.co_code, \n" +
                    "copy_start_year=b.copy_start_year, \n" +
                    "copy_start_month=b.copy_start_month, \n" +
                    "start_year=b.start_year, \n" +
                    "start_month=b.start_month, \n" +
                    "cur_year=b.cur_year, \n" +
                    "cur_month=b.cur_month, \n" +
                    "end_day=b.end_day, \n" +
                    "copy_type=b.copy_type, \n" +
                    "is_analyse=b.is_analyse, \n" +
                    "is_check=b.is_check \n" +
                    "from sys_copy a,sys_copy_bak b \n" +
                    "where a.comp_code=b.comp_code and a.copy_code=b.copy_code \n" +
                    "\tand b.comp_code=? and b.copy_code=? \n ";
            log.debug("----调整帐套表sys_copy，请稍后...");
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            ps.setString(1, compCode);
            ps.setString(2, copyCode);
            ps.execute();
            ps.close();
        } catch (SQLException sex) {
            log.error("同步sys_copy 表错误。", sex);
        }
    }

    public String getCompCode() {
        return compCode;
    }

    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    public String getCopyCode() {
        return copyCode;
    }

    public void setCopyCode(String copyCode) {
        this.copyCode = copyCode;
    }

    public String getAcctYear() {
        return acctYear;
    }

    public void setAcctYear(String acctYear) {
        this.acctYear = acctYear;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getAppPath() {
        return appPath;
    }

    //设置路径
    public void setAppPath(String appPath) {
        // Prefixes appPath to the three relative paths, so it must be called exactly once and
        // before any import; a second call would prefix again. Where the separator is not '/',
        // each '/' becomes two backslash characters by literal replace, so C:/app/ gives C:\\app\\
        // at the front of each path.
        this.appPath = appPath;
        unZipDir = appPath + unZipDir;
        uploadDir = appPath + uploadDir;
        propPath = appPath + propPath;
        if (!separator.equals("/")) {
            unZipDir = unZipDir.replace("/", "\\\\");
            uploadDir = uploadDir.replace("/", "\\\\");
            propPath = propPath.replace("/", "\\\\");
        }
    }

    public String getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(String uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String doAcctInput() {
        log.debug("--------------in doinput method  begin");
        // Turns the bare upload name into a full path in place, so a second call on the same
        // instance would prefix uploadDir twice.
        uploadFile = uploadDir + uploadFile;
        if (!unZipFile(uploadFile, unZipDir)) {
            return AcctComm.ACCT_DATA_FAIL;
        }

        //取出解压路径下的所有xml文件
        List<File> lst = AcctComm.getFiles(unZipDir, ".xml");
        // Only checks that some XML exists; which tables are loaded is decided by the description
        // file's keys, not by this list.
        if (lst == null || lst.size() < 1) {
            execMsg = "无法获取文件，数据恢复失败!";
            return AcctComm.ACCT_DATA_FAIL;
        }
        conn = ConnectionPool.get();
        Statement stmt = null;
        try {
            // With auto-commit off, the deletes and inserts below stay uncommitted until the
            // explicit commits.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            //读取数据说明文件中的数据
            HashMap<String, String> dataTables = AcctComm.loadPropFile(unZipDir + AcctComm.ACCT_DATA_DESC_FILE_NAME);
            //bakDataDesc 数据说明文件中的说明信息
            String bakDataDesc = dataTables.get(AcctComm.ACCT_DATA_DATA_DESC);
            // Removing the description entry leaves only table names as keys in dataTables.
            dataTables.remove(AcctComm.ACCT_DATA_DATA_DESC);//除去说明
            stmt.close();
            stmt = conn.createStatement();
            HashMap<String, String> selfCheckMap = new HashMap<String, String>();
            // The list copies the HashMap key set in its iteration order, which HashMap does not
            // define.
            List<String> orderTables = new LinkedList<String>(dataTables.keySet());

            // 禁用外键
            for (String tableName : orderTables) {
                try {
                    // For the given table, a cursor over sysobjects picks each foreign key (xtype
                    // 'f') whose parent is that table and runs ALTER TABLE ... NOCHECK CONSTRAINT
                    // on it, so keys are not checked while data is replaced. A failure for one
                    // table is logged as a warning and the loop goes on.
                    PreparedStatement ps = conn.prepareStatement("declare @fk nvarchar(2000)\n" +
                            "declare i cursor for select 'ALTER TABLE ' + b.name + ' NOCHECK CONSTRAINT ' + a.name + ';'\n" +
                            "                     from sysobjects a,\n" +
                            "                          sysobjects b\n" +
                            "                     where a.xtype = 'f'\n" +
                            "                       and a.parent_obj = b.id\n" +
                            "                       and b.name = ? open i\n" +
                            "fetch from i into @fk\n" +
                            "while @@fetch_status = 0\n" +
                            "begin\n" +
                            "  exec (@fk)\n" +
                            "  fetch from i into @fk\n" +
                            "end\n" +
                            "close i\n" +
                            "deallocate i");
                    try {
                        ps.setString(1, tableName);
                        ps.execute();
                    } finally {
                        ps.close();
                    }
                } catch (Exception e) {
                    log.log(Priority.WARN, e);
                }
                stmt.close();
                stmt = conn.createStatement();
            }
            // Commits the constraint changes before any data is touched, so they persist even if
            // the import later rolls back. truncateOriginTables either returns true or throws, and
            // a throw lands in the catch blocks below.
            conn.commit();

            //清空原有数据表
            if (!truncateOriginTables(conn, stmt, orderTables)) {
                execMsg = "数据导入失败！";
                return AcctComm.ACCT_DATA_FAIL;
            }
            conn.commit();

            //一个表一个表插入数据
            boolean insertFlag = insertAcctData(conn, dataTables, orderTables, stmt, selfCheckMap); //向数据库中导入数据
            stmt.close();
            stmt = conn.createStatement();
            conn.commit();
            // 恢复外键检查
            for (String tableName : orderTables) {
                stmt = conn.createStatement();
                try {
                    // Re-enables each table's foreign keys with the same cursor. CHECK CONSTRAINT
                    // without WITH CHECK does not re-validate the rows just loaded, and SQL Server
                    // then marks those constraints as not trusted; failures are only logged.
                    PreparedStatement ps = conn.prepareStatement("declare @fk nvarchar(2000)\n" +
                            "declare i cursor for select 'ALTER TABLE ' + b.name + ' CHECK CONSTRAINT ' + a.name + ';'\n" +
                            "                     from sysobjects a,\n" +
                            "                          sysobjects b\n" +
                            "                     where a.xtype = 'f'\n" +
                            "                       and a.parent_obj = b.id\n" +
                            "                       and b.name = ? open i\n" +
                            "fetch from i into @fk\n" +
                            "while @@fetch_status = 0\n" +
                            "begin\n" +
                            "  exec (@fk)\n" +
                            "  fetch from i into @fk\n" +
                            "end\n" +
                            "close i\n" +
                            "deallocate i");
                    try {
                        ps.setString(1, tableName);
                        ps.execute();
                    } finally {
                        ps.close();
                    }
                } catch (Exception e) {
                    log.log(Priority.WARN, e);
                }
            }
            // insertAcctData's own message is replaced here by the generic failure text.
            if (!insertFlag) {
                rollback(conn);
                execMsg = "数据导入失败！";
                return AcctComm.ACCT_DATA_FAIL;
            }

            conn.commit();
            // Templates are copied only after the data commit; an exception here goes to the catch
            // below.
            copyCllFiles();//复制模板
        } catch (SQLException sex) {
            rollback(conn);
            log.error("", sex);
            execMsg = "数据导入失败！";
            return AcctComm.ACCT_DATA_FAIL;
        } catch (Exception e) {
            rollback(conn);
            log.error("", e);
            execMsg = "数据导入失败！";
            return AcctComm.ACCT_DATA_FAIL;
        } finally {
            // Closes the statement and connection on every path, including the early returns.
            releaseRes(conn, stmt);
        }
        log.debug("----data input result: " + getExecMsg());
        log.debug("--------------in doinput method  end");
        return AcctComm.ACCT_DATA_SUCCESS;
    }

    //反复删除各表数据，直到全部清空；某一轮一个表都删不掉时报错
    private boolean truncateOriginTables(Connection conn, Statement stmt, List<String> orderTables) throws Exception {
        // Deletes every row of each table, not only the current company's, and confirms with a
        // count. With tables A, B and C, round one may clear A and C while B fails; round two then
        // retries only B. Each round shrinks the list or throws, so at most n rounds run, and an
        // empty list returns true after one pass. The caller's Statement is closed on the first
        // attempt.
        int roundFinish = 0;
        List<String> last = new LinkedList<String>(orderTables);
        do {
            roundFinish = 0;
            List<String> finished = new LinkedList<String>();
            for (String key : last) {
                try {
                    stmt.close();
                    stmt = conn.createStatement();
                    stmt.executeUpdate("delete from " + quoteTableName(key) + " where 1=1");
                    stmt.close();
                    stmt = conn.createStatement();
                    // A delete that returns without error but leaves rows counts as a failure, so
                    // the table is retried next round.
                    ResultSet resultSet = stmt.executeQuery("select count(1) from " + quoteTableName(key));
                    resultSet.next();
                    int anInt = resultSet.getInt(1);
                    if (anInt > 0) {
                        throw new Exception("没有完全删除");
                    }
                    roundFinish++;
                    finished.add(key);
                } catch (Exception e) {
                    log.log(Priority.WARN, e);
                }
            }
            last.removeAll(finished);
            if (roundFinish == 0 && !last.isEmpty()) {
                throw new Exception("无法删除所有表");
            }
        } while (!last.isEmpty());

        return true;
    }

    /**
     * Wraps a name in SQL Server brackets and doubles any ']', so a]b becomes [a]]b] and cannot
     * close the identifier early.
     */
    private static String quoteTableName(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    public String doInput() throws Exception {
        log.debug("--------------in doinput method  begin");
        uploadFile = uploadDir + uploadFile;
        log.debug("--------------uploadFile:" + uploadFile);
        // Extraction errors propagate out of doInput, since they happen before the try block.
        ZipFile zipFile = new ZipFile(uploadFile);
        zipFile.extractAll(unZipDir);

        //取出解压路径下的所有bak文件
        List<File> lst = AcctComm.getFiles(unZipDir, ".bak");
        log.debug("--------------lst.size():" + lst.size());
        // The Data folder is deleted and replaced from the zip before the database step, so these
        // files change even when the restore later fails.
        FileTools.delDir(appPath + File.separator + "Data");
        log.debug("--------------FileTools.delDir:" + appPath + File.separator + "Data");
        FileTools.copyDirRecur(unZipDir + File.separator + "Data", appPath + File.separator + "Data");

        Statement stmt = null;
        String catalog = null;
        try {
            conn = ConnectionPool.get();
            log.debug("--------------conn=ConnectionPool.get()");

            //还原数据库
            if (lst.size() > 0) {
                log.debug("--------------lst.size()>0:-------");
                // The current database name is saved so the session can move to master, as a
                // database cannot be restored while this session uses it, and move back in the
                // finally block.
                catalog = conn.getCatalog();
                stmt = conn.createStatement();
                stmt.execute("use [master]");
                conn.commit();
                // Only the first .bak found is used. Taking the database offline with ROLLBACK
                // IMMEDIATE ends other sessions and rolls back their open transactions. RESTORE
                // ... WITH REPLACE then overwrites the existing database, with single quotes in
                // the path doubled for the T-SQL literal. The last statement brings the database
                // back online.
                stmt.execute("ALTER DATABASE [" + catalog + "] SET offline WITH ROLLBACK IMMEDIATE\n" +
                        "RESTORE DATABASE [" + catalog + "] FROM DISK='" + lst.get(0).getAbsolutePath().replace("'", "''") + "' WITH REPLACE\n" +
                        "ALTER DATABASE [" + catalog + "] SET online");
                log.debug("*********************************");
                log.debug("ALTER DATABASE [" + catalog + "] SET offline WITH ROLLBACK IMMEDIATE\n");
                log.debug("RESTORE DATABASE [" + catalog + "] FROM DISK='" + lst.get(0).getAbsolutePath() + "' WITH REPLACE\n");
                log.debug("ALTER DATABASE [" + catalog + "] SET online");
                log.debug("*********************************");
                conn.commit();
            }
            conn.commit();
        } catch (SQLException sex) {
            log.error("", sex);
            execMsg = "数据导入失败！";
            return AcctComm.ACCT_DATA_FAIL;
        } catch (Exception e) {
            log.error("", e);
            execMsg = "数据导入失败！";
            return AcctComm.ACCT_DATA_FAIL;
        } finally {
            // Runs only when a restore was attempted, returning the connection to the restored
            // database before release; errors here are printed and ignored.
            if (stmt != null && catalog != null) {
                try {
                    stmt.execute("use [" + catalog + "]");
                    conn.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            releaseRes(conn, stmt);
        }
        log.debug("----data input result: " + getExecMsg());
        log.debug("--------------in doinput method  end");
        // Set only on success; the failure paths above set the generic failure text instead.
        execMsg = "数据成功";
        return AcctComm.ACCT_DATA_SUCCESS;
    }

}
