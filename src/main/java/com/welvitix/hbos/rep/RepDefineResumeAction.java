/*
 * Restores a report template by copying its ModBak backup over the working copy in Mod. Both paths
 * are built from the request values and must stay inside the WEB-INF Data folder. Any exception
 * from the path check or the copy gives the backup-failed error text.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class RepDefineResumeAction extends Action {
	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?>"
				+ "<root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

		String path = ActionServlet.getWebInfPath() + "/Data";
		BaseVO values = new BaseVO(request);
		String[] paras = values.getAllValues();
		// Both paths follow the layout Data/v0/v4/v1/v2/<folder>/v2_v3.cll, where vN is the N-th
		// value returned by getAllValues. The request must therefore carry at least five values,
		// and this indexing runs before the try block.
		String oldPath = path+"/"+paras[0]+"/"+paras[4]+"/"+paras[1]+"/"+paras[2]+"/ModBak/"+paras[2]+"_"+paras[3]+".cll";
		String newPath = path+"/"+paras[0]+"/"+paras[4]+"/"+paras[1]+"/"+paras[2]+"/Mod/"+paras[2]+"_"+paras[3]+".cll";
		try{
			resolveInside(path, oldPath);
			resolveInside(path, newPath);
			copyFile(oldPath,newPath);
		}
		catch(Exception ex){
			return xml.replaceAll("<error/>", "<error>文件备份失败</error>");
		}
		return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
	}

	/**
	 * Canonicalises both paths, which resolves .. and links, and accepts the target only if it
	 * starts with the base plus a separator. For example, base /w/Data and target /w/Data/../x
	 * resolve to /w/x, which lacks the prefix /w/Data/, so IOException is thrown. The trailing
	 * separator also rejects a sibling such as /w/Data2.
	 */
	private static File resolveInside(String base, String path) throws IOException {
		String baseDir = new File(base).getCanonicalPath();
		File target = new File(path).getCanonicalFile();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("非法路径");
		}
		return target;
	}

	public static void copyFile(String oldPath, String newPath) throws Exception { 
	        int bytesum = 0; 
	        int byteread = 0; 
	        File oldfile = new File(oldPath);
	        // A missing backup is not an error: nothing is copied and the action still reports
	        // success.
	        if (oldfile.exists()) { //文件存在时 
	            InputStream inStream = new FileInputStream(oldPath); //读入原文件 
	            FileOutputStream fs = new FileOutputStream(newPath); 
	            // Each pass writes only the byteread bytes filled, up to 10,000,000.
	            byte[] buffer = new byte[10000000]; 
	            while ( (byteread = inStream.read(buffer)) != -1) { 
	                bytesum += byteread; //字节数 文件大小 
	                fs.write(buffer, 0, byteread); 
	            } 
	            fs.close(); 
	            inStream.close(); 
	        } 
	}    
}
