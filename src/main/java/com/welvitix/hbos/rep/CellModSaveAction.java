/*
 * Writes the request body to WEB-INF/Data/Sys_Report_Mod/Mod/<comp_code>/<copy_code>/<sql_id>.cll.
 * Missing directories are created only after both the directory and the file are checked against
 * Sys_Report_Mod. The reply is a fixed XML whose msg already reads success; on any exception, the
 * error element carries the message instead.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 功能: 保存报表模板文件(.cll)的Action
 */
public class CellModSaveAction extends Action {
	/**
	 * The streams are fields, not locals, so every call on the same instance uses these two slots.
	 */
	private InputStream inStream;

	private OutputStream outStream;

	/* (non-Javadoc)
	 * @see com.welvitix.base.mvc.control.Action#execute(javax.servlet.http.HttpServletRequest)
	 */
	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String path = ActionServlet.getWebInfPath() + "/Data/Sys_Report_Mod";
		String comp_code = request.getParameter("comp_code");
		String copy_code = request.getParameter("copy_code");
		String acct_year = request.getParameter("acct_year");
		String sql_id = request.getParameter("sql_id");
		String mod_code = request.getParameter("mod_code");

		try {
			inStream = request.getInputStream();
			if (inStream != null) {
				int bytesRead = 0;
				byte[] attachByte = new byte[10240000];
				File baseDir = new File(path);
				path += "/Mod/" + comp_code + "/" + copy_code + "/";
				File target = new File(path + sql_id + ".cll");
				// Both checks run before mkdirs, so no directory is created outside
				// Sys_Report_Mod.
				if (!isUnder(baseDir, new File(path)) || !isUnder(baseDir, target)) {
					throw new IOException("非法路径");
				}
				new File(path).mkdirs();
				outStream = new FileOutputStream(target);
				while ((bytesRead = inStream.read(attachByte)) != -1) {
					outStream.write(attachByte, 0, bytesRead);
				}
				outStream.close();
				inStream.close();
			}
		} catch (Exception e) {
			return xml.replaceAll("<error/>", "<error>" + e.getMessage()
					+ "</error>");
		}
		// The template already carries a filled msg and has no "<msg/>", so this replaceAll
		// returns it unchanged.
		return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
	}

	private static boolean isUnder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		// The separator is appended to both paths, so a target equal to base passes this check,
		// unlike the version in BuildAction.
		String targetPath = target.getCanonicalPath() + File.separator;
		return targetPath.startsWith(basePath);
	}
}
