/*
 * Handles equipment picture and electronic-document requests. execute reads "flag" and sends "0"
 * to newFile, "1" to deleteFile and any other value to updateFile. Each branch takes a pooled
 * connection and writes or removes a file under upload/equi in the web app's real path. It then
 * changes equi_message or equi_elec_doc, commits, and releases the connection in finally. Every
 * outcome is a small HTML page whose onload passes a message to parent.returnHandle. newFile names
 * its files through getFileName, which counts from the highest elec_doc_id of that equipment.
 */
package com.welvitix.hbos.equi.change.in.equi;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadPicture extends Action 
{
	private static Logger log = Logger.getLogger(UploadPicture.class);
	
	/**
	 * Doubles each single quote so the value can sit inside a single-quoted SQL literal, e.g.
	 * O'Neil becomes O''Neil; null is returned unchanged.
	 */
	private static String quote(String value)
	{
		return value == null ? null : value.replaceAll("'", "''");
	}
	
	/**
	 * These values are joined straight into a path under upload/equi, so any slash, backslash or
	 * ".." fails the check; null returns true.
	 */
	private static boolean isSafeName(String value)
	{
		return value == null || (value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf("..") < 0);
	}
	
	public String execute(HttpServletRequest request) 
	{
		// flag is the receiver of equals, so a request without it throws NullPointerException
		// here.
		String flag = request.getParameter("flag");

		if(flag.equals("0"))
		{
		    return newFile(request);
		}else if(flag.equals("1"))
		{
		    return deleteFile(request);
		}else
		{
		    return updateFile(request);
		}
	}
	
	/**
	 * Reads the picture name stored for the equipment. With none stored, it saves the upload as
	 * <equi_stor_no>_p.<suffix> and records that name. Otherwise, when is_file is "1", it saves
	 * the upload under the old base name with the new suffix. Then it writes the name back.
	 */
	private String updateFile(HttpServletRequest request)
	{		
		String equi_stor_no = request.getParameter("equi_stor_no");
		String suffix = request.getParameter("suffix");
		String is_file = request.getParameter("is_file");
		String elec_doc_name = new String();
		boolean is_true = false;
		Connection conn =  ConnectionPool.get();
		String real_path = request.getRealPath("");
		try 
		{
			// Only the first cell of the first row is used, so the equipment row must already
			// exist.
			String[][] check_file = SimpleSearch.find("select equi_pic from equi_message where equi_stor_no = '" + quote(equi_stor_no) + "'");
			elec_doc_name = check_file[0][0];
			/* 如果数据库中此记录没有对应的图片名称，就是说此图片从来没有上传过 */
			if(elec_doc_name.equals("") || elec_doc_name.equals(null))
			{
				/* 新图片以设备序号命名：equi_stor_no_p.后缀 */
				if(!isSafeName(equi_stor_no) || !isSafeName(suffix))
				{
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存失败！');}</script></head><body onload='init();'></body></html>";
				}
				// Example: equi_stor_no 1024 and suffix jpg give 1024_p.jpg.
				elec_doc_name = equi_stor_no + "_p." + suffix;
				
				// The file is written before the update, so a failed upload leaves equi_pic empty.
				if(!HttpFile.uploadFile(request,real_path + "/upload/equi/" +  elec_doc_name))
				{
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存失败！');}</script></head><body onload='init();'></body></html>";
				}
				
				SQLFetcher sf = new SQLFetcher(conn);
				String sql = "update equi_message set equi_pic='" + quote(elec_doc_name) + "' where equi_stor_no='" + quote(equi_stor_no) + "'";
				sf.init(sql, null);
				
				conn.commit();
				
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存成功！');}</script></head><body onload='init();'></body></html>";
			}
			
			/* 如果是更换了电子文档 */
			if(is_file.equals("1"))
			{	
				// Only suffix is checked here because the base part comes from the stored name,
				// not the request.
				if(!isSafeName(suffix))
				{
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存失败！');}</script></head><body onload='init();'></body></html>";
				}
				String old_doc_name = elec_doc_name;

				/* 将原来的文件名称的后缀名换成现在上传的文件的后缀名 */
				elec_doc_name = elec_doc_name.substring(0, elec_doc_name.lastIndexOf(".") + 1) + suffix;
				
				if(HttpFile.uploadFile(request,real_path + "/upload/equi/" +  elec_doc_name))
				{
					/* 上传成功后再删除以前的文件 */
					if(!old_doc_name.equals(elec_doc_name))
					{
						HttpFile.deleteFile(real_path + "/upload/equi/" + old_doc_name);
					}
					is_true = true;
				}else
				{
					is_true = false;
				}			
			}else
			{
				// An is_file other than "1" means no new file came with the request; the current
				// name is simply written back.
				is_true = true;
			}
			
			// Reads the name's characters as ISO8859-1 bytes and decodes them as GBK, the
			// conversion used on request text elsewhere. It runs after the file work, so it
			// changes only the value stored in the table.
			elec_doc_name = new String(elec_doc_name.getBytes("ISO8859-1"), "GBK");;
			if(is_true)
			{
			    SQLFetcher sf = new SQLFetcher(conn);
				String sql = "update equi_message set equi_pic='" + quote(elec_doc_name) + "' where equi_stor_no='" + quote(equi_stor_no) + "'";
				sf.init(sql, null);
				conn.commit();
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存成功！');}</script></head><body onload='init();'></body></html>";
			}
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存失败！');}</script></head><body onload='init();'></body></html>";
		}
		catch(Exception ex)
		{
			// Any exception, such as a missing row, is logged by message only and reported as a
			// save failure.
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('图片保存失败！');}</script></head><body onload='init();'></body></html>";
		}
		finally
		{
			ConnectionPool.release(conn);			
		}	
	}
	
	/**
	 * Finds the stored file name for elec_doc_id, deletes that file, then deletes the row. If the
	 * file deletion returns false, the row is kept.
	 */
	private String deleteFile(HttpServletRequest request)
	{
		String id = request.getParameter("id");
		String elec_doc_name = new String();
		Connection conn =  ConnectionPool.get();
		String real_path = request.getRealPath("");
		try 
		{
			// Parsing to long means only a number reaches the SQL text; a missing or non-numeric
			// id goes to the catch as a failure.
			long doc_id = Long.parseLong(id.trim());
			String[][] check_file = SimpleSearch.find("select elec_doc_name from equi_elec_doc where elec_doc_id = " + doc_id);
			if(!HttpFile.deleteFile(real_path + "/upload/equi/" +  check_file[0][0]))
			{
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除失败！');}</script></head><body onload='init();'></body></html>";
			}
			
			SQLFetcher sf = new SQLFetcher(conn);
			String sql = "delete from  equi_elec_doc where elec_doc_id =" + doc_id;
			sf.init(sql, null);
			conn.commit();
			
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除成功！');}</script></head><body onload='init();'></body></html>";
			
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除失败！');}</script></head><body onload='init();'></body></html>";
		}
		finally
		{
			ConnectionPool.release(conn);			
		}	
	}
	
	/**
	 * Refuses a show_name already used for the same equipment. It then saves the upload as
	 * <equi_stor_no>_e_<n>.<suffix> and inserts an equi_elec_doc row with that file name.
	 */
	public String newFile(HttpServletRequest request)
	{		
		String equi_stor_no = request.getParameter("equi_stor_no");
		String file_kind_no = request.getParameter("file_kind_no");
		String show_name = request.getParameter("show_name");
		String suffix = request.getParameter("suffix");
		String elec_doc_name = new String();
		Connection conn =  ConnectionPool.get();
		String real_path = request.getRealPath("");
		try 
		{
			if(!isSafeName(equi_stor_no) || !isSafeName(suffix))
			{
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
			}
			// Decoded before the duplicate check so the check and the insert use the same text.
			show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			String[][] check_file = SimpleSearch.find("select show_name from equi_elec_doc where equi_stor_no = '" + quote(equi_stor_no) + "' and show_name = '" + quote(show_name) + "'");
			// A non-null result is treated as an existing document with this show_name, and the
			// request stops before any file is written.
			if(check_file != null)
			{
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('电子文档的显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
			}
										
			// Example: equipment 1024 whose highest elec_doc_id is 6 gets 1024_e_7; the suffix is
			// added below.
			elec_doc_name = getFileName(equi_stor_no);
			
			/* 新上传的文件例如名称是equi_stor_no_e_1.jpg...etc */
			if(!HttpFile.uploadFile(request,real_path + "/upload/equi/" +  elec_doc_name+"."+suffix))
			{
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
			}
			
			SQLFetcher sf = new SQLFetcher(conn);
			// The stored elec_doc_name includes the suffix, matching the path the file was written
			// to.
			String sql = "insert into equi_elec_doc (equi_stor_no,file_kind_no,show_name,elec_doc_name)"+
						 "values ('" + quote(equi_stor_no) +"','" + quote(file_kind_no) + "','" + quote(show_name) + "','" + quote(elec_doc_name+"."+suffix)+"')";
			sf.init(sql, null);
			conn.commit();
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传成功！');}</script></head><body onload='init();'></body></html>";
			
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
		}
		finally
		{
			ConnectionPool.release(conn);			
		}	
	}
	
	/**
	 * Builds <equi_stor_no>_e_<n>, where n is one more than the highest elec_doc_id among this
	 * equipment's documents. n is "1" when the query gives an empty value. If the query throws, n
	 * stays "", so the result ends in "_e_".
	 */
	public String getFileName(String equi_stor_no)
	{
		String file_name = new String();
		String name = "";
	Connection conn =  ConnectionPool.get();
		try
		{
			String[][] check_file = SimpleSearch.find("select max(elec_doc_id)+1 from equi_elec_doc where equi_stor_no= '" + quote(equi_stor_no) + "'");
			// An empty first cell means max() found no rows for this equipment, so numbering
			// starts at 1.
			if(!check_file[0][0].toString().equalsIgnoreCase(""))
				name = check_file[0][0].toString();
			else
				name="1";
		}catch(Exception ex)
		{
			log.error(ex.getMessage());
		}
		finally
		{
			ConnectionPool.release(conn);			
		}	
		file_name=equi_stor_no + "_e_" + name;
		return file_name;
	}
}
