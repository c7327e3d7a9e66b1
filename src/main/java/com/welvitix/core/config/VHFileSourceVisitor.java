package com.welvitix.core.config;

import java.io.File;

/**
 * Receives the files of one folder under WEB-INF/viewhigh from VHFileSource.iterate.
 */
public interface VHFileSourceVisitor {
    /** folder under WEB-INF/viewhigh, for example "sql" */
    public String getBaseDir();

    /** file extension without the dot, for example "xml" */
    public String getFileExt();

    public void accept(File file) throws VHFileSourceException;
}
