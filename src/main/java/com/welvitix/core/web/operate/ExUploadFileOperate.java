/*
 * Saves each uploaded file of a multipart request into a per-unit inbox folder and answers with
 * XML that lists the saved names. handleRequest asks the subclass for the unit code and name and
 * reads the inbox setting from the file source properties. It then resolves the folder under the
 * web root, parses the upload and writes each file part there.
 */
package com.welvitix.core.web.operate;

import com.welvitix.core.utils.XmlUtils;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.AbstractOperate;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * Exchange upload: saves the files of a multipart upload into the inbox folder of the unit that
 * sent them, web root + setting CONF_INBOX_DIR_KEY + "/" + unit code. Subclasses say which unit
 * (code and name) sent the upload.
 */
public abstract class ExUploadFileOperate extends AbstractOperate {

    public static final String CONF_INBOX_DIR_KEY = "ex.inbox.dir";

    static Logger _logger = Logger.getLogger(ExUploadFileOperate.class);

    /**
     * @return the sending unit's code and name
     */
    protected abstract String[] getCompCodeAndName(ABCService service, OperateParameter parameter);

    public ModelAndView handleRequest(ABCService service, OperateParameter parameter) throws OperateException {
        String[] comp = getCompCodeAndName(service, parameter);
        String inbox = service.getVhFileSource().getProperties().getProperty(CONF_INBOX_DIR_KEY);
        HttpServletRequest request = parameter.getHttpRequest();
        // The folder is the real path of the inbox setting, with the unit code (comp[0]) as its
        // child; for example, inbox "ex/in" and code "A01" give <webroot>/ex/in/A01.
        File dir = new File(request.getSession().getServletContext().getRealPath("/" + inbox), comp[0]);
        StringBuffer saved = new StringBuffer();
        try {
            List items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            for (Iterator it = items.iterator(); it.hasNext();) {
                FileItem item = (FileItem) it.next();
                // Form fields and parts without a file name get an empty name and are skipped;
                // getName strips any client-side directory, so "C:\d\a.txt" is saved as "a.txt".
                String name = item.isFormField() ? "" : FilenameUtils.getName(item.getName());
                if (name.length() == 0) continue;
                // The folder is created only when a file is about to be saved, so an upload with
                // no file parts leaves no folder behind.
                dir.mkdirs();
                item.write(new File(dir, name));
                // Saved names are joined by commas, for example "a.txt,b.txt".
                saved.append(saved.length() == 0 ? "" : ",").append(name);
            }
        } catch (Exception e) {
            // Any failure in parsing or writing ends the loop, and files already written stay in
            // the folder.
            throw new OperateException("上传文件失败: " + e.getLocalizedMessage(), e);
        }
        _logger.info("Inbox " + dir + ": " + saved + " from " + comp[1] + "(" + comp[0] + ")");
        service.writeResultToResponse(parameter.getHttpResponse(),
                "<?xml version='1.0' encoding='GBK'?><root><msg>" + XmlUtils.xmlEscape(saved.toString())
                        + "</msg><error/></root>", "text/xml");
        return null;
    }
}
