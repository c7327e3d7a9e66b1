/*
 * Saves the uploaded request body as a report template file under WEB-INF. The file is
 * ctrl_data/<comp_code>/<copy_code>/Mod/<report_code>.cll, or Data/ instead of Mod/ when is_mod is
 * anything other than "true". A missing is_mod counts as "true". The target is checked with
 * resolveInside first, and a failure there throws before any directory is made. Every failure is
 * reported as the exception message inside the error element.
 */
package com.welvitix.hbos.payctl.cll;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PayctlCllDefSaveAction extends Action {
    
    private static Logger LOG = Logger.getLogger(PayctlCllDefSaveAction.class);
    
    /**
     * Set from the current request inside execute and passed to doSave, which closes it.
     */
    private InputStream inStream;
    
    private String rootPath = ActionServlet.getWebInfPath();

    public String execute(HttpServletRequest request) {
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String comp_code = request.getParameter("comp_code");
        String copy_code = request.getParameter("copy_code");
        String acct_year = request.getParameter("acct_year");
        String report_code = request.getParameter("report_code");
        String is_mod = request.getParameter("is_mod");
        String path = rootPath + "ctrl_data/" + comp_code + "/" + copy_code + "/";
        if(is_mod==null){is_mod="true";}
        try {
            // The File this returns is discarded; the call only matters for the exception it
            // throws when the path resolves outside ctrl_data.
            resolveInside(rootPath + "ctrl_data/", comp_code + "/" + copy_code + "/" + (is_mod.equals("true") ? "Mod/" : "Data/") + report_code + ".cll");
            if (!new File(path).exists()){
                new File(path).mkdirs();
            }
            inStream = request.getInputStream();
            if (is_mod.equals("true")){
                // 路径不存在就自己创建
                new File(path+"Mod/").mkdir();
                doSave(path+"Mod/"+report_code+".cll",inStream);
                LOG.debug(path+"Mod/"+report_code+".cll:保存成功");
            }else{
                new File(path+"Data/").mkdir();
                doSave(path+"Data/"+report_code+".cll",inStream);
                LOG.debug(path+"Data/"+report_code+".cll:保存成功");
            }
        } catch (Exception e) {
            LOG.debug("操作失败:"+e.getMessage());
            return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
        }
        return  xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
    }

    /**
     * 从客户端读入流 保存到指定的文件中
     * @param savePath
     * @param in
     * @throws IOException
     */
    private void doSave(String savePath, InputStream in)
            throws IOException {
        // A null path or stream raises IllegalStateException, which execute catches and reports as
        // an error.
        if (savePath != null && in != null) {
            InputStream inStream = in;
            if (inStream != null) {                
                int bytesRead = 0;
                byte[] attachByte = new byte[10240];
                OutputStream outStream = new FileOutputStream(new File(savePath));                
                // Copies in 10 KB chunks until end of stream, then closes both streams.
                while ((bytesRead = inStream.read(attachByte)) != -1) {
                    outStream.write(attachByte, 0, bytesRead);
                }
                outStream.close();
                inStream.close();
            }
        } else {
            LOG.debug("参数为null");
            throw new IllegalStateException("参数为null");
        }
    }
    
    
    private static File resolveInside(String base, String relative) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, relative).getCanonicalFile();
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return target;
    }

    /**
     * Deletes depth first: children are removed before their directory, and a plain file or empty
     * directory is deleted directly.
     */
    private void deleteFile(File delFile) {
        File f = delFile;
        if (!f.isDirectory()) {
            f.delete();
        } else {
            File[] fs = f.listFiles();
            if (fs == null || fs.length == 0) {
                f.delete();
            } else {
              for (int i = 0; i < fs.length; i++) {
                    deleteFile(fs[i]);
              }//end for
              f.delete();
            }//end if..else..
        }
    }
    
}
