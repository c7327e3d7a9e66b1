/*
 * Holds, in static lists shared by the single instance, the configured SQL file names and the
 * parsed SQL files, and looks up SQL entries by XML file name and table name. Each init method
 * replaces its list with a new empty one and returns it for the caller to fill. The getters and
 * finders read whatever was last filled, so lookups return null until the lists are created and
 * populated.
 */
package com.welvitix.uploadreport.common.xml.sqlxml;

import java.util.ArrayList;
import java.util.List;

public class CommonSqlFileMgr {
    private static List<String> listSqlFileName = null;
    private static List<CommonSqlFile> listCommonSqlFile = null;
    private static final CommonSqlFileMgr commonSqlFileMgr = new CommonSqlFileMgr();

    private CommonSqlFileMgr() {
    }

    public List<String> initListSqlFileName() {
        listSqlFileName = new ArrayList<String>();
        return listSqlFileName;
    }

    public List<String> getListSqlFileName() {
        return listSqlFileName;
    }

    public List<CommonSqlFile> getListCommonSqlFile() {
        return listCommonSqlFile;
    }

    public List<CommonSqlFile> initListSqlFile() {
        listCommonSqlFile = new ArrayList<CommonSqlFile>();
        return listCommonSqlFile;
    }

    public static CommonSqlFileMgr getCommonSqlFileMgr() {
        return commonSqlFileMgr;
    }

    /**
     * Compares strXmlName, ignoring case, with each file's stored name (the path part after the
     * last separator) and returns the first match's entry list. Returns null when nothing is
     * loaded or no file matches; strXmlName must be non-null once the list has elements.
     */
    public static List<CommonSqlAttribute> findSqlFileWithXmlName(String strXmlName) {
        if (listCommonSqlFile == null || listCommonSqlFile.size() == 0)
            return null;
        CommonSqlFile commonSqlFile = null;
        for (int i = 0; i < listCommonSqlFile.size(); i++) {
            commonSqlFile = listCommonSqlFile.get(i);
            // A null element in listCommonSqlFile (a file with no sql elements) is skipped.
            if (commonSqlFile != null && strXmlName.equalsIgnoreCase(commonSqlFile.getStrFileName())) {
                return commonSqlFile.getListCommonSqlCfg();
            }
        }
        return null;
    }

    /**
     * Narrows to one file through findSqlFileWithXmlName, then returns the first entry whose table
     * name equals strTableName ignoring case, or null.
     */
    public static CommonSqlAttribute findSqlAttribute(String strXmlName, String strTableName) {
        if (listCommonSqlFile == null || listCommonSqlFile.size() == 0)
            return null;
        List<CommonSqlAttribute> listSqlAttribute = findSqlFileWithXmlName(strXmlName);
        if (listSqlAttribute == null)
            return null;
        CommonSqlAttribute commonSqlAttribute = null;
        for (int i = 0; i < listSqlAttribute.size(); i++) {
            commonSqlAttribute = listSqlAttribute.get(i);
            // A null entry, left by a rejected sql element, is skipped.
            if (commonSqlAttribute != null && commonSqlAttribute.getStrTableName().equalsIgnoreCase(strTableName))
                return commonSqlAttribute;
        }
        return null;
    }
}
