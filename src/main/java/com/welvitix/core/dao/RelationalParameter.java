package com.welvitix.core.dao;

/**
 * One relational call: the stored procedure name, the SQL definition id (null when the call is
 * meant for the procedure only) and the call's parameters, in order. Offset and limit are 0:
 * every row of the result is read.
 */
public class RelationalParameter {

    private String _procName;

    private String _sqlName;

    private Object[] _params;

    private long _offset = 0;

    private long _limit = 0;

    public RelationalParameter(String procName, String sqlName, Object[] params) {
        _procName = procName;
        _sqlName = sqlName;
        _params = params;
    }

    public String getProcName() {
        return _procName;
    }

    public String getSqlName() {
        return _sqlName;
    }

    public Object[] getParams() {
        return _params;
    }

    /** rows of the result skipped before reading */
    public long getOffset() {
        return _offset;
    }

    /** most rows read; 0 reads all */
    public long getLimit() {
        return _limit;
    }
}
