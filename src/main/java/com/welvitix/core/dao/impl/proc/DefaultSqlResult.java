package com.welvitix.core.dao.impl.proc;

import com.welvitix.core.dao.RelationalResult;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A result read fully from a ResultSet, so the statement and connection can be released.
 */
public class DefaultSqlResult implements RelationalResult {

    private String[] _columnNames = new String[0];

    private String[][] _rows = new String[0][];

    /**
     * @param type 1 when rs holds the result, 0 when the call returned no result set
     * @param offset rows skipped first
     * @param limit most rows read, 0 for all
     */
    public static DefaultSqlResult createResult(int type, ResultSet rs, long offset, long limit) throws SQLException {
        DefaultSqlResult result = new DefaultSqlResult();
        if (type != 1 || rs == null) return result;
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        result._columnNames = new String[cols];
        for (int i = 0; i < cols; i++) {
            result._columnNames[i] = md.getColumnLabel(i + 1);
        }
        List rows = new ArrayList();
        long n = 0;
        while ((limit <= 0 || rows.size() < limit) && rs.next()) {
            if (n++ < offset) continue;
            String[] row = new String[cols];
            for (int i = 0; i < cols; i++) {
                row[i] = rs.getString(i + 1);
            }
            rows.add(row);
        }
        rs.close();
        result._rows = (String[][]) rows.toArray(new String[rows.size()][]);
        return result;
    }

    public String[] getColumnNames() {
        return _columnNames;
    }

    public String[][] getRows() {
        return _rows;
    }
}
