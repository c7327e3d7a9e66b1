/*
 * Deletes an equipment in-document together with its equipment records and their attachments. It
 * first collects stored file names from the equipment, appendix and electronic document tables. It
 * then deletes the dependent rows, the equipment rows, the detail and the header in one committed
 * unit, and only after that removes the files. The result is an HTML page that passes a message to
 * parent.returnHandle.
 */
package com.welvitix.hbos.equi.change.in;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadDelete extends Action {
	private static Logger log = Logger.getLogger(UploadDelete.class);

	public UploadDelete() {
	}

	public String execute(HttpServletRequest request) {
		return deleteFile(request);
	}

	private String deleteFile(HttpServletRequest request) {
		String id = request.getParameter("id");
		String[][] check_file;
		String elec_doc_name = new String();
		Connection conn = ConnectionPool.get();
		String real_path = request.getRealPath("");
		try {
			SQLFetcher sf = new SQLFetcher(conn);
			Vector params = new Vector();
			// The document id is bound three times because each branch of the union has its own
			// subquery.
			params.addElement(id);
			params.addElement(id);
			params.addElement(id);
			sf.init(
						 "select equi_pic from equi_message where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
						 ") and equi_pic is not null and equi_pic!='' " +
						 "union all select appe_pic from equi_appe_message where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
						 ") and appe_pic is not null and appe_pic!='' " +
						 "union all select elec_doc_name from equi_elec_doc where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
						 ") and elec_doc_name is not null and elec_doc_name!=''", params);
			check_file = sf.getResultAsArray();
			Vector vt = new Vector();
			vt.addElement(id);
			// Every dependent-table delete finds its rows through equi_message, so these deletes
			// must run before equi_message itself is cleared. Run afterwards, the subquery would
			// match nothing and those rows would remain.
			String sql =
					"delete from equi_appe_message where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
					")";
			sf.init(sql, vt);
			sql =
					"delete from equi_import_message where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
					")";
			sf.init(sql, vt);
			sql =
					"delete from equi_elec_doc where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
					")";
			sf.init(sql, vt);

			sql =
					"delete from equi_money_resource "+
					" where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?)";
			sf.init(sql,vt);
			
			sql =
					"delete from equi_message where equi_stor_no in (select equi_stor_no from equi_message where equi_in_doc_no=?" +
					")";
			sf.init(sql, vt);

			sql = "delete from equi_in_detail where equi_in_doc_no=?";
			sf.init(sql, vt);
			sql = "delete from equi_in where equi_in_doc_no=?";
			sf.init(sql, vt);
			conn.commit();
			//记录删除后再删文件，删除语句出错时文件都还在
			if (check_file != null) {
				// Files are removed from last to first. The first file that cannot be deleted
				// stops the loop and reports failure, even though the rows are already committed
				// and the later files are gone.
				for (int file_num = check_file.length; file_num > 0;
					 file_num--) {
					if (! HttpFile.
						deleteFile(real_path + "/upload/equi/" +
								   check_file[file_num - 1][0])) {
						return
								"<html><head><script language='javascript'>function init() {parent.returnHandle('删除不成功！');}</script></head><body onload='init();'></body></html>";
					}
				}
			}
			return
					"<html><head><script language='javascript'>function init() {parent.returnHandle('删除成功！');}</script></head><body onload='init();'></body></html>";
		}
		catch (Exception ex) {
			// Any exception raised before the commit leaves the deletes uncommitted; only the
			// exception message is logged.
			log.error(ex.getMessage());
			return
					"<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
		}
		finally {
			ConnectionPool.release(conn);
		}
	}
}
