/*
 * Stores a contract attachment on the same path as the contract-change upload. It checks that
 * show_name is unused under contract_no, strips the client's path from file_name, and saves the
 * file under upload/equi. It then inserts the equi_contract_file row and commits. The reply is an
 * HTML page calling parent.returnHandle, with one failure text for every failing case.
 */
package com.welvitix.hbos.equi.contract.manage;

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
	
	private static String quote(String value)
	{
		return value == null ? null : value.replaceAll("'", "''");
	}
	
	public String execute(HttpServletRequest request) 
	{
		String file_id=request.getParameter("file_id");  	// 序号
		String contract_no = request.getParameter("contract_no");  // 合同号
		String show_name = request.getParameter("show_name");  	 // 显示名称
		String file_name=request.getParameter("file_name"); 		 // 上传附件的名称
		
		Connection conn =  ConnectionPool.get();
		String real_path = request.getRealPath("");
		try 
		{
			/* 如果同一合同下，已经存在这个显示名称，就不能存储，因此不用去覆盖） */
			String[][] check_file = SimpleSearch.find("select show_name from equi_contract_file where contract_no = '" + quote(contract_no) + "' and show_name='" + quote(new String(show_name.getBytes("ISO8859-1"), "GBK")) + "'");
			if(check_file != null)
			{
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('该类型显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
			}
			
			SQLFetcher sf = new SQLFetcher(conn);
	
			//文件路径中获取文件名称		
	        file_name = file_name.substring(Math.max(file_name.lastIndexOf("\\"), file_name.lastIndexOf("/")) + 1);
			file_name = new String(file_name.getBytes("ISO8859-1"), "GBK");//按GBK重新解码中文文件名、路径
			// Decoded after the duplicate check so the inserted value equals the one checked.
			show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			// The upload comes before the insert, so a failed upload leaves no row behind.
			if(!HttpFile.uploadFile(request,real_path + "/upload/equi/" +  file_name))
			{	
				return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";			
			}
			
			
			String sql = "insert into equi_contract_file (contract_no,show_name,file_name)"+
						 "values ('" + quote(contract_no)+"','" + quote(show_name) + "','" +  quote(file_name) + "')";
			sf.init(sql, null);
			conn.commit();
			
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传成功！');}</script></head><body onload='init();'></body></html>";
			
		}
		catch(Exception ex)
		{
			// Every exception, including a missing parameter, ends here with the generic
			// upload-failure page.
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
		}
		finally
		{
			ConnectionPool.release(conn);			
		}	
	}

	

}
