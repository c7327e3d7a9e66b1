package com.welvitix.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

/**
 * The files of the web root: the system properties file under WEB-INF and the definition files
 * under WEB-INF/viewhigh. The web root comes from the servlet context.
 */
public class VHFileSource implements ServletContextAware {

    private String _webRoot;

    private String _configFile;

    public void setServletContext(ServletContext servletContext) {
        _webRoot = servletContext.getRealPath("/");
    }

    /**
     * @param configFile path of the properties file under WEB-INF, for example "conf/vhsys.properties"
     */
    public void setConfigFile(String configFile) {
        _configFile = configFile;
    }

    /**
     * Reads the properties file on each call, so edits take effect without a restart.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        File f = new File(new File(_webRoot, "WEB-INF"), _configFile);
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f.getAbsolutePath(), e);
        }
        return p;
    }

    /**
     * Hands the visitor every file named *.ext in WEB-INF/viewhigh/baseDir and its subfolders, in
     * name order, files of a folder before its subfolders. A missing folder gives no files.
     */
    public void iterate(VHFileSourceVisitor visitor) throws VHFileSourceException {
        File dir = new File(_webRoot, "WEB-INF/viewhigh/" + visitor.getBaseDir());
        walk(dir, "." + visitor.getFileExt(), visitor);
    }

    private void walk(File dir, String ext, VHFileSourceVisitor visitor) throws VHFileSourceException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith(ext)) visitor.accept(files[i]);
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) walk(files[i], ext, visitor);
        }
    }
}
