/*
 * Builds the SQL configuration on demand and stores it in the shared CommonSqlFileMgr. An index
 * XML lists SQL file names, and each named file is parsed into table-keyed SQL entries.
 * getCommonSqlFileMgr drives parserXml, which first calls loadSqlFileXml to fill the name list and
 * then getCommonSqlList to parse each file through parserXmlToData and parserSqlToData. A file or
 * element that cannot become an entry is stored as null, and the lookups in CommonSqlFileMgr skip
 * such nulls.
 */
package com.welvitix.uploadreport.common.xml.sqlxml;

import com.welvitix.uploadreport.common.Tools;
import com.welvitix.uploadreport.common.XmlParser;
import com.welvitix.uploadreport.common.report.ReportCommonConst;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserSqlFileXml {
    /**
     * Cached manager; it stays null until the first getCommonSqlFileMgr call.
     */
    private static CommonSqlFileMgr commonSqlFileMgr = null;

    private ParserSqlFileXml() {
    }

    private static boolean parserXml(CommonSqlFileMgr commonSqlFileMgr) {
        if (commonSqlFileMgr == null)
            return false;
        // A null path means the index file could not be resolved, and then neither list is
        // created.
        String strSqlFilePath = Tools.genPathFromFileName(ReportCommonConst.SQL_FILE);
        if (strSqlFilePath == null) {
            return false;
        }
        // The names must be loaded first, because getCommonSqlList walks the list this call
        // returns.
        List<String> listSqlCfgPath = loadSqlFileXml(strSqlFilePath, commonSqlFileMgr);
        getCommonSqlList(listSqlCfgPath, commonSqlFileMgr);
        return true;
    }

    private static List<CommonSqlFile> getCommonSqlList(List<String> listSqlCfgPath, CommonSqlFileMgr commonSqlFileMgr) {
        List<CommonSqlFile> listCommonSqlFile = commonSqlFileMgr.initListSqlFile();
        // Names are resolved and parsed in index order, so each position here matches the same
        // position in the name list.
        for (int i = 0; i < listSqlCfgPath.size(); i++) {
            String strSqlCfgPath = Tools.genPathFromFileName(listSqlCfgPath.get(i));
            listCommonSqlFile.add(parserXmlToData(strSqlCfgPath));
        }
        return listCommonSqlFile;
    }

    private static CommonSqlFile parserXmlToData(String strSqlCfgPath) {
        CommonSqlFile commonSqlFile = new CommonSqlFile();

        // Only the part after the last separator is kept, because findSqlFileWithXmlName compares
        // against that part.
        String strFileName = Tools.getSubStringFormLastSepapator(strSqlCfgPath, CommonSqlFileConst.SEPARATOR);
        commonSqlFile.setStrFileName(strFileName);

        XmlParser parser = new XmlParser(strSqlCfgPath);
        Element rootElement = parser.getRootElement();

        Element[] elementSql = XmlParser.getChildElements(rootElement, CommonSqlFileConst.XML_SQL);
        // A file with no sql elements yields null rather than an empty file, so its name is lost
        // as well.
        if (elementSql == null || elementSql.length == 0)
            return null;
        List<CommonSqlAttribute> listCommonSqlCfg = new ArrayList<CommonSqlAttribute>();
        for (int i = 0; i < elementSql.length; i++) {
            listCommonSqlCfg.add(parserSqlToData(elementSql[i]));
        }
        commonSqlFile.setListCommonSqlCfg(listCommonSqlCfg);
        return commonSqlFile;
    }

    /**
     * Needs a table-name attribute and a CDATA child holding the SQL. Without either it returns
     * null, and the caller still adds that null to the list.
     */
    private static CommonSqlAttribute parserSqlToData(Element elementSql) {
        CommonSqlAttribute commonSqlAttribute = new CommonSqlAttribute();
        String strTableName = XmlParser.getElementAttrValueByAttrName(elementSql, CommonSqlFileConst.XML_TABLE_NAME);
        if(strTableName == null)
            return null;
        String strDesc = XmlParser.getElementAttrValueByAttrName(elementSql, CommonSqlFileConst.XML_DESC);
        String strIsUploadType = XmlParser.getElementAttrValueByAttrName(elementSql, CommonSqlFileConst.XML_ISUPLOADTYPE);
        // A missing attribute, or a value that is not a number, falls back to "0".
        if(strIsUploadType == null)
            strIsUploadType = CommonSqlFileConst.XML_UPLOAD_TYPE_DEFAULT;

        NodeList listNode = elementSql.getChildNodes();  //获取某一元素的所有子节点(包括换行)
        if (listNode == null || listNode.getLength() == 0) {
            return null;
        }

        String strSql = null;
        // Plain text nodes are ignored, so the SQL must sit in CDATA. If there are several CDATA
        // sections, the last one wins.
        for (int i = 0; i < listNode.getLength(); i++) {
            Node node = listNode.item(i);
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                strSql = node.getNodeValue();
            }
        }
        if (strSql == null)
            return null;
        commonSqlAttribute.setStrTableName(strTableName);
        commonSqlAttribute.setStrDesc(strDesc);
        commonSqlAttribute.setStrSql(strSql);
        Integer nUploadType;
        try {
            nUploadType = Integer.valueOf(strIsUploadType);
        } catch (NumberFormatException e) {
            nUploadType = Integer.valueOf(CommonSqlFileConst.XML_UPLOAD_TYPE_DEFAULT);
        }
        commonSqlAttribute.setNUploadType(nUploadType);

        return commonSqlAttribute;
    }

    private static List<String> loadSqlFileXml(String strPath, CommonSqlFileMgr commonSqlFileMgr) {
        XmlParser parser = new XmlParser(strPath);
        Element rootElement = parser.getRootElement();

        Element[] elementSqlCfg = XmlParser.getChildElements(rootElement, CommonSqlFileConst.XML_SQL_FILE);
        List<String> listSqlFile = commonSqlFileMgr.initListSqlFileName();
        // Each sql-file element adds its name attribute in document order, even when that
        // attribute is absent.
        for (int i = 0; i < elementSqlCfg.length; i++) {
            String strSqlFileName = XmlParser.getElementAttrValueByAttrName(elementSqlCfg[i], CommonSqlFileConst.XML_SQL_NAME);
            listSqlFile.add(strSqlFileName);
        }
        return listSqlFile;
    }

    /**
     * Synchronized so that only one thread parses. The field is set before parsing, so parsing
     * runs at most once. If that first parse fails, later calls return the manager without trying
     * again.
     */
    public static synchronized CommonSqlFileMgr getCommonSqlFileMgr() {
        if (commonSqlFileMgr == null) {
            commonSqlFileMgr = CommonSqlFileMgr.getCommonSqlFileMgr();
            if (!parserXml(commonSqlFileMgr)) {
                return null;
            }
        }
        return commonSqlFileMgr;
    }

    public static void main(String[] args) {
        // Triggers a one-time load of the configuration when run by hand.
        ParserSqlFileXml.getCommonSqlFileMgr();

        String abc = "ab%12%ceefdsf%345%adf";
        abc.split("%");
    }
}
