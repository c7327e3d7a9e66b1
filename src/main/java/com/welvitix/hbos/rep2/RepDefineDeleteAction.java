/*
 * Deletes a report template. It checks the request URI, looks up the module's report folder, and
 * runs and commits the SQL statement named by the request ID. It then deletes the template file
 * under WEB-INF/Data. Request values are positional: [0] year, [1] report, [2] organisation, [3]
 * copy, [5] module code, plus [4] and [6] for the statement. The database change is committed
 * before the file is touched. A failed or missing delete therefore still leaves that change in
 * place.
 */
package com.welvitix.hbos.rep2;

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

public class RepDefineDeleteAction extends Action {
	public static final String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
	public RepDefineDeleteAction() {
	  super();
	}
	public String execute(HttpServletRequest request){
		// For example, ".../rep/delTpl.viewhigh" gives "delTpl". A URI with no ".viewhigh" after
		// its last slash is rejected.
		String id=request.getRequestURI();
		int slash=id.lastIndexOf("/");
		int period=id.lastIndexOf(".viewhigh");
		if(period<0 || period<=slash)
			throw new SysException("非法请求！"+id);
		id=id.substring(slash+1,period);
		String path=ActionServlet.getWebInfPath()+"/Data";
		String returnString="";
		String [][] Rs=null;
		BaseVO values=new BaseVO(request);
		String[] paras=values.getAllValues();

  	values.getXML();
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		// getSysCode takes its own pooled connection, so two connections are held briefly here.
		Rs=getSysCode(paras[5]);
		if(Rs==null || Rs.length==0 || Rs[0].length==0){
			// This early return happens before the try, so the connection is released by hand.
			ConnectionPool.release(conn);
			return xml.replaceAll("<error/>","<error>模块未配置报表目录！</error>");
		}
		Vector vt=new Vector();
		// Binds request values 0 through 6 in order for the statement named by the request ID.
		vt.addElement(paras[0]);
		vt.addElement(paras[1]);
		vt.addElement(paras[2]);
		vt.addElement(paras[3]);
		vt.addElement(paras[4]);
		vt.addElement(paras[5]);
		vt.addElement(paras[6]);
		try{
		    sf.init(SQLComplex.fetch(values.getID()),vt);
        conn.commit();
    }catch(SQLException ex){
    	return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
  	}finally{
  		ConnectionPool.release(conn);
  	}
  	// Rs[0][0] is the first report path found for the module.
  	String Filepath = path+"/"
  	                +paras[2]+"/"   //机构编码
  	                +Rs[0][0]+"/"   //模块
  	                +paras[3]+"/"   //方案
  	                +paras[0]+"/Mod/" //年度
  	                +paras[0]+"_"	//文件名称
  	                +paras[1]+".cll" //报表编码
  	                ;
    try {
        java.io.File myDelFile = new java.io.File(checkDataPath(path,Filepath));
        // delete returns false when the file is missing or cannot be removed; either case is
        // reported as a note on the success message.
        if(myDelFile.delete()){
        	returnString="";
        }else{
        	returnString="但文件不存在!";
        }
    }catch (Exception e) {
         return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
     }
    return xml.replaceAll("<msg/>","<msg>操作成功!"+returnString+"</msg>");
	}
	/**
	 * Only paths strictly below base pass; a failure reaches execute's catch and becomes the error
	 * text.
	 */
	private static String checkDataPath(String base,String path) throws IOException{
		String root=new File(base).getCanonicalPath();
		String target=new File(path).getCanonicalPath();
		String prefix=root.endsWith(File.separator)?root:root+File.separator;
		if(!target.startsWith(prefix))
			throw new IOException("非法路径！");
		return path;
	}
	/**
	 * 根据模块编码查询报表目录
	 * @return 查询结果
	 */
	public String[][] getSysCode(String mode_code){
		// Log entries go under the ConfirmOperaterStratagemAction logger name.
		Logger log = Logger.getLogger(ConfirmOperaterStratagemAction.class);
		Connection conn = null;
		String[][] result=null;
	  SQLFetcher sf = null;
	  Vector vt = new Vector();
    vt.addElement(mode_code);
    // distinct collapses duplicate folder rows of the module; the caller uses only the first row.
    String sql = "select distinct report_path from sys_mod where is_report=1 and mod_code=?";
    try{
        conn = ConnectionPool.get();
        sf = new SQLFetcher(conn);
        sf.init(sql,vt);
        conn.commit();
    }catch (SQLException ex){
        log.error("DataBase Error:",ex);
    }finally {
        ConnectionPool.release(conn);
    }
    result=sf.getResultAsArray();
    return result;
	}
}
