/*
 * Deletes a collection plan: eight positional values from the request's BaseVO bind the delete
 * statement keyed by the BaseVO id, which is committed, and the matching .cll file under
 * WEB-INF/Data is then removed. The module's report path is looked up first, and a missing path
 * ends the request before any database work. Because the commit precedes the file step, a rejected
 * path or missing file returns an error after the statement is already committed. Replies fill the
 * same template as the save action.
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

/**
 * 采集计划删除文件
 */

public class CollectDelAction extends Action
{
  /** 默认XML数据 */
  public final static String xml=
    "<?xml version='1.0' encoding='GBK'?>"
    + "<root>"
    + "<msg/>"
    + "<error/>"
    + "<record><total/></record>"
    + "<activeHead/>"
    + "<thead/>"
    + "<tbody></tbody>"
    + "</root>";
  
//处理请求
  @Override
  public String execute(HttpServletRequest request)
  {
    String id=request.getRequestURI();
    int slash=id.lastIndexOf("/");
    int period=id.lastIndexOf(".viewhigh");
    if (period < 0 || period <= slash)
    {
      throw new SysException("非法请求："+id); 
    }
    id=id.substring(slash+1, period);
    
    String path=ActionServlet.getWebInfPath()+"/Data";
    	
    BaseVO values=new BaseVO(request);
    String[] paras=values.getAllValues();
    values.getXML(); 
    
    // 数据库联接
 	
 	String[][] Rs=null;
 	// paras[7] is the module code; with no matching row the request stops before the database is
 	// touched.
 	Rs=this.getSysCode(paras[7]);
 	if (Rs == null || Rs.length == 0) {
 		return xml.replaceAll("<error/>",
 		"<error>" + "未找到模块报表路径" + "</error>");
 	}
 	  
    // Bind order is positional and must match the statement fetched for this id.
    Vector vt = new Vector();
    vt.addElement(paras[0]);//comp_code
    vt.addElement(paras[1]);//copy_code
    vt.addElement(paras[2]);//acct_year
    vt.addElement(paras[3]);//report_code
    vt.addElement(paras[4]);//collect_code
    vt.addElement(paras[5]);//collect_name
    vt.addElement(paras[6]);//collect_explain
    vt.addElement(paras[7]);//mod_code
    Connection conn = ConnectionPool.get();
    SQLFetcher sf = new SQLFetcher(conn);
    
    try
    {
        sf.init(SQLComplex.fetch(values.getID()), vt);
        conn.commit();
               // 提交录入结果
    } catch (SQLException ex)
    {
        return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
    } 
    finally
    {
         ConnectionPool.release(conn);
    }
    
    // The first report_path row forms one directory level; the request values form the rest of the
    // path and file name.
    String Filepath=path+"/"+paras[4]+"/"+Rs[0][0]+"/"+paras[5]+"/"+paras[6]+"/ReportSum/"+paras[0]+"_"+paras[4]+"_"+paras[6]+"_"+paras[1]+".cll";
    try
    {
    	File f = new File(Filepath);
    	// Canonical check: a path resolving outside Data is refused before deletion.
    	if (!isInside(new File(path), f)) {
    		return xml.replaceAll("<error/>",
    		"<error>" + "非法路径" + "</error>");
    	}
    	// delete returns false both when the file is absent and when it cannot be removed; both
    	// give the same message.
    	if (!f.delete()){
    		return xml.replaceAll("<error/>",
    		"<error>" + "不存在此文件" + "</error>");
    	}

    } catch (Exception e)
    {
        return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
    }
    return xml .replaceAll("<msg/>", "<msg>" +"操作成功" + "</msg>");

  }
  
  /**
   * 查询模块的报表路径
   * @param mode_code 模块编码
   * @return 报表路径
   */
  public String[][] getSysCode(String  mode_code)
  {
    Logger log = Logger.getLogger(ConfirmOperaterStratagemAction.class);
    Connection conn = null;
    String[][] result = null;
    SQLFetcher sf = null;
    Vector vt = new Vector();
    vt.addElement(mode_code);
    
    // distinct collapses repeated paths; the caller reads only the first row's first column.
    String sql="select distinct report_path from sys_mod where is_report=1 and mod_code=?";
    try
    {
      conn = ConnectionPool.get();
      sf = new SQLFetcher(conn);
      sf.init(sql, vt);
      conn.commit();
      
    } catch (SQLException ex)
    {
        // A query failure is only logged; the fetcher's result is still returned below.
        log.error("DataBase Error:", ex);
    } finally
    {
        ConnectionPool.release(conn);
    }

    result = sf.getResultAsArray();
    return result;
  }

  private static boolean isInside(File base, File target) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // The separator suffix keeps a sibling directory sharing the Data prefix from passing.
    return targetPath.startsWith(basePath + File.separator);
  }
  
}
