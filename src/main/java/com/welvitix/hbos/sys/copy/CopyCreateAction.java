/*
 * Handles a request that creates an accounting set. It first inserts database rows through a
 * configured SQL statement, then builds on-disk folders for the unit, set and year and fills them
 * with template files. Request values are collected in order into a Vector, and their positions
 * supply both the SQL parameters and the path parts. The insert is committed before any file work,
 * so file problems are only logged and the reply still reports success. Replies are GBK XML
 * strings with either the msg or the error element filled.
 */
package com.welvitix.hbos.sys.copy;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CopyCreateAction extends Action {

    private static Logger log = Logger.getLogger(CopyCreateAction.class);
    private static String SQL_ID = "sysDictsUnitinfoCopyManage_insert";
    /**
     * Success reply built once; it is the same as the local template below with the msg element
     * filled in.
     */
    private static String MSG = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
            .replaceAll("<msg/>", "<msg>操作成功</msg>");

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO value = new BaseVO(request);
        // Empty reply template; each exit fills either its msg or its error element through
        // replaceAll.
        String xml =
            "<?xml version='1.0' encoding='GBK'?>" +
            "<root>" +
                "<msg/>" +
                "<error/>" +
                "<record>" +
                "<total/></record>" +
                "<activeHead/>" +
                "<thead/>" +
                "<tbody></tbody>" +
            "</root>";

        String comp_code; //单位代码
        String copy_code; //套账代码
        String co_code; //核算单位类型
        String acct_year; // 年份

        // names and paras are read as parallel arrays, so names[i] is the parameter name of
        // paras[i].
        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        // 5 is only the initial capacity; the Vector grows if more values arrive, and every kept
        // value is passed to the SQL.
        Vector vt = new Vector(5);
        for(int i=0;i<paras.length;i++)
        {
            // These four control fields are dropped so the remaining values line up with the fixed
            // positions read below.
            if ("_begin".equals(names[i])||"_end".equals(names[i])||"_ActiveHeads".equals(names[i])||"_headRows".equals(names[i]))
                continue;
            vt.addElement(paras[i]);
        }

        // For example, kept values (c1, s1, x, t1, 2024) give comp_code c1, copy_code s1, co_code
        // t1 and acct_year 2024; position 2 is used only as an SQL parameter.
        comp_code = (String) vt.get(0);
        copy_code = (String) vt.get(1);
        co_code = (String) vt.get(3);
        acct_year = (String) vt.get(4);

        // Each of these values becomes one folder name below, so a value holding '..', '/' or '\\'
        // is refused before the database is touched; a null value passes this check.
        if (isBadPathPart(comp_code) || isBadPathPart(copy_code) || isBadPathPart(acct_year))
        {
            return xml.replaceAll("<error/>", "<error>参数无效</error>");
        }

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try
        {
            // Runs the insert named by SQL_ID with all collected values, then commits so the rows
            // persist whatever happens in the file steps.
            sf.init(SQLComplex.fetch(SQL_ID), vt);
            conn.commit();
            log.debug("create dataBase data success");

            // 在 Data 目录中创建初始目录
            String root_path = ActionServlet.getWebInfPath();
            String sys_code = "acct";
            String path = root_path + "Data";
            // For example, comp_code 001, copy_code 01 and acct_year 2024 give root_path +
            // Data/001/acct/01/2024, with Data appended directly to root_path.
            path += "/" + comp_code + "/" + sys_code + "/" +
                    copy_code + "/" + acct_year;
            // mkdirs also creates missing parents and returns false for a folder that already
            // exists, so repeated runs leave existing folders in place.
            new File(path + "/Mod").mkdirs();
            new File(path + "/ModBak").mkdirs();
            new File(path + "/ReportData").mkdirs();
            new File(path + "/ReportSum").mkdirs();
            new File(path + "/Receive").mkdirs();
            new File(path + "/Temp").mkdirs();

            // 复制打印模版
            String print_path = root_path + "Data/print_templet/";
            File printDir = new File(print_path);
            File[] printFiles = printDir.listFiles();
            for(int m=0;m<printFiles.length;m++){
                File oldFile = printFiles[m];
                String newFileName = oldFile.getName();
                // Only print templates whose names start with acct are copied, under their own
                // names, into the report-module folder for this unit and set.
                if(newFileName.startsWith("acct")){
                    String m_path = root_path + "Data/Sys_Report_Mod/Mod/" + comp_code + "/" +  copy_code + "/";
                    File mFile = new File(m_path);
                    if (!mFile.exists())
                    {
                        mFile.mkdirs();
                    }
                    try
                    {
                        RepFileUtil.copyFile(oldFile, new File(m_path + newFileName));
                    }
                    catch (IOException e)
                    {
                        // A failed copy is logged and the loop moves on to the next template.
                        log.error("Copy file failed", e);
                    }
                }
            }

            // The template root depends on co_code; each of its subfolders is named after a report
            // module, and that name picks the target folder through getFullRepPath.
            String tmpl_path = root_path + RepFileUtil.getSysTempleDir(co_code);
            File tmplDir = new File(tmpl_path);
            if(!tmplDir.exists() || !tmplDir.isDirectory()){
                // A missing template folder is not treated as an error: the committed insert
                // stands and the success reply is returned.
                return MSG;
            }
            File[] dirs = tmplDir.listFiles();
            if(dirs==null)
                return MSG;
            for(int k=0;k<dirs.length;k++){
                File dir = dirs[k];
                File[] files = dir.listFiles();
                if(files==null)
                    continue;
                for(int m=0;m<files.length;m++){
                    File oldFile = files[m];
                    // Copies get the year as a prefix, e.g. a.rep under acct_year 2024 becomes
                    // 2024_a.rep.
                    String newFileName = acct_year + "_" + oldFile.getName();
                    String m_path = root_path + RepFileUtil.getFullRepPath(dir.getName(), comp_code,
                            copy_code, acct_year);
                    File mFile = new File(m_path);
                    if (!mFile.exists())
                    {
                        boolean ok = mFile.mkdirs();
                        log.debug("create dir[" + m_path + "]" + ( ok ? "ok" : "failed"));
                    }
                    try
                    {
                        RepFileUtil.copyFile(oldFile, new File(m_path + newFileName));
                    }
                    catch (IOException e)
                    {
                        log.error("Copy file failed", e);
                    }
                }
            }
            return MSG;
        }
        catch (SQLException ex)
        {
            // The text produced by convertSQLException replaces the empty error element.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }
        finally
        {
            // Runs on each exit from the try, including the early returns after the commit, so the
            // pooled connection is handed back.
            ConnectionPool.release(conn);
        }
    }

    /**
     * Returns true for a value containing '..', '/' or '\\'; null returns false and is therefore
     * accepted by the caller.
     */
    private static boolean isBadPathPart(String s) {
        return s != null && (s.contains("..") || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0);
    }
}
