/*
 * Receives an uploaded update package over HTTP, extracts it into a timestamped folder under the
 * web root, and hands the extracted update.xml to SoftwareUpdater, which applies it onto the web
 * root. service saves the uploaded bytes to a temp file and stores the web root in the static
 * WEBROOTPATH. updateFile, unZipFile and update all read WEBROOTPATH, so service must set it
 * first. updateFile returns a JSON-style success or failure string, and service writes it back in
 * GBK. The temp file and the extraction folder are deleted on the way out, whatever the outcome.
 */
package com.welvitix.base.mvc.sys;

import com.welvitix.base.upload.VHFileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemUpdateServlet extends HttpServlet{
	private FileOutputStream fos = null;		
	private FileInputStream fis = null;	
	private static Log log = LogFactory.getLog(SystemUpdateServlet.class);
	/**
	 * Real path of the context root with a trailing separator. It is static and reassigned on
	 * every request, so all instances and concurrent requests share the last value written.
	 */
	public static String WEBROOTPATH = null;	
	private FileUpdateParamVo fileUpdateParam;

	protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
		File f = null;
		try {
			// Must be set before updateFile runs, because both the extraction folder and the
			// update target are built from it.
			WEBROOTPATH = servletRequest.getSession().getServletContext().getRealPath("/");
			if (!WEBROOTPATH.endsWith(File.separator)) WEBROOTPATH += File.separator;
			servletResponse.setContentType("text/x-json");
			servletResponse.setCharacterEncoding("GBK");
			SystemUpdateFileVo systemUpdateFileVo = new SystemUpdateFileVo();
			VHFileUpload fileUpload = new VHFileUpload(servletRequest);
			// The upload is written to a temp file so extraction can work from a path on disk. The
			// finally block removes it even if updateFile already deleted it, since a second
			// delete just returns false.
			f = File.createTempFile("system_update_file", "zip");
			fileUpload.getFile().write(f);
			systemUpdateFileVo.setDataFile(f);
			systemUpdateFileVo.setDataFileFileName(fileUpload.getClientFileName());
			String result = updateFile(systemUpdateFileVo);
			servletResponse.getWriter().write(result);
		}     catch (Exception ex) {
			servletResponse.getWriter().write("{failure:true,msg:'update fail!'}");
			return;
		} finally{
			if(f != null){
				f.delete();
			}
		}
	}
	/**
	 * 上传服务包文件
	 * @param updateFileVo SystemUpdateFileVo,上传包对象
	 * @return 表示成功或失败的JSON字符串
	 * @information @===上传文件=========
	 *               @解压文件 将解压后的文件路径返回
	 *               @执行更新
	 *               @===结束==========
	 */
	public String updateFile(SystemUpdateFileVo updateFileVo) {
	
		// Keys are unquoted, so these are JavaScript object literals rather than strict JSON; the
		// client sees only success or failure.
		final String SUCCESS = "{success:true,msg:'update success!'}";
		final String FAILURE = "{failure:true,msg:'update fail!'}";

		// *******定义压缩包路径**********
		// 上传压缩包路径
		String filename = "";
		// 解压包路径
		String unZipPath ="";
		long lngEnd = 0;
		long lngBegin = 0;
		long execSeccond = 0;	
		// Must follow the assignment of WEBROOTPATH, because the temp paths it records are built
		// from it.
		setFileUpdateParam(updateFileVo);
		try {

			filename = updateFileVo.getDataFile().getAbsolutePath();
			log.info("上传压缩包完成");
			log.info("上传路径为"+filename);

			// ************将上传的压缩包解压**************
			lngBegin = System.currentTimeMillis();
			unZipPath = unZipFile(filename);
			lngEnd = System.currentTimeMillis();
			// Whole seconds by integer division, e.g. 2500 ms gives 2.
			execSeccond = (lngEnd - lngBegin) / 1000;
			log.info("解压时间为：" + execSeccond);
			log.info("解压路径为"+unZipPath);

			// ************删除上传的压缩包*****************
			File file = new File(filename);
			// The archive is not needed once extracted; only the extracted folder is passed on.
			file.delete();

			// ************执行软件的更新****************
			log.info("开始更新");
			lngBegin = System.currentTimeMillis();
			String update = update(unZipPath);
			lngEnd = System.currentTimeMillis();
			execSeccond = (lngEnd - lngBegin) / 1000;
			log.info("更新时间为："+ execSeccond);

			// update reports its result as the string "success" or "failure", and any other value
			// is treated as failure here.
			if ("success".equals(update)) {
				log.info("更新成功");
				return SUCCESS;
			} else {
				log.info("更新失败");
				return FAILURE;
			}
		} catch (Exception e) {
			log.info("更新失败");
			return FAILURE;
		} finally{

			// ************结束更新*********************
			if(unZipPath != null){
				// Removes the extracted folder whether the update succeeded, failed or threw.
				File file = new File(unZipPath);
				if(file.exists()){

					deleteDir(file);
				}
			}
		}
	}
	/**
	 * Deletes a file or a whole directory tree depth-first, since File.delete only removes empty
	 * directories. It stops at the first child it cannot delete and returns false, leaving the
	 * remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {  
        if (dir.isDirectory()) {  
            String[] children = dir.list();  
            //递归删除目录中的子目录下  
            for (int i=0; i<children.length; i++) {  
                boolean success = deleteDir(new File(dir, children[i]));  
                if (!success) {  
                    return false;  
                }  
            }  
        }  
        // 目录此时为空，可以删除  
        return dir.delete();  
    }
	private String update(String unZipPath) {
		// unZipPath ends with a separator, so update.xml is expected at the top level of the
		// extracted archive.
		String filename = unZipPath + "update.xml";
		String toPath = WEBROOTPATH;
		try {
			SoftwareUpdater updater = new SoftwareUpdater();
			updater.setFilename(filename);
			updater.setToPath(toPath);
			boolean updateState = updater.updateSoft();
			if(!updateState){
				return "failure";	
			}
			return "success";
		} catch (Exception e) {
			return "failure";
		}
	}
	/**
	 * Extracts the archive into WEBROOTPATH/temp/ followed by a 14-digit timestamp folder, and
	 * returns that path with a trailing separator. The timestamp has one-second resolution, so two
	 * uploads in the same second share one folder.
	 */
	private String unZipFile(String filename) {
		// *****************    生成解压文件的目录    *************************//
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); // 按年月日时分秒命名
		String date = sdf.format(new Date());
		// 压缩包名字
		String fileName = filename;
		//解压路径
		String toPath = WEBROOTPATH + "temp" + File.separatorChar + date + File.separatorChar;
		File dir = new File(toPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// *****************    生成解压文件的目录    *************************//

		Zip4j zip4j = new Zip4j(fileName, toPath);
		log.info("正在解压......");
		zip4j.extractAllFile();
		log.info("解压完成....");
		return toPath;
	}

	/**
	 * Fills fileUpdateParam with paths under WEBROOTPATH/temp, a timestamped ".hiads" file name
	 * and a record id taken from the current milliseconds.
	 */
	public void setFileUpdateParam(SystemUpdateFileVo updateFileVo) {
		fileUpdateParam = new FileUpdateParamVo();
		String strUploadPath = WEBROOTPATH + "temp" + File.separatorChar;
		new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String strReCordId = String.valueOf(System.currentTimeMillis());
		Calendar.getInstance();
		String strDirName = strUploadPath;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");// 按年月日时分秒命名
		String date = sdf.format(new Date());
		String strFileName = date + ".hiads";
		fileUpdateParam.setStrToFileName(strFileName);
		fileUpdateParam.setStrTempDir(strDirName);
		fileUpdateParam.setStrFullFileName((new StringBuilder())
				.append(strDirName).append(strFileName).toString());
		fileUpdateParam.setStrFullPathName((new StringBuilder()).append(strDirName).append(File.separatorChar).toString());
		fileUpdateParam.setStrRelativeFileName(strFileName);
		fileUpdateParam.setStrReCordId(strReCordId);
	}
	private String updateFilepacket(SystemUpdateFileVo updateFileVo) throws Exception {
		byte[] buffer = new byte[1024];
		int len = 0;	
		File dirFile = new File(
				fileUpdateParam.getStrFullPathName());
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File dataSaveFile = new File( fileUpdateParam
				.getStrFullFileName());
		if (dataSaveFile.exists()) {
			dataSaveFile.delete();
		} 
		dataSaveFile.createNewFile();
		fos = new FileOutputStream(dataSaveFile);	//目标文件流
		fis = new FileInputStream(updateFileVo.getDataFile());	//数据流
		while ((len = fis.read(buffer)) > 0) {
			fos.write(buffer, 0, len);
		}
		fos.flush();
		fos.close();
		fis.close();	
		return dataSaveFile.getAbsolutePath();
	}
}
