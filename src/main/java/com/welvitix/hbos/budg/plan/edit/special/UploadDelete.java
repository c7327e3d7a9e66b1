/*
 * Deletes a budget item together with its archive files. It first removes every file on disk
 * listed for the item, then deletes the item's rows from the document, department and item tables.
 * A failed file delete stops the request before any row is touched.
 */
package com.welvitix.hbos.budg.plan.edit.special;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadDelete extends Action
{ 
	private static Logger log = Logger.getLogger(UploadDelete.class);
	public String execute(HttpServletRequest request)
	{
       return deleteFile(request);
	}

	// 将值作为带引号的 SQL 字面量，null 保持为 SQL 的 null
	private static String sqlValue(String value)
	{
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}

	private String deleteFile(HttpServletRequest request)
	{
		   // The id parameter is matched against budg_item_code, not elec_doc_id.
		   String id=request.getParameter("id");
		   Connection conn=ConnectionPool.get();
		   String real_path=request.getRealPath("");
		   try{
				String[][] check_file=SimpleSearch.find("select elec_doc_name from budg_item_elec_doc where budg_item_code = "+sqlValue(id));
				if(check_file!=null){
					// Walks the rows from last to first. A failed delete returns at once, and
					// files already removed in this loop stay removed.
					for(int file_num = check_file.length;file_num>0;file_num--){
						if(!HttpFile.deleteFile(real_path + "/upload/budg/" + check_file[file_num-1][0])){
							return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除不成功！');}</script></head><body onload='init();'></body></html>";						
						}
					}
				} 
				// All three deletes run on the same connection and are committed once, after the
				// last one.
				SQLFetcher sf=new SQLFetcher(conn);
				String sql="delete from budg_item_elec_doc where budg_item_code = "+sqlValue(id);
				sf.init(sql,null);
				sql="delete from budg_dept where budg_item_code = "+sqlValue(id);
				sf.init(sql,null);
				sql="delete from budg_item where budg_item_code = "+sqlValue(id);
				sf.init(sql,null);  
					conn.commit();	
					return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除成功！');}</script></head><body onload='init();'></body></html>";
				 			
		   } catch(Exception ex){
				log.error(ex.getMessage());
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
		   } finally {
					ConnectionPool.release(conn);
		   }
	}
}
