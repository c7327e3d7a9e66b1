/*
 * Handles a budget item's document files in three modes selected by the flag parameter: add,
 * delete, or edit with optional file replacement. Each mode checks the budg_item_elec_doc table
 * through SimpleSearch. It then stores or removes the file under the application's upload/budg
 * directory through HttpFile, and only after that writes the table change on a pooled connection
 * and commits it. uploadPath keeps every stored name inside that one directory, and getFileName
 * derives new names from the item code. Each outcome is an HTML page whose onload passes a message
 * to parent.returnHandle, so the result shows in the enclosing frame.
 */
package com.welvitix.hbos.budg.plan.edit.special.doc;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadFile extends Action {

	private static Logger log = Logger.getLogger(UploadFile.class);

	/**
	 * Flag "0" adds, "1" deletes, and any other value edits.
	 */
	public String execute(HttpServletRequest request) {

		String flag = request.getParameter("flag");

		if (flag.equals("0"))
			return insertFile(request);
		else if (flag.equals("1"))
			return deleteFile(request);
		else
			return updateFile(request);

	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside its quoted SQL literal; null passes through
		// as null.
		return value == null ? null : value.replace("'", "''");
	}

	// 生成档案文件路径，文件须直接位于档案目录下
	private static String uploadPath(String real_path, String file_name) throws IOException {
		String dir = real_path + "/upload/budg/";
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, file_name).getCanonicalFile();
		if (!base.equals(target.getParentFile()))
			throw new IOException("invalid file name: " + file_name);
		return dir + file_name;
	}

	private String updateFile(HttpServletRequest request) {

		String budg_item_code = request.getParameter("budg_item_code");
		String show_name = request.getParameter("show_name");
		String suffix = request.getParameter("suffix");
		String is_file = request.getParameter("is_file");
		String id = request.getParameter("elec_doc_id");
		String elec_doc_name = new String();

		boolean is_true = false;

		Connection conn = ConnectionPool.get();

		String real_path = request.getRealPath("");

		try {
			// 中文编码
			show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			// 判断显示名称是否重复
			String[][] check_file = SimpleSearch
					.find("select show_name from budg_item_elec_doc where budg_item_code = '" + escapeSql(budg_item_code)
							+ "' and show_name = '" + escapeSql(show_name) + "' and elec_doc_id<>'" + escapeSql(id) + "'");
			// A non-null result means another document of the same item already uses this display
			// name; excluding this id lets a record keep its own name.
			if (check_file != null) {
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('档案的显示名称不能重复！');}"
						+ "</script></head><body onload='init();'></body></html>";
			}

			check_file = SimpleSearch
					.find("select elec_doc_name from budg_item_elec_doc where elec_doc_id='" + escapeSql(id) + "'");
			// The stored name is read first because a replacement file keeps its stem.
			elec_doc_name = check_file[0][0];

			if (is_file.equals("1")) {
				String old_path = uploadPath(real_path, elec_doc_name);
				// Everything up to and including the last dot is kept and only the suffix changes,
				// so B01_3.doc with suffix pdf becomes B01_3.pdf.
				elec_doc_name = elec_doc_name.substring(0, elec_doc_name.lastIndexOf(".") + 1)
						+ suffix;
				String new_path = uploadPath(real_path, elec_doc_name);
				// The old file is deleted only after the upload succeeds, and only when its path
				// differs from the new one.
				is_true = HttpFile.uploadFile(request, new_path);
				// The comparison ignores case, so B01_3.DOC and B01_3.doc count as one path and
				// nothing is deleted.
				if (is_true && !old_path.equalsIgnoreCase(new_path))
					HttpFile.deleteFile(old_path);
				if (is_true)
					is_true = true;
				else
					is_true = false;
			} else {
				// Without a new file, only the item code and display name change, and
				// elec_doc_name is written back unchanged.
				is_true = true;

			}

			if (!is_true) {
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('修改失败！');}"
						+ "</script></head><body onload='init();'></body></html>";
			} else {
				// 提交到数据库
				SQLFetcher sf = new SQLFetcher(conn);
				String sql = "update budg_item_elec_doc set budg_item_code='"
						+ escapeSql(budg_item_code)
						+ "',show_name='"
						+ escapeSql(show_name)
						+ "',elec_doc_name='"
						+ escapeSql(elec_doc_name)
						+ "' where elec_doc_id='"
						+ escapeSql(id)
						+ "'";
				sf.init(sql, null);
				// The update is committed on this pooled connection; the earlier lookups go
				// through SimpleSearch and do not use it.
				conn.commit();
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('修改成功！');}"
						+ "</script></head><body onload='init();'></body></html>";
			}
		}
		catch (Exception ex) {
			// Any failure, including a name rejected by uploadPath, is logged and reported as a
			// failed edit; finally still releases the connection.
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>"
					+ "function init() {parent.returnHandle('修改失败！');}"
					+ "</script></head><body onload='init();'></body></html>";
		}
		finally {
			ConnectionPool.release(conn);
		}
	}

	private String deleteFile(HttpServletRequest request) {

		// Delete reads its key from id, while edit reads elec_doc_id.
		String id = request.getParameter("id");

		Connection conn = ConnectionPool.get();
		String real_path = request.getRealPath("");

		try {
			// 读取文件名称
			String[][] check_file = SimpleSearch
					.find("select elec_doc_name from budg_item_elec_doc where elec_doc_id = '" + escapeSql(id) + "'");

			// 删除文件
			boolean is_true = HttpFile.deleteFile(uploadPath(real_path, check_file[0][0]));
			// The row is removed only after the file deletion reports success, so a failed
			// deletion leaves both the file and the record in place.
			if (!is_true) {
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('删除失败！');}"
						+ "</script></head><body onload='init();'></body></html>";
			}

			// 在数据表中删除记录
			SQLFetcher sf = new SQLFetcher(conn);
			String sql = "delete from  budg_item_elec_doc where elec_doc_id ='" + escapeSql(id) + "'";
			sf.init(sql, null);
			conn.commit();

		}
		catch (Exception ex) {
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>"
					+ "function init() {parent.returnHandle('删除失败！');}"
					+ "</script></head><body onload='init();'></body></html>";
		}
		finally {
			ConnectionPool.release(conn);
		}

		return "<html><head><script language='javascript'>"
				+ "function init() {parent.returnHandle('删除成功！');}"
				+ "</script></head><body onload='init();'></body></html>";
	}

	public String insertFile(HttpServletRequest request) {

		String budg_item_code = request.getParameter("budg_item_code");
		String show_name = request.getParameter("show_name");
		String suffix = request.getParameter("suffix");
		String elec_doc_name = new String();

		Connection conn = ConnectionPool.get();
		String real_path = request.getRealPath("");

		try {
			// 中文编码
			System.out.println(show_name);
			// The parameter arrives decoded as ISO8859-1; re-reading those bytes as GBK restores
			// the Chinese text. This happens before the duplicate check, so that check compares the
			// decoded form.
			show_name = new String(show_name.getBytes("ISO8859-1"), "GBK");
			// 判断显示名称是否重复
			String[][] check_file = SimpleSearch
					.find("select show_name from budg_item_elec_doc where budg_item_code = '" + escapeSql(budg_item_code)
							+ "' and show_name = '" + escapeSql(show_name) + "'");
			// Unlike the edit check, there is no id to exclude, so any row of this item with the
			// same display name blocks the insert.
			if (check_file != null) {
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('档案的显示名称不能重复！');}"
						+ "</script></head><body onload='init();'></body></html>";
			}

			// 文件名称重新编号
			elec_doc_name = getFileName(budg_item_code);

			System.out.println(show_name);

			// 保存文件
			boolean is_true = HttpFile.uploadFile(request, uploadPath(real_path,
					elec_doc_name + "." + suffix));
			// If the upload fails, nothing is written to the table. The stored name is the item
			// code, a sequence number and the suffix, for example B01_8.doc.
			if (!is_true) {
				return "<html><head><script language='javascript'>"
						+ "function init() {parent.returnHandle('添加失败！');}"
						+ "</script></head><body onload='init();'></body></html>";
			}

			// 提交到数据库
			SQLFetcher sf = new SQLFetcher(conn);
			// Selecting the code from budg_item inserts a row only when that item exists;
			// elec_doc_id is not supplied here.
			String sql = "insert into budg_item_elec_doc (budg_item_code,show_name,elec_doc_name) select budg_item_code,'" + escapeSql(show_name)
					+ "','" + escapeSql(elec_doc_name + "." + suffix)
					+ "' from budg_item where budg_item_code = '" + escapeSql(budg_item_code) + "'";
			sf.init(sql, null);
			conn.commit();
			return "<html><head><script language='javascript'>"
					+ "function init() {parent.returnHandle('添加成功！');}"
					+ "</script></head><body onload='init();'></body></html>";

		}
		catch (Exception ex) {
			log.error(ex.getMessage());
			return "<html><head><script language='javascript'>"
					+ "function init() {parent.returnHandle('添加失败！');}"
					+ "</script></head><body onload='init();'></body></html>";
		}
		finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * Builds the next file stem for an item as code_N, where N is one more than the item's largest
	 * elec_doc_id; for example, B01 with a maximum of 7 gives B01_8. An empty result gives N = 1.
	 * If the query throws, the error is logged and N stays empty, giving B01_.
	 */
	public String getFileName(String budg_item_code) {
		String file_name = new String();
		String name = "";
		Connection conn = ConnectionPool.get();
		try {
			// 获取最大主键
			String[][] check_file = SimpleSearch
					.find("select max(elec_doc_id)+1 from budg_item_elec_doc where budg_item_code= '"
							+ escapeSql(budg_item_code) + "'");
			// 判断主键是否存在
			if (!check_file[0][0].toString().equalsIgnoreCase(""))
				name = check_file[0][0].toString();
			else
				name = "1";
		}
		catch (Exception ex) {
			log.error(ex.getMessage());
		}
		finally {
			ConnectionPool.release(conn);
		}

		file_name = budg_item_code + "_" + name;

		return file_name;
	}
}
