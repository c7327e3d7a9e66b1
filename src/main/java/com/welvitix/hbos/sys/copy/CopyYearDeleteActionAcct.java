/*
 * Cancels an accounting period close for a company and copy set, then clears that year's files.
 * The request values, minus paging and header fields, are followed by the session's userCode, and
 * the whole list is passed to the cancel statement. The same three path values are checked before
 * the print-title files matching the year are removed. After commit, each returned row names a
 * data directory to delete. The reply is the shared XML envelope with a message or an error.
 */
package com.welvitix.hbos.sys.copy;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.FileUtils;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CopyYearDeleteActionAcct extends Action {

	/** 日志 */
	private static Logger log = Logger.getLogger(CopyYearDeleteActionAcct.class);
	
	public String execute(HttpServletRequest request){
        BaseVO value = new BaseVO(request);
        String xml = 
        	"<?xml version='1.0' encoding='GBK'?>" +
		    "<root>" + 
		        "<msg/>" + 
		        "<error/>" + 
		        "<record><total/></record>" + 
		        "<activeHead/>" + 
		        "<thead/>" + 
		        "<tbody></tbody>" + 
		    "</root>";
        
        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        
        Vector vt = new Vector(6);
        
        for (int i = 0; i < paras.length; i++) {
            if (!"_begin".equals(names[i])
                    && !"_end".equals(names[i])
                    && !"_ActiveHeads".equals(names[i])
                    && !"_headRows".equals(names[i])) {
                vt.addElement(paras[i]);
            }
        }
        
        // getSession(false) returns null when no session exists, and getAttribute would then throw
        // NullPointerException, so a logged-in session is required. userCode is always the last
        // SQL parameter.
        HttpSession session = request.getSession(false);
		vt.addElement((String)session.getAttribute("userCode"));

        // At least five request values are expected. user_code is the session value only when
        // exactly five request values remain; with more, index 5 holds another request value.
        // acct_month, ISBUG and user_code are read here, but only reach the SQL through vt.
        String comp_code = (String)vt.get(0); 
		String copy_code = (String)vt.get(1);
		String acct_year = (String)vt.get(2);
		String acct_month = (String)vt.get(3);
		String ISBUG = (String)vt.get(4);
		String user_code = (String)vt.get(5);
		
		// These values become folder names below, so separators, "." and ".." are refused before
		// any file is touched.
		if (!isPathSegment(comp_code) || !isPathSegment(copy_code)
				|| !isPathSegment(acct_year)) {
			return xml.replaceAll("<error/>", "<error>参数错误</error>");
		}
		
		// 删除模板文件和表头
		if (new File(ActionServlet.getWebInfPath() + "/Data/Sys_Report_Mod/Mod/" + comp_code + "/"
				+ copy_code).isDirectory()) {
			File[] titleFile = new File(ActionServlet.getWebInfPath()
					+ "/Data/Sys_Report_Mod/Mod/" + comp_code + "/"
					+ copy_code).listFiles();
			// The year is quoted so that it matches literally, and case is ignored in the prefix.
			Pattern p = Pattern.compile("hrTitleExamPrint[a-z]*\\d+_"
					+ Pattern.quote(acct_year), Pattern.CASE_INSENSITIVE);
			for (int i = 0; i < titleFile.length; i++) {
				Matcher m = p.matcher(titleFile[i].getName());
				if (m.find()) {
					// Delete failures, whether a false return or an exception, are ignored and the
					// loop continues.
					try {
						titleFile[i].delete();
					} catch (Exception e) {
					}
				}
			}
			
		}
        
        
        Connection conn = ConnectionPool.get();

        SQLFetcher sf = new SQLFetcher(conn);
        
        try {
            // The cancel statement receives every value in vt, in order, ending with userCode.
            sf.init(SQLComplex.fetch("acctMonthendCloseOff_cancel"), vt);
           
            // Commit precedes the file removals, so the database change persists even if a
            // directory cannot be deleted.
            conn.commit();
            log.debug("Delete dataBase data success");
            // 取出需要删除的所有与年有关的数据存放路径
            String[][] result = sf.getResultAsArray();
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                	log.debug("Delete dataBase data success:-AA-"+i);
                    // result[i][0]为is_Del_Comp标识(是否删除单位级数据),result[i][1]为data_Path物理路径
                    boolean delComp = "1".equals(result[i][0]);
                    String report_path = result[i][1];

                    // 取得要删除文件的路径
                    String path = ActionServlet.getWebInfPath();
                    path += RepFileUtil.getRepPath(report_path, comp_code, copy_code);
                    if (!delComp)
                        path += acct_year + "/";
                    log.debug("Delete path:" + path);
                    // Only the log records the deletion result; the response stays a success
                    // message.
                    boolean delResult = FileUtils.deleteDir(new File(path));
                    log.debug("Delete physical path " + (delResult ? "success" : "failed"));
                }
            }
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            // The converted SQL error text replaces the empty error element.
            return xml
                    .replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            // The pooled connection is returned whether the statement succeeded or threw
            // SQLException.
            ConnectionPool.release(conn);
        }
	}

	private static boolean isPathSegment(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && new File(name).getName().equals(name);
	}
}
