/*
 * Holds, with no setters, one parsed sql element: its id, trimmed SQL text, and the datatype,
 * isDoc and isExec attribute strings, any of which may be null when the element lacks it.
 */
package com.welvitix.hbos.budg.report;

public class ExpSqlInfo {
    private String id = null;
    private String sql = null;
    private String attrTypeFlag = null;
    private String attrIsDoc = null;
    private String attrIsExec = null;
    
    public ExpSqlInfo(String id,String sql, String typeFlag,String isDoc,String isExec) {
        this.id = id;
        this.sql = sql;
        this.attrTypeFlag = typeFlag;
        this.attrIsDoc = isDoc;
        this.attrIsExec = isExec;
    }
    
    public String getSql() {
        return sql;
    }
    
    public String getID() {
        return id;
    }
    
    public String getAttrFlag() {
        return this.attrTypeFlag;
    }
    
    public String getAttrIsDoc(){
    	return this.attrIsDoc;
    }
    
    public String getAttrIsExec(){
    	return this.attrIsExec;
    }
    
    /**
     * Prints only the id and the SQL, so records that differ only in attributes print the same.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Export SQL[TableName:").append(this.id);
        buf.append(";SQL:").append(this.sql).append("]");
        return buf.toString();
    }

}
