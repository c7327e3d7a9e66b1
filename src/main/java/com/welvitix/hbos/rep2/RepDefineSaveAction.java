/*
 * Stores an uploaded report template, taken from the raw request body, as
 * Mod/<acct_year>_<report_code>.cll. The folder chain is built from comp_code, sys_code, copy_code
 * and acct_year under WEB-INF Data. The folder and target file are checked with isInside before
 * anything is created or written. The sibling work folders are created next, then the body is
 * streamed to disk. Any exception puts its message into the error element of the XML reply.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class RepDefineSaveAction extends Action{
	
	/**
	 * Streams for the current upload: the request body and the template file it is copied into.
	 */
	private InputStream inStream;
	private OutputStream outStream;

	@Override
	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?>"+	
		  	"<root>"+	
		  	"<msg>操作成功</msg>"+	
		  	"<error/>"+	
		  	"<record><total/></record>"+	
		  	"<activeHead/>"+	
		  	"<thead/>"+	
		  	"<tbody></tbody>"+	
		  	"</root>";

		String path= ActionServlet.getWebInfPath()+"Data";  // 得到服务器上的 "/WEB-INF" 路径
		String comp_code = request.getParameter("comp_code");
		String copy_code = request.getParameter("copy_code");
		String acct_year = request.getParameter("acct_year");
		String report_code =request.getParameter("report_code");
		String sys_code = request.getParameter("sys_code");
		try {
			inStream = request.getInputStream();	//获取request的输入流
			// With a null stream nothing is created or written, and the unchanged reply is
			// returned as success.
			if(inStream != null){	// 以输入流传来的文件
				int bytesRead = 0;	// 读取到的字节数的变量
				byte[] attachByte = new byte[1024000];
				// With the values C1, S1, K1 and Y1 this appends /C1/S1/K1/Y1 to the Data path.
				path=path+"/"
					+comp_code+"/"		// "comp_code"--单位代码
					+sys_code+"/"		// "sys_code"--系统代码
					+copy_code+"/"		// "copy_code"--帐套
					+acct_year  + "";	// "acct_year"--会计年度
				File baseDir = new File(ActionServlet.getWebInfPath()+"Data");
				// The folder and the template file are both checked, because the report_code in
				// the file name could resolve elsewhere on its own.
				if(!isInside(baseDir, new File(path))
						|| !isInside(baseDir, new File(path+"/Mod/" + acct_year + "_" + report_code +".cll"))){
					throw new IOException("非法路径");
				}
				// 文件夹不存在则新建文件夹
				new java.io.File(path +"/Mod").mkdirs();		
				new java.io.File(path +"/ModBak").mkdirs();
				new java.io.File(path +"/ReportData").mkdirs();
				new java.io.File(path +"/ReportSum").mkdirs();
				new java.io.File(path +"/Receive").mkdirs();
				new java.io.File(path +"/Temp").mkdirs();
				
				// An existing template of the same name is truncated and replaced.
				outStream = new FileOutputStream(new File(path+"/Mod/" + acct_year + "_"	//"acct_year"--会计年度
																+ report_code //"report_code"--报表代码
																+".cll"));
				while ((bytesRead = inStream.read(attachByte)) != -1) {
					outStream.write(attachByte, 0, bytesRead);
				}
				outStream.close();
				inStream.close();
			}
		} catch (Exception e) {
			// The exception message goes into the error element, for example the "非法路径" thrown
			// above.
			return xml.replaceAll("<error/>","<error>" + e.getMessage() + "</error>");
		}
		
		return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	

	
}
