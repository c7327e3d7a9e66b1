/*
 * Deletes a stored report collection. The request's form values feed the statement named by the
 * request ID, and then the .cll file that CollectAction writes for the same keys is removed from
 * under WEB-INF/Data. The system folder of that path comes from getSysCode, which looks up
 * report_path in sys_mod for the module code in paras[7]. If no path is found, the request stops
 * before any database change.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.perf.common.control.ConfirmOperaterStratagemAction;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CollectDelAction extends Action {
    public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

    @Override
    public String execute(HttpServletRequest request) {
        //根据id判断请求
        String id = request.getRequestURI();
        // Same URI check as CollectAction: the last segment must carry the .viewhigh suffix,
        // otherwise a SysException is thrown.
        int slash = id.lastIndexOf("/");
        int period = id.lastIndexOf(".viewhigh");
        //判断是否是正确的请求
        if (period < 0 || period <= slash) {
            throw new SysException("非法请求：" + id);
        }
        id = id.substring(slash + 1, period);
        //获取工程路径
        String path = ActionServlet.getWebInfPath() + "/Data";
        BaseVO values = new BaseVO(request);
        // Values are read by position: indexes 0 to 7 are bound in that order to the statement,
        // and index 7 is also the module code.
        String[] paras = values.getAllValues();
        values.getXML();
        String[][] Rs = null;
        Rs = this.getSysCode(paras[7]);
        if (Rs == null || Rs.length == 0) {
            return xml.replaceAll("<error/>", "<error>未找到报表路径</error>");
        }
        //分别设置数据库中的参数
        Vector vt = new Vector();
        vt.addElement(paras[0]);
        vt.addElement(paras[1]);
        vt.addElement(paras[2]);
        vt.addElement(paras[3]);
        vt.addElement(paras[4]);
        vt.addElement(paras[5]);
        vt.addElement(paras[6]);
        vt.addElement(paras[7]);
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            // The database change is committed before the file is touched, so a missing or refused
            // file still leaves the statement's effect in place while an error is returned.
            sf.init(SQLComplex.fetch(values.getID()), vt);
            conn.commit();
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
        // The layout matches CollectAction's save: paras[4], Rs[0][0], paras[5] and paras[6] fill
        // the company, system, copy and year folders, and the file name is
        // paras[0]_paras[4]_paras[6]_paras[1].cll.
        String Filepath = path + "/" + paras[4] + "/" + Rs[0][0] + "/" + paras[5]
                         + "/" + paras[6] + "/ReportSum/" + paras[0] + "_" + paras[4]
                         + "_" + paras[6] + "_" + paras[1] + ".cll";
        try {
            File delfile = checkPath(path, Filepath);
            // delete returns false when nothing exists at that path, and that case is reported as
            // an error.
            boolean delok = delfile.delete();
            if (!delok) {
                return xml.replaceAll("<error/>", "<error>不存在此文件</error>");
            }
        } catch (Exception e) {

            return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
        }
        return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
    }

    /**
     * Returns the distinct report_path values, one per row in the first column, of report modules
     * with the given code. A SQLException is logged and rethrown as a SysException.
     */
    public String[][] getSysCode(String mode_code) {
        //日志操作对象
             Logger            log    = Logger.getLogger(ConfirmOperaterStratagemAction.class);
             Connection         conn   = null;
             String[][]         result = null;
             SQLFetcher        sf     = null;
             //vt中加入mod_code值
             Vector vt     = new Vector();
             vt.addElement(mode_code);
             String sql    = "select distinct report_path from sys_mod where is_report=1 and mod_code=?";
             try {
                 conn = ConnectionPool.get();
                 sf   = new SQLFetcher(conn);
                 sf.init(sql, vt);
                 conn.commit();
             } catch (SQLException ex) {
                 log.error("DataBase Error:", ex);
                 throw new SysException("DataBase Error:" + ex.getMessage());
            } finally {
                 ConnectionPool.release(conn);
             }
         result = sf.getResultAsArray();
         return result;
    }

    private static File checkPath(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File file = new File(path);
        if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return file;
    }
}
