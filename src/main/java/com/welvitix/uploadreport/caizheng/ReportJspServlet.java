/*
 * Handles a report upload request. It reads the request body as UTF-8 XML and takes comp_code,
 * copy_code, year_month and report_type from it. It then restores the matching template from its
 * backup, has UploadJspMain.upload_jsp fill it and copies the result to a per-company file.
 * Finally it records the upload, zips that file and returns the XML reply from upload_jsp with its
 * placeholder URL replaced by the zip's download address. The reset, fill and copy run under one
 * static lock because the template files and DataBaseInfo.jsp_Source_File are shared by every
 * request. Any exception after the body is read produces a fixed error XML instead.
 */
package com.welvitix.uploadreport.caizheng;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.VhZipFile;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/*
 * 处理报表JSP上报请求，生成报表压缩文件的类
 */

public class ReportJspServlet extends Action
{
    /**
     * Body text of the request, set at the start of execute and parsed right after.
     */
    private StringBuffer strXML;

    private static Logger LOG = Logger.getLogger(ReportJspServlet.class);

    /**
     * Serialises the template reset, fill and copy across requests, since they all work on the
     * same template file and static path.
     */
    private static final Object TEMPLET_LOCK = new Object();

    public ReportJspServlet()
    {
    }

    @Override
    public String execute(HttpServletRequest request)
    {

        try
        {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;
            byte[] bytes = new byte[1024];
            // Appends chunks until read returns -1 at end of stream; a read that returns 0 also
            // ends the loop.
            for (size = in.read(bytes); size > 0; size = in.read(bytes))
            {
                out.write(bytes, 0, size);
            }
            strXML = new StringBuffer(500);
            strXML.append(out.toString("UTF-8"));
        } catch (Exception ex)
        {
            LOG.error("Create BaseVO instance failed：", ex);
        }
        String rts = null;
        UploadJspMain uptjsp;
        HttpSession session;
        String user_id;
        String root_path;
        String getTempletFile = "";
        String comp_code;
        String copy_code;
        String year_month;
        String report_type;
        String upload_month;
        String ZipFileID;
        String sFileName;
        String ZipFileName;

        try
        {
            uptjsp = new UploadJspMain();
            session = request.getSession();
            user_id = (String) session.getAttribute("user_id");
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // Makes the parser reject any DOCTYPE declaration, so no DTD or external entity in the
            // posted XML is processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(
                    strXML.toString())));
            // Each value is the text of the first element with that tag; a missing tag or an empty
            // element throws, which leads to the error reply.
            comp_code = doc.getElementsByTagName("comp_code").item(0)
                    .getFirstChild().getNodeValue();
            copy_code = doc.getElementsByTagName("copy_code").item(0)
                    .getFirstChild().getNodeValue();
            year_month = doc.getElementsByTagName("year_month").item(0)
                    .getFirstChild().getNodeValue();
            report_type = doc.getElementsByTagName("report_type").item(0)
                    .getFirstChild().getNodeValue();

            
            synchronized (TEMPLET_LOCK)
            {
            root_path = ActionServlet.getWebInfPath();
            // 用备份文件重置模板
            if (report_type.equals("01"))
            {
                getTempletFile = root_path + "Data/upload_jsp_templet/weisheng_rpt_templet.dbt";
                String filePathBak = root_path + "Data/upload_jsp_templet/weisheng_rpt_templetbak.dbt";
                // Deleting the template and copying the backup over it gives each upload an
                // unfilled template to write into.
                FileTools.deleteLocalFile(getTempletFile);
                FileTools.copyFile(filePathBak, root_path + "Data/upload_jsp_templet/weisheng_rpt_templet.dbt");
            } else if (report_type.equals("02"))
            {
                getTempletFile = root_path + "Data/upload_jsp_templet/shiye_rpt_templet.dbt";
                String filePathBak = root_path + "Data/upload_jsp_templet/shiye_rpt_templetbak.dbt";
                FileTools.deleteLocalFile(getTempletFile);
                FileTools.copyFile(filePathBak, root_path + "Data/upload_jsp_templet/shiye_rpt_templet.dbt");
            } else
            {
                LOG.debug("没有找到数据转换的模板！");
            }
            LOG.debug("报表模板文件路径：" + getTempletFile);

            // Keeps the first seven characters, so a yyyy-MM-dd value becomes yyyy-MM; a shorter
            // year_month throws StringIndexOutOfBoundsException.
            upload_month = year_month.substring(0, 7);
            // For example, comp_code A01 gives the ID A01(yyyy-MM), which names both the .dbt and
            // .zip files.
            ZipFileID = comp_code + "(" + upload_month + ")";
            // The ID is built from request data and joined into file paths, so a separator could
            // point the files outside Data/Jsp_rptZipFile.
            if (!isPlainFileName(ZipFileID))
            {
                throw new IllegalArgumentException("Invalid report file name: " + ZipFileID);
            }

            sFileName = root_path + "Data/Jsp_rptZipFile/" + ZipFileID + ".dbt";
            ZipFileName = root_path + "Data/Jsp_rptZipFile/" + ZipFileID + ".zip";

            // Stored in a static field that every request shares, which is why it is set inside
            // the lock.
            DataBaseInfo.jsp_Source_File = getTempletFile;
            LOG.debug("报表压缩文件路径：" + ZipFileName);

            rts = uptjsp.upload_jsp(comp_code, copy_code, year_month,report_type);
            LOG.debug("生成报表文件成功！");
            // The copy happens before the lock is released, so the next request's reset cannot
            // replace the filled template first.
            FileTools.copyFile(getTempletFile, sFileName);
            LOG.debug("拷贝模板报表文件成功！");
            }
            // Runs outside the lock; it reports failure by returning false, so the zip is built
            // either way.
            uptjsp.rptUploadJsp(comp_code, copy_code, upload_month, ZipFileID,comp_code + "社区(" + upload_month + ")报表", user_id,report_type);
            VhZipFile.zipNewFile(sFileName, ZipFileName);
            LOG.debug("压缩创建后的文件成功！");
            FileTools.deleteLocalFile(sFileName);
            LOG.debug("删除压缩后的文件成功！");
            // Base address taken from the request's scheme, Host header and context path.
            String strContextPath = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();

            strContextPath = strContextPath + "/Data/Jsp_rptZipFile/" + ZipFileID + ".zip";
            // 将返回结果中的占位地址替换为实际下载地址
            rts = rts.replaceAll("http://localhost", strContextPath);
            LOG.debug("报表下载URL：" + rts);
        } catch (Exception ex)
        {

            LOG.error("Create reportfile failed：", ex);
            rts = "<root><msg><error>创建上报文件时出错！</error></msg></root>";
        }
        return rts;

    }

    private static boolean isPlainFileName(String name)
    {
        // True only when the name contains no '/', no '\' and no platform separator character.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(java.io.File.separatorChar) < 0;
    }

    /*
     * Left-pads the number with zeros to the given width, e.g. 00023; returns null if it does not fit.
     */
    private static synchronized String getFormatTime(int time, int format)
    {
        StringBuffer numm = new StringBuffer();
        // The length counts a leading '-', so -5 at width 3 gives "0-5".
        int length = String.valueOf(time).length();
        if (format < length)
        {
            return null;
        }
        for (int i = 0; i < format - length; i++)
        {
            numm.append("0");
        }
        numm.append(time);
        return numm.toString().trim();
    }

}
