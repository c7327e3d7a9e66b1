/*
 * Backs up a report template. It copies <year>_<report>.cll from the Mod folder to the ModBak
 * folder of the same organisation, module folder, copy and year under WEB-INF/Data. After a
 * successful copy, the request values go to BaseRO.exec, whose output is the reply. A missing
 * template or a failed copy returns an error reply, and exec is not called.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.core.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class RepDefineBackupAction extends Action {

	public RepDefineBackupAction() {
		super();
	}

	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String path = ActionServlet.getWebInfPath()+"/Data";

		BaseVO values = new BaseVO(request);
		String[] paras = values.getAllValues();
		int flag=0;
		try {
			// Request values are used positionally: [0] organisation, [4] module folder, [1] copy,
			// [2] year, [3] report code.
			flag=copyFile(checkDataPath(path,path+"/"
					+paras[0]+"/"   //机构编码
					+paras[4]+"/"   //模块目录
					+paras[1]+"/"   //方案
					+paras[2]+"/Mod/" //年度
					+paras[2]+"_"	//文件名称
					+paras[3]+".cll") //报表编码
					,checkDataPath(path,path+"/"
					+paras[0]+"/"   //机构编码
					+paras[4]+"/"   //模块目录
					+paras[1]+"/"   //方案
					+paras[2]+"/ModBak/" //年度
					+paras[2]+"_"	//文件名称
					+paras[3]+".cll") //报表编码
					);
			// A flag of 0 means the source template was absent and nothing was copied.
			if(flag==0){
				return xml.replace("<error/>","<error>"+"报表编码为"+XmlUtils.xmlEscape(String.valueOf(paras[3]))+"的模板文件不存在，不能备份！"+"</error>");
			}
		} catch (Exception ex) {
			return xml.replace("<error/>","<error>"+"报表编码为"+XmlUtils.xmlEscape(String.valueOf(paras[3]))+"的模板备份失败"+"</error>");
		}
		return BaseRO.exec(values);
	}
	/**
	 * Only paths strictly below base pass, so base itself is rejected. The IOException reaches
	 * execute as a backup failure.
	 */
	private static String checkDataPath(String base, String path) throws IOException {
		String root = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		if (!target.startsWith(prefix))
			throw new IOException("非法路径！");
		return path;
	}
	/**
	 * Returns 1 after copying and 0 when the source does not exist; any existing target is
	 * overwritten.
	 */
	public int copyFile(String oldPath, String newPath) throws Exception {
		int flag=0;
		int bytesum = 0;
		int byteread = 0;
		File oldfile = new File(oldPath);
		if (oldfile.exists()) { // 文件存在时
			InputStream inStream = new FileInputStream(oldPath); // 读入原文件
			try {
				FileOutputStream fs = new FileOutputStream(newPath);
				try {
					byte[] buffer = new byte[10240000]; // 读写缓冲区
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						fs.write(buffer, 0, byteread);
					}
				} finally {
					fs.close();
				}
			} finally {
				// Both streams are closed in finally blocks even when reading or writing throws.
				inStream.close();
			}
			flag=1;
		}
		return flag;
	}

}
