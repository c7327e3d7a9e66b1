/*
 * Stores an uploaded report template by writing the raw request body to
 * Mod/<acct_year>_<report_code>.cll. The target folder is built from the company, system, copy and
 * year parameters under WEB-INF Data. Before writing, it checks that the folder and the file both
 * stay inside Data, and it creates the Mod, ModBak, ReportData, ReportSum, Receive and Temp
 * subfolders. Any exception returns its message inside the error element.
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

public class RepDefineSaveAction extends Action {
	/**
	 * Set and used only inside execute, for the one upload being copied.
	 */
	private InputStream inStream = null;
	private OutputStream outStream = null;

	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?>"
				+ "<root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String path = ActionServlet.getWebInfPath() + "Data";//报表数据路径
		String comp_code = request.getParameter("comp_code");
		String copy_code = request.getParameter("copy_code");
		String acct_year = request.getParameter("acct_year");
		String report_code = request.getParameter("report_code");
		String sys_code = request.getParameter("sys_code");
		try {
			//从HTTP请求获取的输入流
			inStream = request.getInputStream();//cll为二进制流类型
			if (inStream != null) {
                int bytesRead = 0;     
                byte[] attachByte = new byte[1024000];//每次向内存置入1兆内容
                String base = path;
                // The folder layout is Data/comp_code/sys_code/copy_code/acct_year. A null
                // parameter appears in the path as the text null.
                path = path+"/"+comp_code+"/"+sys_code+"/"+copy_code+"/"+acct_year;
                // The folder is checked on its own first, so a traversing parameter fails here,
                // before any mkdirs call creates directories.
                resolveInside(base, path);
                File modFile = resolveInside(base, path+"/Mod/"+acct_year+"_"+report_code+".cll");
                // mkdirs also creates missing parents and its result is ignored, so folders that
                // already exist cause no failure. Mod must exist before the FileOutputStream below
                // opens the file.
                new File(path+"/Mod").mkdirs();
                new File(path+"/ModBak").mkdirs();
                new File(path+"/ReportData").mkdirs();
                new File(path+"/ReportSum").mkdirs();
                new File(path+"/Receive").mkdirs();
                new File(path+"/Temp").mkdirs();
                outStream = new FileOutputStream(modFile);
                // Copies the body in passes of up to 1,024,000 bytes, replacing any earlier file
                // of the same name.
                while ((bytesRead = inStream.read(attachByte)) != -1) {
                		outStream.write(attachByte,0,bytesRead);
                }
                outStream.close();
                inStream.close();
           }
			
		} catch (Exception e) {
			return xml.replaceAll("<error/>", "<error>" + e.getMessage()
					+ "</error>");
		}

		return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
	}

	private static File resolveInside(String base, String path) throws IOException {
		String baseDir = new File(base).getCanonicalPath();
		File target = new File(path).getCanonicalFile();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("非法路径");
		}
		return target;
	}
	
}
