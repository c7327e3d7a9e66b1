/*
 * Deletes a template's configured rows and then its template file. All request values, in order,
 * feed the SQL statement looked up from the request's ID, which is committed before Mod/<code>.cll
 * under ctrl_data is deleted. A SQL error stops the operation before any file is touched. A file
 * that could not be deleted still gives a success reply with a note added.
 */
package com.welvitix.hbos.payctl.cll;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 删除已定义的数据，删除模版
 * 
 */
public class PayctlCllDefDeleteAction extends Action {
    private static Logger LOG = Logger.getLogger(PayctlCllDefDeleteAction.class);

    public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

    /**
     * 执行操作
     */
    public String execute(HttpServletRequest request) {
        // Same URI check as the other actions: only a "<name>.viewhigh" last segment gets through,
        // anything else throws SysException.
        String id = request.getRequestURI();
        int slash = id.lastIndexOf("/");
        int period = id.lastIndexOf(".viewhigh");
        if (period >= 0 && period > slash) {
            id = id.substring(slash + 1, period);
        } else {
            LOG.debug("非法请求！" + id);
            throw new SysException("非法请求！" + id);
        }
        String path = ActionServlet.getWebInfPath() + "/ctrl_data";
        String returnString = "";
        BaseVO values = new BaseVO(request);
        String[] paras = values.getAllValues();
        // 删除已配置的数据
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        Vector vt = new Vector();

        // Every request value is passed as a SQL parameter, so the statement's placeholders must
        // match their count and order.
        for (int i = 0; i < paras.length; i++) {
            vt.addElement(paras[i]);
        }
        try {
            sf.init(SQLComplex.fetch(values.getID()), vt);
            // The commit happens before the file is deleted, so a later path or file failure
            // leaves the rows already removed.
            conn.commit();
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
        String Filepath = paras[0] + "/" + paras[1] + "/Mod/" + paras[3] + ".cll";
        // 删除对应的模版文件
        try {
            // File.delete returns false when the file is missing or cannot be removed, and both
            // cases add "但文件不存在!" to the success message.
            if (resolveInside(path, Filepath).delete()) {
                returnString = "";
            } else {
                returnString = "但文件不存在!";
            }
        } catch (Exception e) {
            return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
        }
        return xml.replaceAll("<msg/>", "<msg>操作成功!" + returnString + "</msg>");
    }

    private static File resolveInside(String base, String relative) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, relative).getCanonicalFile();
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return target;
    }

}
