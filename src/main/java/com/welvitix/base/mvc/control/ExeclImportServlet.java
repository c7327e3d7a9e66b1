/*
 * Takes an uploaded Excel file, copies its rows into a freshly rebuilt SQL Server staging table,
 * and answers with a small HTML page that passes a status code to the parent frame. VHFileUpload
 * stores the file and ExeclAction reads its header names and cells. DBOper then runs one batch
 * that drops and creates the table and one batch that inserts every row. The status is 0 on
 * success, 1 when the upload is not stored, 2 when the table cannot be created, 3 when the sheet
 * has fewer than two rows or no columns, and 4 when the insert fails.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.DBOper;
import com.welvitix.base.upload.VHFileUpload;
import com.welvitix.hbos.trans.ExeclAction;
import com.welvitix.hbos.trans.ImpAction;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExeclImportServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger(ImpAction.class);
	/**
	 * Shared by every request that this servlet instance serves; it is rebuilt and read only
	 * inside the synchronized block in service.
	 */
	private StringBuffer htmlStr = null;
	/**
	 * Action of the form written into the status page.
	 */
	static String FORM_ACTION = "vhExeclFileUpload.vhexeclfile";
	
    public void init() throws ServletException {
        super.init();
    }
	

	protected void service(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {	    	
			VHFileUpload fileUpload = new VHFileUpload(request);
			fileUpload.setCa(Calendar.getInstance());
			String tableName = fileUpload.getTempTable() ;
			// The staging table is the upload's name plus _temp, bracket-quoted part by part, e.g.
			// dbo.imp becomes [dbo].[imp_temp].
			tableName = quoteTableName(tableName + "_temp");
			fileUpload.setUploadROOT("/execlUpload/");
			if (!fileUpload.doInsert()) {
				fileUpload.setStatus("1");
			}
			else {
				fileUpload.setStatus("0");		
				Vector vt1 =new Vector(); 
				DBOper local = new DBOper();
				ExeclAction execlReader= new ExeclAction(fileUpload.getDocPath(fileUpload.getDocName()));
				execlReader.init();
				String [] headerName  = execlReader.getHeaderName();
				StringBuffer createSql =new StringBuffer();
				StringBuffer insertSql = new StringBuffer();
				
				//drop the temp table if it exists, then recreate it from the header row
				createSql.append("if(exists(select 1 from sysobjects where type = 'U' and  [id] = object_id('"+tableName.replace("'", "''")+"'))) begin ");
				createSql.append(" drop table "+tableName+" end ");
				createSql.append("CREATE TABLE " + tableName + "(");
				for(int i=0; i <  headerName.length ; i++) {
					// Each header cell becomes an nvarchar(100) column named by its trimmed,
					// bracket-quoted text; exec_index comes last and holds the sheet row number.
					createSql.append( quoteIdentifier(headerName[i].trim()) + " nvarchar(100) null, " );
				}
				createSql.append( " exec_index int)");
				
				LOG.debug("1:"+createSql.toString());
				boolean succeed = local.exec(ConnectionPool.get(), createSql.toString(), vt1);
				LOG.debug("执行创建"+ tableName + "表操作"+(succeed?"成功":"失败"));
				
				if(!succeed) {
					fileUpload.setStatus("2");		
				}
				else {
					int rowNum = execlReader.getRowLength();
					int colNum = execlReader.getColNum();
					// Sheets with fewer than two rows or no columns skip the insert and get status
					// 3.
					if( rowNum >= 2 && colNum > 0) {
						insertSql.append("insert into " + tableName + " ");
						// Rows from index 2 onward become one select each: the quoted, trimmed
						// cell texts with single quotes doubled, then the row index for
						// exec_index. The selects are joined by union all into one statement, e.g.
						// rows 2 and 3 give select 'a','b',2 union all select 'c','d',3.
						for( int i=2; i < rowNum; i++) {
							insertSql.append( "select ");
							for( int j=0; j < colNum; j++ ) {
								insertSql.append("'" + 
										execlReader.getCellStringValue(execlReader.getHSSFCell(i, j)).trim().replace("'", "''")
										+ "',"); 
							}
							insertSql.append(i);
							if( i!= rowNum - 1 )
								insertSql.append(" union all ");
						}
					LOG.debug("3:"+insertSql.toString());
					boolean isSucceed = local.exec(ConnectionPool.get(),insertSql.toString() , vt1);
					insertSql.delete(0, insertSql.length());
					if(!isSucceed) 
						fileUpload.setStatus("4");
					}
					else {
						fileUpload.setStatus("3");
						LOG.debug(fileUpload.getServerFileName() + "文件中无有效数据");
					}

				}
				
			}	
			// The stored upload is deleted on every path, after the status has been set.
			fileUpload.doDelete();
			String responseStr;
			// Building and reading the page under the instance lock stops a concurrent request
			// from resetting or appending to htmlStr in between.
			synchronized (this) {
				htmlStr = new StringBuffer();
				this.setResponseStr(fileUpload.getStatus());
				responseStr = this.getResponseStr().toString();
			}
			System.out.println(responseStr);
			response.getWriter().print(responseStr);
	}


	/**
	 * Wraps a name in brackets and doubles any closing bracket inside it, e.g. a]b becomes [a]]b].
	 */
	private static String quoteIdentifier(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	private static String quoteTableName(String name) {
		// The -1 limit keeps empty parts, so a leading, trailing or doubled dot yields an empty []
		// part instead of being dropped.
		String[] parts = name.split("\\.", -1);
		StringBuffer quoted = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				quoted.append(".");
			quoted.append(quoteIdentifier(parts[i]));
		}
		return quoted.toString();
	}

	/**
	 * Only appends and never resets, so it must follow a fresh htmlStr. The page's onload calls
	 * __onload on the parent document's vhFile, and the status input carries statueStr.
	 */
	protected void setResponseStr(String statueStr){
		htmlStr.append("<html>");
		htmlStr.append("<head>");
		htmlStr.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		htmlStr.append("<script language=\"javascript\">");
		htmlStr.append("function loaded(){");
		htmlStr.append("window.parent.document.vhFile.__onload();");
		htmlStr.append("}");
		htmlStr.append("</script>");
		htmlStr.append("</head>");
		htmlStr.append("<body onload=\"loaded()\">");
		htmlStr.append("<form name=\"vhUploadForm\" method=\"post\" enctype=\"multipart/form-data\" action=\""+FORM_ACTION+"\">");
		htmlStr.append("<input name=\"todo\" type=\"text\" id=\"todo\" value=\"\">");
		htmlStr.append("<input name=\"status\" type=\"text\" id=\"status\" value=\""+statueStr+"\">");
		htmlStr.append("<input name=\"message\" type=\"text\" id=\"message\" value=\"\">");
		htmlStr.append("<input name=\"clientFileName\" type=\"file\" id=\"clientFileName\" value=\"\">");
		htmlStr.append("<input name=\"serverFileName\" type=\"text\" id=\"serverFileName\" value=\"\">");
		htmlStr.append("<input name=\"realFileName\" type=\"text\" id=\"realFileName\" value=\"\">");
		htmlStr.append("<input name=\"uploadROOT\" type=\"text\" id=\"uploadROOT\" value=\"\">");
		htmlStr.append("<input name=\"tempTable\" type=\"text\" id=\"tempTable\" value=\"\">");
		htmlStr.append("<input type='submit' name='Submit' value='aaa'>");
		htmlStr.append("<input name=\"isinit\" type=\"text\" id=\"isinit\" value=\"\">");
		htmlStr.append("</form>");
		htmlStr.append("</body>");
		htmlStr.append("</html>");

	}

	protected StringBuffer getResponseStr(){
		return htmlStr;
	}
	
    public void destroy() {

    }    
}
