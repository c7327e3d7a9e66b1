/*
 * Backs up one report template by copying its .cll file from the Mod folder to the ModBak folder
 * of the same unit directory under Data, then runs the request's own database operation through
 * BaseRO. Both paths are checked to lie inside Data before copying. A failure or a missing source
 * returns the XML template with an error element instead.
 */
package com.welvitix.hbos.rep;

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

/**
 * <p>Description: 用于模板备份</p>
 *
 */
public class RepDefineBackupAction
	extends Action {

    public String execute(HttpServletRequest request) {
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String path = ActionServlet.getWebInfPath() + "/Data";
        BaseVO values = new BaseVO(request);
        String[] paras = values.getAllValues();
        int flag = 0;
        try {
            // Positional request values: 0 company, 1 copy, 2 year, 3 report code, 4 mod path. For
            // example, values C, K, Y, R, M give Data/C/M/K/Y/Mod/Y_R.cll.
            String oldPath = path + "/" + paras[0] + "/" + paras[4] + "/" + paras[1] + "/" + paras[2] + "/Mod/"+ paras[2]+"_"+paras[3]+".cll";
            String newPath = path + "/" + paras[0] + "/" + paras[4] + "/" + paras[1] + "/" + paras[2] + "/ModBak/"+ paras[2]+"_"+paras[3]+".cll";
            if (!isInsideDir(path, oldPath) || !isInsideDir(path, newPath)) {
                return  xml.replace("<error/>", "<error>报表编码为"+XmlUtils.xmlEscape(String.valueOf(paras[3]))+"的模板备份失败</error>");
            }
            flag = copyFile(oldPath, newPath);
            if (flag == 0) {
                return xml.replace("<error/>", "<error>报表编码为"+XmlUtils.xmlEscape(String.valueOf(paras[3]))+"的模板文件不存在，不能备份！</error>");
            }
        }
        catch (Exception ex) {
            return  xml.replace("<error/>", "<error>报表编码为"+XmlUtils.xmlEscape(String.valueOf(paras[3]))+"的模板备份失败</error>");
        }
        // Reached only after a successful copy, so the database operation never runs without a
        // backup file.
        return BaseRO.exec(values);
    }
    /**
     * Canonical paths resolve .. segments first. The target must lie strictly below baseDir, so
     * baseDir itself is rejected.
     */
    private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(fileName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    /**
     * Returns 1 when copied, 0 when the source is missing.
     */
    public int copyFile(String oldPath, String newPath) throws Exception {
        int flag = 0;
        int bytesum = 0;
        int byteread = 0;
        File oldfile = new File(oldPath);
        if (oldfile.exists()) { //文件存在时
          InputStream inStream = new FileInputStream(oldPath); //读入原文件
          try {
            // FileOutputStream truncates an existing backup, so each copy replaces the previous
            // one. Both streams are closed even if a read or write throws.
            FileOutputStream fs = new FileOutputStream(newPath);
            try {
              // Reads in chunks of up to this many bytes until read returns -1.
              byte[] buffer = new byte[10240000];
              while ( (byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; //字节数 文件大小
                fs.write(buffer, 0, byteread);
              }
            } finally {
              fs.close();
            }
          } finally {
            inStream.close();
          }
          flag = 1;
        }
        return flag;
    }
}
