/*
 * Creates, one level at a time, the folder chain named by the first request value under the web
 * application's real root. It stops at the first level whose canonical path leaves that root, and
 * replies with a small XML status string.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * 根据路径自动生成相关路径
 */
public class CreateImagePathAction extends Action {

    @Override
    public String execute(HttpServletRequest aRequest) {
        BaseVO paraVO = new BaseVO(aRequest);
        // 获取项目所在磁盘路径
        String prefixPath = aRequest.getSession().getServletContext().getRealPath("/").replace('\\','/');
        // The separators are normalised and a trailing slash is added so the root can be joined
        // directly to the relative folder text.
        if (!prefixPath.endsWith("/")) prefixPath += "/";
        // 获取前台参数
        String[] paras = paraVO.getAllValues();
        String suffixPath = "";
        // Only the first value is used.
        if(paras != null && paras[0] != null)  {
            suffixPath = paras[0].toString();
            createImagePath(prefixPath,suffixPath);
        }  else {
            return "<root><error>路径不能为空</error><msg/></root>";
        }

        return "<root><error></error></root>";
    }

    private void createImagePath(String prefixPath,String suffixPath){
        // Empty pieces from leading, doubled or trailing slashes are skipped; e.g. /upload/hr/2014
        // makes root/upload/, then root/upload/hr/, then root/upload/hr/2014/.
        String[] folders = suffixPath.split("/");
        String folder = "";
        for(String tempFolder : folders){
            if(!tempFolder.equals("")) {
                folder += tempFolder + "/";
                File file = new File(prefixPath + folder);
                // The first level that resolves outside the root, e.g. through .., ends the loop,
                // so no deeper level is made.
                if(!isWithinBase(prefixPath, file)){
                    return;
                }
                if(!file.exists() && !file.isDirectory()){
                    file.mkdir();
                }
            }
        }
    }

    private static boolean isWithinBase(String prefixPath, File file) {
        try {
            String basePath = new File(prefixPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The added separator keeps a sibling such as /app/rootx from passing as inside
            // /app/root; an IOException counts as outside.
            String baseWithSep = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(baseWithSep);
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) {
        CreateImagePathAction cipa = new CreateImagePathAction();
        String prefixPath = "F:/CvsWork/NEW_HERP_DEV/H-ERP3.1.2ALL/H-ERP3.1.2_ALL/ROOT/";
        String suffixPath = "/upload/hr/hr_title_emp/1001/001/2014";
        cipa.createImagePath(prefixPath,suffixPath);
    }
}
