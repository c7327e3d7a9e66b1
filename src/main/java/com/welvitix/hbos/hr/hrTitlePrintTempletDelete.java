/*
 * Deletes a title exam print template. It first runs the named SQL for the request with eight
 * request values and commits, then deletes six ".cll" report layout files. Those files sit under
 * WEB-INF/Data/Sys_Report_Mod/Mod/<unit>/<copy> and their names end with the first request value.
 * The request URI must end in a ".viewhigh" segment, otherwise a SysException is thrown.
 * getSysCode separately returns the distinct report paths recorded for a module code.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.perf.common.control.ConfirmOperaterStratagemAction;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class hrTitlePrintTempletDelete extends Action{
	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
	public String execute(HttpServletRequest request) {
		// The segment between the last slash and ".viewhigh" is extracted: "/app/del.viewhigh"
		// gives "del". It is used only in the exception message, since the SQL id comes from
		// values.getID().
		String id = request.getRequestURI();
		int slash = id.lastIndexOf("/");
		int period = id.lastIndexOf(".viewhigh");
		
		if (period >= 0 && period > slash) {
			id = id.substring(slash + 1, period);
			
			String path = ActionServlet.getWebInfPath() + "/Data";
			String returnString="";
			String[][]Rs=null;
			BaseVO values = new BaseVO(request);
			String[] paras = values.getAllValues();
			values.getXML();
			// paras[0] becomes part of file names, so any value containing a slash, a backslash or
			// ".." is refused before the database is touched.
			if (paras[0] != null && (paras[0].indexOf('/') >= 0 || paras[0].indexOf('\\') >= 0 || paras[0].indexOf("..") >= 0)) {
				return xml.replaceAll("<error/>", "<error>非法请求！</error>");
			}
	
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			String compCode = Preference.getUnitCode(request);
			String copyCode = Preference.getCopyCode(request);
			Preference.getAcctYear(request);
			Vector vt = new Vector();
			// The request must supply at least eight values, bound in request order to the named
			// SQL.
			vt.addElement(paras[0]);
			vt.addElement(paras[1]);
			vt.addElement(paras[2]);
			vt.addElement(paras[3]);
			vt.addElement(paras[4]);
			vt.addElement(paras[5]);
			vt.addElement(paras[6]);
			vt.addElement(paras[7]);
			try {
				// The files are deleted only after this statement commits. An SQL error returns
				// early and leaves them in place.
				sf.init(SQLComplex.fetch(values.getID()), vt);
				conn.commit();
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
			
			String [] filePaths = new String[6];
			// With unit "01", copy "001" and paras[0] "5", this gives
			// ".../Data/Sys_Report_Mod/Mod/01/001/hrTitleExamPrintALLFG5.cll". The other five
			// paths differ only in the fixed name part.
			String Filepath=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintALLFG"+paras[0]+".cll";
			String Filepath1=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintDetailFG"+paras[0]+".cll";
			String Filepath2=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintCaseFG"+paras[0]+".cll";
			String Filepath3=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintALL"+paras[0]+".cll";
			String Filepath4=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintDetail"+paras[0]+".cll";
			String Filepath5=path+"/Sys_Report_Mod/Mod/"+compCode+"/"+copyCode+"/hrTitleExamPrintCase"+paras[0]+".cll";
			filePaths[0] =Filepath;	
			filePaths[1] =Filepath1;	
			filePaths[2] =Filepath2;	
			filePaths[3] =Filepath3;	
			filePaths[4] =Filepath4;	
			filePaths[5] =Filepath5;			
			// returnString is overwritten on each pass, so only the result for the last file,
			// hrTitleExamPrintCase, decides whether the "file does not exist" note is appended to
			// the success message.
			for(int i=0;i<filePaths.length;i++){
				try {
					File file = new File(filePaths[i]);
					if(file.delete()){
						returnString = "";
					}
					else{
						returnString = "但文件不存在!";
					}
				} catch (Exception e) {
					return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
				}
			 }
			return xml.replaceAll("<msg/>", "<msg>操作成功!"+returnString+"</msg>");
		} else
			throw new SysException("非法请求！" + id);
	}
	/**
	 * Runs a fixed query for report paths where is_report is 1 and the module code matches. An SQL
	 * error is logged, and the fetcher's result array is still returned.
	 */
	public String[][] getSysCode(String mode_code){
		Logger log = Logger.getLogger(ConfirmOperaterStratagemAction.class);
		Connection conn = null;
		String[][] result = null;
		SQLFetcher sf = null;
		Vector vt = new Vector();
		vt.addElement(mode_code);
		String sql = "select distinct report_path from sys_mod where is_report=1 and mod_code=?";
		try {
			conn = ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(sql,vt);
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
