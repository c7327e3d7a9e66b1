/*
 * Holds one parsed SQL configuration file: the name it is looked up by, and its SQL entries in
 * document order.
 */
package com.welvitix.uploadreport.common.xml.sqlxml;

import java.util.List;

public class CommonSqlFile {
    /**
     * CommonSqlFileMgr compares this name case-insensitively against a module key.
     */
    private String strFileName;
    private List<CommonSqlAttribute> listCommonSqlCfg;

    public List<CommonSqlAttribute> getListCommonSqlCfg() {
        return listCommonSqlCfg;
    }

    public void setListCommonSqlCfg(List<CommonSqlAttribute> listCommonSqlCfg) {
        this.listCommonSqlCfg = listCommonSqlCfg;
    }

    public String getStrFileName() {
        return strFileName;
    }

    public void setStrFileName(String strFileName) {
        this.strFileName = strFileName;
    }
}
