/*
 * Removes an equipment intake entry along with its uploaded files. It first resolves the storage
 * number from the intake document number and sequence number. It then deletes each picture and
 * electronic-document file recorded for that number under upload/equi, deletes the related rows
 * from six tables and commits once. Every outcome comes back as a small HTML page whose onload
 * calls parent.returnHandle with a message.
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

public class UploadDelete extends Action {
    private static Logger log = Logger.getLogger(UploadDelete.class);
	public String execute(HttpServletRequest request){
		return deleteFile(request);
	}
    private String deleteFile(HttpServletRequest request){
        String id1 = request.getParameter("id1");
        String id2 = request.getParameter("id2");
        String id = new String();
        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            // id1 is quoted while id2 is concatenated bare, so id2 must be numeric text for the
            // lookup to run.
            String[][] find_id = SimpleSearch.find("select equi_stor_no from equi_message where equi_in_doc_no='" + id1 + "' and in_seq_no=" + id2 + "");

            // A null result is handled as no matching entry, and nothing is deleted.
            if (find_id == null) {
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
            }

            // If several rows match, only the first row's storage number is used.
            id = find_id[0][0];
            // Collects file names from the equipment, attachment and electronic-document tables in
            // one result; null and empty names are filtered out so no bare folder path reaches
            // deleteFile.
            String[][] check_file = SimpleSearch.find("select equi_pic from equi_message where equi_stor_no='" + id + "'" +
                    "and equi_pic is not null and equi_pic!='' union all " +
                        "select appe_pic from equi_appe_message where equi_stor_no='" + id + "' and appe_pic is not null and appe_pic!='' union all " +
                            "select elec_doc_name from equi_elec_doc where equi_stor_no='" + id + "' and elec_doc_name is not null and elec_doc_name!=''");

            if (check_file != null) {
                // Walks the rows from last to first; the first file that cannot be deleted ends
                // the request before any database row is deleted.
                for (int file_num =check_file.length; file_num > 0; file_num--) {
                    if (!HttpFile.deleteFile(real_path + "/upload/equi/" + check_file[file_num -1][0])) {
                        return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除不成功！');}</script></head><body onload='init();'></body></html>";
                    }
                }
            }
            SQLFetcher sf = new SQLFetcher(conn);
            String sql = "delete from equi_appe_message where equi_stor_no='" + id + "'";
            sf.init(sql, null);
            sql = "delete from equi_import_message where equi_stor_no='" + id + "'";
            sf.init(sql, null);
            sql = "delete from equi_elec_doc where equi_stor_no='" + id + "'";
            sf.init(sql, null);
            sql = "delete from equi_money_resource  where equi_stor_no='" + id + "'";
            sf.init(sql, null);
            sql = "delete from equi_message where equi_stor_no='" + id + "'";
            sf.init(sql, null);
            // The detail row is keyed by id1 and id2 rather than by the storage number found
            // above.
            sql = "delete from equi_in_detail where equi_in_doc_no='" + id1 + "' and in_seq_no=" + id2;
            sf.init(sql, null);

            conn.commit();
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除成功！');}</script></head><body onload='init();'></body></html>";
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            // Runs on every return, including the early ones, so the pooled connection is handed
            // back each time.
            ConnectionPool.release(conn);
        }
    }
}
