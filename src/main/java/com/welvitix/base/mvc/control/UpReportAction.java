/*
 * Builds and packages a budget report upload for one request. For each configured SQL entry that
 * matches the requested report type, it runs the query and writes the rows as a GB2312 XML file in
 * a shared scratch directory, copying attachment or template files when the entry asks for it. It
 * then writes an index.xml describing each file's name, description, row count and column types.
 * The scratch directory is encrypted into the zip directory and compressed, both directories are
 * removed, and update/insert SQL records the upload. Each reply, success or error, is the same GBK
 * XML shell with only its msg element filled.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.FileUtils;
import com.welvitix.hbos.budg.report.ExpConfig;
import com.welvitix.hbos.budg.report.ExpSqlInfo;
import com.welvitix.hbos.budg.util.DesUtil;
import com.welvitix.uploadreport.common.VhZipFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * execute is the request entry point and returns its reply as an XML string; the public helpers
 * below do the file copying, deleting, DOM building and database recording it relies on.
 */
public class UpReportAction extends Action {

    private static Logger LOG = Logger.getLogger(UpReportAction.class);

    /**
     * Compared with an entry's isExec value in both assemble methods; on a match the last column
     * of every row is replaced by the audit file code.
     */
    private static final String TRUE_STRING = "true";
    private static final String XML_INDEX = "<?xml version=\"1.0\" encoding=\"GB2312\"?>";
    /**
     * Written into the report output directory, so it is encrypted and zipped together with the
     * data files.
     */
    private static final String FILE_INDEX = "index.xml";
    /**
     * Maps each report type (subtset typeflag) to its items, each naming an SQL id, a table id in
     * subt_config.xml and a description.
     */
    private static final String FILE_OUTPUT_CONFIG = "output_config.xml";
    /**
     * Holds, per SQL id and per table id, the ordered child elements whose text gives the column
     * names and whose attributes give data types and dictionary links.
     */
    private static final String FILE_SUBT_CONFIG = "subt_config.xml";

    public String execute(HttpServletRequest request) {

        // Every path hangs off the application root, so all requests share the same reportOut and
        // zipFile directories; the lock below keeps one request at a time in them.
        String appRootPath = getAppRootPath();
        String baseFilePath = appRootPath + "/hbos/budg2";
        String confFilePath = baseFilePath + "/sendSourceConfig/";
        String outputFilePath = baseFilePath + "/reportOut/";
        String zipFilePath = baseFilePath + "/zipFile";

        SQLFetcher sqlf = null;
        BaseVO value = new BaseVO(request);			//获取request封装成baseVO
        String[] paras = value.getAllValues();		//获取request里的参数
        StringBuffer[] tableNames = null;
        List sqlList = null;
        Vector vt1 = new Vector();

        // The returned list is only checked for emptiness: at least one .xml file must exist in
        // the config directory or the request fails before anything is deleted.
        ArrayList files = FileUtils.getAllFiles(appRootPath + "/hbos/budg2/sendSourceConfig", ".xml");
        File indexXmlFile = new File(outputFilePath + FILE_INDEX);

        if ((files == null) || (files.isEmpty())) {
            LOG.debug("数据配置文件不存在");
            return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                    "<record><total/></record>" +
                    "<activeHead/><thead/><tbody></tbody></root>")
                    .replaceAll("<msg/>", "<msg>初始化失败,请重试</msg>");
        }
        if ((paras.length == 0) || (paras == null)) {
            LOG.debug("参数传入错误");
            return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                    "<record><total/></record>" +
                    "<activeHead/><thead/><tbody></tbody></root>")
                    .replaceAll("<msg/>", "<msg>参数错误</msg>");
        }
        //删除以前的上报文件
        synchronized (UpReportAction.class) {
        // Runs inside the class lock so one request cannot delete or overwrite another's
        // half-built files; clearing first leaves only this run's files to be encrypted and
        // zipped.
        deleteFile(new File(zipFilePath));
        deleteFile(new File(outputFilePath)); //删除以前的结果集文件

        //建立上报文件隐藏目录
        File outFile = new File(outputFilePath);
        if (!outFile.exists())
            outFile.mkdirs();
        //构造sql参数
        for (int i = 0; i < paras.length; i++)
            vt1.addElement(paras[i]);

        //取出常用参数
        String user_id = (String) vt1.get(0);
        // Request values are positional: with user_id above, these read positions 1 to 9, so at
        // least ten values must arrive in this order. vt1 keeps every value and is the bind list
        // for every SQL run below.
        String db_time = (String) vt1.get(1);
        String comp_code = (String) vt1.get(2);
        String copy_code = (String) vt1.get(3);
        String acct_year = (String) vt1.get(4);
        String report_type = (String) vt1.get(5);
        String auditfile_code = (String) vt1.get(6);
        String report_month = (String) vt1.get(7);
        String file_name = (String) vt1.get(8);
        String acct_month = (String) vt1.get(9);

        //从配置文件加载Document
        DocumentBuilder db = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Whitespace text nodes are kept, which is why the config walks further down test for
        // ELEMENT_NODE before reading a child.
        dbf.setIgnoringElementContentWhitespace(false);
        Document conFileDoc = null;
        try {
            db = dbf.newDocumentBuilder();
            // subt_config.xml is parsed once here and shared by every assemble call in the loop;
            // parse failures are only printed, and the loop still runs with whatever was set.
            conFileDoc = db.parse(new File(confFilePath + FILE_SUBT_CONFIG));
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Document newDoc = null;
        Connection conn = null;
        File dataFile = null;
        File outputConfFile = null;
        File subtConfFile = null;
        ExpConfig.setResFile(confFilePath + "dataUpload.xml");
        // Each entry carries an id, SQL text and the flag, isDoc and isExec attributes used to
        // choose what the loop does with it.
        sqlList = ExpConfig.getExpSqls();		//取Config配置文件中的sql
        String updateSqlStr = null;				//更新上报年初数时的sql
        String insertSqlStr = null;				//插入数据时上报文件表的sql

        if ((sqlList == null) || (sqlList.isEmpty())) {
            LOG.debug("sql文件加载错误");
            return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                    "<record><total/></record>" +
                    "<activeHead/><thead/><tbody></tbody></root>")
                    .replaceAll("<msg/>", "<msg>文件加载错误</msg>");
        } else {
            // One pooled connection serves every query in the loop; it is released after the loop
            // or on each caught error return inside it.
            conn = ConnectionPool.get();
            Iterator it = sqlList.iterator();
            while (it.hasNext()) {
                String tag_sql_id = null;
                String tag_sql = null;
                String tag_fileName = null;
                String isDoc = null;
                String isExec = null;
                ExpSqlInfo esi = (ExpSqlInfo) it.next();
                // Selection rules: the insert entry is kept whatever its flag; entries with an
                // empty or missing flag are skipped; a flag that differs from report_type skips
                // the entry; within the matching type the yearbegin update entry is kept as the
                // update SQL and every other entry produces a data file.
                if (esi.getID().equals("budgBoardofhealthDataSend_insert")) {
                    insertSqlStr = esi.getSql();
                } else {
                    if (esi.getAttrFlag() != null && (esi.getAttrFlag().length() != 0)) {
                        if (!esi.getAttrFlag().equals(report_type))
                            continue;
                        else {
                            if (esi.getID().equals("budgBoardofhealthDataSend_yearbegin_update")) {
                                updateSqlStr = esi.getSql();
                            } else {
                                tag_sql_id = esi.getID();
                                tag_sql = esi.getSql();
                                isDoc = esi.getAttrIsDoc();
                                isExec = esi.getAttrIsExec();
                                // For id X with acct_year yyyy and acct_month mm the base name is
                                // X_yyyymm; the index step rebuilds exactly this name from each
                                // item's sqlid, so the two must stay in step.
                                tag_fileName = tag_sql_id + "_" + acct_year + acct_month;
                                if (tag_sql == null) {
                                    continue;    //此种异常不予处理
                                } else {
                                    /*根据sql构造document*/
                                    sqlf = new SQLFetcher(conn);
                                    FileOutputStream fos = null;
                                    try {
                                        dataFile = new File(outputFilePath + tag_fileName + ".xml"); //先构造文件
                                        // Canonical paths are compared so an id containing path
                                        // segments such as ".." cannot place the file outside
                                        // reportOut; raising FileNotFoundException sends it
                                        // through the same cleanup and error reply as a missing
                                        // file.
                                        if (!isWithin(new File(outputFilePath), dataFile)) {
                                            throw new FileNotFoundException(dataFile.getPath());
                                        }
                                        // Each entry gets a fresh empty Document, since assemble
                                        // adds the single root element to the one it is given.
                                        newDoc = db.newDocument();
                                        sqlf.init(tag_sql, vt1);
                                        conn.commit();
                                        // Rows come back as strings indexed [row][column]; the
                                        // column order must match the child order of the config
                                        // element named by the SQL id.
                                        String[][] result = sqlf.getResultAsArray();//获取结果集

                                        // For "doc" entries the first column of each row is a file
                                        // name; matching files under /upload are copied into
                                        // reportOut/doc so they are encrypted along with the data.
                                        if (isDoc != null && isDoc.equals("doc")) { //上传附件
                                            outputFile(appRootPath + "/upload", appRootPath + "/hbos/budg2/reportOut/doc", result);
                                        }
                                        if (isDoc != null && isDoc.equals("cellMod")) { //复制模版文件
                                            // Template folder example: comp_code C, copy_code K,
                                            // year Y gives <root>/data/C/budget/K/Y/Mod; if the
                                            // request values would lead outside <root>/data the
                                            // copy is skipped silently and the entry still
                                            // produces its data file.
                                            String modPath = appRootPath + "/data/" + comp_code + "/budget/" + copy_code + "/" + acct_year + "/Mod";
                                            if (isWithin(new File(appRootPath + "/data"), new File(modPath))) {
                                                cllOutputFile(modPath, appRootPath + "/hbos/budg2/reportOut/mod", result, acct_year);
                                            }
                                        }
                                        // Column names come from the subt_config element whose
                                        // name attribute equals the SQL id, and auditfile_code
                                        // overwrites the last column when isExec is "true".
                                        newDoc = assemble(conFileDoc, tag_sql_id, result, newDoc, auditfile_code, isExec);
                                        DOMSource source = new DOMSource(newDoc);
                                        fos = new FileOutputStream(dataFile);
                                        StreamResult sr = new StreamResult(fos);
                                        TransformerFactory transFactory
                                                = TransformerFactory.newInstance();
                                        Transformer transformer = transFactory.newTransformer();
                                        // Same encoding as index.xml; the index step re-parses
                                        // these files to count their rows.
                                        transformer.setOutputProperty(OutputKeys.ENCODING,
                                                "GB2312");
                                        transformer.transform(source, sr);
                                    } catch (SQLException e) {
                                        //删除以前的上报文件
                                        deleteFile(new File(zipFilePath));
                                        deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                                        LOG.debug("获取结果集出错");
                                        System.out.println("release!");
                                        // The loop's normal release is skipped by this early
                                        // return, so each of these handlers releases the shared
                                        // connection itself.
                                        ConnectionPool.release(conn);
                                        return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                                                "<record><total/></record>" +
                                                "<activeHead/><thead/><tbody></tbody></root>")
                                                .replaceAll("<msg/>", "<msg>sql加载错误1</msg>");

                                    } catch (FileNotFoundException e) {
                                        //删除以前的上报文件
                                        deleteFile(new File(zipFilePath));
                                        deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                                        LOG.debug("FileNotFoundException");
                                        ConnectionPool.release(conn);
                                        return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                                                "<record><total/></record>" +
                                                "<activeHead/><thead/><tbody></tbody></root>")
                                                .replaceAll("<msg/>", "<msg>执行错误,请重试1</msg>");
                                    } catch (TransformerConfigurationException e) {
                                        //删除以前的上报文件
                                        deleteFile(new File(zipFilePath));
                                        deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                                        LOG.debug(e.getMessage() + ":xml样式转换错误");
                                        ConnectionPool.release(conn);
                                        return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                                                "<record><total/></record>" +
                                                "<activeHead/><thead/><tbody></tbody></root>")
                                                .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
                                    } catch (TransformerException e) {
                                        //删除以前的上报文件
                                        deleteFile(new File(zipFilePath));
                                        deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                                        LOG.debug(e.getMessage() + ":xml样式转换错误");
                                        ConnectionPool.release(conn);
                                        return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                                                "<record><total/></record>" +
                                                "<activeHead/><thead/><tbody></tbody></root>")
                                                .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");

                                    } finally {
                                        // Runs on success and on every caught return, closing the
                                        // data file before the directory is deleted or re-read.
                                        closeQuietly(fos);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Released before the index step, which works only on files and needs no connection.
            ConnectionPool.release(conn);

            //加上index.xml的document
            try {
                String[] confFileNames = null;
                String[] outputConfIds = null;

                //建立 index.xml
                outputConfFile = new File(confFilePath + FILE_OUTPUT_CONFIG);
                subtConfFile = new File(confFilePath + FILE_SUBT_CONFIG);
                // A separate builder from the same factory re-reads both config files, so
                // whitespace handling matches the loop above.
                DocumentBuilder dbFun = dbf.newDocumentBuilder();
                Document outputConfDoc = dbFun.parse(outputConfFile);
                Document subtConfDoc = dbFun.parse(subtConfFile);
                Element subtConfDocRoot = subtConfDoc.getDocumentElement();
                Document indexDoc = dbFun.newDocument();
                Element indexRoot = indexDoc.createElement("root");
                // Arrays are reallocated for each subtset whose typeflag equals report_type, so if
                // several match only the last one's items are kept.
                NodeList outputConfDocSubtSets = outputConfDoc.getElementsByTagName("subtset");

                for (int i = 0; i < outputConfDocSubtSets.getLength(); i++) {
                    //获得每一个subtset
                    Element thisSubtSet = (Element) outputConfDocSubtSets.item(i);
                    String attrTypeFlag = thisSubtSet.getAttribute("typeflag");

                    if (attrTypeFlag.equals(report_type)) {		//当typeflag属性和report_type相等的时候，才获取subtset下的对应节点
                        //获得subtset下的item节点
                        NodeList items = thisSubtSet.getElementsByTagName("item");
                        confFileNames = new String[items.getLength()];	//取得包含了sql生成的表名的array
                        outputConfIds = new String[items.getLength()];	//取得包含了outputConfig.xml中O:x之间的tableId的array
                        tableNames = new StringBuffer[items.getLength()];	//取得上报文件的表文件名和表中记录数
                        //对每个item获得他的所有属性
                        for (int j = 0; j < items.getLength(); j++) {
                            Element thisItem = (Element) items.item(j);
                            NamedNodeMap attrNodeList = thisItem.getAttributes();

                            for (int num = 0; num < attrNodeList.getLength(); num++) {
                                Node attr = attrNodeList.item(num);
                                String thisAttrName = attr.getNodeName();
                                String thisAttrValue = attr.getNodeValue();
                                //-记录每一个item的sqlid属性，即上文中生成的表名
                                if (thisAttrName.equals("sqlid"))
                                    confFileNames[j] = thisAttrValue + "_" + acct_year + acct_month + ".xml";
                                //-记录每一个item的confid属性，为了下文中定位subtConfig.xml中O:x的x值
                                if (thisAttrName.equals("confid"))
                                    outputConfIds[j] = thisAttrValue;
                                //-记录每一个item的desc属性，为了上报文件时重新命名文件名称
                                if (thisAttrName.equals("desc"))
                                    tableNames[j] = new StringBuffer(thisAttrValue);
                            }
                        }
                    }
                }
                // The three arrays are filled per item index, so entry i of each refers to the
                // same item.
                for (int i = 0; i < confFileNames.length; i++) {	//将表名和描述添加到index.xml，将字段数据类型添加到index.xml
                    Element indexFile = indexDoc.createElement("file");		//添加index.xml/file
                    String fileName = confFileNames[i];					//取上报文件文件名
                    String subtConfTableIdValue = outputConfIds[i];			//取上报文件配置
                    StringBuffer tableName = tableNames[i];					//取上报文件描述
                    File dataF = new File(outputFilePath + fileName);//打开上报文件
                    Document newDataDoc = dbFun.parse(dataF);
                    NodeList newDataDocRowNum = newDataDoc.getElementsByTagName("r");
                    // Each data row is one r element, so the count is the number of rows the query
                    // returned, zero included.
                    String count = new Integer(newDataDocRowNum.getLength()).toString(); //取上报文件记录数
                    Node subtConfTables = null;
                    // tableName and tableNames[i] are the same buffer, so a description "Budget"
                    // with 3 rows becomes "Budget(3)" both in index.xml and in the value later
                    // passed to dbExec.
                    tableNames[i].append("(" + count + ")");			//在上报文件描述中增加记录个数

                    //遍历subtConfig.xml取得表具体信息
                    NodeList tableNodes = subtConfDocRoot.getElementsByTagName("table");
                    // Linear search for the table element whose id equals the item's confid; the
                    // first match wins.
                    for (int tabNum = 0; tabNum < tableNodes.getLength(); tabNum++) {
                        Element thisTableNode = (Element) tableNodes.item(tabNum);
                        if (thisTableNode.getAttribute("id").equals(subtConfTableIdValue)) {
                            subtConfTables = thisTableNode;
                            break;
                        }
                    }//构造的confignames和outputConfignames是一一对应的数组，在confignames中存放的sqlid此时已经和上报表名一致了
                    indexFile.setAttributeNode(indexDoc.createAttribute("name")); //设置index.xml/file/name
                    indexFile.setAttribute("name", fileName);
                    indexFile.setAttributeNode(indexDoc.createAttribute("desc")); //设置index.xml/file/desc
                    indexFile.setAttribute("desc", tableName.toString());
                    indexFile.setAttributeNode(indexDoc.createAttribute("totalRow"));//设置index.xml/file/totalRow
                    indexFile.setAttribute("totalRow", count);

                    // Each element child of the table adds an index element named by its text,
                    // holding its datatype or "String" when none is given.
                    for (Node child = subtConfTables.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            Element ch = (Element) child;
                            String nodeName = ch.getFirstChild().getNodeValue();
                            String nodeAttr = ch.getAttribute("datatype");
                            if (nodeAttr == null || nodeAttr.length() == 0) nodeAttr = "String";
                            Element childNode = indexDoc.createElement(nodeName);					//添加index.xml/file/产生这个表的sql中的字段名
                            childNode.appendChild(indexDoc.createTextNode(nodeAttr));				//设置index.xml/file/产生这个表的sql中的字段名/数据类型
                            //取数据字典相关信息
                            if (ch.getAttributeNode("desctbl") != null && ch.getAttributeNode("descfid") != null
                                    && ch.getAttributeNode("getfid") != null) {
                                String desctbl = ch.getAttribute("desctbl");
                                String descfid = ch.getAttribute("descfid");
                                String getfid = ch.getAttribute("getfid");
                                childNode.setAttributeNode(indexDoc.createAttribute("desctbl"));
                                childNode.setAttribute("desctbl", desctbl);
                                childNode.setAttributeNode(indexDoc.createAttribute("descfid"));
                                childNode.setAttribute("descfid", descfid);
                                childNode.setAttributeNode(indexDoc.createAttribute("getfid"));
                                childNode.setAttribute("getfid", getfid);
                            }
                            indexFile.appendChild(childNode);
                        }
                    }
                    indexRoot.appendChild(indexFile);
                }
                indexDoc.appendChild(indexRoot);
                DOMSource source = new DOMSource(indexDoc);
                // indexXmlFile lies inside reportOut, so the index is encrypted and compressed
                // with the data files.
                FileOutputStream indexOut = new FileOutputStream(indexXmlFile);
                try {
                StreamResult sr = new StreamResult(indexOut);
                TransformerFactory transFactory = TransformerFactory.newInstance();
                Transformer transformer = transFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "GB2312");
                transformer.transform(source, sr);
                } finally {
                    indexOut.close();
                }
            } catch (ParserConfigurationException pce) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                LOG.debug("创建xml解析器失败");
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
            } catch (SAXException e) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                LOG.debug("获取xml解析器失败");
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
            } catch (IOException e) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                LOG.debug(e.getMessage());
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
            } catch (TransformerConfigurationException e) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
            } catch (TransformerException e) {
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>生成上报文件失败,请重试</msg>");
            }

            //加密压缩类的初始化

            DesUtil du = new DesUtil("DES_KEY_PLACEHOLDER");//密钥
            // Encryption reads the whole output directory, data files, copied attachments,
            // templates and index, and writes into the zip directory using the ".des" suffix.
            try {
                du.encrypt(new File(outputFilePath),
                        new File(zipFilePath), ".des");
            } catch (IOException e2) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>文件加密失败,请重试</msg>");
            }
            VhZipFile zu = new VhZipFile();
            try {
                // Compresses the zip directory using the request's file_name.
                zu.compress(zipFilePath, "d:", file_name, zipFilePath);
            } catch (IOException e1) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>文件压缩失败,请重试</msg>");
            }
            //删除
            deleteFile(new File(zipFilePath));
            // Both working directories are removed before the database step, so the dbExec error
            // reply has nothing left to clean.
            deleteFile(new File(outputFilePath)); //删除结果集文件
            //更新数据库，生成记录
            try {
                // Either SQL string may be null when no matching entry was configured; dbExec
                // skips a null or empty statement.
                dbExec(updateSqlStr, insertSqlStr, tableNames, vt1);
            } catch (Exception e3) {
                //删除以前的上报文件
                deleteFile(new File(zipFilePath));
                deleteFile(new File(outputFilePath)); //删除以前的结果集文件
                return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                        "<record><total/></record>" +
                        "<activeHead/><thead/><tbody></tbody></root>")
                        .replaceAll("<msg/>", "<msg>数据更新失败,请重试</msg>");
            }
        }
        }
        // Reached only when every step above completed, all still inside the class lock.
        return ("<?xml version='1.0' encoding='GBK'?><root><msg/><error/>" +
                "<record><total/></record>" +
                "<activeHead/><thead/><tbody></tbody></root>")
                .replaceAll("<msg/>", "<msg>操作成功</msg>");
    }

    /**
     * @param updateSql  更新年初预算到上报文件登记表
     * @param insertSql  预算控制成本录入到上报文件登记表
     * @param para       tableNames
     * @param vt         sql参数
     */
    public void dbExec(String updateSql, String insertSql, StringBuffer[] para, Vector vt)
            throws IllegalArgumentException, IllegalStateException, SQLException {
        // Takes its own connection rather than reusing the one from execute's loop; the finally
        // block releases it on every path.
        Connection conn = ConnectionPool.get();
        SQLFetcher sqlf;
        try {
            if (conn == null) {
                LOG.debug("获取连接失败");
                throw new IllegalStateException("获取连接失败");
            }
            if ((updateSql != null) && (updateSql.length() != 0)) {
                sqlf = new SQLFetcher(conn);
                LOG.debug(updateSql);
                LOG.debug(vt);
                // The update runs with the request values only, before the descriptions are
                // appended to vt.
                sqlf.init(updateSql, vt);
                conn.commit();
            }
            if ((insertSql != null) && (insertSql.length() != 0)) {
                // Descriptions are joined with " ,": ["A(3)", "B(0)"] becomes "A(3) ,B(0)". The
                // result is appended to vt as one extra bind value, so the insert SQL takes one
                // more parameter than the request supplied, and the caller's vector is changed.
                StringBuffer paras = new StringBuffer(); //将tableNames参数添加到sql参数中
                StringBuffer comma = new StringBuffer(" ,");
                int count = para.length;
                for (int i = 0; i < count; i++) {
                    paras.append(para[i]);
                    if (i == (count - 1)) break;
                    paras.append(comma);
                }
                String sqlPara = paras.toString();
                vt.addElement(sqlPara);
                sqlf = new SQLFetcher(conn);
                LOG.debug(insertSql);
                LOG.debug(vt);
                sqlf.init(insertSql, vt);
                conn.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLException) throw (SQLException) e;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException(e.toString());
        } finally {
            ConnectionPool.release(conn);
        }
    }

    //组合document
    //data[i][j]中，j为field列数，i为record所在的record组
    //name[array]为字段名，根据data[i][j]的j对应
    //doc为原doc
    public Document assemble(String[] names, String[][] data, Document doc, String cont, String isexec) {
        // Column j of every row takes names[j] as its element name, so names needs at least as
        // many entries as the widest row. Example: row ["a","b","c"] with isexec "true" and cont
        // "X" gives an r element holding a, b and X.
        if (doc == null) return doc;
        Document newDoc = doc;
        Element newRoot = newDoc.createElement("root");
        for (int i = 0; i < data.length; i++) {
            Element rowElement = newDoc.createElement("r");
            for (int j = 0; j < data[i].length; j++) {
                String dataName = names[j];
                String dataText = data[i][j];
                if ((isexec != null) && (isexec.equals(TRUE_STRING)) && (j == data[i].length - 1)) {
                    dataText = cont;
                }
                Element dataElement = newDoc.createElement(dataName);
                dataElement.appendChild(newDoc.createTextNode(dataText));
                rowElement.appendChild(dataElement);
            }
            newRoot.appendChild(rowElement);
        }
        // DOM allows one document element, so the given doc must still be empty.
        newDoc.appendChild(newRoot);
        return newDoc;
    }

    //组合document
    //data[i][j]中，j为field列数，i为record所在的record组
    //name[array]为字段名，根据data[i][j]的j对应
    //doc为原doc
    public Document assemble(Document confDoc, String field, String[][] data, Document doc, String cont, String isexec) {
        // Returns doc untouched, with no root added, when there is no config element whose name
        // attribute equals field; the caller then writes that rootless document.
        if (doc == null) return doc;
        Node confDocNode = getElementByName(confDoc, field);
        if (confDocNode == null) return doc;
        // Two passes: the first counts element children to size the array, the second fills it
        // with each child's first child value, normally its text.
        int count = 0;
        for (Node child = confDocNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                count++;
            }
        }
        String[] names = new String[count];
        count = 0;
        for (Node child = confDocNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element ch = (Element) child;
                names[count++] = ch.getFirstChild().getNodeValue();
            }
        }
        Document newDoc = doc;
        Element newRoot = newDoc.createElement("root");
        // A null result still yields an empty root, so a query with no rows produces a file with
        // zero r elements.
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                Element rowElement = newDoc.createElement("r");
                for (int j = 0; j < data[i].length; j++) {
                    String dataName = names[j];
                    String dataText = data[i][j];
                    if ((isexec != null) && (isexec.equals(TRUE_STRING)) && (j == data[i].length - 1)) {
                        dataText = cont;
                    }
                    Element dataElement = newDoc.createElement(dataName);
                    dataElement.appendChild(newDoc.createTextNode(dataText));
                    rowElement.appendChild(dataElement);
                }
                newRoot.appendChild(rowElement);
            }
        }
        newDoc.appendChild(newRoot);
        return newDoc;
    }

    //上传文件拷贝
    public void outputFile(String fromPath, String toPath, String[] result) {
        // Nothing to copy when no names were given; the target directory is not created either.
        if ((result == null) || (result.length == 0)) return;
        File f = new File(fromPath);
        outputFile(f, toPath, result);
    }

    //上传文件拷贝
    public void outputFile(File f, String toPath, String[] result) {
        // Walks the source tree and copies each plain file whose name equals one of the given
        // names into the matching relative folder under toPath, e.g. upload/a/x.pdf with ["x.pdf"]
        // becomes toPath/a/x.pdf.
        if ((result == null) || (result.length == 0)) return;
        if (f == null)
            return;
        File toFile = new File(toPath);
        File[] fs = f.listFiles();
        String[] rs = result;

        int fSize = 1024;
        byte[] data = new byte[fSize];

        try {
            for (int i = 0; i < fs.length; i++) {
                // Entries whose names end with "CVS" fall into the matching branch, so such
                // folders are never descended into.
                if (!fs[i].isDirectory() || fs[i].getName().endsWith("CVS")) {
                    for (int j = 0; j < rs.length; j++) {
                        if (fs[i].getName().equals(rs[j])) {

                            // The target folder is created only when a file is actually copied, so
                            // empty branches leave no folders behind.
                            if (!toFile.exists())
                                toFile.mkdirs();
                            FileInputStream fis = new FileInputStream(fs[i]);
                            // FileOutputStream replaces any existing file of the same name at the
                            // target.
                            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(toPath + "/" + fs[i].getName()), fSize);

                            int Count = 0;
                            while ((Count = fis.read(data, 0, fSize)) != -1) {
                                bos.write(data, 0, Count);
                            }
                            bos.flush();
                            bos.close();
                            fis.close();
                            // Stops at the first matching name, so a duplicate in the list copies
                            // the file only once.
                            break;
                        }
                    }
                } else {
                    outputFile(fs[i], toPath + "/" + fs[i].getName(), rs);
                }
            }
        } catch (FileNotFoundException fee) {
            fee.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //上传文件拷贝
    public void outputFile(File f, String toPath, String[][] result) {
        if ((result == null) || (result.length == 0)) return;
        // Column 0 of each result row is taken as the file name to match.
        int len = result.length;
        String[] rs = new String[len];
        for (int i = 0; i < len; i++)
            rs[i] = result[i][0];
        outputFile(f, toPath, rs);
    }

    //上传文件拷贝
    public void outputFile(String fromPath, String toPath, String[][] result) {
        if ((result == null) || (result.length == 0)) return;
        // Same first-column extraction as the File overload, then delegates by path.
        int len = result.length;
        String[] rs = new String[len];
        for (int i = 0; i < len; i++)
            rs[i] = result[i][0];
        outputFile(fromPath, toPath, rs);
    }

    //电子模版拷贝
    public void cllOutputFile(String fromPath, String toPath, String[][] result, String acct_year) {
        // Column 0 of each row names a template; matching is done in the File overload.
        if ((result == null) || (result.length == 0)) return;
        int len = result.length;
        String[] rs = new String[len];
        for (int i = 0; i < len; i++)
            rs[i] = result[i][0];
        cllOutputFile(new File(fromPath), toPath, rs, acct_year);
    }

    //电子模版拷贝
    public void cllOutputFile(File f, String toPath, String[] result, String acct_year) {
        if ((result == null) || (result.length == 0)) return;
        if (f == null)
            return;
        // A missing template folder is created, so a company or year without templates simply
        // copies nothing.
        if (!f.exists())
            f.mkdirs();
        File toFile = new File(toPath);
        File[] fs = f.listFiles();
        String[] rs = result;

        int fSize = 1024;
        byte[] data = new byte[fSize];

        try {
            for (int i = 0; i < fs.length; i++) {
                if (!fs[i].isDirectory() || fs[i].getName().endsWith("CVS")) {
                    for (int j = 0; j < rs.length; j++) {
                        // Template names are built from the year and the row value: year Y and
                        // name T1 give Y_T1.cll, compared with the trimmed file name.
                        String cllFileName = acct_year + "_" + rs[j] + ".cll";
                        if (fs[i].getName().trim().equals(cllFileName)) {

                            if (!toFile.exists())
                                toFile.mkdirs();
                            FileInputStream fis = new FileInputStream(fs[i]);
                            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(toPath + "/" + fs[i].getName()), fSize);

                            int Count = 0;
                            while ((Count = fis.read(data, 0, fSize)) != -1) {
                                bos.write(data, 0, Count);
                            }
                            bos.flush();
                            bos.close();
                            fis.close();
                            break;
                        }
                    }
                } else {
                    // Subfolders are searched recursively with the same names and year, keeping
                    // their relative paths under toPath.
                    cllOutputFile(fs[i], toPath + "/" + fs[i].getName(), rs, acct_year);
                }
            }
        } catch (FileNotFoundException fee) {
            fee.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //上报文件拷贝
    public static void docOutput(String[][] rs, String fromPath, String toPath) {
        // Copies the file named in the last column of each row from fromPath to toPath, flat and
        // without creating toPath; an empty array throws IllegalStateException.
        if ((rs.length != 0) && (rs != null)) {
            int fSize = 1024;
            byte[] data = new byte[fSize];
            try {
                for (int i = 0; i < rs.length; i++) {
                    int j = rs[i].length - 1;
                    String fName = rs[i][j];
                    // The first file that cannot be opened or copied stops the whole loop, and the
                    // error is only printed.
                    FileInputStream fis = new FileInputStream(fromPath + "/" + fName);
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(toPath + "/" + fName), fSize);
                    int Count = 0;
                    while ((Count = fis.read(data, 0, fSize)) != -1) {
                        bos.write(data, 0, Count);
                    }
                    bos.flush();
                    bos.close();
                    fis.close();
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            throw new IllegalStateException("rs数组不存在");
        }
    }

    //删除文件
    public void deleteFile(File delFile) {
        File f = delFile;
        // A plain file or a path that does not exist is handled here; delete's result is ignored.
        if (!f.isDirectory()) {
            f.delete();
            return;
        } else {
            File[] fs = f.listFiles();
            if ((fs == null) || (fs.length == 0))
                f.delete();
            else {
                // Children go first because File.delete removes only empty directories; the
                // recursion empties the tree bottom-up.
                for (int i = 0; i < fs.length; i++) {
                    deleteFile(fs[i]);
                }
                f.delete();
            }
        }
    }

    //根据后缀删除文件
    public void deleteFile(File delFile, String fix) {
        File f = delFile;
        // Only files whose names end with fix are removed; other files stay untouched.
        if (f.isFile()) {
            if (f.getName().endsWith(fix)) {
                f.delete();
                return;
            }
        } else {
            File[] fs = f.listFiles();
            if ((fs == null) || (fs.length == 0))
                f.delete();
            else {
                for (int i = 0; i < fs.length; i++) {
                    deleteFile(fs[i], fix);
                }
                // After recursion the directory is deleted only if it ended up empty, so folders
                // still holding non-matching files remain.
                f.delete();
            }
        }
    }

    //根据Name找到Node
    public Node getElementByName(Document doc, String name) {
        // Search starts at the document element, so the document node itself is never matched.
        Element root = doc.getDocumentElement();
        return getElementByName(root, name);
    }

    //根据Name找到Node
    public Node getElementByName(Node node, String name) {
        Node chNode = null;
        // Depth-first pre-order search: a node is checked before its children and the first
        // element whose name attribute equals name is returned, or null when none exists.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attrNodeList = node.getAttributes();
            for (int i = 0; i < attrNodeList.getLength(); i++) {
                if (attrNodeList.item(i).getNodeName().equals("name") &&
                        attrNodeList.item(i).getNodeValue().equals(name))
                    return node;
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            chNode = getElementByName(child, name);
            // Stops at the first match among the children, so an earlier sibling subtree wins over
            // a later one.
            if (chNode != null) break;
        }
        return chNode;

    }

    /**
     * Close failures are only logged, so they never replace the reply the caller is building.
     */
    private static void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LOG.debug(e.getMessage());
            }
        }
    }

    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Canonical paths resolve ".." and links; the appended separator keeps /x/out from
            // accepting /x/output while still accepting base itself.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the base.
            return false;
        }
    }

    /**
     * 取得应用程序的路径
     */
    private String getAppRootPath() {
        // 取得WWWROOT路径
        String appRootPath = ActionServlet.getWebInfPath(); // 真实路径
        // 解码路径中的中文
        try {
            // The web-inf path may be URL-encoded, so it is decoded as GBK; if the charset is
            // refused the undecoded path is returned.
            appRootPath = URLDecoder.decode(appRootPath, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return appRootPath;
    }
}
