/*
 * Holds one parsed SQL entry from a module's SQL configuration file: its table name, description,
 * query text and upload type.
 */
package com.welvitix.uploadreport.common.xml.sqlxml;

public class CommonSqlAttribute {
    /**
     * This comes from the isUploadType attribute, and the parser fills in 0 when the attribute is
     * absent.
     */
    private int nUploadType;
    private String strTableName;
    private String strDesc;
    /**
     * This is the text of the last CDATA section inside the sql element.
     */
    private String strSql;

    public String getStrTableName() {
        return strTableName;
    }

    public void setStrTableName(String strTableName) {
        this.strTableName = strTableName;
    }

    public String getStrDesc() {
        return strDesc;
    }

    public void setStrDesc(String strDesc) {
        this.strDesc = strDesc;
    }

    public String getStrSql() {
        return strSql;
    }

    public void setStrSql(String strSql) {
        this.strSql = strSql;
    }

    public int getNUploadType() {
        return nUploadType;
    }

    public void setNUploadType(int nUploadType) {
        this.nUploadType = nUploadType;
    }
}
