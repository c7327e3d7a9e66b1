/*
 * Maintains archive document rows in equi_file_doc together with their uploaded files under
 * upload/equi. execute dispatches on the flag parameter to insert, delete or update. Insert and
 * update reject a show_name already used under the same file_no. New file names come from
 * getFileName as file_no, an underscore, a four-digit sequence and the suffix. Each path commits
 * only after its file step succeeds, and answers with an HTML page that passes a message to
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

public class UploadFile extends Action {
    private static Logger log = Logger.getLogger(UploadFile.class);

	public UploadFile() {
	}

	public String execute(HttpServletRequest request) {
		// flag must be present because equals is called on it. "0" inserts, "1" deletes, and any
		// other value updates.
		String flag = request.getParameter("flag");
		if (flag.equals("0")) {
			return insertFile(request);
		}
		else if (flag.equals("1")) {
			return deleteFile(request);
		}
		else {
			return updateFile(request);
		}

	}

	private String updateFile(HttpServletRequest request) {
        String show_name = request.getParameter("show_name");
        String file_no = request.getParameter("file_no");
		String file_kind_no = request.getParameter("file_kind_no");
        String is_elec_doc = request.getParameter("is_elec_doc");
        String prin_emp = request.getParameter("prin_emp");
		String dept_code = request.getParameter("dept_code");
        String at_loca = request.getParameter("at_loca");
        String suffix = request.getParameter("suffix");
		String is_file = request.getParameter("is_file");
		String id = request.getParameter("id");

		String[][] check_file;
        String elec_doc_name = new String();

        boolean is_true = false;
		Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");

		try {
			SQLFetcher sf = new SQLFetcher(conn);
            // The text is re-decoded from its ISO8859-1 bytes as GBK, so the name is compared and
            // stored as GBK text rather than the container's Latin-1 decoding.
            show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			Vector params = new Vector();
			params.addElement(file_no);
			params.addElement(show_name);
			params.addElement(id);
			// Excluding the row's own doc_id lets a document keep its current name while still
			// blocking a clash with another document of the same file_no.
			sf.init("select show_name from equi_file_doc where file_no = ? and show_name = ? and doc_id<>?", params);
			check_file = sf.getResultAsArray();
			if (check_file != null && check_file.length > 0) {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('档案的显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
			}

			params = new Vector();
			params.addElement(id);
			sf.init("select elec_doc_name from equi_file_doc where doc_id=?", params);
			check_file = sf.getResultAsArray();
			// The existing stored name is read first. A doc_id with no row makes this lookup
			// throw, and the update reports failure.
			elec_doc_name = check_file[0][0];
            at_loca = new String(at_loca.getBytes("ISO8859-1"), "GBK");
			if (is_file.equals("1")) {

				String old_doc_name = elec_doc_name;
				// Only the extension is replaced: "A01_0003.doc" with suffix "pdf" becomes
				// "A01_0003.pdf". A stored name without a dot is replaced by the suffix alone,
				// because lastIndexOf gives -1 and the prefix is empty.
				elec_doc_name = elec_doc_name.substring(0,elec_doc_name.lastIndexOf(".")+1) + suffix;

				// A suffix containing a path separator is refused before the upload, so the
				// written file stays inside upload/equi.
				if ((suffix == null || (suffix.indexOf('/') < 0 && suffix.indexOf('\\') < 0))
						&& HttpFile.uploadFile(request, real_path + "/upload/equi/" + elec_doc_name)) {
					// The old file is removed only when the name actually changed. The names are
					// compared ignoring case, so a change only in letter case keeps the old file.
					if (!old_doc_name.equalsIgnoreCase(elec_doc_name)) {
						HttpFile.deleteFile(real_path + "/upload/equi/"+old_doc_name);
					}
					is_true = true;
				}
				else {
					is_true = false;
				}
			}
			else {
				// Without a new file, only the metadata changes, and elec_doc_name is written back
				// unchanged.
				is_true = true;
			}

			if (is_true) {
				String sql = "update equi_file_doc set " +
							 "file_kind_no=?," +
							 "show_name=?," +
							 "is_elec_doc=?," +
							 "prin_emp=?," +
							 "dept_code=?," +
							 "at_loca=?," +
							 "elec_doc_name=?" +
							 " where doc_id=?";
				Vector vt = new Vector();
				vt.addElement(file_kind_no);
				vt.addElement(show_name);
				vt.addElement(is_elec_doc);
				vt.addElement(prin_emp);
				vt.addElement(dept_code);
				vt.addElement(at_loca);
				vt.addElement(elec_doc_name);
				vt.addElement(id);
				sf.init(sql, vt);
				conn.commit();
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改成功！');}</script></head><body onload='init();'></body></html>";
			}
			else {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改失败！');}</script></head><body onload='init();'></body></html>";
			}
		}
		catch (Exception ex) {
			log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('修改失败！');}</script></head><body onload='init();'></body></html>";
		} finally {
			ConnectionPool.release(conn);
		}
	}

	private String deleteFile(HttpServletRequest request) {
		String id = request.getParameter("id");

		String[][] check_file;
        String elec_doc_name = new String();
		Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");

		try {
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			vt.addElement(id);
			sf.init("select elec_doc_name from equi_file_doc where doc_id = ?", vt);
			check_file = sf.getResultAsArray();
			// The row is deleted only after its file has been removed. If the file deletion fails,
			// the row stays and nothing is committed.
			if (HttpFile.deleteFile(real_path + "/upload/equi/" + check_file[0][0])) {

				String sql = "delete from  equi_file_doc where doc_id =?";
				sf.init(sql, vt);
				conn.commit();
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除成功！');}</script></head><body onload='init();'></body></html>";
			}
			else {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
			}
		}
		catch (Exception ex) {
			log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('删除失败！');}</script></head><body onload='init();'></body></html>";
		} finally {
			ConnectionPool.release(conn);
		}
	}

	public String insertFile(HttpServletRequest request) {

        String show_name = request.getParameter("show_name");
        String file_no = request.getParameter("file_no");
		String file_kind_no = request.getParameter("file_kind_no");
        String is_elec_doc = request.getParameter("is_elec_doc");
        String prin_emp = request.getParameter("prin_emp");
		String dept_code = request.getParameter("dept_code");
        String at_loca = request.getParameter("at_loca");
        String suffix = request.getParameter("suffix");

		String[][] check_file;
        String elec_doc_name = new String();

		Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");

		try {
			SQLFetcher sf = new SQLFetcher(conn);
            show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			Vector params = new Vector();
			params.addElement(file_no);
			params.addElement(show_name);
			sf.init("select show_name from equi_file_doc where file_no = ? and show_name = ?", params);
			check_file = sf.getResultAsArray();
			if (check_file != null && check_file.length > 0) {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('档案的显示名称不能重复！');}</script></head><body onload='init();'></body></html>";
			}

			// getFileName takes its own pooled connection, so two connections are held during an
			// insert.
			elec_doc_name = getFileName(file_no);
            at_loca = new String(at_loca.getBytes("ISO8859-1"), "GBK");

			// Rejects a suffix containing a path separator before any file is written.
			if (suffix != null && (suffix.indexOf('/') >= 0 || suffix.indexOf('\\') >= 0)) {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加失败！');}</script></head><body onload='init();'></body></html>";
			}
			// The same name plus suffix is used for the stored file and for the inserted
			// elec_doc_name, so the two stay in step.
			if (HttpFile.uploadFile(request, real_path + "/upload/equi/" + elec_doc_name + "." + suffix)) {
				String sql = "insert into equi_file_doc " +
							 "(file_no,file_kind_no,show_name,elec_doc_name,is_elec_doc,prin_emp,dept_code,at_loca)" +
							 "values " +
							 "(?,?,?,?,?,?,?,?)";
				Vector vt = new Vector();
				vt.addElement(file_no);
				vt.addElement(file_kind_no);
				vt.addElement(show_name);
				vt.addElement(elec_doc_name + "." + suffix);
				vt.addElement(is_elec_doc);
				vt.addElement(prin_emp);
				vt.addElement(dept_code);
				vt.addElement(at_loca);
				sf.init(sql, vt);
				conn.commit();
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加成功！');}</script></head><body onload='init();'></body></html>";
			}
			else {
	            return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加失败！');}</script></head><body onload='init();'></body></html>";
			}
		}
		catch (Exception ex) {
			log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('添加失败！');}</script></head><body onload='init();'></body></html>";
		} finally {
			ConnectionPool.release(conn);
		}

	}

    /**
     * Derives the next file name for file_no from the highest stored name part before the first
     * dot. It takes the last four characters as a number and adds one. Example: max "A01_0009"
     * gives 9, then 10, padded to "000010" and cut to "0010", returning "A01_0010". With no rows
     * the SQL yields an empty string and the sequence starts at "0001". After "9999", the value
     * 10000 is cut to "0000". On any error the sequence part stays empty and the result is file_no
     * followed by an underscore.
     */
    public String getFileName(String file_no) {
        String file_name = new String();
        String name = "";
		Connection conn = ConnectionPool.get();
        try {

			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			vt.addElement(file_no);
			// isnull and CHARINDEX are SQL Server functions. max compares strings, which matches
			// numeric order here because every name shares the file_no prefix and has a fixed
			// four-digit sequence.
			sf.init("select isnull(max(left(elec_doc_name,CHARINDEX('.',elec_doc_name)-1)),'') from equi_file_doc where file_no = ?", vt);
			String[][] check_file = sf.getResultAsArray();
			if (!check_file[0][0].toString().equalsIgnoreCase("")) {
                name = check_file[0][0].toString().substring(check_file[0][0].toString().length() - 4, check_file[0][0].toString().length());
				name = "0000" + new Integer(Integer.valueOf(name).intValue() + 1).toString();
                name = name.substring(name.length() - 4, name.length());
			}
			else {
                name = "0001";
            }

        }
		catch (Exception ex) {
			log.error(ex.getMessage());
        } finally {
			ConnectionPool.release(conn);
        }
        file_name = file_no + "_" + name;
        return file_name;
    }

}
