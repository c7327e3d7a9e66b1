/*
 * Handles the month-end close request for an accounting set and prepares the following year's
 * files. Request values, minus four control fields, plus the session user code become positional
 * parameters for the close statement, which is committed first. Current-year title-print files are
 * then copied under the next year's name. For each row the statement returns, a newly created
 * next-year report folder receives the Mod and ModBak files of the year before it. Replies are GBK
 * XML with a filled msg on success or the converted SQL error text.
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
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CopyNextYearActionAcct extends Action {

    private static Logger log = Logger.getLogger(CopyNextYearActionAcct.class);
    private static String SQL_ID = "acctMonthendCloseOff_close";

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO value = new BaseVO(request);
        String xml = "<?xml version='1.0' encoding='GBK'?>"
                     + "<root>"
                     + "<msg/>"
                     + "<error/>"
                     + "<record>"
                     + "<total/></record>"
                     + "<activeHead/>"
                     + "<thead/>"
                     + "<tbody></tbody>"
                     + "</root>";

        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        // Initial capacity 6 fits five request values plus the user code appended below.
        Vector vt = new Vector(6);
        for (int i = 0; i < paras.length; i++) {
            // Control fields are dropped so the data values keep their positions.
            if ("_begin".equals(names[i])
                || "_end".equals(names[i])
                || "_ActiveHeads".equals(names[i])
                || "_headRows".equals(names[i]))
                continue;
            vt.addElement(paras[i]);
        }

        // getSession(false) does not create a session; the user code is read from the existing one
        // and appended after the request values.
        HttpSession session = request.getSession(false);
        vt.addElement( (String) session.getAttribute("userCode"));

        // Positions after filtering are unit code, set code, year, month, the ISBUG value, then
        // the session user code; index 5 holds the session value only when exactly five request
        // values remain.
        String comp_code = (String) vt.get(0); //单位代码
        String copy_code = (String) vt.get(1); //套账号
        String acct_year = (String) vt.get(2); // 年份
        String acct_month = (String) vt.get(3); //月份
        String ISBUG = (String) vt.get(4);
        String user_code = (String) vt.get(5); //用户代码

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            // The close statement is committed before the file steps, so later file failures do
            // not undo it.
            sf.init(SQLComplex.fetch(SQL_ID), vt);
            conn.commit();
            log.debug("create dataBase data success");

            //在开始初始化后，进行更新报表中的年份
            File[] titleFile = hasParentSegment(comp_code) || hasParentSegment(copy_code) ? null :
                                        new File(ActionServlet.getWebInfPath() +
                                        "/Data/Sys_Report_Mod/Mod/" + comp_code +
                                        "/" + copy_code).listFiles();
            if (titleFile!=null){
	            // This matches the current year: for acct_year 2024 a name such as
	            // HRTitleExamPrintx3_2024 matches, with case ignored and the match found anywhere
	            // in the name.
	            Pattern p = Pattern.compile("hrTitleExamPrint[a-z]*\\d+_" + acct_year,
	                                        Pattern.CASE_INSENSITIVE);
	
	            for (int i = 0; i < titleFile.length; i++) {
	                Matcher m = p.matcher(titleFile[i].getName());
	                if (!m.find()) {
	                    continue;
	                }
	                try {
	                    // The copy sits beside the source with each _2024 turned into _2025, so
	                    // both years' files remain.
	                    RepFileUtil.copyFile(titleFile[i],
	                                         new File(ActionServlet.getWebInfPath() +
	                            "/Data/Sys_Report_Mod/Mod/" + comp_code + "/" +
	                            copy_code +
	                            "/" +
	                            titleFile[i].getName().replaceAll("_" + acct_year +
	                            "", "_" +
	                            Integer.toString(Integer.parseInt(acct_year) + 1))));
	                } catch (Exception e) {
	                    // Any failure on one file only skips that file.
	                    continue;
	                }
	            }
            }
            // 操作报表
            String[][] result = sf.getResultAsArray();
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    // 读取新年份报表路径
                    String rep_path = result[i][0];
                    String rep_comp_code = result[i][1];
                    String rep_copy_code = result[i][2];
                    String root_path = ActionServlet.getWebInfPath();
                    root_path += RepFileUtil.getRepPath(rep_path, rep_comp_code,
                            rep_copy_code);
                    // The target is the next year: acct_year 2024 gives root_path + 2025/.
                    String path = root_path + Integer.toString(Integer.parseInt(acct_year) +
                            1) + "/";
                    log.debug("Report path:" + path);
                    // ok is true only when the year folder was missing and mkdirs created it; an
                    // existing year folder is left as it is.
                    boolean ok = false;
                    File file = new File(path);
                    if (!file.exists()) {
                        ok = file.mkdirs();
                        log.debug("Create report path[" + path + "] " +
                                  (ok ? "success" : "failed"));
                    }
                    if (ok) {
                        for (int j = 0; j < RepFileUtil.REP_MODULE_PATH.length;
                                     j++) {
                            String m_dir = RepFileUtil.REP_MODULE_PATH[j];
                            String m_path = path + "/" + m_dir + "/";

                            File mFile = new File(m_path);
                            // Only module folders created just now are filled.
                            if (!mFile.exists()) {
                                ok = mFile.mkdir();
                                log.debug("Create module dir[" + m_dir + "]" + (
                                        ok ? "success" : "failed"));
                                // Only Mod and ModBak receive copies; the other module folders are
                                // left empty.
                                if ("Mod".equals(m_dir) || "ModBak".equals(m_dir)) { // 复制原来年份中的公式文件
                                    // The source year is whatever getPreYear returns for the next
                                    // year, and getFileName renames each file from that year to
                                    // the next year.
                                    String preYear = RepFileUtil.getPreYear(
                                            Integer.toString(Integer.parseInt(acct_year) +
                                            1));
                                    File preYearPath = new File(root_path +
                                            preYear + "/" + m_dir + "/");
                                    File[] list = preYearPath.listFiles();
                                    if (list != null) {
                                        for (int k = 0; k < list.length; k++) {
                                            File preYearFile = list[k];
                                            String curYearFileName =
                                                    RepFileUtil.getFileName(
                                                            preYearFile.getName(),
                                                            preYear,
                                                            Integer.toString(
                                                                    Integer.
                                                                    parseInt(
                                                                            acct_year) +
                                                                    1));
                                            try {
                                                RepFileUtil.copyFile(
                                                        preYearFile,
                                                        new File(m_path +
                                                                curYearFileName));
                                            } catch (IOException e) {
                                                // A failed copy is logged and the loop continues
                                                // with the next file.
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

            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * True only when a non-null value contains '..'.
     */
    private static boolean hasParentSegment(String s) {
        return s != null && s.contains("..");
    }
}
