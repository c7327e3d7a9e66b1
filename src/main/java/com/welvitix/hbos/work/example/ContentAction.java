/*
 * Handles a request whose URI ends in ".viewhigh" by taking the last path segment as a query key
 * and running two lookups: the key itself and the key plus "_detail". Their parameters come from
 * the XML request body and, where the key's flags ask for them, from values read from the request
 * via Preference. execute sets the id field, which selectContent then reads. Both results are
 * rendered into an HTML fragment: notes written by the initiator, then each handler's opinion
 * followed by its own notes. If SQL or XML parsing fails, the method returns the XML template with
 * its error element filled instead of HTML.
 */
package com.welvitix.hbos.work.example;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ContentAction extends Action {
    private static Logger LOG = Logger.getLogger(BaseVO.class);

    /**
     * Query key cut from the URI by execute. selectContent reads it, so execute must run first on
     * each request.
     */
    private String id = "";

    private String xml = "";                        //返回页面的数据

    public ContentAction() {
        super();
    }

    public String execute(HttpServletRequest request) {
        id = request.getRequestURI();
        LOG.debug("RequestURI:" + id);
        // Example: "/app/work/taskInfo.viewhigh" gives id "taskInfo". A URI with no suffix (period
        // -1) is rejected, and so is one where ".viewhigh" appears only before the last slash.
        int slash = id.lastIndexOf("/");
        int period = id.lastIndexOf(".viewhigh");
        String result = "";
        if (period >= 0 && period > slash) {
            id = id.substring(slash + 1, period);
            result = selectContent(request);
        } else {
            throw new SysException("非法请求：" + id);
        }
        return result;
    }

    public String selectContent(HttpServletRequest request) {
        // The template is reset on each call. On success it is replaced wholesale by HTML, so it
        // only reaches the caller on a failure path.
        xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        SAXReader reder = new SAXReader();
        Vector vt = new Vector();

        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        StringBuilder dataStr = new StringBuilder();
        try {
            // A request body that carries a DOCTYPE declaration fails to parse and ends in the
            // DocumentException branch.
            reder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reder.read(request.getInputStream());
            Element element = doc.getRootElement();
            List<Element> childNodes = element.elements();
            // Binds one value per child of the root, in document order. elementText looks up by
            // name, so two children with the same name both bind the first one's text.
            for (Element e : childNodes) {
                vt.addElement(element.elementText(e.getName()));
            }
            // The key's flags append, after the body values and in this fixed order: employee
            // code, unit code plus copy code, then accounting year.
            if ("true".equals(SQLComplex.fetchOper(id))) {
                vt.addElement(Preference.getEmpCode(request));
            }
            if ("true".equals(SQLComplex.fetchUnit(id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }
            if ("true".equals(SQLComplex.fetchAcctYear(id))) {
                vt.addElement(Preference.getAcctYear(request));
            }

            sf.init(SQLComplex.fetch(id), vt);
            String[][] result = sf.getResultAsArray();

            // Count shown in the handler heading is one less than the row count, for example 4
            // rows give 3. It is 0 when there are no rows.
            int contentCount = 0;
            if (null != result && result.length > 0) {
                contentCount = result.length - 1;
            }
            //取附言信息
            vt = new Vector();
            // The parameter list is rebuilt from the same body values because the detail query has
            // its own flags, looked up under id + "_detail".
            for (Element e : childNodes) {
                vt.addElement(element.elementText(e.getName()));
            }
            if ("true".equals(SQLComplex.fetchOper(id + "_detail"))) {
                vt.addElement(Preference.getEmpCode(request));
            }
            if ("true".equals(SQLComplex.fetchUnit(id + "_detail"))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }
            if ("true".equals(SQLComplex.fetchAcctYear(id + "_detail"))) {
                vt.addElement(Preference.getAcctYear(request));
            }
            sf.init(SQLComplex.fetch(id + "_detail"), vt);
            String[][] resultContent = sf.getResultAsArray();


            dataStr.append("<table width='100%' border=0>");
            dataStr.append("<tr height=30px style='background-color:#EAEFEF;'><td colspan=2>" +
                    "<b><span style='float:left;'>发起者附言</span></b>");

            //新建附言
            if ((null != result && result.length > 0 && result[0][0].equals(Preference.getEmpCode(request))) && (result[0][1].equals("1") || result[0][1].equals("2"))) {
                // The add-note link appears only when row 0's column 0 equals the current employee
                // code and row 0's column 1 is "1" or "2".
                dataStr.append("<a style='text-decoration:none;float:right;' href='javascript:void(0);' onclick='javascript:sendContentFuYan();return false;'>【增加附言】</a>");
            }
            dataStr.append("</td></tr>");
            dataStr.append("<tr><td>&nbsp;</td></tr>");


            //发起人附言
            boolean isTable = true;
            // flool numbers the notes in the current block as 1#, 2#, and so on. isTable makes the
            // inner table open once, on the first note, and close only if it was opened.
            int flool = 0;
            if (null != resultContent) {
                for (int i = 0; i < resultContent.length; i++) {
                    // Only detail rows whose column 3 is "0" belong to the initiator section.
                    // Column 2 is the escaped note text.
                    if (resultContent[i][3].equals("0")) {
                        {
                            flool += 1;
                            if (isTable) {
                                dataStr.append("<tr><td colspan=2><table border=1 width='99%' rules=none >");
                                isTable = false;
                            }
                            dataStr.append("<tr style='background-color:#EAEFEF;' height='30px'><td><span style='float:left;'><font color='blue'>" +
                                    flool + "#&nbsp;&nbsp;" +
                                    resultContent[i][1] +
                                    "</font></span></td></tr>");
                            dataStr.append("<tr><td><br/>" +
                                    escapeHtml(resultContent[i][2]) + "<br/>&nbsp;<br/></td></tr>");

                        }
                    }
                }
                if (!isTable) {
                    dataStr.append("</table></td></tr>");
                }
            }


            dataStr.append("</table>");
            // The counter and flag are reset so the handler section starts numbering from 1# with
            // no inner table open.
            flool = 0;
            isTable = true;

            //处理人信息
            dataStr.append("<table width='100%' border=0>");
            dataStr.append("<tr><td colspan=2><hr/></td></tr>");
            // The heading shows contentCount, which can differ from the number of rows actually
            // rendered below.
            dataStr.append("<tr><td colspan=2><b>处理人意见（共" + contentCount + "条）</b></td></tr>");
            dataStr.append("<tr><td colspan=2>&nbsp;</td></tr>");
            if (null != result) {
                for (int i = 0; i < result.length; i++) {
                    //判断处理人是否已经回复
                    if (result[i][4].equals("1")) {
                        // Only rows whose column 4 is "1" are rendered. Any other row is skipped
                        // together with its notes.
                        dataStr.append("<tr style='background-color:#EAEFEF;' height='30px'><td colspan=2>" +
                                "<span style='float:left;'><font color='blue'>" +
                                result[i][0] + "</font>&nbsp;&nbsp;<b>" +
                                result[i][1] + "</b>&nbsp;&nbsp;" +
                                result[i][2] + "</span>");
                        //判断是否显示回复按钮
                        if (result[0][1].equals("1") || result[0][1].equals("2")) {
                            // Whether the reply link shows is decided by row 0's column 1 for
                            // every row. The link passes row i's column 5 and column 0 to the page
                            // script.
                            dataStr.append("<a href='javascript:void(0);' onclick=taskContentHuiFu(" + result[i][5] + ",'" + result[i][0] + "') style='text-decoration:none;float:right;'>【回复】</a>");
                        }
                        dataStr.append("</td></tr>");

                        dataStr.append("<tr><td colspan=2><br/>" +
                                escapeHtml(result[i][3]) + "<br/>&nbsp;<br/></td></tr>");
                        if (null != resultContent) {
                            //取出处理人的附言信息
                            for (int j = 0; j < resultContent.length; j++) {
                                // A note belongs to this handler when its column 3 equals the
                                // handler row's column 5. Column 0 of the note is shown before
                                // column 1.
                                if (resultContent[j][3].equals(result[i][5])) {
                                    flool += 1;
                                    if (isTable) {
                                        dataStr.append("<tr><td width=10px>&nbsp;</td><td><table border=1 width='99%' rules=none  >");
                                        isTable = false;
                                    }
                                    dataStr.append("<tr style='background-color:#EAEFEF;' height='30px'><td><span style='float:left;'><font color='blue'>" + flool + "#&nbsp;&nbsp;" +
                                            resultContent[j][0] + "&nbsp;&nbsp;" +
                                            resultContent[j][1] +
                                            "</font></span></td></tr>");
                                    dataStr.append("<tr><td><br/>" +
                                            escapeHtml(resultContent[j][2]) + "<br/>&nbsp;<br/></td></tr>");
                                }
                            }
                            // Closes this handler's note table and resets the flag and counter, so
                            // each handler's notes restart at 1#.
                            if (!isTable) {
                                dataStr.append("</table></td></tr>");
                                isTable = true;
                                flool = 0;
                            }
                        }

                        dataStr.append("<tr><td colspan='2'>&nbsp;</td></tr>");
                    }

                }
                if (!isTable) {
                    dataStr.append("</table></td></tr>");
                }
            }
            dataStr.append("<tr><td colspan=2><hr/></td></tr>");
            dataStr.append("</table>");

            // On success the caller gets the HTML fragment, not the XML template.
            xml = dataStr.toString();
        } catch (SQLException e) {
            // The converted SQL error text takes the place of the empty error element.
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
        } catch (DocumentException e) {
            xml = xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
        } catch (SAXException e) {
            xml = xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
        } catch (IOException e) {
            // No error is recorded here, so the unfilled template is returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, including an exception that is not caught, so the pooled
            // connection is always handed back.
            ConnectionPool.release(conn);
        }
        return xml;
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities, so "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". A null input is returned as is, which string concatenation then
     * prints as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
