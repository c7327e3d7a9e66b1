/*
 * Manages electronic document rows in equi_elec_doc and their files under upload/equi, dispatching
 * on the flag parameter to create, delete or update. SQL text is built by concatenation: string
 * values pass through sqlText and ids through Long.parseLong. A non-numeric id throws
 * NumberFormatException, which the catch turns into the failure page. Show names must be unique
 * per equi_stor_no, checked before both insert and update. Each handler borrows a pooled
 * connection, commits after its write, releases the connection in finally, and replies with an
 * HTML page that calls parent.returnHandle.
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

public class UploadFileElec extends Action {
    private static Logger log = Logger.getLogger(UploadFileElec.class);
	/**
	 * flag "0" creates, "1" deletes and anything else updates; a missing flag throws before
	 * dispatch.
	 */
	public String execute(HttpServletRequest request){
        String flag = request.getParameter("flag");
        if (flag.equals("0"))
            return newFile(request);
        else if (flag.equals("1"))
            return deleteFile(request);
        else
            return updateFile(request);
    }

    /**
     * Changes a document's show name and kind, and with is_file "1" replaces its file, keeping the
     * stored base name and changing only the extension.
     */
    private String updateFile (HttpServletRequest request) {
        String elec_doc_id = request.getParameter("elec_doc_id");
        String equi_stor_no = request.getParameter("equi_stor_no");
        String show_name = request.getParameter("show_name");
        String file_kind_no = request.getParameter("file_kind_no");
        String suffix = request.getParameter("suffix");
        String is_file = request.getParameter("is_file");
        String elec_doc_name = new String();
        boolean is_true = false;

        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            show_name = new String(show_name.getBytes("ISO8859-1"),"GBK");
            // The elec_doc_id<> condition leaves out the row being edited, so a document can be
            // saved again under its own current show name.
            String[][] check_file = SimpleSearch.find("select show_name from equi_elec_doc where equi_stor_no = '" + sqlText(equi_stor_no) +
                                                        "' and show_name = '" + sqlText(show_name) + "' and elec_doc_id<>"+Long.parseLong(elec_doc_id));
            if (check_file != null) {
                return "<html>" +
                        "<head><script language='javascript'>function init() {parent.returnHandle('电子文档的显示名称不能重复！');}</script>" +
                        "</head><body onload='init();'></body></html>";
            }
            check_file = SimpleSearch.find("select elec_doc_name from equi_elec_doc where elec_doc_id="+Long.parseLong(elec_doc_id));
            // The row must exist, since [0][0] is read directly; otherwise the exception leads to
            // the failure page.
            elec_doc_name = check_file[0][0];
            if (is_file.equals("1")) {
                String old_doc_name = elec_doc_name;
                // "E01_e_5.pdf" with suffix doc becomes "E01_e_5.doc"; the part through the last
                // dot is kept.
                elec_doc_name = elec_doc_name.substring(0,elec_doc_name.lastIndexOf(".")+1)+suffix;
                // A suffix containing '/' or '\\' skips the upload and marks the operation failed;
                // the check runs first, so no file is written.
                if (!hasPathSeparator(suffix) && HttpFile.uploadFile(request,real_path + "/upload/equi/" + elec_doc_name)) {
                    // Names that differ only in letter case count as the same file, so the file
                    // just uploaded is not deleted as the old one.
                    if (!old_doc_name.equalsIgnoreCase(elec_doc_name))
                        HttpFile.deleteFile(real_path + "/upload/equi/" + old_doc_name);
                    is_true = true;
                }
                else
                    is_true = false;
            }
            else
                is_true = true;
            
            //------------------文档名称
            elec_doc_name = new String(elec_doc_name.getBytes("ISO8859-1"),"GBK");

            if (is_true) {
                SQLFetcher sf = new SQLFetcher(conn);
                // Each string value goes through sqlText because it sits inside single quotes in
                // the statement; the id is parsed to a number instead.
                String sql = "update equi_elec_doc set file_kind_no='"+sqlText(file_kind_no)+"',show_name='"+sqlText(show_name)+"',"
                + "elec_doc_name='"+sqlText(elec_doc_name)+"' where elec_doc_id="+Long.parseLong(elec_doc_id);
                sf.init(sql, null);
                conn.commit();
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件修改成功！');}</script></head><body onload='init();'></body></html>";
            }
            else
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件修改失败！');}</script></head><body onload='init();'></body></html>";
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件修改失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * The file deletion is always attempted, and if it fails the row is not removed.
     */
    private String deleteFile (HttpServletRequest request) {
        String id = request.getParameter("id");
        String file_name = new String();


        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            String[][] check_file = SimpleSearch.find("select elec_doc_name from equi_elec_doc where elec_doc_id = "+Long.parseLong(id));

            if (!HttpFile.deleteFile(real_path + "/upload/equi/" + check_file[0][0]))
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除失败！');}</script></head><body onload='init();'></body></html>";
            SQLFetcher sf = new SQLFetcher(conn);
            String sql = "delete from  equi_elec_doc where elec_doc_id ="+Long.parseLong(id);
            sf.init(sql, null);
            conn.commit();
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除成功！');}</script></head><body onload='init();'></body></html>";
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件删除失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * The upload is required here: the row is inserted only after the file has been written as
     * name.suffix.
     */
    public String newFile (HttpServletRequest request) {
        String equi_stor_no = request.getParameter("equi_stor_no");
        String file_kind_no = request.getParameter("file_kind_no");
        String show_name = request.getParameter("show_name");
        String suffix = request.getParameter("suffix");
        String elec_doc_name = new String();

        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            show_name = new String(show_name.getBytes("ISO8859-1"),"GBK");
            String[][] check_file = SimpleSearch.find("select show_name from equi_elec_doc where equi_stor_no = '" + sqlText(equi_stor_no) +
                                                        "' and show_name = '" + sqlText(show_name) + "'");
            if (check_file != null) {
                return "<html>" +
                        "<head><script language='javascript'>function init() {parent.returnHandle('电子文档的显示名称不能重复！');}</script>" +
                        "</head><body onload='init();'></body></html>";
            }
            //========================================文档名称
            elec_doc_name = getFileName(equi_stor_no);
            elec_doc_name = new String(elec_doc_name.getBytes("ISO8859-1"),"GBK");
            // The same name.suffix string is used as the disk path and as the stored
            // elec_doc_name.
            if (!hasPathSeparator(suffix) && HttpFile.uploadFile(request,real_path + "/upload/equi/" + elec_doc_name+"."+suffix)) {
                SQLFetcher sf = new SQLFetcher(conn);
                String sql = "insert into equi_elec_doc (equi_stor_no,file_kind_no,show_name,"
                + "elec_doc_name)values ('"+sqlText(equi_stor_no)+"','"+sqlText(file_kind_no)+"','"+sqlText(show_name)+"','"+sqlText(elec_doc_name+"."+suffix)+"')";
                sf.init(sql,null);
                conn.commit();
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传成功！');}</script></head><body onload='init();'></body></html>";
            }
            else{
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
            }
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('文件上传失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * N is one more than the largest elec_doc_id for this equi_stor_no, or 1 when the query
     * returns empty: a maximum of 4 gives "E01_e_5". A failed query leaves N empty, giving
     * "E01_e_".
     */
    public String getFileName(String equi_stor_no){
        String file_name = new String();
        String name = "";
        Connection conn = ConnectionPool.get();
        try {
            String[][] check_file = SimpleSearch.find("select max(elec_doc_id)+1 from equi_elec_doc where equi_stor_no= '"+sqlText(equi_stor_no)+"'");
            if (!check_file[0][0].toString().equalsIgnoreCase("")) {
                name = check_file[0][0].toString();
            }
            else {
                name = "1";
            }
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
        }
        finally {
            ConnectionPool.release(conn);
        }
        file_name = equi_stor_no+"_e_"+name;
        return file_name;
    }

    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. a'b
     * becomes a''b; null stays null.
     */
    private static String sqlText(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * True only for a non-null value containing '/' or '\\'; a null suffix counts as having none.
     */
    private static boolean hasPathSeparator(String s) {
        return s != null && (s.indexOf('/') >= 0 || s.indexOf('\\') >= 0);
    }
}
