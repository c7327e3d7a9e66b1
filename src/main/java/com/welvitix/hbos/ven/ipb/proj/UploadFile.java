/*
 * Handles a form post that stores a vendor bid file under the web root's upload/ven folder and
 * creates or updates its ven_ipb row. A blank ven_ipb_code means a new record: the file is
 * written, a code is generated by the database function dbo.ven_bill_no from the type and the
 * current year-month, and a row is inserted. A non-blank code means an update: if the cleaned file
 * name equals the stored one, only the fields are updated and no file is written; otherwise the
 * new file is written first and then the row is updated. Every outcome is a small HTML page whose
 * onload calls parent.returnHandle with a message.
 */
package com.welvitix.hbos.ven.ipb.proj;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.upload.HttpFile;
import com.welvitix.base.util.SimpleSearch;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UploadFile extends Action {
    private static Logger log = Logger.getLogger(UploadFile.class);

    public UploadFile() {
    }

    //转义单引号，防止SQL注入
    private static String escapeSql(String value) {
        // Doubling each quote keeps a value inside the quoted SQL literals built below. A null
        // value is returned as null, and string concatenation then writes the text null between
        // the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    //去掉客户端路径，只保留文件名
    private static String baseName(String name) {
        // Takes the later of the last forward slash and the last backslash, so both Unix and
        // Windows client paths are cut: C:\docs\bid.doc gives bid.doc. When neither occurs, both
        // indexes are -1 and the name is returned whole. A null name throws here and ends in the
        // failure page.
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return sep >= 0 ? name.substring(sep + 1) : name;
    }

    public String execute(HttpServletRequest request) {
        String ven_ipb_code = request.getParameter("ven_ipb_code");
        String ven_ipb_name = request.getParameter("ven_ipb_name");
        String ven_ipb_type_code = request.getParameter("ven_ipb_type_code");
        String ipb_date = request.getParameter("ipb_date");
        String ipb_type = request.getParameter("ipb_type");
        String emp_code = request.getParameter("emp_code");
        String dbegin = request.getParameter("dbegin");
        String dend = request.getParameter("dend");
        String elec_doc_name = request.getParameter("elec_doc_name");                    //上传的文件名称
        // Taken before the try so that the finally block can release it on every return path.
        Connection conn = ConnectionPool.get();
        String real_path = request.getRealPath("");        //获取应用根目录的物理路径

        try {
            //判断投标文件名称是否重复
            SimpleSearch.find("select ipb_file from ven_ipb where ven_ipb_code = '" + escapeSql(ven_ipb_code) + "'" +
                    " and ipb_file = '" + escapeSql(elec_doc_name) + "'");
            //查询原票据编号文件名称
            String[][] former_file = SimpleSearch.find("select ipb_file from ven_ipb where ven_ipb_code = '" + escapeSql(ven_ipb_code) + "'");
            SQLFetcher sf = new SQLFetcher(conn);
            // The path is cut both before and after re-decoding, so separators that appear only
            // after decoding are also removed.
            elec_doc_name = baseName(elec_doc_name);
            // The parameter's characters are turned back into their ISO8859-1 bytes and decoded as
            // GBK, which yields the intended Chinese characters.
            elec_doc_name = baseName(new String(elec_doc_name.getBytes("ISO8859-1"), "GBK"));
            // The names . and .. would point at the upload folder itself or its parent. The
            // exception is caught below and produces the failure page.
            if (elec_doc_name.equals(".") || elec_doc_name.equals("..")) {
                throw new IllegalArgumentException("文件名称无效：" + elec_doc_name);
            }
            // Same re-decoding as the file name. A missing ven_ipb_name throws here, before any
            // file is written.
            ven_ipb_name = new String(ven_ipb_name.getBytes("ISO8859-1"), "GBK");
            // A null or empty code selects the insert path; any other value updates the existing
            // row with that code.
            if (ven_ipb_code == null || ven_ipb_code.equals("")) {
                // The file is written before any database work, so a failed upload leaves the
                // table unchanged.
                if (HttpFile.uploadFile(request, real_path + "/upload/ven/" + elec_doc_name)) {//文件上传
                    Date currentTime = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = formatter.format(currentTime);
                    // Takes characters 0-3 and 5-6 of the yyyy-MM-dd text, giving a six-character
                    // year followed by month.
                    String yearmonth = dateString.substring(0, 4) + dateString.substring(5, 7);
                    // The generated code is read from the first cell. An empty result throws and
                    // ends in the failure page after the file has already been written.
                    String[][] ipb_code = SimpleSearch.find("select dbo.ven_bill_no('" + escapeSql(ipb_type) + "','" + yearmonth + "')");
                    ven_ipb_code = ipb_code[0][0];
                    String sql = "insert into ven_ipb " +
                            "(ven_ipb_code,ven_ipb_name,ven_ipb_type_code,ipb_date,ipb_type,emp_code,dbegin,dend,ipb_file)values " +
                            "('" + escapeSql(ven_ipb_code) + "','" + escapeSql(ven_ipb_name) + "','" + escapeSql(ven_ipb_type_code) + "','" + escapeSql(ipb_date) + "','" + escapeSql(ipb_type) + "'," +
                            "'" + escapeSql(emp_code) + "','" + escapeSql(dbegin) + "','" + escapeSql(dend) + "','" + escapeSql(elec_doc_name) + "')";
                    sf.init(sql, null);
                    conn.commit();
                    return "<html>" +
                            "<head><script language='javascript'>" +
                            "function init() {" +
                            "parent.returnHandle('文件上传成功！');" +
                            "}" +
                            "</script></head>" +
                            "<body onload='init();'></body>" +
                            "</html>";
                } else {
                    return "<html>" +
                            "<head><script language='javascript'>" +
                            "function init() {" +
                            "parent.returnHandle('文件上传失败！');" +
                            "}" +
                            "</script></head>" +
                            "<body onload='init();'></body>" +
                            "</html>";
                }
            } else {
                // Compared with the stored name from former_file. When the names are equal, the
                // existing file on disk is kept and only the row's fields change.
                if (elec_doc_name.equals(former_file[0][0])) {
                    String sql = "update ven_ipb " +
                            " set ven_ipb_name='" + escapeSql(ven_ipb_name) + "', " +
                            " ven_ipb_type_code='" + escapeSql(ven_ipb_type_code) + "'," +
                            "ipb_date='" + escapeSql(ipb_date) + "'," +
                            "ipb_type='" + escapeSql(ipb_type) + "'," +
                            "emp_code='" + escapeSql(emp_code) + "'," +
                            "dbegin='" + escapeSql(dbegin) + "'," +
                            "dend='" + escapeSql(dend) + "'," +
                            "ipb_file='" + escapeSql(elec_doc_name) + "'" +
                            " where ven_ipb_code='" + escapeSql(ven_ipb_code) + "'";
                    sf.init(sql, null);
                    conn.commit();
                    return "<html>" +
                            "<head><script language='javascript'>" +
                            "function init() {" +
                            "parent.returnHandle('操作成功！');" +
                            "}</script></head>" +
                            "<body onload='init();'></body>" +
                            "</html>";
                } else {
                    // A different name means a new file: it is written first, and the row is
                    // updated only if that write succeeds.
                    if (HttpFile.uploadFile(request, real_path + "/upload/ven/" + elec_doc_name)) {
                        String sql = "update ven_ipb " +
                                " set ven_ipb_name='" + escapeSql(ven_ipb_name) + "', " +
                                " ven_ipb_type_code='" + escapeSql(ven_ipb_type_code) + "'," +
                                "ipb_date='" + escapeSql(ipb_date) + "'," +
                                "ipb_type='" + escapeSql(ipb_type) + "'," +
                                "emp_code='" + escapeSql(emp_code) + "'," +
                                "dbegin='" + escapeSql(dbegin) + "'," +
                                "dend='" + escapeSql(dend) + "'," +
                                "ipb_file='" + escapeSql(elec_doc_name) + "'" +
                                " where ven_ipb_code='" + escapeSql(ven_ipb_code) + "'";
                        sf.init(sql, null);
                        conn.commit();
                        return "<html>" +
                                "<head><script language='javascript'>" +
                                "function init() {" +
                                "parent.returnHandle('文件上传成功！');" +
                                "}</script></head>" +
                                "<body onload='init();'></body>" +
                                "</html>";
                    } else {
                        return "<html>" +
                                "<head><script language='javascript'>" +
                                "function init() {" +
                                "parent.returnHandle('文件上传失败！');" +
                                "}" +
                                "</script></head>" +
                                "<body onload='init();'></body>" +
                                "</html>";
                    }
                }
            }
        } catch (Exception ex) {
            // Every exception logs only its message and ends in the same generic failure page,
            // whether it comes from decoding, a bad name or SQL.
            log.error(ex.getMessage());
            return "<html>" +
                    "<head><script language='javascript'>" +
                    "function init() {" +
                    "parent.returnHandle('文件上传失败！');" +
                    "}" +
                    "</script></head>" +
                    "<body onload='init();'></body>" +
                    "</html>";
        } finally {
            // Runs after every return above, including the early success and failure pages.
            ConnectionPool.release(conn);
        }
    }
}
