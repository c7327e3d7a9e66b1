/*
 * Handles an uploaded zip of employee photos. It checks that the zip lies under the web root, then
 * extracts only jpg and bmp entries flat into the zip's own folder, deletes the zip, and runs one
 * batch SQL update. That update receives an XML list of each picture's web-relative path and base
 * name. The working state lives in instance fields: the picture name list, the relative folder,
 * the table id and the column id. execute sets them first, and unZip, updateEmpPic and
 * getPicNamesXml read them later, so these steps must run in that order within one request.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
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

public class ZipTitleEmpAction extends Action{
	/**
	 * Size in bytes of the per-entry read buffer and of the buffered output stream.
	 */
	private static final int buffer=1024;
	private static Logger log = Logger.getLogger(ZipTitleEmpAction.class);
	/**
	 * Bare file names, such as "1001.jpg", of the images written by unZip. The list is cleared at
	 * the start of execute and after a successful update.
	 */
	private List<String> picFileNames = new ArrayList<String>();
	private String relativePicPath;
	private String tableid;
	private String imagecolid;
	
	public String execute(HttpServletRequest request){		
		String comp_code = Preference.getUnitCode(request);
        String copy_code = Preference.getCopyCode(request);
        String acct_year = Preference.getAcctYear(request);
        BaseVO vo = new BaseVO(request);
		// The real web root is normalised to forward slashes with one trailing slash, so the
		// substring arithmetic below can count on it.
		String webPath = request.getSession().getServletContext().getRealPath("/").replace('\\', '/');
		if (!webPath.endsWith("/")) webPath += "/";
        String[] values = vo.getAllValues();
        // values[0] is the zip path relative to the web root, values[1] the table id and values[2]
        // the image column id.
        if(values == null || values[0] == null || values[1] == null || values[2] == null) {
        	return "<root><error>参数传递错误！</error><msg/></root>";
		}
        tableid = values[1];
        imagecolid = values[2];
        // The root's trailing slash is dropped because values[0] is joined directly. With root
        // "/srv/app/", "/upload/a.zip" becomes "/srv/app/upload/a.zip", while "upload/a.zip"
        // becomes "/srv/appupload/a.zip" and is then rejected by isInsideFolder.
        String zipPath = webPath.substring(0, webPath.length()-1) + values[0];
        if(!isInsideFolder(webPath, zipPath)) {
        	return "<root><error>参数传递错误！</error><msg/></root>";
        }
        //取得zip文件所在的相对路径
        String [] strs = zipPath.split("/");
        // Removes the last path segment but keeps its slash, so "/srv/app/upload/a.zip" gives
        // "/srv/app/upload/".
        String picPath = zipPath.substring(0, zipPath.length() -strs[strs.length-1].length());
        // Starts one character before the end of the root so the leading slash is kept, giving
        // "/upload/".
        relativePicPath = picPath.substring(webPath.length()-1, picPath.length());
        picFileNames.clear();
        try{
        	// If extraction fails, the zip is neither deleted nor recorded in the database, and
        	// the exception message goes back inside the error XML.
        	unZip(zipPath);
        }catch (Exception e) {        	
        	return "<root><error>文件解压失败:" + e.getMessage() + "</error></root>";
		}
        deleteZipFile(zipPath);//删除上传的zip文件
        return updateEmpPic(comp_code, copy_code, acct_year);
	}
	
	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links, before the prefix
	 * test. Adding the separator stops a base of "/srv/app" from matching "/srv/app2/x". The base
	 * itself does not match, so only paths strictly below it pass. If canonicalisation fails, the
	 * method returns false.
	 */
	private static boolean isInsideFolder(String base, String path){
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void deleteZipFile(String zipPath){
		File file = new File(zipPath);
		file.delete();
	}
	
	/**
	 * Returns an error without touching the database when no image was extracted. Otherwise the
	 * six values are bound in the order the named SQL expects: picture XML, table id, column id,
	 * unit, copy and year.
	 */
	private String updateEmpPic(String comp_code, String copy_code, String acct_year){
		if(picFileNames != null && picFileNames.size()>0){
			String picXml = getPicNamesXml();
	        String SqlId = "hr_titleEmpInfo_photoBatchUpdate";
	        log.info("sqlId:" + SqlId);
	        Vector vt = new Vector();
	        vt.addElement(picXml);
	        vt.addElement(tableid);
	        vt.addElement(imagecolid);
	        vt.addElement(comp_code);
	        vt.addElement(copy_code);
	        vt.addElement(acct_year);
	        Connection conn = ConnectionPool.get();
	        SQLFetcher sf = new SQLFetcher(conn);
	        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
	        try {
	            sf.init(SQLComplex.fetch(SqlId), vt);
	            conn.commit();
	        } catch (SQLException ex) {
	            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
	        } finally {
	            ConnectionPool.release(conn);
	        }
	        // Reached only after a commit. On an SQL error the list stays filled until the next
	        // execute clears it.
	        picFileNames.clear();
			return "<root><msg>操作成功！</msg><error/></root>";
		}else{
			return "<root><msg/><error>操作失败：图片文件为空或图片格式不正确，请选择包含bmp或jpg格式文件的压缩包！</error></root>";
		}
	}
	
	/**
	 * Builds one <tr> per picture: td1 holds the relative path plus the name, and td2 holds the
	 * name up to its first dot. Under "/upload/", "1001.jpg" gives td1 "/upload/1001.jpg" and td2
	 * "1001", while "a.b.jpg" gives td2 "a". Every name has a dot because checkFileIsUnZip
	 * requires an extension.
	 */
	private String getPicNamesXml(){
		StringBuilder sbd = new StringBuilder();
		sbd.append("<root>");
		for(String picName : picFileNames){
			sbd.append("<tr><td1>");
			sbd.append(relativePicPath+picName);
			sbd.append("</td1><td2>");
			sbd.append(picName.substring(0, picName.indexOf(".")));
			sbd.append("</td2></tr>");
		}
		sbd.append("</root>");
		return sbd.toString();
	}
	/**
	 * 解压zip包中bmp,jpg格式的文件，压缩包承载的路径可带目录
	 */
	@SuppressWarnings("unchecked")
	private void unZip(String path) {
		System.out.println(path);
		int count = -1;
		int index = -1;
		String savepath = "";
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		// Converts to the platform separator so that lastIndexOf(File.separator) finds the zip's
		// folder, which becomes the target directory with a trailing separator.
		path = path.replace("/", File.separator);
		savepath = path.substring(0, path.lastIndexOf(File.separator)) + File.separator;
		try {
			ZipFile zipFile = new ZipFile(path);
			Enumeration<?> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				byte buf[] = new byte[buffer];
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String filename = entry.getName();
				if(!checkFileIsUnZip(filename)){  //不是bmp或jpg文件，跳过
					continue;
				}
				
					// Strips any folder part of the entry name, using either slash style, so every
					// image lands directly in savepath. Two entries with the same name in
					// different folders write the same file, and that name is added to the list
					// twice.
					index = Math.max(filename.lastIndexOf("/"), filename.lastIndexOf("\\"));
						if(index>-1)
					filename = filename.substring(index+1);
				
				filename = savepath + filename;
				file = new File(filename);
				// createNewFile returns false if the file already exists. The FileOutputStream
				// below then truncates and overwrites it.
				file.createNewFile();
				is = zipFile.getInputStream(entry);
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos, buffer);
				while ((count = is.read(buf)) > -1) {
					bos.write(buf, 0, count);
				}
				// The buffered stream is flushed but not closed, so this flush is what pushes the
				// last partial buffer into fos before fos is closed.
				bos.flush();
				fos.close();
				is.close();
				String []temp = filename.replace("\\", "/").split("/");
				picFileNames.add(temp[temp.length-1]);
			}
			zipFile.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Rethrown unchecked so that execute's catch turns the message into the error reply.
			throw new RuntimeException(ioe.getMessage(), ioe);
		}
	}
	
	/**
     * 判断文件名称是否是图片名称
     * 
     * @param fileName
     *            要判断的文件名称
     * @return 是图片返回true
     */
    private boolean checkFileIsUnZip(String fileName) {
        // Only the text after the last dot is compared, ignoring case: "PHOTO.JPG" passes,
        // "a.jpeg" fails, and a name with no dot has an empty suffix and fails.
        String[] suffix = { "jpg", "bmp" };
        String tempsuffix = "";
        int begIndex = fileName.lastIndexOf(".");
        if (begIndex != -1) {
            tempsuffix = fileName.substring(begIndex + 1, fileName.length());
        }
        for (String strSuffix : suffix) {
            if (tempsuffix.equalsIgnoreCase(strSuffix)) {
                return true;
            }
        }
        return false;
    }
	
}
