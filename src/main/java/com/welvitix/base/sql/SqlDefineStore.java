/*
 * Contract for a refreshable source of SqlDefineBean entries looked up by name.
 */
package com.welvitix.base.sql;

public interface SqlDefineStore {
    public boolean isInitializing();
    public void refresh();
    public SqlDefineBean getSqlByName(String id);

}
