/*
 * Deletes a report template by recording the deletion in the database and then removing the
 * template's .cll file from the Mod folder. execute first checks the request URI and looks up the
 * mode's report_path through getSysCode. It then runs the statement named by the request ID, and
 * only after that builds the file path, which isInsideDir must place inside Data. Responses are
 * the xml constant with the msg or error element filled in.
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

/**
 * <p>
 * Description: 删除模板
 * </p>
 */
public class RepDefineDeleteAction extends Action {
    /**
     * Response skeleton; callers replace either the msg element or the error element.
     */
    public static final String xml = "<?xml version='1.0' encoding='GBK'?>"
            +"<root>"
            +"<msg/>"
            +"<error/>"
            +"<record><total/></record>"
            +"<activeHead/>"
            +"<thead/>"
            +"<tbody></tbody>"
            +"</root>" ;
  public String execute(HttpServletRequest request) {
		String id = request.getRequestURI();
		// The request name is the text between the last slash and the last .viewhigh, e.g.
		// /x/rep/del.viewhigh gives del. A URI without .viewhigh after its last slash is refused
		// with SysException.
		int slash = id.lastIndexOf("/");
		int period = id.lastIndexOf(".viewhigh");
		if (period >= 0 && period > slash) {
			id = id.substring(slash + 1, period);
		} else {
			throw new SysException("非法请求！" + id);
		}
		String path = ActionServlet.getWebInfPath() + "/Data";
		String returnString = "";
		String[][] Rs = null;
		BaseVO values = new BaseVO(request);
		String[] paras = values.getAllValues();
		values.getXML();
		// paras[5] is passed as the mode code; if it has no report_path row, nothing is deleted.
		Rs = getSysCode(paras[5]);
		if (Rs == null || Rs.length == 0) {
			return xml.replaceAll("<error/>", "<error>未找到报表路径！</error>");
		}
		// All seven request values are bound, in order, to the statement named by the request ID.
		Vector vt = new Vector();
		vt.addElement(paras[0]);
		vt.addElement(paras[1]);
		vt.addElement(paras[2]);
		vt.addElement(paras[3]);
		vt.addElement(paras[4]);
		vt.addElement(paras[5]);
		vt.addElement(paras[6]);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(SQLComplex.fetch(values.getID()), vt);
			// Committed before the file step, so the database change stands even if the path check
			// or the file deletion later fails.
			conn.commit();
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils
					.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
		// Layout: Data/comp/report_path/copy/year/Mod/year_report.cll. Rs[0][0] is the matched
		// report_path row.
		String Filepath = path + "/" + paras[2] + "/" + Rs[0][0] + "/"
				+ paras[3] + "/" + paras[0] + "/Mod/" + paras[0] + "_"
				+ paras[1] + ".cll";
		try {
			if (!isInsideDir(path, Filepath)) {
				return xml.replaceAll("<error/>", "<error>非法路径！</error>");
			}
			// A false result from delete still reports success, adding only a note that the file
			// was absent.
			if (new File(Filepath).delete()) {
				returnString = "";
			} else {
				returnString = "但文件不存在!";
			}
		} catch (Exception e) {
			return xml.replaceAll("<error/>", "<error>"
					+ e.getMessage() + "</error>");
		}
    return xml.replaceAll("<msg/>", "<msg>" + "操作成功!" + returnString + "</msg>");
  }
    /**
     * Requires the canonical target to lie strictly below the canonical base directory.
     */
    private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(fileName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    /**
     * Opens its own pooled connection and returns the distinct report_path values of report modes
     * with this mode code. A SQLException is logged, and the fetcher's result is still returned.
     */
    public String[][] getSysCode(String mode_code) {
        Logger log = Logger.getLogger(ConfirmOperaterStratagemAction.class);
        Connection conn = null;
        String[][] result = null;
        SQLFetcher sf = null;
        Vector vt = new Vector();
        vt.addElement(mode_code);
        String sql =
                "select distinct report_path from sys_mod where is_report=1 and mod_code=?";

        try {
            conn = ConnectionPool.get();
            sf = new SQLFetcher(conn);
            sf.init(sql, vt);
            conn.commit();
        } catch (SQLException ex) {
            log.error("DataBase Error:", ex);
        } finally {
            ConnectionPool.release(conn);
        }
        result = sf.getResultAsArray();
        return result;
    }
}
