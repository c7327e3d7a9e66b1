package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.util.Vector;

/**
 * Runs the salary confirmation steps of the HR change actions on their connection and fetcher,
 * as DyDataPersonSalForPromAction and DyDataBatchSalForPromAction do with their own getResults.
 */
public class DyDataCheckSalAction {

    public String[][] getResults(Connection conn, SQLFetcher sf, String sql, Vector<Object> vt) throws Exception {
        sf.init(sql, vt);
        return sf.getResultAsArray();
    }
}
