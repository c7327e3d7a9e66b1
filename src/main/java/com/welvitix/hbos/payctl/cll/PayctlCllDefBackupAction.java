/*
 * Backs up a report template before delegating the request to BaseRO.exec. The request's values
 * are read by position: index 0 and 1 name the company and copy folders and index 3 is the
 * template code. The file ctrl_data/<0>/<1>/Mod/<3>.cll under WEB-INF is copied over
 * ModBak/<3>.cll. BaseRO.exec runs only when the copy succeeded; otherwise an error naming the
 * XML-escaped template code is returned.
 */
package com.welvitix.hbos.payctl.cll;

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

public class PayctlCllDefBackupAction extends Action {

    /**
     * 执行操作
     */
    public String execute(HttpServletRequest request) {
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg>操作成功</msg><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String path = ActionServlet.getWebInfPath() + "/ctrl_data";
        BaseVO values = new BaseVO(request);
        String[] paras = values.getAllValues();
        int flag = 0;
        // 判断文件夹是否存在，建立相应目录
        File modFile;
        File bakFile;
        try {
            modFile = resolveInside(path, paras[0] + "/" + paras[1] + "/Mod/" + paras[3] + ".cll");
            bakFile = resolveInside(path, paras[0] + "/" + paras[1] + "/ModBak/" + paras[3] + ".cll");
        } catch (IOException ex) {
            // A path that resolves outside ctrl_data gets the same failure message as a failed
            // copy.
            return xml.replace("<error/>", "<error>模版编码为" + XmlUtils.xmlEscape(String.valueOf(paras[3])) + "的模板备份失败</error>");
        }
        // The ModBak folder is created first because opening the output file does not create
        // missing directories.
        File f = bakFile.getParentFile();
        if (!f.exists()) {
            f.mkdirs();
        }
        try {
            flag = copyFile(modFile.getPath(), bakFile.getPath());
            if (flag == 0) {
                return xml.replace("<error/>", "<error>模版编码为" + XmlUtils.xmlEscape(String.valueOf(paras[3])) + "的模板文件不存在，不能备份！</error>");
            }
        } catch (Exception ex) {
            return xml.replace("<error/>", "<error>模版编码为" + XmlUtils.xmlEscape(String.valueOf(paras[3])) + "的模板备份失败</error>");
        }
        return BaseRO.exec(values);
    }

    /**
     * Escapes a value for inclusion in XML text.
     */

    private static File resolveInside(String base, String relative) throws IOException {
        // Canonical paths resolve .. and links; the target must lie strictly below the base
        // directory, so the base itself is also refused.
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, relative).getCanonicalFile();
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return target;
    }

    /**
     * <B>功能描述：复制单个文件</B>
     * 
     * @param oldPath
     *            String 原文件路径
     * @param newPath
     *            String 复制后路径
     * @return 复制成功为 1，原文件不存在为 0
     */
    public int copyFile(String oldPath, String newPath) throws Exception {
        // Returns 0 without creating anything when the source is absent, and 1 after copying in 1
        // KB chunks; an existing file at newPath is overwritten.
        int flag = 0;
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
            flag = 1;
        }
        return flag;
    }

}
