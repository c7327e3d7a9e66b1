/*
 * Handles two request ids, backup and recover, each running a chain of named SQL statements on one
 * pooled connection and committing after every step. Statements are fetched by the request id plus
 * the suffixes _pre, none, _end and _drop, with positional parameters taken from the request
 * values and the web root path. Backup reads a file name from the first _pre row and zips that
 * file under Data/DataBak/, while recovery runs SQL text returned by its _pre row. Replies are
 * small XML strings.
 */
package com.welvitix.hbos.acct;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DataManagerAction extends Action{
	private static Logger logger = Logger.getLogger(ExchangeAction.class);
	public String execute(HttpServletRequest request) 
	{
		BaseVO vo = new BaseVO(request);
		String sId = vo.getID();

		// Both branches read indexes up to 4, so at least five values are expected.
		String[] Values = vo.getAllValues();
		
		String[] info =null;
		String[] day = null;
		String emp_id = "";

		// Backslashes become slashes and a trailing slash is added, so C:\app turns into C:/app/
		// and later concatenations such as filePath+"Data/DataBak/" stay well formed.
		String filePath = request.getSession().getServletContext().getRealPath("/").replace('\\','/');
		if (!filePath.endsWith("/")) filePath += "/";

		if ("acctSysDataManager_backup".equals(sId))
		{
			Connection conn = null;
			try 
			{
			    conn = ConnectionPool.get();
			
			    Vector vt = new Vector();
			    Vector vt_pre = new Vector();
			    Vector vt_end = new Vector();
			
			    SQLFetcher sf = new SQLFetcher(conn);
			    // Parameters bind by position, so this order (values 2, 3, path, 0, 1) must match
			    // the _pre statement.
			    vt_pre.addElement(Values[2]);
			    vt_pre.addElement(Values[3]);
			    vt_pre.addElement(filePath);

	
			    vt_pre.addElement(Values[0]);
			    vt_pre.addElement(Values[1]);

			    
			    sf.init(SQLComplex.fetch(sId +"_pre"), vt_pre, 1, 3);
			    conn.commit();
			    String[][] result = sf.getResultAsArray();

			    vt.addElement(Values[0]);
			    vt.addElement(Values[1]);
			    vt.addElement(Values[2]);
			    vt.addElement(Values[3]);
			    vt.addElement(Values[4]);
			    
			    // The first cell of the _pre result names the backup file; an empty result throws
			    // here and ends in the error XML through the outer catch.
			    vt.addElement(result[0][0]);
			    sf.init(SQLComplex.fetch(sId), vt, 1, 3);
			    conn.commit();
			    
			    vt_end.addElement(result[0][0]);
			    vt_end.addElement(filePath);
			  
			    sf.init(SQLComplex.fetch(sId +"_end"), vt_end, 1, 3);
	            conn.commit();
	                   
	            sf.init(SQLComplex.fetch(sId +"_drop"), vt_end, 1, 3);
	            conn.commit(); 
	                  
	        try {
	             InputStream in = null;
	             in = new BufferedInputStream(new FileInputStream(filePath+"Data/DataBak/"+result[0][0]));
	             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filePath+"Data/DataBak/"+result[0][0]+".zip"));
	             ZipEntry entry = new ZipEntry(new File(filePath+"Data/DataBak/"+result[0][0]).getName());
	             out.putNextEntry(entry);
	             int c;
	             byte[] buffer = new byte[4096];
	             // Copies in 4096-byte chunks until read returns -1; the zip entry holds only the
	             // bare file name, not its directory.
	             while ((c = in.read(buffer,0,buffer.length)) != -1){
	                 out.write(buffer,0,c);
	             }
	           in.close();
	           out.close();
	        }catch(Exception e){
	           e.printStackTrace();
	           throw e;
	        }	                 
			} catch(Exception ex) 
			{
		    	logger.error("数据库备份", ex);
				return "<root><error>"+ex.getMessage()+"</error></root>"; 
			} finally 
			{
				ConnectionPool.release(conn);
			}

			return "<root><msg>备份成功</msg></root>";
		}else
			
		if ("acctSysDataManager_recover".equals(sId))
		{
			Vector vt = new Vector();
			vt.addElement(Values[0]);
			vt.addElement(Values[1]);
			vt.addElement(Values[3]);
			vt.addElement(Values[4]);
			vt.addElement(filePath);

			Vector vt_next = new Vector();
			Connection conn = null;
			try
			{
				conn = ConnectionPool.get();

				SQLFetcher sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch(sId + "_pre"), vt);
				conn.commit();
				String[][] result = sf.getResultAsArray();
				
				// Column 2 of the _pre row is itself SQL text, run with no parameters.
				sf.init(result[0][2], null);
				conn.commit();
				
				vt_next.addElement(Values[0]);
				vt_next.addElement(Values[1]);
				vt_next.addElement(Values[3]);
				vt_next.addElement(result[0][0]);				
				vt_next.addElement(result[0][1]);
	         			
				sf.init(SQLComplex.fetch(sId), vt_next);
				conn.commit();
				
				sf.init(SQLComplex.fetch(sId+"_end"), vt_next);
				conn.commit();
		         
				sf.init(SQLComplex.fetch(sId+"_drop"), vt_next);
				conn.commit();
			}catch (SQLException ex)
			{
		         return "<root><error>"+ ex.getMessage() +"</error></root>";
			}
			finally
		    {
		         ConnectionPool.release(conn);
			}
			return "<root><msg>恢复成功!</msg></root>";			
		}
		// Any other request id produces an empty response.
		return "";
	}
}
