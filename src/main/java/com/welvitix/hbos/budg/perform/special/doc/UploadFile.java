/*
 * Uploads, replaces and removes electronic documents attached to a budget item, keeping files
 * under upload/budg in the web root in step with rows of budg_item_elec_doc. execute picks insert,
 * delete or update from the flag parameter. Each path takes a pooled connection, runs lookups
 * through SimpleSearch, changes the file on disk, and only then writes the row through SQLFetcher
 * and commits. Every outcome, exceptions included, is answered with a small HTML page whose onload
 * passes a status message to parent.returnHandle.
 */
package com.welvitix.hbos.budg.perform.special.doc;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadFile extends Action
{
	private static Logger log = Logger.getLogger(UploadFile.class);
	public String execute(HttpServletRequest request)
	{
       // flag "0" inserts, "1" deletes, and any other value updates; the parameter must be
       // present, since equals is called on it.
       String flag=request.getParameter("flag");
       if(flag.equals("0")){
        	return insertFile(request);
        } else if(flag.equals("1")){
        	return deleteFile(request);
        } else {  
        	return updateFile(request);
        }
	}

	// 转义字符串中的单引号，用于 SQL 引号内的文本
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	// 将值作为带引号的 SQL 字面量，null 保持为 SQL 的 null
	private static String sqlValue(String value)
	{
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}

	// 判断是否为不含目录部分的文件名
	private static boolean isFileName(String name)
	{
		// Rejecting any slash or backslash, and "." and "..", keeps the joined path a single entry
		// directly under upload/budg.
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}
	
	private String updateFile(HttpServletRequest request)
	{
		String budg_item_code=request.getParameter("budg_item_code");
		String show_name=request.getParameter("show_name");
		String suffix=request.getParameter("suffix");
		String is_file=request.getParameter("is_file"); 
		String id=request.getParameter("elec_doc_id");
		String elec_doc_name=new String();
		boolean is_true=false;//判断是否可以修改
		Connection conn=ConnectionPool.get();
		String real_path=request.getRealPath("");
		try{
			// The parameter is re-decoded from its ISO8859-1 bytes as GBK so the Chinese display
			// name is compared and stored as typed.
			show_name=new String(show_name.getBytes("ISO8859-1"), "GBK");
			// A non-null result means another document of the same budget item already uses this
			// display name; elec_doc_id<> leaves out the record being edited so it can keep its
			// own name.
			String[][] check_file=SimpleSearch.find("select show_name from budg_item_elec_doc where budg_item_code = '"+sqlText(budg_item_code)+"' and show_name = '"+sqlText(show_name)+"' and elec_doc_id<>"+sqlValue(id));
			if(check_file!=null){
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('档案的显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
			}
			check_file=SimpleSearch.find("select elec_doc_name from budg_item_elec_doc where elec_doc_id="+sqlValue(id));
			elec_doc_name=check_file[0][0];
			// is_file "1" means a new file comes with the request; otherwise only the item code
			// and display name change and the stored file name is kept.
			if(is_file.equals("1")){//删除原档案并上传新档案
				// Keeps the stored base name up to and including its last dot and swaps the
				// extension, e.g. "A01_8.doc" with suffix "pdf" gives "A01_8.pdf"; a name with no
				// dot yields just the suffix.
				String new_doc_name=elec_doc_name.substring(0,elec_doc_name.lastIndexOf(".")+1)+suffix;
				if(isFileName(new_doc_name)){
					if(HttpFile.uploadFile(request, real_path+"/upload/budg/" + new_doc_name)){
						// When the names match ignoring case, the upload went to the same path, so
						// deleting the old name would remove the new file.
						if(!new_doc_name.equalsIgnoreCase(elec_doc_name)){
							HttpFile.deleteFile(real_path + "/upload/budg/" + elec_doc_name);
						}
						elec_doc_name=new_doc_name;
						is_true=true;
					} else {
						is_true=false;
					}
				} else {
					is_true=false;
				}				
			} else{
				is_true=true;
			}
			if(is_true){
				SQLFetcher sf=new SQLFetcher(conn);
				String sql="update budg_item_elec_doc set budg_item_code='"+sqlText(budg_item_code)+"',show_name='"+sqlText(show_name)+"',elec_doc_name='"+sqlText(elec_doc_name)+"' where elec_doc_id="+sqlValue(id);
				sf.init(sql,null);
				conn.commit();
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改成功！');}</script></head><body onload='init();'></body></html>";
			} else {
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改失败！');}</script></head><body onload='init();'></body></html>";
			}						
		} catch(Exception ex){
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改失败！');}</script></head><body onload='init();'></body></html>";
		} finally {
			ConnectionPool.release(conn);
		}	
	}

	private String deleteFile(HttpServletRequest request)
	{
		   String id=request.getParameter("id");
		   Connection conn=ConnectionPool.get();
		   String real_path=request.getRealPath("");
		   try{
				String[][] check_file=SimpleSearch.find("select elec_doc_name from budg_item_elec_doc where elec_doc_id = "+sqlValue(id));	
				// The row is deleted only when the file deletion reports success, so a failed
				// removal leaves both file and record in place; this path reads the id from "id",
				// not "elec_doc_id".
				if(HttpFile.deleteFile(real_path + "/upload/budg/" + check_file[0][0])){
					SQLFetcher sf=new SQLFetcher(conn);
					String sql="delete from  budg_item_elec_doc where elec_doc_id ="+sqlValue(id);
					sf.init(sql,null);
					conn.commit();	
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除成功！');}</script></head><body onload='init();'></body></html>";
				} else {
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
				}
		   } catch(Exception ex){
				log.error(ex.getMessage());
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
		   } finally {
					ConnectionPool.release(conn);
		   }	
	}
	public String insertFile(HttpServletRequest request)
	{
		   String budg_item_code=request.getParameter("budg_item_code");
		   String show_name=request.getParameter("show_name");
		   String suffix=request.getParameter("suffix");
		   String elec_doc_name=new String();
		   Connection conn=ConnectionPool.get();
		   String real_path=request.getRealPath("");
		   try{
				String decoded_name=new String(show_name.getBytes("ISO8859-1"), "GBK");
				String[][] check_file=SimpleSearch.find("select show_name from budg_item_elec_doc where budg_item_code = '"+sqlText(budg_item_code)+"' and show_name = '"+sqlText(decoded_name)+"'");
				if(check_file!=null){
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('档案的显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
				}
				elec_doc_name=getFileName(budg_item_code);
				System.out.println(show_name);
				show_name=new String(show_name.getBytes("ISO8859-1"), "GBK");
				System.out.println(show_name);
				// The stored name is "<budg_item_code>_<n>.<suffix>", and the row is inserted only
				// after the upload to that path succeeds.
				if(isFileName(elec_doc_name+"."+suffix) && HttpFile.uploadFile(request, real_path + "/upload/budg/" + elec_doc_name+"."+suffix)){
					SQLFetcher sf=new SQLFetcher(conn);
					String sql="insert budg_item_elec_doc (budg_item_code,show_name,elec_doc_name)values ('"+sqlText(budg_item_code)+"','"+sqlText(show_name)+"','"+sqlText(elec_doc_name+"."+suffix)+"')";
					sf.init(sql,null);
					conn.commit();	
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加成功！');}</script></head><body onload='init();'></body></html>";
 
				} else {
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加失败！');}</script></head><body onload='init();'></body></html>";
				}				
		   } catch(Exception ex){
				log.error(ex.getMessage());
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加失败！');}</script></head><body onload='init();'></body></html>";
		   } finally {
					ConnectionPool.release(conn);
		   }
	}
	public String getFileName(String budg_item_code){
		   String file_name=new String();
		   String name="";
		   Connection conn=ConnectionPool.get();
		   try { 
			   // The number is one past the highest elec_doc_id among this budget item's
			   // documents, so for code "A01" with highest id 7 the result is "A01_8"; an empty
			   // string in the result falls back to "1".
			   String[][] check_file=SimpleSearch.find("select max(elec_doc_id)+1 from budg_item_elec_doc where budg_item_code= '"+sqlText(budg_item_code)+"'");
			   if(!check_file[0][0].toString().equalsIgnoreCase("")){
				   name = check_file[0][0].toString();
			   } else {
				   name = "1";
			   }
		   } catch (Exception ex){
			   log.error(ex.getMessage());
		   } finally {
			   ConnectionPool.release(conn);
		   }
		   file_name=budg_item_code+"_"+name;
		   return file_name;
	}
}
