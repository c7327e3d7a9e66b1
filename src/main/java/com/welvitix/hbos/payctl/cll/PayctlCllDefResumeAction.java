/*
 * Restores a template by copying ModBak/<code>.cll over Mod/<code>.cll under ctrl_data, with both
 * paths checked by resolveInside. Positions 0, 1 and 3 of the request values give the company
 * directory, the copy directory and the template code.
 */
package com.welvitix.hbos.payctl.cll;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 模版恢复
 * 
 * 
 */
public class PayctlCllDefResumeAction extends Action {

    /**
     * 执行操作
     */
    public String execute(HttpServletRequest request) {
        // 数据保存在ctrl_data目录下
        
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String path = ActionServlet.getWebInfPath() + "/ctrl_data";
        BaseVO values = new BaseVO(request);
        String[] paras = values.getAllValues();
        String oldPath = paras[0] + "/" + paras[1] + "/ModBak/" + paras[3] + ".cll";
        String newPath = paras[0] + "/" + paras[1] + "/Mod/" + paras[3] + ".cll";
        // 覆盖模版文件
        try {
            // If the backup file does not exist, copyFile does nothing and the reply is still
            // "操作成功".
            copyFile(resolveInside(path, oldPath).getPath(), resolveInside(path, newPath).getPath());
        } catch (Exception ex) {
            // Any path or copy exception gives the same fixed error text.
            return xml.replaceAll("<error/>", "<error>文件备份失败</error>");
        }
        return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
    }

    /**
     * Both paths are made canonical and must lie strictly below ctrl_data, or IOException is
     * thrown.
     */
    private static File resolveInside(String base, String relative) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, relative).getCanonicalFile();
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return target;
    }

    /**
     * 
     * <B>功能描述：复制单个文件</B>
     * 
     * @param oldPath
     *            String 原文件路径
     * @param newPath
     *            String 复制后路径
     */
    public static void copyFile(String oldPath, String newPath) throws Exception {
        // Copies oldPath over newPath in 1024-byte chunks, and does nothing at all when oldPath is
        // missing.
        int bytesum = 0;
        int byteread = 0;
        File oldfile = new File(oldPath);
        if (oldfile.exists()) { // 文件存在时
            InputStream inStream = new FileInputStream(oldPath); // 读入原文件
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; // 字节数 文件大小
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
        }
    }

}
