/*
 * Both execute methods take a connection through JdbcDaoSupport's getConnection and return it with
 * releaseConnection. The single-call form runs one call. The batch form switches auto-commit off
 * so that the batch's calls share one transaction. Both forms pass through call, which builds the
 * escape string, binds parameters by position, reads the first result set into a DefaultSqlResult
 * and closes the statement. A SQLException is rethrown as an unchecked RelationalDaoException.
 */
package com.welvitix.core.dao.impl.proc;

import com.welvitix.core.dao.BatchRelationalParameter;
import com.welvitix.core.dao.BatchRelationalParameterContext;
import com.welvitix.core.dao.RelationalDao;
import com.welvitix.core.dao.RelationalDaoException;
import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.RelationalResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * The stored-procedure DAO: calls the procedure named in the RelationalParameter through JDBC's
 * {call name(?,...)} with the parameter's values, and returns its first result set.
 */
public class ProcRelationalDao extends JdbcDaoSupport implements RelationalDao {

    private static Logger _logger = Logger.getLogger(ProcRelationalDao.class);

    public RelationalResult execute(RelationalParameter parameter) throws RelationalDaoException {
        Connection conn = getConnection();
        try {
            return call(conn, parameter);
        } finally {
            // Releasing the connection in finally returns it even when call throws.
            releaseConnection(conn);
        }
    }

    /**
     * Runs every call the batch makes on one connection and commits them together; a failing
     * call rolls the whole batch back.
     */
    public void execute(BatchRelationalParameter parameter) throws RelationalDaoException {
        final Connection conn = getConnection();
        try {
            // The old auto-commit mode is saved so that the finally block can restore it before
            // the connection is released.
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                parameter.executeProcedures(new BatchRelationalParameterContext() {
                    public void execute(RelationalParameter p) throws RelationalDaoException {
                        call(conn, p);
                    }
                });
                conn.commit();
            } catch (RuntimeException e) {
                // A RelationalDaoException from any call is a RuntimeException, so one failing
                // call undoes the earlier calls of the batch.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            // SQLExceptions from the auto-commit, commit or rollback calls are rethrown unchecked.
            throw new RelationalDaoException(e.getLocalizedMessage(), e);
        } finally {
            releaseConnection(conn);
        }
    }

    private RelationalResult call(Connection conn, RelationalParameter parameter) throws RelationalDaoException {
        Object[] params = parameter.getParams();
        // For procName p_x with two params this builds {call p_x(?,?)}, and with no params it
        // builds {call p_x()}.
        StringBuffer sql = new StringBuffer("{call ").append(parameter.getProcName()).append("(");
        for (int i = 0; i < params.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")}");
        _logger.debug(sql);
        try {
            CallableStatement cs = conn.prepareCall(sql.toString());
            try {
                for (int i = 0; i < params.length; i++) {
                    // JDBC indexes start at 1, and setObject leaves the SQL type to the driver,
                    // based on each Java value.
                    cs.setObject(i + 1, params[i]);
                }
                // skip the update counts a procedure reports before its first result set
                boolean isResultSet = cs.execute();
                while (!isResultSet && cs.getUpdateCount() != -1) {
                    isResultSet = cs.getMoreResults();
                }
                // If the loop stops at update count -1, there is no result set, and createResult
                // returns an empty result.
                ResultSet rs = isResultSet ? cs.getResultSet() : null;
                // The rows are read in full here, before the finally block closes the statement.
                return DefaultSqlResult.createResult(rs == null ? 0 : 1, rs, parameter.getOffset(), parameter.getLimit());
            } finally {
                cs.close();
            }
        } catch (SQLException e) {
            // The procedure name is put before the message so that it shows which call failed.
            throw new RelationalDaoException(parameter.getProcName() + ": " + e.getLocalizedMessage(), e);
        }
    }
}
