package com.welvitix.core.dao;

/**
 * The rows a relational call returned, read into memory.
 */
public interface RelationalResult {
    /** column labels of the first result set; empty when there was none */
    public String[] getColumnNames();

    /** one String[] a row, in column order; empty when there was no result set */
    public String[][] getRows();
}
