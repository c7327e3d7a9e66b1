package com.welvitix.hbos.budg.report;

import com.welvitix.base.mvc.control.ActionServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

public class InceptConfig {
    
    private static Logger LOG = Logger.getLogger(InceptConfig.class);

    //导出SQL文件中表与SQL之间的标签
    private static final String TAG_SQL_ID = "id";
    private static final String TAG_SQL = "sql";
    private static final String TAG_SQL_ATTR = "datatype";
    private static final String TAG_SQL_ISDOC = "isDoc";
    private static final String TAG_SQL_ISEXEC = "isExec";

    /**
     * An empty list means not yet loaded, so a failed load or a file without sql elements is
     * retried on the next getExpSqls call.
     */
    private static List EXP_SQLS = new ArrayList();
    private static String resFile =  "file:///" + ActionServlet.getWebInfPath()+"hbos/budg2/sendSourceConfig/dataIncept.xml";

    private static void loadSql() {
        InputStream in = null;
        try {
            LOG.debug("resFile:"+resFile);
            // Decoding as GBK turns percent escapes such as %20 back into characters before the
            // class-relative resource lookup. An unsupported charset aborts the load with the list
            // unchanged.
            try {
                in = InceptConfig.class.getResourceAsStream(URLDecoder.decode(resFile,"GBK"));
            } catch (UnsupportedEncodingException e1) {
                LOG.error("无效的编码", e1);
                return;
            }

            DOMParser parser = new DOMParser();
            try {
                //禁止解析外部实体
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // The parser opens the document itself from the resFile URL, passed as the
                // InputSource system identifier.
                parser.parse(new InputSource(resFile));
            } catch (SAXException e) {
                LOG.error("SAX解析异常", e);
                return;
            } catch (IOException e) {
                LOG.error("IO异常", e);
                return;
            }
            Document doc = parser.getDocument();

            // Matches sql elements at any depth in document order, which is the order the records
            // get.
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

                // Attribute names are trimmed and compared against all four tags; other attributes
                // are ignored.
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
                // An empty sql element is logged and skipped, adding no record.
                if (sqlList == null || sqlList.getLength() < 1) {
                    LOG.error("SQL文件格式不正确，缺少SQL内容");
                    continue;
                }
                String sql = null;
                // Only the first child counts. If it is a text node, such as whitespace before the
                // CDATA section, the record is still added with a null sql.
                Node sqlNode = sqlList.item(0);
                if (sqlNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                    sql = sqlNode.getNodeValue().trim();
                }
                ExpSqlInfo sqlInfo = new ExpSqlInfo(tableName, sql, attrFlag, isDoc, isExec);
                EXP_SQLS.add(sqlInfo);
            }
            LOG.debug("Load SQL file ok");
        } finally {
            // Also runs after the early returns, closing any stream that was obtained; a close
            // failure is only logged.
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
     * Loading inside the lock keeps concurrent first callers from appending the records twice.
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
    
}
