/*
 * Exports accounting vouchers for a range of months into one GB18030 XML file under the WEB-INF
 * upload directory for the request's ID, then zips that directory. execute validates the request
 * and writes the opening root element. For each month it reruns the query through exec with the
 * month patched into the parameter array, strips the table envelope from the result so only the
 * cell text is left, unescapes its markup and appends it. exec borrows a pooled connection,
 * separates paging controls from positional SQL arguments, appends the session values the query
 * definition asks for, and wraps the fetched rows in an XML envelope. TextToFile does every file
 * write: one call with create true starts the file and later calls append.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.mvc.zip.ZipCompresser;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class VouchExport extends Action{
    private static Logger log = Logger.getLogger(VouchExport.class);

    /**
     * Parameter array for the month being exported; execute reassigns it from vo.getAllValues() on
     * each loop pass and overwrites the month entries in place.
     */
    private String[] paras;

    /**
     * Returns the path of the generated XML file, or a string starting with "error:" when ID
     * contains "..", a month is missing, or any step throws.
     */
    public String execute(HttpServletRequest request) {

        String FilePath = "";
        try {
            BaseVO vo = new BaseVO(request);
            String fName = vo.getID();
            // ID is joined into the upload path below as both a directory and a file name, so any
            // ID containing ".." is rejected before a path is built.
            if (fName != null && fName.contains("..")) {
                log.debug("\n---------------error:参数ID非法!");
                return "error:参数ID非法!";
            }
            String[] names = vo.getNames();
            // Concatenating with "" turns a missing value into the text "null", which is why the
            // checks below test for both "" and "null".
            String begin_month = vo.get("begin_month") + "";
            String end_month = vo.get("end_month") + "";

            if ("".equals(begin_month) || "null".equals(begin_month)) {
                log.debug("\n---------------error:参数begin_month为空!");
                return "error:参数begin_month为空";
            }
            if ("".equals(end_month) || "null".equals(end_month)) {
                log.debug("\n---------------error:参数end_month为空!");
                return "error:参数end_month为空!";
            }

            String resultStr = "";
            FilePath = ActionServlet.getWebInfPath().replaceAll("\\\\", "/");
            log.debug("\n---------------" + FilePath);

            // With ID "A", file becomes the WEB-INF path plus "upload/A/" and FilePath becomes the
            // WEB-INF path plus "upload/A/A.xml"; the directory is what gets zipped.
            String file = FilePath + "upload/" + fName + "/";
            FilePath = FilePath + "upload/" + fName + "/"+fName+".xml";

            log.debug("\n---------------" + FilePath);

            resultStr = "<?xml version=\"1.0\" encoding=\"GB18030\"?><凭证 xmlns=\"http://sxbw.audit.gov.cn/AccountingSoftwareDataInterfaceStandard/2010/PSGA/XMLSchema\">";
            // create true replaces any earlier file with an empty one, so each export starts
            // fresh; the loop and the closing tag then append.
            TextToFile(FilePath, resultStr, true);
            // Both bounds are inclusive and parsed as integers; a non-numeric month throws and
            // ends in the generic error reply. Example: begin 1 and end 3 run months 01, 02 and
            // 03.
            for (int i = (Integer.parseInt(begin_month)); i <= (Integer.parseInt(end_month)); i++) {
                paras = vo.getAllValues();
                for (int j = 0; j < names.length; j++) {
                    // Both month parameters receive the same zero-padded value so each pass covers
                    // one month: 7 becomes "07", 12 stays "12".
                    if ("begin_month".equals(names[j]))
                        paras[j] = i<10?"0"+i:""+i;
                    else if("end_month".equals(names[j]))
                        paras[j] = i<10?"0"+i:""+i;
                }

                resultStr = exec(vo);
                log.debug("\n---------------" + i + "月数据获取成功！");
                // The first two replacements remove exec's envelope, with a body or empty for a
                // month without rows; the rest drop the remaining row and cell tags and turn &lt;
                // and &gt; back into markup. Example:
                // "...<tbody><tr><td>&lt;x/&gt;</td></tr></tbody></root>" ends as "<x/>".
                resultStr = resultStr.replace("<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody><tr><td>", "");
                resultStr = resultStr.replace("<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>", "");
                resultStr = resultStr.replace("</td></tr></tbody></root>", "");
                resultStr = resultStr.replaceAll("</td>", "");
                resultStr = resultStr.replace("<td>", "");
                resultStr = resultStr.replace("</tr>", "");
                resultStr = resultStr.replace("<tr>", "");
                resultStr = (resultStr.replaceAll("&lt;", "<")).replaceAll("&gt;", ">");
                TextToFile(FilePath, "\n"+resultStr, false);
            }
            TextToFile(FilePath, "\n</凭证>", false);
            log.debug("\n------生成xml文件："+FilePath);
            // Zips the whole ID directory into a sibling archive: ".../upload/A/" becomes
            // ".../upload/A.zip".
            ZipCompresser.zip(file, file.substring(0, file.length()-1)+".zip");
            log.debug("\n------生成zip文件："+file.substring(0, file.length()-1)+".zip");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            log.debug("\n" + e.getMessage());
            log.debug("\n------生成文件失败！");
            return "error:生成文件失败!";
        }

        return FilePath;
    }

    /**
     * 取出连接执行
     *
     * @param value
     *          BaseVO
     * @return String
     */
    public static String exec(BaseVO value) {
        // Takes a pooled connection for this single call and returns it in the finally block
        // whether or not the query succeeds; an SQLException is converted and rethrown as an
        // unchecked IllegalStateException.
        Connection conn = ConnectionPool.get();
        try {
            return exec(value, conn);
        }
        catch (SQLException ex) {
            throw new IllegalStateException(SQLUtils.convertSQLException(ex));
        }
        finally {
            ConnectionPool.release(conn);
        }
    }
    /**xml正文*/
    public final static String xml = "";

    /**
     * 用指定的连接执行
     *
     * @param value
     *          BaseVO
     * @param conn
     *          Connection
     * @throws SQLException
     * @return String
     */
    public static String exec(BaseVO value, Connection conn) throws SQLException {
        // Envelope returned as it stands when there is nothing to show; otherwise the rows are
        // spliced in place of <tbody></tbody>. This local shadows the static field xml.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String[] names = value.getNames();
        String[] paras = value.getAllValues();
        int _begin = 1, _end = 0, _headRows = 0;

        Vector vt = new Vector();
        // Names and values are read by the same index. Paging controls are taken out so that only
        // real query arguments reach vt, in request order.
        for (int i = 0; i < paras.length; i++) {
            if ("_begin".equals(names[i])) {
                _begin = Integer.parseInt(paras[i]);
                //必须获取该参数,否则将被当作正常sql参数执行
            }
            else if ("_end".equals(names[i])) {
                _end = Integer.parseInt(paras[i]);
                //必须获取该参数,否则将被当作正常sql参数执行
            }
            else if ("_headRows".equals(names[i])) {
                _headRows = Integer.parseInt(paras[i]);
                //必须获取该参数,否则将被当作正常sql参数执行
            }
            else if ("_ActiveHeads".equals(names[i])) {
                //不获取参数,直接跳过即可
            }
            else {
                vt.addElement(paras[i]);
            }
        }
        // Session values follow the request arguments in this fixed order: employee code, then
        // unit and copy code, then accounting year, each only when the query definition for this
        // ID returns "true".
        if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
            vt.addElement(Preference.getEmpCode(value.getRequest()));
        }
        if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
            vt.addElement(Preference.getUnitCode(value.getRequest()));
            vt.addElement(Preference.getCopyCode(value.getRequest()));
        }
        if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
            vt.addElement(Preference.getAcctYear(value.getRequest()));
        }
        SQLFetcher sf = new SQLFetcher(conn);
        sf.setBuildXml(true);
        // Paging is used only for a paging request with _begin < _end; with the defaults 1 and 0,
        // a request without these controls fetches all rows.
        if (value.isTurn() && _begin < _end) {
            sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end,
                    _headRows);
        }
        else {
            sf.init(SQLComplex.fetch(value.getID()), vt);
        }
        conn.commit();
        String[][] result = sf.getResultAsArray();
        if (value.isTurn() && _begin < _end) { //记录总数
            int totalRow = sf.getTotalResultSet();
            // Paged: the total row count goes into <total>, and a total of -1 returns the envelope
            // without rows.
            xml = xml.replaceAll("<total/>", "<total>" + totalRow + "</total>");
            if (totalRow == -1) {
                return xml;
            }
        }
        else if (result == null) {
            //操作是否成功提示
            if (sf.getUpdateCount() > 0 || sf.getTotalColumn() < 1) {
                // No result rows: an update that touched rows, or a statement with no columns, is
                // reported as success in <msg>; otherwise the bare envelope is returned.
                return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
            }
            else {
                return xml;
            }
        }
        String temp = sf.getBuildedXmlString();
        // replaceFirst treats \ and $ in the replacement specially, so both are escaped to keep
        // the fetched text literal. Example: a cell "a$b" is passed as "a\$b" and lands as "a$b".
        temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
        return (xml.replaceAll("\\\\", "\\\\\\\\")).replaceFirst(
                "<tbody></tbody>",
                temp);
    }

    /**
     * Writes strBuffer encoded as GB18030. With create true it makes missing parent directories,
     * replaces any existing file with an empty one and writes from the start; with false it
     * appends. An IOException is rethrown unchecked.
     */
    static public void TextToFile(String strFilename, String strBuffer, Boolean create) {
        String FileWriterPath = strFilename;
        int n = (strFilename.split("/")).length-1;
        for(int i=0;i<n;i++)
            FileWriterPath = FileWriterPath.replace("/", "\\");

        FileWriterPath = FileWriterPath.substring(0, FileWriterPath.lastIndexOf("\\")+1);
        try {
            if(create){
                log.debug("新建文件："+strFilename);
                File file = new File(strFilename).getParentFile();
                if (!file.exists() && !file.isDirectory()) file.mkdirs();

                File txt = new File(strFilename);
                if (!txt.exists()) {
                    txt.createNewFile();
                } else {
                    txt.delete();
                    txt.createNewFile();
                }
            }
            // Append mode is the inverse of create, so a creating call writes into the empty file
            // and every other call adds to its end.
            FileOutputStream out = new FileOutputStream(strFilename, !create);
            out.write(strBuffer.getBytes("GB18030"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
