/*
 * Handles one report-generation request. The raw XML body is read into strXML, parsed into a
 * ReportGenParameter and checked, then copied into the basic info and cltBaseInfo, which is passed
 * to reportUploadMgr.uploadReport. The result is recorded in rpt_upload_jsp before an XML reply is
 * built. execute must read the body before getCreateReportParams runs, because the parser reads
 * the strXML field rather than the request. Any exception along this path, or a failed record
 * insert, ends in the fixed ERROR_GEN reply.
 */
package com.welvitix.uploadreport.client.servlet;

import com.welvitix.uploadreport.manager.upload.ReportUploadMgr;
import com.welvitix.uploadreport.client.sysbaseinfo.CltReportBasicInfoClient;
import com.welvitix.uploadreport.common.model.CommonBasicInfo;
import com.welvitix.uploadreport.common.model.ReportUploadInfo;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportServlet extends Action {
    /**
     * Per-instance buffer that passes the request body from execute to getCreateReportParams; each
     * call replaces it, so it holds only the latest body read by this instance.
     */
    private StringBuffer strXML;
    private static Logger LOG = Logger.getLogger(BaseVO.class);
    private static final String WEB_ROOT_PATH = ActionServlet.getWebInfPath();
    /**
     * The paths end in a separator, so later file names can be appended directly.
     */
    private static final String REPORT_GEN_PATH = ActionServlet
            .getWebInfPath()
            + "reportgenpath" + File.separator;
    private static final String REPORT_GEN_ZIP = ActionServlet.getWebInfPath()
            + "zipgenpath" + File.separator;
    private static final String REPORT_NEED_ZIP = ActionServlet
            .getWebInfPath()
            + "reportneedzip" + File.separator;
    /**
     * Same folder name as REPORT_GEN_ZIP but without the base path, used as a path segment in the
     * msgUrl of the reply.
     */
    private static final String DOWN_ZIP_PATH = "zipgenpath";
    /**
     * Fixed GBK-declared reply returned whenever parsing, checking, generation or recording fails.
     */
    private static final String ERROR_GEN = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><msg><error>创建上报文件时出错！</error></msg></root>";
    private ReportUploadMgr reportUploadMgr = new ReportUploadMgr();
    private CltReportBasicInfoClient cltBaseInfo = new CltReportBasicInfoClient();

    public ReportServlet() {

    }


    /**
     * 根据request的输入流，组织xml。
     * 根据xml生成上报文件zip
     * @param request
     * @return
     */
    public String execute(HttpServletRequest request) {
        try {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int size = in.read(bytes);
            // read returns -1 at end of stream; the loop also stops on a zero-length read, and the
            // collected bytes are decoded as UTF-8.
            while (size > 0) {
                out.write(bytes, 0, size);
                size = in.read(bytes);
            }
            strXML = new StringBuffer(500);
            strXML.append(out.toString("UTF-8"));
        } catch (Exception e) {
            LOG.error("Create BaseVO instance failed：", e);
        }
        try {
            initGenPath();
            ReportGenParameter reportGenParams = getCreateReportParams(request);
            return CreateReport(reportGenParams);
        } catch (Exception e) {
            LOG.error("Create reportfile failed：", e);
            return ERROR_GEN;
        }
    }

    /**
     * 解析xml将参数取到ReportGenParameter中.
     * @param request
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private ReportGenParameter getCreateReportParams(HttpServletRequest request) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //禁止DOCTYPE声明，防止外部实体注入
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(strXML
                .toString())));
        HttpSession session = request.getSession();
        //取得相应xml届面节点值
        String strRequestKey = "";
        String start_date = "";
        String isUpLoad = "";
        // Null when the session has no user_id, in which case checkReportGenParams rejects the
        // request.
        String ReportPerson = (String) session.getAttribute("user_id"); //得到session的user_id
        // Each of these tags must exist with a text child: a missing tag makes item(0) null, the
        // chained call throws, and execute turns that into ERROR_GEN.
        isUpLoad = doc.getElementsByTagName("isUpLoad").item(0)
                .getFirstChild().getNodeValue();
        start_date = doc.getElementsByTagName("start_date").item(0)
                .getFirstChild().getNodeValue();
        // start_date is read as yyyy-MM-dd style text: characters 0 to 3 become the year and
        // characters 5 and 6 the month. A value shorter than seven characters throws
        // StringIndexOutOfBoundsException.
        String syear = start_date.substring(0, 4);
        String smonth = start_date.substring(5, 7);
        String sCopy = doc.getElementsByTagName("copy_code").item(0)
                .getFirstChild().getNodeValue();
        String sComp = doc.getElementsByTagName("comp_code").item(0)
                .getFirstChild().getNodeValue();
        String jdorgcode = doc.getElementsByTagName("org_code").item(0)
            .getFirstChild().getNodeValue();
        String reportTypeCode = doc.getElementsByTagName("report_type_code").item(0)
                .getFirstChild().getNodeValue();
        //取得xml中所有的code，并拼成一个用逗号分隔的字符串。
        NodeList nl = doc.getElementsByTagName("r");
        String st = "";
        // The count comes from the r elements but values are read from the code elements at the
        // same index, so there must be at least as many code elements as r elements; for codes A
        // and B the loop builds ",A,B".
        for (int i = 0; i < nl.getLength(); ++i) {
            st += ',' + doc.getElementsByTagName("code").item(i)
                    .getFirstChild().getNodeValue();
        }
        // Drops the leading comma, giving "A,B". With no r elements st is empty and substring(1,
        // 0) throws, so an empty key never reaches checkReportGenParams from here.
        strRequestKey = st.substring(1, st.length());
        //将参数封装在ReportGenParameter中生成上报文件
        ReportGenParameter reportGenparams = new ReportGenParameter(strRequestKey, ReportPerson, syear,
                smonth, isUpLoad, sCopy, sComp, jdorgcode, reportTypeCode);
        return reportGenparams;
    }


    /**
     * 初始化路径。
     */
    private void initGenPath() {
        // Any exception is printed and swallowed, so generation continues with whatever paths
        // ReportCommonConst already holds.
        try {
            ReportCommonConst.setWEB_ROOT_PATH(WEB_ROOT_PATH);
            ReportCommonConst.setREPORT_GEN_PATH(REPORT_GEN_PATH);
            ReportCommonConst.setREPORT_GEN_ZIP(REPORT_GEN_ZIP);
            ReportCommonConst.setREPORT_NEED_ZIP(REPORT_NEED_ZIP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 生成上报文件zip
     * .
     * @param parameterObject
     * @return
     */
    private String CreateReport(ReportGenParameter parameterObject) {
        //参数检查。
        boolean paramsCheckOk = checkReportGenParams(parameterObject);
        if (!paramsCheckOk)
            return ERROR_GEN;
        try {
            // The settings below go to the object returned by getCommonBasicInfo and to
            // cltBaseInfo itself, and cltBaseInfo is what uploadReport receives.
            CommonBasicInfo basicInfo = cltBaseInfo.getCommonBasicInfo();
            //组织cltBaseInfo待用
            basicInfo.setKey(parameterObject.getStrRequestKey());
            basicInfo.setReportPerson(parameterObject.getReportPerson());
            basicInfo.setOrgCode(parameterObject.getJdorgcode());
            basicInfo.setReportUploadYear(parameterObject.getYear());
            basicInfo.setReportUploadMonth(parameterObject.getMonth());
            basicInfo.setStrCopy(parameterObject.getsCopy());
            basicInfo.setReportTime(Tools.getDateLongToString(System.currentTimeMillis()));
            basicInfo.setInstitutionCode(parameterObject.getJdorgcode());
            cltBaseInfo.setReportTypeCode(parameterObject.getReportTypeCode());
            // Only the exact value "1" turns MQ use on; any other isUpLoad value turns it off.
            cltBaseInfo.setUseMq("1".equals(parameterObject.getIsUpLoad()));
            //生成上报文件zip
            ReportUploadInfo info = reportUploadMgr.uploadReport(cltBaseInfo);
            // Must be set before rptUploadRecord, whose parameter binding writes this name into
            // ZipFileID; a null info throws here and ends in ERROR_GEN.
            parameterObject.setZipname(info.getStrReportZipName());
            //更新jsp表！上报记录
            boolean bRev = rptUploadRecord(parameterObject);
            return bRev ? createReturnXml(info) : ERROR_GEN;
        } catch (Exception e) {
            LOG.error("生成上报文件失败：" + e);
            return ERROR_GEN;
        }
    }


    /**
     * 检查参数是否完整与合法性.
     * @param parameterObject
     * @return
     */
    private boolean checkReportGenParams(ReportGenParameter parameterObject) {
        // Seven fields must be non-null and non-empty. jdorgcode and reportTypeCode are not
        // checked here, though a null reportTypeCode has already failed in the constructor.
        if (parameterObject.getStrRequestKey() == null || parameterObject.getStrRequestKey().equals(""))
            return false;
        else if (parameterObject.getReportPerson() == null || parameterObject.getReportPerson().equals(""))
            return false;
        else if (parameterObject.getYear() == null || parameterObject.getYear().equals(""))
            return false;
        else if (parameterObject.getMonth() == null || parameterObject.getMonth().equals(""))
            return false;
        else if (parameterObject.getIsUpLoad() == null || parameterObject.getIsUpLoad().equals(""))
            return false;
        else if (parameterObject.getsCopy() == null || parameterObject.getsCopy().equals(""))
            return false;
        else if (parameterObject.getsComp() == null || parameterObject.getsComp().equals(""))
            return false;
        else
            return true;
    }


    /**
     * 上报记录：删除同月份、同单位、同账套的旧记录后插入本次记录
     *
     * @throws SQLException
     */
    public boolean rptUploadRecord(ReportGenParameter parameterObject) throws SQLException {
        // Any exception, SQL or otherwise, is swallowed and reported as false, and the connection
        // is released to the pool in every case.
        Connection connection = null;
        PreparedStatement stmt = null;
        try{
            connection = ConnectionPool.get();
            String sql = getUploadRecordSql();
            LOG.info("Upload report Work Log SQL :" + sql);
            stmt = connection.prepareStatement(sql);
            setUploadRecordParams(stmt, parameterObject);
            stmt.execute();
            connection.commit();
            return true;
        }
        catch(Exception ex){
            return false;
        }
        finally{
            ConnectionPool.release(connection);
        }

    }

    private String getUploadRecordSql() {
        // T-SQL batch with eleven placeholders: 1 for the month check, 2 to 4 for deleting the old
        // record with the same month, comp_code and copy_code, and 5 to 11 for the insert. Style
        // 21 renders upload_month as yyyy-MM-dd text, which varchar(7) cuts to yyyy-MM.
        String ssql = "if exists(select 1 from rpt_upload_jsp where convert(varchar(7), upload_month, 21) = ?)" +
                "\nbegin\n" + "delete from rpt_upload_jsp where upload_month = ? and comp_code = ? and copy_code = ?" +
                "\nend\n";
        ssql += "insert into rpt_upload_jsp(comp_code,copy_code,rep_name,upload_date,upload_user,upload_month,ZipFileID,report_type)\n";
        // upload_date is filled from the database clock as yyyy-MM-dd hh:mi:ss text, so it has no
        // placeholder.
        ssql += "values(?,"
                + "?,"
                + "?,"
                + " convert(varchar(19), current_timestamp, 21),"
                + "?,"
                + "?,"
                + "?,"
                + "?)";
        return ssql;
    }

    /**
     * 按getUploadRecordSql中占位符的顺序设置参数.
     */
    private void setUploadRecordParams(PreparedStatement stmt, ReportGenParameter parameterObject) throws SQLException {
        String comp_code = parameterObject.getsComp();
        String copy_code = parameterObject.getsCopy();
        // Joins year and month with a dash, giving yyyy-MM text that matches the seven-character
        // prefix compared in the exists check.
        String upload_month = parameterObject.getYear() + '-' + parameterObject.getMonth();   //上报月份
        String zipFileID = parameterObject.getZipname();    //上报压缩包ZIP包名
        // Report name is the comp code, a fixed label, the month in parentheses and a second fixed
        // label.
        String rpt_name = comp_code + "社区"+ "(" + upload_month + ")" + "报表";//报表名称
        String user_code = parameterObject.getReportPerson();//当前登陆用户
        String report_type = parameterObject.getReportTypeCode();//报表类型

        // Positions follow the SQL: the month for the check, then month, comp and copy for the
        // delete, then the seven insert columns in their listed order.
        stmt.setString(1, upload_month);
        stmt.setString(2, upload_month);
        stmt.setString(3, comp_code);
        stmt.setString(4, copy_code);
        stmt.setString(5, comp_code);
        stmt.setString(6, copy_code);
        stmt.setString(7, rpt_name);
        stmt.setString(8, user_code);
        stmt.setString(9, upload_month);
        stmt.setString(10, zipFileID);
        stmt.setString(11, report_type);
    }


    /**
     * 获取根据上报信息组织待用的xml.
     * @param reportUploadInfo
     * @return
     */
    private String createReturnXml(ReportUploadInfo reportUploadInfo) {
        // CreateReport has already dereferenced the info before calling this, so the null branch
        // is not reached from there.
        if (reportUploadInfo == null)
            return null;
        StringBuffer strXml = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
        strXml.append("<reportState>");
        strXml.append(reportUploadInfo.getNGenXmlState());
        strXml.append("</reportState>");
        strXml.append("<zipState>");
        strXml.append(reportUploadInfo.getNGenZipState());
        strXml.append("</zipState>");
        strXml.append("<msgUrl>");
        // Builds a slash-led path from DOWN_ZIP_PATH and the message text, for example
        // /zipgenpath/ followed by getStrMsg().
        strXml.append("/" + DOWN_ZIP_PATH + "/" + reportUploadInfo.getStrMsg());
        strXml.append("</msgUrl>");
        strXml.append("</root>");
        return strXml.toString();
    }

}
