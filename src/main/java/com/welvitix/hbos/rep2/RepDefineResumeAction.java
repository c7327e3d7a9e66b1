/*
 * Restores a report template by copying its backup over the current copy. execute builds two paths
 * under the WEB-INF Data folder from the request values. Both paths share the same folder chain
 * and file name; the source sits in ModBak and the destination in Mod. Both are checked with
 * isInside before copyFile runs, and any exception becomes an error element in the XML reply.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class RepDefineResumeAction extends Action{

	public String execute(HttpServletRequest request){	
		// The msg element already holds the success text, so a run without an exception returns
		// this string unchanged.
		String xml = "<?xml version='1.0' encoding='GBK'?>"+	
		  	"<root>"+	
		  	"<msg>操作成功</msg>"+	
		  	"<error/>"+	
		  	"<record><total/></record>"+	
		  	"<activeHead/>"+	
		  	"<thead/>"+	
		  	"<tbody></tbody>"+	
		  	"</root>";
		String path = ActionServlet.getWebInfPath()+"/Data";  // 得到服务器上的 "/WEB-INF" 路径
		BaseVO value = new BaseVO(request);
		// Values are used by position: [0], [4], [1] and [2] form the folder chain and [2]_[3].cll
		// the file name. Fewer than five values throws ArrayIndexOutOfBoundsException here,
		// outside the try block.
		String [] paras = value.getAllValues(); //得到参数
		//备份模板文件
		String oldpath = path+"/"
							+paras[0]+"/"
							+paras[4]+"/"
							+paras[1]+"/"
							+paras[2]+"/"
							+"ModBak"+"/"+paras[2]+"_"+paras[3]+".cll" ;
		//恢复到的模板文件
		String newpath = path+"/"   
							+paras[0]+"/"
							+paras[4]+"/"
							+paras[1]+"/"
							+paras[2]+"/"
							+"Mod"+"/"+paras[2]+"_"+paras[3]+".cll" ;
		//用备份覆盖当前模板
		try {
			File baseDir = new File(path);
			// Both paths are resolved and compared to Data, so values containing ".." cannot reach
			// a file outside it.
			if(!isInside(baseDir, new File(oldpath)) || !isInside(baseDir, new File(newpath))){
				throw new IOException("非法路径");
			}
			copyFile(oldpath,newpath);		
		} catch (Exception e) {
			return xml.replaceAll("<error/>","<error>文件备份失败</error>");
		}
		return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
		
	}

	/**
	 * Canonicalises both files and appends a separator to the base, so with base /w/Data the
	 * prefix is "/w/Data/". That rejects "/w/DataX/a" and rejects the base folder itself.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	//模板文件恢复
	 public static void copyFile(String oldPath, String newPath) throws Exception {
	        int bytesum = 0;   
	        int byteread = 0;
	        File oldfile = new File(oldPath);
	        if (oldfile.exists()) { //文件存在时
	            InputStream inStream = new FileInputStream(oldPath); //读入原文件
	            FileOutputStream fs = new FileOutputStream(newPath);
	            byte[] buffer = new byte[10000000];
	            while((byteread = inStream.read(buffer))!=-1){
	                bytesum += byteread; //字节数 文件大小
	                fs.write(buffer,0,byteread);
	            }
	            inStream.close();
	            fs.close();
	        }
	    }
}
