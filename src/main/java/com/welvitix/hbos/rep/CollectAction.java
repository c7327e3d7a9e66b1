/*
 * Handles report-collection requests, with the action id taken from the request URI. For
 * repCollectSave it either stores the posted form XML in the database or streams the raw request
 * body into a .cll file below WEB-INF/Data. Any other id runs a prepare statement, stores the XML,
 * runs a calculation query and returns its rows as a tbody built by assemble. XML of 4000
 * characters or more is cut by splitVector into pieces, and each piece is bound to its own
 * statement run. Each answer is the xml template with one slot filled.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class CollectAction extends Action {
    /**
     * Response template whose empty msg, error and tbody slots are filled with String.replaceAll.
     * Because replaceAll reads $ and \ in the replacement as group syntax, inserted text has to be
     * escaped first, as is done for exception messages and result rows.
     */
    public static final String xml                    = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

    @Override
    public String execute(HttpServletRequest request) {
        // The id is the last path segment without its .viewhigh suffix, so
        // /ctx/rep/repCollectSave.viewhigh gives repCollectSave; a URI with no suffix, or with the
        // suffix before the last slash, is rejected.
        String id = request.getRequestURI();
        int slash = id.lastIndexOf("/");
        int period = id.lastIndexOf(".viewhigh");
        if (period < 0 || period <= slash) {
            throw new SysException("非法请求：" + id);
        }

        id = id.substring(slash + 1, period);
       /*根据id判断请求*/
        if ("repCollectSave".equals(id)) {
            String path = ActionServlet.getWebInfPath() + "/Data";
            String comp_code = getStr(request.getParameter("comp_code"));
            String copy_code = getStr(request.getParameter("copy_code"));
            String acct_year = getStr(request.getParameter("acct_year"));
            String report_code = getStr(request.getParameter("report_code"));
            String collect_code = getStr(request.getParameter("collect_code"));
            String collect_name = getStr(request.getParameter("collect_name"));
            String collect_explain = getStr(request.getParameter("collect_explain"));
            String sys_code = getStr(request.getParameter("sys_code"));
            String mod_code = getStr(request.getParameter("mod_code"));
            String func = request.getParameter("func");
            if ("data".equals(func)) {
                BaseVO value = new BaseVO(request);
                Vector    vt      = new Vector();
                int       i       = 0;
                String    xmlstr  = value.getXML();
                Connection conn = ConnectionPool.get();
                SQLFetcher sf      = new SQLFetcher(conn);
                // These eight keys, in this order, are the parameters of the <id>_del statement,
                // which runs before any XML is written; the save statement takes the same keys
                // after the XML.
                vt.addElement(comp_code);
                vt.addElement(copy_code);
                vt.addElement(acct_year);
                vt.addElement(report_code);
                vt.addElement(collect_code);
                vt.addElement(collect_name);
                vt.addElement(collect_explain);
                vt.addElement(mod_code);
                try {
                    sf.init(SQLComplex.fetch(value.getID() + "_del"), vt);
                    // Short XML goes in whole as the first parameter, so the save statement gets
                    // nine parameters. Longer XML is split near 3900 characters and the statement
                    // runs once per piece, each piece followed by the same eight keys.
                    if (xmlstr.length() < 4000) {
                        vt.add(0, xmlstr);
                        sf.init(SQLComplex.fetch(value.getID()), vt);
                        if (sf.getUpdateCount() > 0) {
                            i++;
                        }
                    } else {
                        Vector mvt = splitVector(xmlstr, "record", 3900);
                        for (int j = 0; j < mvt.size(); j++) {
                            Vector vt1 = (Vector) mvt.elementAt(j);
                            vt1.addElement(comp_code);
                            vt1.addElement(copy_code);
                            vt1.addElement(acct_year);
                            vt1.addElement(report_code);
                            vt1.addElement(collect_code);
                            vt1.addElement(collect_name);
                            vt1.addElement(collect_explain);
                            vt1.addElement(mod_code);
                            sf.init(SQLComplex.fetch(value.getID()), vt1);
                        }
                        if (sf.getUpdateCount() > 0) {
                            i++;
                        }
                    }
                    // The commit is reached only if every statement succeeded; a SQLException
                    // skips it and puts the converted message in the error slot.
                    conn.commit();
                    return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
                } catch (SQLException ex) {
                    return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
                } finally {
                    ConnectionPool.release(conn);
                }
            } else {
                try {
                    InputStream inStream;
                    inStream = request.getInputStream();
                    if (inStream != null) {
                        int bytesRead = 0;
                        byte[] attachByte;
                        // The request body is copied through this buffer in reads of up to
                        // 10240000 bytes, each written at once, so the file size is not limited by
                        // the buffer.
                        attachByte = new byte[10240000];
                        String dataPath = path;
                        // The target is
                        // Data/<comp>/<sys>/<copy>/<year>/ReportSum/<report>_<comp>_<year>_<collect>.cll.
                        // checkPath raises an IOException if the resolved path falls outside Data,
                        // for example when a comp_code of ../.. is sent.
                        path += "/" + comp_code + "/" + sys_code + "/" + copy_code + "/" + acct_year;
                        File target = checkPath(dataPath, path + "/ReportSum/" + report_code + "_" + comp_code + "_" + acct_year + "_" + collect_code + ".cll");
                        OutputStream outStream = new FileOutputStream(target);
                        while ((bytesRead = inStream.read(attachByte)) != -1) {
                            outStream.write(attachByte, 0, bytesRead);
                        }
                        outStream.close();
                        inStream.close();
                    }
                } catch (Exception e) {
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    // quoteReplacement keeps a $ or \ in the exception message from being read as
                    // group syntax by replaceAll.
                    return xml.replaceAll("<error/>", Matcher.quoteReplacement("<error>" + message + "</error>"));
                }
                return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
            }
        } else {
            BaseVO value = new BaseVO(request);
            Vector    vt      = new Vector();
            int       i       = 0;
            String    xmlstr  = value.getXML();
            Connection conn = ConnectionPool.get();
            SQLFetcher sf      = new SQLFetcher(conn);
            try {
                // Order matters: <id>_pre runs with no parameters before the XML is stored, and
                // <id>_cal runs only after every piece is stored. The array read after the commit
                // comes from that last statement.
                sf.init(SQLComplex.fetch(value.getID() + "_pre"), null);
                if (xmlstr.length() < 4000) {
                    vt.addElement(xmlstr);
                    sf.init(SQLComplex.fetch(value.getID()), vt);
                    if (sf.getUpdateCount() > 0) {
                        i++;
                    }
                } else {
                    Vector mvt = splitVector(xmlstr, "record", 3900);
                    for (int j = 0; j < mvt.size(); j++) {
                        Vector vt1 = (Vector) mvt.elementAt(j);
                        sf.init(SQLComplex.fetch(value.getID()), vt1);
                    }
                    if (sf.getUpdateCount() > 0) {
                        i++;
                    }
                }
                sf.init(SQLComplex.fetch(value.getID() + "_cal"), null);
                conn.commit();
                String[][] result = sf.getResultAsArray();
                String     temp   = assemble(sf.getAllColumnName(), result);
                // The tbody text becomes a replaceAll replacement, so each \ is doubled and each $
                // becomes \$; a cell value such as a$1 would otherwise be read as group 1.
                temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
                return xml.replaceAll("<tbody></tbody>", temp);
            } catch (SQLException ex) {
                return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
            } finally {
                ConnectionPool.release(conn);
            }
        }

    }

    /**
     * Per row, columns whose names start with '_' become child elements of a pk element, named
     * without the underscore, and all other columns become td cells in column order. For names
     * {_id, name} and row {7, Cash} the result is <tr><pk><id>7</id></pk><td>Cash</td></tr>. A
     * null table gives an empty tbody.
     */
    public static String assemble(String[] names, String[][] data) {
        if (data == null)
            return "<tbody></tbody>";

        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
        for (int i = 0; i < data.length; i++) {
            sb.append("<tr>");
            StringBuffer sb1 = new StringBuffer();
            sb1.append("<pk>");
            for (int j = 0; j < names.length; j++) {
                if (names[j] != null && names[j].length() > 0 && names[j].charAt(0) == '_') {
                    sb1.append("<").append(names[j].substring(1)).append(">").append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
                }
            }
            sb1.append("</pk>");
            // Nine characters is the length of an empty <pk></pk>, so pk is left out when no
            // column name starts with '_'.
            if (sb1.length() > 9) {
                sb.append(sb1);
            }
            for (int j = 0; j < data[i].length; j++) {
                if (names[j] == null || names[j].length() <= 0 || names[j].charAt(0) != '_') {
                    sb.append("<td>").append(data[i][j]).append("</td>");
                }
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }

    /**
     * Cuts the inner text of a root-wrapped XML string into windows of strlen characters. Each
     * window ends at the last </para> closing tag inside it, and each piece is wrapped in its own
     * root element.
     */
    private static Vector C_splitVector(String strxml, String para, int strlen) {
        Vector realvt = new Vector();
        int    i      = 0;
        int    j      = 0;
        int    L      = para.length();
        int    endi   = 0;
        int    start  = 0;
        try {
            // Removes the six-character <root> or '<root ' opening and the seven-character </root>
            // close. Character 5 then shows whether the opening tag had attributes, which stay at
            // the front of the first piece.
            String newstr = strxml.substring(6);
            newstr = newstr.substring(0, newstr.length() - 7);
            while (i < newstr.length() - 1) {
                if (i + strlen > newstr.length()) {
                    endi = newstr.length();
                } else {
                    endi = i + strlen;
                }
                String substr = newstr.substring(i, endi);
                j = substr.lastIndexOf("</" + para + ">");
                i += j + L + 3;
                String elemstr = substr.substring(0, j + L + 3);
                if (start <= 0) {
                    Vector vt = new Vector();
                    if (strxml.charAt(5) == '>')
                        vt.addElement("<root>" + elemstr + "</root>");
                    else
                        vt.addElement("<root " + elemstr + "</root>");
                    realvt.addElement(vt);
                } else {
                    Vector vt2 = new Vector();
                    vt2.addElement("<root><continue>true</continue>" + elemstr + "</root>");
                    realvt.addElement(vt2);
                }
                start++;
            }

            return realvt;
        } //end try
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Like C_splitVector, but each cut falls after the last '/>' in the window. For inner text
     * <a/><b/><c/> and strlen 6 the windows give <a/>, <b/> and <c/>. Only the first piece gets
     * the original opening tag; later pieces start with <root><continue>true</continue>.
     */
    private static Vector splitVector(String strxml, String para, int strlen) {
        Vector realvt = new Vector();
        int    i      = 0;
        int    j      = 0;
        int    L      = para.length();
        int    endi   = 0;
        int    start  = 0;
        try {
            String newstr = strxml.substring(6);
            newstr = newstr.substring(0, newstr.length() - 7);
            while (i < newstr.length() - 1) {
                if (i + strlen > newstr.length()) {
                    endi = newstr.length();
                } else {
                    endi = i + strlen;
                }
                String substr = newstr.substring(i, endi);
                // If the window has no '/>', the cut moves to the first '/>' further on, and if
                // none is left the whole rest is taken, so a piece can be longer than strlen.
                j = substr.lastIndexOf("/>");
                if (j < 0) {
                    substr = newstr.substring(i);
                    j = substr.indexOf("/>");
                    if (j < 0) {
                        j = substr.length() - 2;
                    }
                }
                // The next window starts right after the '/>' just cut. The loop ends once i
                // reaches the last character of the inner text.
                i += j + 2;
                String elemstr = substr.substring(0, j + 2);
                if (start <= 0) {
                    Vector vt = new Vector();
                    if (strxml.charAt(5) == '>')
                        vt.addElement("<root>" + elemstr + "</root>");
                    else
                        vt.addElement("<root " + elemstr + "</root>");
                    realvt.addElement(vt);
                } else {
                    Vector vt2 = new Vector();
                    vt2.addElement("<root><continue>true</continue>" + elemstr + "</root>");
                    realvt.addElement(vt2);
                }
                start++;
            }

            return realvt;
        } //end try
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the parameter unchanged, so an absent request parameter stays null.
     */
    private String getStr(String text) {
        return text;
    }

    /**
     * Both paths are resolved to canonical form, and the target must lie strictly inside base.
     * /w/Data/../x.cll resolves to /w/x.cll and is refused, and base itself is also refused
     * because a separator must follow it.
     */
    private static File checkPath(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File file = new File(path);
        if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("非法路径");
        }
        return file;
    }
}
