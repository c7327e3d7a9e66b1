/*
 * Reads an XML file of sql elements into a shared static list of ExpSqlInfo records and loads it
 * lazily. getExpSqls takes a lock on the list and, if the list is empty, calls loadSql. loadSql
 * opens resFile, parses it with the Xerces DOM parser with external entities turned off, and
 * appends one record per sql element. Each record holds the id, datatype, isDoc and isExec
 * attributes and the trimmed CDATA body. setResFile swaps the path and, when the path differs,
 * installs a fresh list so the next getExpSqls reloads. Callers get an unmodifiable view of the
 * list.
 */
package com.welvitix.hbos.budg.report;

import com.welvitix.base.mvc.control.ActionServlet;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExpConfig {
    
    private static Logger LOG = Logger.getLogger(ExpConfig.class);

    //导出SQL文件中表与SQL之间的标签
    private static final String TAG_SQL_ID = "id";
    private static final String TAG_SQL = "sql";
    /**
     * Attribute names read from each sql element; an element lacking one of them yields null for
     * that field in its ExpSqlInfo.
     */
    private static final String TAG_SQL_ATTR = "datatype";
    private static final String TAG_SQL_ISDOC = "isDoc";
    private static final String TAG_SQL_ISEXEC = "isExec";

    /**
     * An empty list means not loaded yet, so a failed load or a file with no sql elements is read
     * again on every getExpSqls call.
     */
    private static List EXP_SQLS = new ArrayList();
    /**
     * Built once from the web-inf path when the class initializes; setResFile sets another file.
     */
    private static String resFile =  ActionServlet.getWebInfPath()+"hbos/budg2/sendSourceConfig/dataUpload.xml";

    /**
     * Appends to EXP_SQLS rather than replacing it, so it relies on getExpSqls calling it only
     * while the list is empty. Open or parse failures return before anything is appended.
     */
    private static void loadSql() {
        InputStream in = null;
        try {
            try {
                in = new BufferedInputStream(new FileInputStream(resFile));
            } catch (FileNotFoundException e1) {
                // A missing file goes to standard error rather than the log and leaves the list
                // empty.
                e1.printStackTrace();
                return;
            }

            DOMParser parser = new DOMParser();
            try {
                //禁止解析外部实体
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.parse(new InputSource(in));
            } catch (SAXException e) {
                LOG.error("SAX解析异常", e);
                return;
            } catch (IOException e) {
                LOG.error("IO异常", e);
                return;
            }
            Document doc = parser.getDocument();

            // Matches sql elements at any nesting depth, in document order, which becomes the
            // order of the records.
            NodeList list = doc.getElementsByTagName(TAG_SQL);
            int count = list.getLength();
            //解析SQL
            for (int i = 0; i < count; i++) {
                Node node = list.item(i);

                String tableName = null;
                String attrFlag = null;
                String isDoc = null;
                String isExec = null;
                NamedNodeMap attrList = node.getAttributes();

                // Names are trimmed before comparison, unrecognised attributes are ignored, and
                // attribute order does not matter.
                for (int j = 0; j < attrList.getLength(); j++) {
                    Node attr = attrList.item(j);
                    String name = getNodeName(attr);
                    String value = attr.getNodeValue();
                    if (TAG_SQL_ID.equals(name)) {
                        tableName = value;
                    }

                    if (TAG_SQL_ATTR.equals(name)) {
                        attrFlag = value;
                    }
                    if (TAG_SQL_ISDOC.equals(name)) {
                        isDoc = value;
                    }
                    if (TAG_SQL_ISEXEC.equals(name)) {
                        isExec = value;
                    }

                }

                NodeList sqlList = node.getChildNodes();
                // An empty sql element is logged and skipped, producing no record.
                if (sqlList == null || sqlList.getLength() < 1) {
                    LOG.error("SQL文件格式不正确，缺少SQL内容");
                    continue;
                }
                String sql = null;
                // Only the first child is examined. If it is a text node, such as whitespace
                // before the CDATA section, the record is still added with a null sql.
                Node sqlNode = sqlList.item(0);
                if (sqlNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                    sql = sqlNode.getNodeValue().trim();
                }
                ExpSqlInfo sqlInfo = new ExpSqlInfo(tableName, sql, attrFlag, isDoc, isExec);
                EXP_SQLS.add(sqlInfo);
            }
            LOG.debug("Load SQL file ok");
        } finally {
            // Runs after the early returns too, so the stream opened above is closed after a parse
            // failure; a close failure is only logged.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOG.error("关闭" + resFile + "失败", e);
            }
        }
    }

    /**
     * Loading inside the lock keeps concurrent first callers from each parsing and appending
     * duplicate records. A view returned here stays bound to this list object, not to one that
     * setResFile installs later.
     */
    public static List getExpSqls() {
        synchronized (EXP_SQLS) {
            if (EXP_SQLS.size() == 0) {
                loadSql();
            }
        }
        return Collections.unmodifiableList(EXP_SQLS);
    }
    
    private static String getNodeName(Node node) {
        return node.getNodeName().trim();
    }
    
    /**
     * Replaces the path; another path drops the cached entries, so the next load reads its file.
     */
    public static void setResFile(String resFile) {
        // A null argument throws NullPointerException here; passing the current path keeps the
        // cached entries.
        if (!resFile.equals(ExpConfig.resFile)) EXP_SQLS = new ArrayList();
        ExpConfig.resFile = resFile;
    }
}
