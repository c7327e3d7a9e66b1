/*
 * Handles a request that opens the next accounting year for a unit and set. It runs a configured
 * insert, then carries report files forward on disk. Request values, minus four control fields,
 * become positional SQL parameters and also supply the codes, the year and a flag used for the
 * file steps. After the commit, the previous year's title-print files are copied under the new
 * year's name. Each row returned by the insert then names a report folder whose new year folder is
 * seeded either from system templates or from the previous year's Mod and ModBak files, depending
 * on the flag.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CopyNextYearAction extends Action {

    private static Logger log = Logger.getLogger(CopyNextYearAction.class);
    private static String SQL_ID = "sysDictsUnitinfoCopyYear_insert";
    /**
     * Success reply built once; execute builds the same text from its local template instead.
     */
    private static String MSG = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
            .replaceAll("<msg/>", "<msg>操作成功</msg>");

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO value = new BaseVO(request);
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
        String acct_year; // 年份
        String period_num; // 期间数
        String begin_date; // 起始日期
        String end_date; // 截止日期
        String is_user_new_flag; // 是否使用新初始化方式
        // names and paras are parallel arrays, so names[i] is the parameter name of paras[i].
        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        // 7 is the initial capacity matching the seven positions read below; any extra values
        // would also be passed to the SQL.
        Vector vt = new Vector(7);
        for(int i=0;i<paras.length;i++)
        {
            // Control fields are skipped so the remaining values fill the positions read below.
            if ("_begin".equals(names[i])||"_end".equals(names[i])||"_ActiveHeads".equals(names[i])||"_headRows".equals(names[i]))
                continue;
            vt.addElement(paras[i]);
        }

        // Positions after filtering are unit code, set code, year, period count, begin date, end
        // date and the new-initialisation flag; the period count and the dates are used only as
        // SQL parameters.
        comp_code = (String) vt.get(0);
        copy_code = (String) vt.get(1);
        acct_year = (String) vt.get(2);
        period_num = (String) vt.get(3);
        begin_date = (String) vt.get(4);
        end_date = (String) vt.get(5);
        is_user_new_flag = (String) vt.get(6);
        // comp_code and copy_code become folder names, so a value holding '..', '/' or '\\' is
        // refused before the insert; isSafeSegment accepts null.
        if (!isSafeSegment(comp_code) || !isSafeSegment(copy_code))
        {
            return xml.replaceAll("<error/>", "<error>参数错误</error>");
        }
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try
        {
            // The insert is committed before any file work, so file steps that fail later do not
            // undo it.
            sf.init(SQLComplex.fetch(SQL_ID), vt);
            conn.commit();
            log.debug("create dataBase data success");

            //在开始初始化后，进行更新报表中的年份
            File[] titleFile=new File(ActionServlet.getWebInfPath() + "/Data/Sys_Report_Mod/Mod/" + comp_code + "/" + copy_code).listFiles();
            if (titleFile!=null){
            // For acct_year 2025 this matches names such as hrTitleExamPrintab12_2024: letters in
            // any case, then digits, then an underscore and the previous year, found anywhere in
            // the name.
            Pattern p=Pattern.compile("hrTitleExamPrint[a-z]*\\d+_"+Integer.toString(Integer.parseInt(acct_year)-1), Pattern.CASE_INSENSITIVE);
            
            for(int i=0;i<titleFile.length;i++){
                Matcher m=p.matcher(titleFile[i].getName());
                if(!m.find()){
                	continue;
                }
                try {
                	 // The copy goes into the same folder with every _2024 replaced by _2025 in
                	 // that example, so the previous year's file is kept beside it.
                	 RepFileUtil.copyFile(titleFile[i],new File (ActionServlet.getWebInfPath() + "/Data/Sys_Report_Mod/Mod/" + comp_code + "/" + copy_code + "/"
                			 + titleFile[i].getName().replaceAll("_"+Integer.toString(Integer.parseInt(acct_year)-1)+"", "_"+acct_year)));
				} catch (Exception e) {
					// Any failure on one file only skips that file.
					continue;
				}
            }
            }

            // 操作报表
            String[][] result = sf.getResultAsArray();
            if(result!=null)
            {
                for(int i=0;i<result.length;i++)
                {
                    // 读取新年份报表路径
                    String rep_path = result[i][0];
                    String rep_comp_code = result[i][1];
                    String rep_copy_code = result[i][2];
                    String root_path = ActionServlet.getWebInfPath();
                    String mod_path = root_path;
                    // root_path now names this row's report folder, and year folders are appended
                    // to it.
                    root_path += RepFileUtil.getRepPath(rep_path, rep_comp_code, rep_copy_code);
                    String path = root_path + acct_year + "/";
                    log.debug("Report path:" + path);
                    // ok becomes true only when the year folder did not exist and mkdirs created
                    // it, so an existing year folder is left untouched and its modules are
                    // skipped.
                    boolean ok = false;
                    File file = new File(path);
                    if (!file.exists())
                    {
                        ok = file.mkdirs();
                        log.debug("Create report path[" + path + "] "
                              + (ok ? "success" : "failed"));
                    }
                    if (ok)
                    {
                        for (int j=0; j<RepFileUtil.REP_MODULE_PATH.length; j++)
                        {
                            String m_dir = RepFileUtil.REP_MODULE_PATH[j];
                            // Each module name in REP_MODULE_PATH gets its own folder, and only a
                            // module folder that is still missing is created and filled.
                            String m_path = path + "/" + m_dir + "/";

                            File mFile = new File(m_path);
                            if (!mFile.exists())
                            {
                                ok = mFile.mkdir();
                                log.debug("Create module dir[" + m_dir + "]" + (
                                    ok ? "success" : "failed"));
                                // With flag 1 the year is seeded from system templates instead of
                                // the previous year; this block runs once for each module folder
                                // that was missing.
                                if("1".equals(is_user_new_flag)){
                                    // 在 Data 目录中创建初始目录
                                    new File(path + "/Mod").mkdirs();
                                    new File(path + "/ModBak").mkdirs();
                                    new File(path + "/ReportData").mkdirs();
                                    new File(path + "/ReportSum").mkdirs();
                                    new File(path + "/Receive").mkdirs();
                                    new File(path + "/Temp").mkdirs();

                                    // The template root uses the fixed code 06 here, and the
                                    // targets are built from the request's comp_code and copy_code
                                    // rather than from the row's codes.
                                    String tmpl_path = mod_path + RepFileUtil.getSysTempleDir("06");
                                    File tmplDir = new File(tmpl_path);
                                    if(!tmplDir.exists() || !tmplDir.isDirectory()){
                                        // continue moves on to the next module name, not to the
                                        // next row.
                                        continue;
                                    }
                                    File[] dirs = tmplDir.listFiles();
                                    if(dirs==null)
                                        continue;
                                    for(int k=0;k<dirs.length;k++){
                                        File dir = dirs[k];
                                        File[] files = dir.listFiles();
                                        if(files==null)
                                            continue;
                                        for(int m=0;m<files.length;m++){
                                            File oldFile = files[m];
                                            // Each template gets the year as a prefix, e.g. a.rep
                                            // becomes 2025_a.rep for acct_year 2025.
                                            String newFileName = acct_year + "_" + oldFile.getName();
                                            String m_path1 = mod_path + RepFileUtil.getFullRepPath(dir.getName(), comp_code,
                                                    copy_code, acct_year);
                                            File mFile1 = new File(m_path1);
                                            if (!mFile1.exists())
                                            {
                                                boolean ok1 = mFile1.mkdirs();
                                                log.debug("create dir[" + m_path1 + "]" + ( ok1 ? "ok" : "failed"));
                                            }
                                            try
                                            {
                                                RepFileUtil.copyFile(oldFile, new File(m_path1 + newFileName));
                                            }
                                            catch (IOException e)
                                            {
                                                // A failed copy is logged and the remaining files
                                                // are still copied.
                                                log.error("Copy file failed", e);
                                            }
                                        }
                                    }
                                }
                                else if ("Mod".equals(m_dir) || "ModBak".equals(m_dir))
                                { // 复制原来年份中的公式文件
                                    String preYear = RepFileUtil.getPreYear(acct_year);
                                    File preYearPath = new File(root_path + preYear + "/" + m_dir + "/");
                                    File[] list = preYearPath.listFiles();
                                    if (list != null)
                                    {
                                        for (int k = 0; k < list.length; k++)
                                        {
                                            File preYearFile = list[k];
                                            // getFileName maps the old file name from preYear to
                                            // acct_year before the file is copied into the new
                                            // module folder.
                                            String curYearFileName = RepFileUtil.getFileName(
                                                preYearFile.getName(), preYear,
                                                acct_year);
                                            try
                                            {
                                                RepFileUtil.copyFile(preYearFile,
                                                    new File(m_path + curYearFileName));
                                            }
                                            catch (IOException e)
                                            {
                                                log.error("Copy file failed", e);
                                                // 失败无需返回
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Produces the same text as MSG.
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        }
        catch (SQLException ex)
        {
            // The converted SQL error text replaces the empty error element.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }
        finally
        {
            // Returns the pooled connection on each exit from the try.
            ConnectionPool.release(conn);
        }
    }

    /**
     * Accepts null, or a value holding no '..', '/' or '\\'; any other value returns false.
     */
    private static boolean isSafeSegment(String s) {
        return s == null || (s.indexOf("..") < 0 && s.indexOf('/') < 0 && s.indexOf('\\') < 0);
    }
}
