/*
 * Creates, deletes and updates attachment rows in equi_appe_message, each of which can point to an
 * uploaded file under upload/equi in the web root. execute picks a handler from the flag
 * parameter. Each handler borrows a pooled connection, writes through SQLFetcher, commits, and
 * releases the connection in finally. newFile names new files through getFileName, while
 * updateFile derives the name from the stored appe_pic or from the row id. Every handler answers
 * with a small HTML page whose onload calls parent.returnHandle with a success or failure message,
 * so the reply is meant to load inside a frame of the calling page.
 */
package com.welvitix.hbos.equi.change.in.equi;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadFile extends Action {
    private static Logger log = Logger.getLogger(UploadFile.class);
    /**
     * flag "0" creates, "1" deletes and any other value updates; the request must carry flag,
     * because a missing one makes equals throw before any handler runs.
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
     * Rewrites one attachment row identified by appe_id and can also replace its file; the stored
     * appe_pic is read first so that, without a new upload, the update writes the same file name
     * back.
     */
    private String updateFile (HttpServletRequest request) {
        String appe_id = request.getParameter("appe_id");
        String equi_stor_no = request.getParameter("equi_stor_no");
        String aff_name = request.getParameter("aff_name");
        String aff_mark = request.getParameter("aff_mark");
        String aff_model = request.getParameter("aff_model");
        String factory = request.getParameter("factory");
        String country = request.getParameter("country");
        String aff_unit = request.getParameter("aff_unit");
        String aff_amount = request.getParameter("aff_amount");
        String suffix = request.getParameter("suffix");
        String is_file = request.getParameter("is_file");
        String appe_pic_old_name = request.getParameter("appe_pic_old_name");
        String elec_doc_name = new String();
        boolean is_true = false;

        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            // The row must exist: check_file[0][0] is read without a length check, and any
            // exception here ends in the failure page.
            String[][] check_file = SimpleSearch.find("select appe_pic from equi_appe_message where appe_id=?", appe_id);
            elec_doc_name = check_file[0][0];
            // Text parameters arrive decoded as ISO8859-1; taking their raw bytes and decoding
            // them again as GBK recovers the Chinese characters the form sent.
            aff_name = new String(aff_name.getBytes("ISO8859-1"),"GBK");
            aff_mark = new String (aff_mark.getBytes("ISO8859-1"),"GBK");
            aff_model = new String(aff_model.getBytes("ISO8859-1"),"GBK");
            factory = new String(factory.getBytes("ISO8859-1"),"GBK");
            country = new String(country.getBytes("ISO8859-1"),"GBK");
            aff_unit = new String(aff_unit.getBytes("ISO8859-1"),"GBK");
            // Only is_file "1" touches the disk; any other value sets is_true and goes straight to
            // the update.
            if (is_file.equals("1")) {
                // Rejects values containing '/', '\\' or ".." before they become part of a path
                // under upload/equi; a null value passes isSafeName.
                if (!isSafeName(equi_stor_no) || !isSafeName(suffix))
                    return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
                //========================================文档名称，没有原图片时按新增的规则以本附件的序号命名，扩展名取上传的
                if (appe_pic_old_name == null || appe_pic_old_name.equals("")) {
                    // A row without a picture gets equi_stor_no_appe_id plus a trailing dot, e.g.
                    // E01 and 7 give "E01_7.", so the next step only has to append the suffix.
                    elec_doc_name = equi_stor_no + "_" + appe_id + ".";
                    elec_doc_name = new String(elec_doc_name.getBytes("ISO8859-1"),"GBK");
                }
                String old_doc_name = elec_doc_name;
                // Keeps everything up to and including the last dot and appends the new suffix:
                // "E01_7.jpg" with suffix png becomes "E01_7.png".
                elec_doc_name = elec_doc_name.substring(0,elec_doc_name.lastIndexOf(".")+1)+suffix;
                if (HttpFile.uploadFile(request,real_path + "/upload/equi/" + elec_doc_name)) {
                    // When the extension changed, the upload went to a new path and did not
                    // overwrite the old file, so the old file is removed here; the result of that
                    // deletion is not checked.
                    if (!old_doc_name.equals(elec_doc_name))
                        HttpFile.deleteFile(real_path + "/upload/equi/" + old_doc_name);
                    is_true = true;
                }
                else
                    is_true = false;
            }
            else
                is_true = true;

            if (is_true) {
                SQLFetcher sf = new SQLFetcher(conn);
                String sql = "update equi_appe_message set appe_model=?,appe_trademark=?,appe_unit=?"+
                                    ",made_nation=?,product_name=?,amount=?,appe_pic=? where appe_id=?";
                // The list order must match the placeholders: model, trademark, unit, country into
                // made_nation, factory into product_name, amount, file name, then appe_id for the
                // where clause.
                sf.init(sql, new Vector<String>(Arrays.asList(aff_model, aff_mark, aff_unit, country, factory, aff_amount, elec_doc_name, appe_id)));
                conn.commit();
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作成功！');}</script></head><body onload='init();'></body></html>";
            }
            else
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * Deletes the file before the row, so a file that cannot be deleted leaves its row in place
     * for another attempt.
     */
    private String deleteFile (HttpServletRequest request) {
        String id = request.getParameter("id");
        String file_name = new String();

        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            String[][] check_file = SimpleSearch.find("select appe_pic from equi_appe_message where appe_id = ?", id);

            // An empty appe_pic means the row has no file, so the file step is skipped and only
            // the row is deleted.
            if (!check_file[0][0].equals("") && !HttpFile.deleteFile(real_path + "/upload/equi/" + check_file[0][0]))
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
            SQLFetcher sf = new SQLFetcher(conn);
            String sql = "delete from  equi_appe_message where appe_id =?";
            sf.init(sql, new Vector<String>(Arrays.asList(id)));
            conn.commit();
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作成功！');}</script></head><body onload='init();'></body></html>";
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * Inserts a new attachment row with state '1' after rejecting a duplicate appe_code under the
     * same equi_stor_no; with is_file "1" the file must upload before the row is written.
     */
    public String newFile (HttpServletRequest request) {
        String equi_stor_no = request.getParameter("equi_stor_no");
        String aff_name = request.getParameter("aff_name");
        String aff_mark = request.getParameter("aff_mark");
        String aff_model = request.getParameter("aff_model");
        String factory = request.getParameter("factory");
        String country = request.getParameter("country");
        String aff_unit = request.getParameter("aff_unit");
        String aff_amount = request.getParameter("aff_amount");
        String suffix = request.getParameter("suffix");
        String is_file = request.getParameter("is_file");
        String elec_doc_name = new String();

        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");
        try {
            aff_name = new String(aff_name.getBytes("ISO8859-1"),"GBK");
            SQLFetcher check = new SQLFetcher(conn);
            // aff_name is decoded before this query so that the comparison with appe_code uses the
            // same text the insert would store.
            check.init("select 1 from equi_appe_message where equi_stor_no = ? and appe_code = ?",
                    new Vector<String>(Arrays.asList(equi_stor_no, aff_name)));
            String[][] check_file = check.getResultAsArray();
            // Any non-null result is treated as an existing row with that name.
            if (check_file != null) {
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('附件名称不能重复！');}</script></head><body onload='init();'></body></html>";
            }
            //==============================进行编码转换
            aff_mark = new String (aff_mark.getBytes("ISO8859-1"),"GBK");
            aff_model = new String(aff_model.getBytes("ISO8859-1"),"GBK");
            factory = new String(factory.getBytes("ISO8859-1"),"GBK");
            country = new String(country.getBytes("ISO8859-1"),"GBK");
            aff_unit = new String(aff_unit.getBytes("ISO8859-1"),"GBK");
            //========================================文档名称
            elec_doc_name = getFileName(equi_stor_no);
            // getFileName returns equi_stor_no_N with no extension; the suffix is added only when
            // the path and the stored appe_pic are built.
            elec_doc_name = new String(elec_doc_name.getBytes("ISO8859-1"),"GBK");
            if (is_file.equals("1")) {
                if (!isSafeName(equi_stor_no) || !isSafeName(suffix))
                    return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
                // The same name.suffix string serves as the disk path and as appe_pic, so
                // deleteFile and updateFile can find the file from the row alone.
                if (HttpFile.uploadFile(request,real_path + "/upload/equi/" + elec_doc_name+"."+suffix)) {
                    SQLFetcher sf = new SQLFetcher(conn);
                    String sql = "insert into equi_appe_message (equi_stor_no,appe_code,appe_model,appe_trademark,appe_unit,made_nation,product_name,"
                            + "amount,appe_pic,state)"
                            + "values (?,?,?,?,?,?,?,?,?,'1')";
                    sf.init(sql,new Vector<String>(Arrays.asList(equi_stor_no, aff_name, aff_model, aff_mark, aff_unit,
                            country, factory, aff_amount, elec_doc_name + "." + suffix)));
                    conn.commit();
                    return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作成功！');}</script></head><body onload='init();'></body></html>";
                }
                else{
                return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
                }
            }
            else {
                    // Without a file, appe_pic is left out of the insert.
                    SQLFetcher sf = new SQLFetcher(conn);
                    String sql = "insert into equi_appe_message (equi_stor_no,appe_code,appe_model,appe_trademark,appe_unit,made_nation,product_name,"
                            + "amount,state)"
                            + "values (?,?,?,?,?,?,?,?,'1')";
                    sf.init(sql,new Vector<String>(Arrays.asList(equi_stor_no, aff_name, aff_model, aff_mark, aff_unit,
                            country, factory, aff_amount)));
                    conn.commit();
                    return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作成功！');}</script></head><body onload='init();'></body></html>";
            }
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            return "<html><head><script language='javascript'>function init() {parent.returnHandle('操作失败！');}</script></head><body onload='init();'></body></html>";
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**
     * Returns true for null, or for a value with no '/', no '\\' and no "..".
     */
    private static boolean isSafeName(String value) {
        return value == null || (value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf("..") < 0);
    }
    /**
     * Builds equi_stor_no_N, where N is one more than the largest appe_id among rows with that
     * equi_stor_no: a maximum of 7 gives "E01_8", and an empty result gives N = 1.
     */
    public String getFileName(String equi_stor_no){
        String file_name = new String();
        String name = "";
        Connection conn = ConnectionPool.get();
        try {
            String[][] check_file = SimpleSearch.find("select max(appe_id)+1 from equi_appe_message where equi_stor_no= ?", equi_stor_no);
            if (!check_file[0][0].toString().equalsIgnoreCase("")) {
                name = check_file[0][0].toString();
            }
            else {
                name = "1";
            }
        }
        catch (Exception ex) {
            // If the query fails, name stays empty and the result ends in a bare underscore, e.g.
            // "E01_".
            log.error(ex.getMessage());
        }
        finally {
            ConnectionPool.release(conn);
        }
        file_name = equi_stor_no+"_"+name;
        return file_name;
    }
}
