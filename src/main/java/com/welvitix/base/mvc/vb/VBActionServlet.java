/*
 * Front servlet that sets itself up from the Spring web application context and then forwards
 * every request to a single VBAction instance. init does the following in order: refreshes the
 * sqlDefineStore bean and registers it with ActionServlet, takes the abcService bean, records the
 * context root path, configures log4j, and runs any SQL scripts found under the configured init
 * folder. service first calls Preference.checkDog. It then either runs the action and writes its
 * XML, optionally converted through an XSL path, or passes a ServiceOperate action to
 * TableCtnAction. Failures go back to the client as a GBK XML error document.
 */
package com.welvitix.base.mvc.vb;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.mvc.control.TableCtnAction;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SqlDefineStore;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.XMLConvert;
import com.welvitix.core.web.ABCServiceController;
import com.welvitix.core.web.ServiceOperate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class VBActionServlet extends HttpServlet {

    /**
     * Real path of the context root with a trailing separator, set in init. Because it is static,
     * getWebInfPath returns it to any caller once an instance has initialised.
     */
    private static String webInfPath;
    private String encoding;
    protected HashMap permConfigs;
    protected HashMap globalConfigs;
    protected Action action;
    private static Logger log;

    public SqlDefineStore getSqlDefineStore() {
        return ActionServlet.getSqlDefineStore();
    }

    /**
     * Both overloads return the store that init registered with ActionServlet; the context
     * argument is not consulted.
     */
    public SqlDefineStore getSqlDefineStore(ServletContext servletContext) {
        return ActionServlet.getSqlDefineStore();
    }
    public static String getWebInfPath() {
        return webInfPath;
    }

    /**
     * Returns null unless service has already stored the response on this request, which it does
     * only for actions that are not ServiceOperate.
     */
    public static HttpServletResponse getResponse(HttpServletRequest request) {
        return (HttpServletResponse) request.getAttribute("__response");
    }

    public static ServletContext getServletContext(HttpServletRequest request) {
        return (ServletContext) request.getAttribute("__servletContext");
    }

    ABCServiceController abcService = null;
    
    public VBActionServlet() {
        permConfigs = new HashMap();
        globalConfigs = new HashMap();
        action = null;
    }

    public void init() {
        try {
            
            SqlDefineStore _sqlDefineStore = (SqlDefineStore) WebApplicationContextUtils
                    .getWebApplicationContext(getServletContext()).getBean(
                            "sqlDefineStore");
            _sqlDefineStore.refresh();
            ActionServlet.set_sqlDefineStore(_sqlDefineStore);
            abcService = (ABCServiceController) WebApplicationContextUtils
                    .getWebApplicationContext(getServletContext()).getBean(
                            "abcService");
            Object instance = null;
            // action is always a VBAction here, so the ServiceOperate branch in service is taken
            // only if VBAction implements that interface.
            action = new VBAction();
            webInfPath = getServletContext().getRealPath("/");
            // Guarantees the trailing separator, because the log4j path and db-init-dir are
            // appended to this value directly.
            if (!webInfPath.endsWith(File.separator)) webInfPath += File.separator;
            encoding = getServletConfig().getInitParameter("encoding");
            if (encoding == null)
                encoding = "GBK";
            String file = getInitParameter("log4j-init-file");
            if (file == null)
                file = "WEB-INF/conf/log4j.lcf";
            // The log4j file path, by default WEB-INF/conf/log4j.lcf, is resolved against the
            // context root.
            PropertyConfigurator.configure(webInfPath + file);
            // Scripts run only after the store and logging are ready. Any exception escaping this
            // or the earlier steps ends init by being rethrown as SysException.
            updateDB();
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("系统未设置成功", ex);
            throw new SysException("系统未设置成功", ex);
        }
    }

    /**
     * 处理 .vb 请求
     *
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws IOException
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // 加密狗验证
            Preference.checkDog(request);
            if (!(action instanceof ServiceOperate)) {
                // These attributes let code reached from the action fetch the response and context
                // through the static getters.
                request.setAttribute("__response", response);
                request.setAttribute("__servletContext", getServletContext());
                String xmlReturn = action.execute(request);
                String scValue = (String) request
                        .getAttribute("serverConvert");
                String xpValue = (String) request.getAttribute("xslPath");
                // XSL conversion happens only when both attributes are set and serverConvert
                // equals "true", ignoring case and surrounding spaces. Otherwise the raw XML goes
                // to TableCtnAction.
                if ((scValue != null) && (xpValue != null)
                        && scValue.trim().equalsIgnoreCase("true")) {
                    XMLConvert xmlConvert = XMLConvert.getInstance();
                    String htmlReturn = xmlConvert.convert(xmlReturn, xpValue);
                    output(htmlReturn, response);
                } else {
                    TableCtnAction.proxyActionOutput(request, response,
                            xmlReturn);
                }
            } else {
                TableCtnAction.proxyServiceOperate(abcService, request,
                        response, (ServiceOperate) action);
            }
        } catch (Exception ex) {
            log.error("Service error:", ex);
            ex.printStackTrace();
            // A failure in any branch reaches the client as an XML document with the exception
            // message inside an error element.
            output(
                    "<?xml version='1.0' encoding='GBK'?><root><error>"
                            + ex.getMessage() + "</error></root>", response);
        }
    }

    public void destroy() {
        if (log.isDebugEnabled())
            log.debug("finalizing");
        webInfPath = null;
        encoding = null;
        permConfigs = null;
        action = null;
    }

    /**
     * The value "self_output" means the action has already written the response, so nothing is
     * sent. The content type is chosen by substring, so any text containing "html" goes out as
     * text/html. The writer is closed after one println.
     */
    void output(String s, HttpServletResponse response) throws IOException {
        if (s.equalsIgnoreCase("self_output"))
            return;
        if (s.indexOf("html") != -1)
            response.setContentType("text/html; charset=GBK");
        else
            response.setContentType("text/xml; charset=GBK");

        PrintWriter out = response.getWriter();
        out.println(s);
        out.close();
    }

    static {
        // The logger is named after ActionServlet, so this servlet's messages appear under that
        // category.
        log = Logger.getLogger(ActionServlet.class);
    }
    /**
     * Runs every .sql file below webInfPath plus the db-init-dir parameter, and does nothing if
     * that parameter is missing or empty. Executed files and emptied folders are deleted unless
     * db-init-dir-del is set to something other than "true"; a missing value also means delete.
     */
    protected void updateDB() {
        String dir = getInitParameter("db-init-dir");
        String del = getInitParameter("db-init-dir-del");
        if (dir == null || dir.length() < 1)
            return;

        boolean autoDelete = false;
        if (del == null || del.equals("true"))
            autoDelete = true;
        dir = VBActionServlet.webInfPath + dir;

        // One connection and one statement are shared by every script in the tree and released
        // after the walk.
        Connection conn = ConnectionPool.get();
        Statement state = null;
        try {
            state = conn.createStatement();
        } catch (SQLException e) {
            System.out.println(e.toString());
        }
        updateDBExecDir(conn, state, dir, autoDelete);
        try {
            state.close();
        } catch (Exception e1) {
            log.error(e1.toString());
        }
        ConnectionPool.release(conn);
    }

    /**
     * Reads the whole file into one string and runs it with a single execute call, committing on
     * success. On failure it rolls back and throws SysException naming the file.
     */
    private void updateDBExecFile(Connection conn, Statement state, File file) {
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        StringBuffer sqlBuf = null;
        String line;

        System.out.println("Execute DB SQL : " + file.getName());
        try {
            fileReader = new FileReader(file);
            sqlBuf = new StringBuffer();
            bufReader = new BufferedReader(fileReader);

            while ((line = bufReader.readLine()) != null) {

                // Each line is preceded by a line-break pair, so the file's lines stay separated
                // in the text sent to the driver.
                sqlBuf.append("\n\r");
                sqlBuf.append(line);
            }
            fileReader.close();
            bufReader.close();
            if (sqlBuf.toString().length() > 0)
                state.execute(sqlBuf.toString());

            bufReader.close();
            fileReader.close();
        } catch (Exception e) {
            log.error("Execute DB SQL failed : " + file.getName(), e);
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw new SysException("Execute DB SQL failed : " + file.getName(), e);
        }
        try {
            conn.commit();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    private void updateDBExecDir(Connection conn, Statement state, String dir,
            boolean autoDelete) {
        File f = new File(dir);
        if (!(f.exists() && f.isDirectory()))
            return;
        // Children are processed in listFiles order, and each subfolder is walked recursively
        // before the next entry.
        if (f.listFiles().length != 0) {
            File[] delFile = f.listFiles();
            int i = f.listFiles().length;
            for (int j = 0; j < i; j++) {
                if (delFile[j].isDirectory())
                    updateDBExecDir(conn, state, delFile[j].getAbsolutePath(),
                            autoDelete);
                else {
                    String fileName = delFile[j].getName();
                    // Only names longer than four characters that end in .sql, in any letter case,
                    // are executed; a file named just ".sql" is skipped.
                    if (fileName.length() > 4
                            && fileName.substring(fileName.length() - 4)
                                    .equalsIgnoreCase(".sql"))
                        try {
                            updateDBExecFile(conn, state, delFile[j]);
                        } catch (SysException e) {
                            // A failing script is logged and left on disk, since continue skips
                            // its deletion, and the walk goes on with the next file.
                            continue;
                        }

                    // With autoDelete, files that are not scripts are removed too.
                    if (autoDelete)
                        delFile[j].delete();
                }
            }
        }
        // File.delete fails on a non-empty directory, so a folder that still holds a failed script
        // or an undeletable file remains.
        if (autoDelete)
            f.delete();
    }

}
