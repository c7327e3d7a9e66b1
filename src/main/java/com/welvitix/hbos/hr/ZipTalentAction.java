/*
 * Unpacks the jpg and bmp entries of a zip archive stored under the web root into the archive's
 * own folder, deletes the archive and runs a stored statement that updates talent photos from the
 * resulting list. execute validates the request values and fills the tableid, imagecolid and
 * relativePicPath fields, then calls unZip, deleteZipFile and updateEmpPic in that order. The
 * extracted names pass between them in picFileNames. Replies are short XML strings with msg or
 * error.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * ZIP文件解压应用批量更新图片
 */
public class ZipTalentAction extends Action{

	/**
	 * Buffer size in bytes used for copying each entry and for the buffered output stream.
	 */
	private static final int buffer = 1024;
	private static Logger log = Logger.getLogger(ZipTalentAction.class);
	/**
	 * Names written by unZip and read through getPicNamesXml; cleared by execute before extraction
	 * and after a committed update.
	 */
	private List<String> picFileNames = new ArrayList<String>();
	/**
	 * Web-relative archive folder such as "/upload/", placed before each name in td1.
	 */
	private String relativePicPath;
	/**
	 * Request values 1 and 2, bound after the picture XML as second and third statement
	 * parameters.
	 */
	private String tableid;
	private String imagecolid;
	
	/**
	 * values[0] is joined to the web root with its trailing slash removed, so it needs a leading
	 * slash. A null value, or a path resolving outside the web root, returns the parameter error.
	 */
	@Override
	public String execute(HttpServletRequest request) 
	{
		BaseVO vo = new BaseVO(request);
		// Normalising to forward slashes and a trailing slash lets the "/" split work on any
		// platform and makes webPath.length()-1 the index of that slash.
		String webPath = request.getSession().getServletContext().getRealPath("/").replace('\\', '/');
		if (!webPath.endsWith("/")) webPath += "/";
		String[] values = vo.getAllValues();
		if(values==null || values[0] == null || values[1] == null || values[2] == null)
		{
			return "<root><error>参数传递错误！</error><msg/></root>";
		}
		
		tableid = values[1];
		imagecolid = values[2];
		// Example: "/srv/app/" with "/upload/a.zip" yields "/srv/app/upload/a.zip".
		String zipPath = webPath.substring(0, webPath.length()-1) + values[0];
		// ".." segments are resolved canonically, so "/../x.zip" is refused.
		if(!isInsideWebRoot(webPath, zipPath))
		{
			return "<root><error>参数传递错误！</error><msg/></root>";
		}
		// Stripping the final segment gives "/srv/app/upload/", and cutting from index 8 gives
		// relativePicPath "/upload/".
		String[] strs = zipPath.split("/");
		String picPath = zipPath.substring(0, zipPath.length() - strs[strs.length - 1].length());
		this.relativePicPath = picPath.substring(webPath.length()-1, picPath.length());
		// Drops names left from any earlier call, including one whose extraction failed.
		picFileNames.clear();
		try{
			unZip(zipPath);
		}catch(Exception e){
			return "<root><error>文件解压失败:"+e.getMessage()+"</error></root>";
		}
		// Skipped when unZip fails; a failed delete goes unreported.
		deleteZipFile(zipPath);
		return updateEmpPic();
	}
	
	/**
	 * Canonical paths are compared with a separator added to the base, so "/srv/app2" does not
	 * pass as inside "/srv/app" and the root itself fails. IOException means outside.
	 */
	private static boolean isInsideWebRoot(String webPath, String path)
	{
		try{
			String base = new File(webPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	private void deleteZipFile(String zipPath)
	{
		File file = new File(zipPath);
		file.delete();
	}
	
	/**
	 * Runs the statement for SqlId with the picture XML, tableid and imagecolid, then commits. A
	 * SQLException returns the template with the converted message replacing its empty error
	 * element and leaves the names in place. The pool gets the connection back in all cases.
	 */
	private String updateEmpPic()
	{
		// Empty means no jpg or bmp entry was found.
		if(picFileNames==null || picFileNames.size()<=0)
		{
			return "<root><msg/><error>操作失败：图片文件为空或图片格式不正确，请选择包含bmp或jpg格式文件的压缩包！</error></root>";
		}
		
		String picXml = this.getPicNamesXml();
		
		String SqlId = "hr_talentInfo_photoBatchUpdate";
    	
		log.info("sqlId:" + SqlId);
    	
    	Vector<String> vt = new Vector<String>();
    	
    	vt.addElement(picXml);
    	vt.addElement(tableid);
    	vt.addElement(imagecolid);
    	
    	Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		// Error-only reply template; success uses the literal at the end.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		
		try{
			sf.init(SQLComplex.fetch(SqlId), vt);
			conn.commit();
		}catch (SQLException ex){
			return (xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex)));
		}finally{
			ConnectionPool.release(conn);
		}
		// Cleared only after a successful commit.
		picFileNames.clear();
		return "<root><msg>操作成功！</msg><error/></root>";
	}
	
	/**
	 * One row per name: td1 is relativePicPath plus the name, td2 the text before its first dot,
	 * e.g. "/upload/1001.jpg" and "1001". A dot is always present, since checkFileIsUnZip requires
	 * one.
	 */
	private String getPicNamesXml()
	{
		StringBuilder sbd = new StringBuilder();
		sbd.append("<root>");
		for(String picName : picFileNames)
		{
			sbd.append("<tr><td1>");
			sbd.append(relativePicPath + picName);
			sbd.append("</td1><td2>");
			sbd.append(picName.substring(0, picName.indexOf(".")));
			sbd.append("</td2></tr>");
		}
		sbd.append("</root>");
		return sbd.toString();
	}
	
	/**
	 * 将压缩包中的jpg/bmp文件解压到压缩包所在目录，并记录文件名
	 */
	private void unZip(String path) {
		int count = -1;
		int index = -1;
		String savepath = "";
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		path = path.replace("/", File.separator);
		savepath = path.substring(0, path.lastIndexOf(File.separator)) + File.separator;
		
		try {
			ZipFile zipFile = new ZipFile(path);
			Enumeration<?> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				byte buf[] = new byte[buffer];
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String filename = entry.getName();
				//检查文件类型是否需要解压，如不能解压则继续
				if(!checkFileIsUnZip(filename)){
					continue;
				}
				// Folder prefixes using either slash are dropped, so equal base names from
				// different folders overwrite one file and appear twice in the list.
				index = Math.max(filename.lastIndexOf("/"), filename.lastIndexOf("\\"));
				if(index>-1){
					filename = filename.substring(index+1);
				}
				filename = savepath + filename;
				file = new File(filename);
				// An existing file makes this return false, and the stream below truncates it.
				file.createNewFile();
				is = zipFile.getInputStream(entry);
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos,buffer);
				// Stops only when read returns -1 at the entry's end.
				while ((count = is.read(buf)) > -1) {
					bos.write(buf, 0, count);
				}
				// Flushing before closing fos writes out the buffered bytes; bos itself is left
				// unclosed.
				bos.flush();
				fos.close();
				is.close();
				
				// Takes back the base name from the full save path.
				String[] temp = filename.replace("\\","/").split("/");
				this.picFileNames.add(temp[temp.length - 1]);
			}
			zipFile.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Names collected before the failure are kept until execute clears them on its next
			// call, and pictures already written stay on disk.
			throw new RuntimeException(ioe.getMessage(), ioe);
		}
	}
	
	/**
	 * 获取文件后缀名，判断是否需要解压
	 * 如果是文件夹，则不需要解压
	 */
	private boolean checkFileIsUnZip(String fileName){
		// The suffix after the last dot must equal jpg or bmp, ignoring case. A name without a dot
		// yields an empty suffix and is skipped, as are folder entries like "photos/".
		String[] suffix = {"jpg","bmp"};
		String tempsuffix = "";
		int begIndex = fileName.lastIndexOf(".");
		if(begIndex!=-1){
			tempsuffix = fileName.substring(begIndex+1,fileName.length());
		}
		for(String strSuffix:suffix){
			if(tempsuffix.equalsIgnoreCase(strSuffix)){
				return true;
			}
		}
		return false;
	}
}
