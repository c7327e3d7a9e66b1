/*
 * Deletes one accounting year's data for a company and copy set. It collects the request values,
 * skipping the paging and header control fields, and rejects any of the first three that is not a
 * single path segment. It then removes matching print-title files from the template folder, runs
 * the configured delete statement, and deletes each data directory that statement returns. The
 * reply is a fixed XML envelope with either the message or the error element filled in.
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

import org.apache.log4j.Logger;

public class CopyYearDeleteAction extends Action {
	/** 日志 */
	private static Logger log = Logger.getLogger(CopyYearDeleteAction.class);
	
	public String execute(HttpServletRequest request){
		BaseVO value = new BaseVO(request);
		// Response skeleton; each return path replaces exactly one placeholder in it.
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
		
		// 封装条件字符串
		Vector vt = new Vector(5);
		
		// Values keep request order, and the whole vector later becomes the SQL parameter list.
		// Fewer than three remaining values make vt.get throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < paras.length; i++) {
			if ( !"_begin".equals(names[i])
					&& !"_end".equals(names[i])
					&& !"_ActiveHeads".equals(names[i])
					&& !"_headRows".equals(names[i])
			) {
					vt.addElement(paras[i]);
			}
		}

		String comp_code = (String)vt.get(0); 
		String copy_code = (String)vt.get(1);
		String acct_year = (String)vt.get(2);
		
		// These three values are joined into file paths below, so each must be non-empty, must
		// contain no separators, and must not be "." or "..".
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
			// find() matches anywhere in the name, and the year is matched literally. Example:
			// with acct_year "A7", "HRTITLEEXAMPRINTx3_A7.xml" matches ("x" for the letters, "3"
			// for the digits).
			Pattern p = Pattern.compile("hrTitleExamPrint[a-z]*\\d+_"
					+ Pattern.quote(acct_year), Pattern.CASE_INSENSITIVE);
			for (int i = 0; i < titleFile.length; i++) {
				Matcher m = p.matcher(titleFile[i].getName());
				if (m.find()) {
					// A failed delete only returns false, and that result is ignored; the catch
					// also hides exceptions thrown by delete.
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
			// The commit happens before any directory is removed, so the database change stays
			// even when a directory removal fails.
			sf.init(SQLComplex.fetch("sysDictsUnitinfoCopyYear_delete"), vt);
			conn.commit();
			log.debug("Delete dataBase data success");
			// 取出需要删除的所有与年有关的数据存放路径
			String[][] result = sf.getResultAsArray();
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
					// result[i][0]为is_Del_Comp标识(是否删除单位级数据),result[i][1]为data_Path物理路径
					boolean delComp = "1".equals(result[i][0]);
					String report_path = result[i][1];

					// 取得要删除文件的路径
					String path = ActionServlet.getWebInfPath();
					path += RepFileUtil.getRepPath(report_path, comp_code, copy_code);
					if (!delComp)
						path += acct_year + "/";
					log.debug("Delete path:" + path);
					// The outcome is only logged; a failed removal still produces the success
					// message.
					boolean delResult = FileUtils.deleteDir(new File(path));
					log.debug("Delete physical path " + (delResult ? "success" : "failed"));
				}
			}
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		}
		catch (SQLException ex){
			return xml.replaceAll("<error/>",
					SQLUtils.convertSQLException(ex));
		}
		finally {
			// The connection is released after success and after SQL failure alike; the early
			// parameter-error return happens before one is taken.
			ConnectionPool.release(conn);
		}		
	}

	/**
	 * Rejects null, empty, ".", "..", and names with either slash. The last check rejects any name
	 * the platform's File would not keep unchanged as a single name.
	 */
	private static boolean isPathSegment(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && new File(name).getName().equals(name);
	}
}
