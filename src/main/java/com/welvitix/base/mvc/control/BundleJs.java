/*
 * Serves a JavaScript bundle by mapping the requested script URI to a manifest that lists other
 * script files, one per line, and streaming those files back-to-back as one response. Output is
 * kept in an in-memory map together with a second-precision timestamp, so later requests are
 * served from memory or answered with 304. Configuration read once in init can switch off both the
 * cache and the 304 path, so every request rebuilds the bundle from disk.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.core.config.VHFileSource;
import com.welvitix.core.dao.impl.proc.AbstractProcProcessor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class BundleJs extends HttpServlet {

    /**
     * When true, responses are neither cached nor answered with 304, and no Last-Modified header
     * is sent.
     */
    private boolean isInCall = false;
    /**
     * Holds two kinds of entries: the bundle bytes under the manifest path, and a Long timestamp
     * under that path plus "_last_modified".
     */
    private Map _bjs = Collections.synchronizedMap(new HashMap());    //全部js文件
    private static DateFormat format = new SimpleDateFormat("EEE dd MMM yyy HH:mm:ss zzz");
    private static final long serialVersionUID = 1L;

    public void init() throws ServletException {
        VHFileSource vhFileSource = (VHFileSource)WebApplicationContextUtils.getWebApplicationContext(getServletContext()).getBean("vhFileSource");
        String reCreate = vhFileSource.getProperties().getProperty(AbstractProcProcessor.CONF_RECREATE_PROC_KEY);
        if(AbstractProcProcessor.CONF_RECREATE_PROC_VALUE_CALL.equals(reCreate)){    //每次调用自动重新生成存储
            isInCall = true;
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Passing c=true empties the whole cache, for all bundles, before this request is handled.
        if("true".equals(req.getParameter("c"))){
            _bjs.clear();
        }

        resp.setContentType("text/javascript");
        String path = req.getRequestURI().substring(req.getContextPath().length());
        // Swaps the extension for the manifest's, e.g. "/app/js/main.js" with context "/app" gives
        // "/js/main.js", then "/js/main.vhjs".
        path = path.substring(0, path.lastIndexOf(".")) + ".vhjs";

        long lastModifiedFromBrowser = req.getDateHeader("If-Modified-Since");
        long lastModifiedFromServer = getLastModified(req);

        // 浏览器端的本地缓存时间和服务器端的最后更新时间相同
        if(!isInCall && lastModifiedFromBrowser != -1 && lastModifiedFromServer <= lastModifiedFromBrowser){
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        byte[] cached = (byte[])_bjs.get(path);
        if(!isInCall && cached != null){
            resp.getOutputStream().write(cached);
            return;
        }

        //用相对路径
        BufferedReader br = new BufferedReader(new FileReader(getServletContext().getRealPath(path)));

        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        String js = br.readLine();

        byte[] buf = new byte[1024];

        String fileBase = path;

        // Keeps the manifest's directory with its trailing slash, so an entry "a.js" in
        // "/js/main.vhjs" resolves to "/js/a.js".
        fileBase = fileBase.substring(0, fileBase.lastIndexOf("/")+1);

        while (js != null) {
            // Blank manifest lines are skipped.
            if(js.length() > 0){
                FileInputStream jsbr = new FileInputStream(getServletContext().getRealPath(fileBase + js));
                int len = jsbr.read(buf);
                // Each file is copied in 1024-byte chunks to the response, and also to the buffer
                // when caching.
                while(len > 0){
                    resp.getOutputStream().write(buf, 0, len);
                    if(!isInCall){
                        aos.write(buf, 0, len);
                    }
                    len = jsbr.read(buf);
                }
                jsbr.close();
            }
            js = br.readLine();
        }

        br.close();

        if(!isInCall){
            _bjs.put(path, aos.toByteArray());

            // Truncated to whole seconds because HTTP dates carry no milliseconds, e.g.
            // 1700000123456 becomes 1700000123000; otherwise the <= comparison with the browser's
            // date would fail.
            long Last_Modified = new Date().getTime() / 1000 * 1000;
            _bjs.put(path+"_last_modified", Last_Modified );
            resp.setDateHeader ("Last-Modified", Last_Modified);

        }
        aos.close();

        resp.getOutputStream().flush();
    }

    /**
     * Returns the stored timestamp for the context-relative URI, or Long.MAX_VALUE when nothing is
     * stored under that key.
     */
    protected long getLastModified(HttpServletRequest req){
        String path = req.getRequestURI().substring(req.getContextPath().length());
        Long lastModified = (Long)_bjs.get(path + "_last_modified");
        if(lastModified != null){
            return lastModified.longValue();
        }
        return Long.MAX_VALUE ;
    }

}
