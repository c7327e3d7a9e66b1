/*
 * Spring JDBC DAO that runs a statement looked up by the parameter's SQL name and wraps its first
 * result set in a DefaultSqlResult. When the lookup throws, the single call is handed to the
 * brother DAO, and batch calls always go there. Parameters are bound as strings by position and
 * logged with the SQL text. The work runs with autocommit off and is committed before returning.
 * setApplicationContext must run before execute, because it creates the logger that execute writes
 * to.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.SQLComplex;
import com.welvitix.core.dao.BatchRelationalParameter;
import com.welvitix.core.dao.RelationalDao;
import com.welvitix.core.dao.RelationalDaoException;
import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.RelationalResult;
import com.welvitix.core.dao.impl.proc.DefaultSqlResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.web.context.WebApplicationContext;

/**
 * 实现存储过程调用接口的组件
 * 采用param.getSqlName()存储rdbSQL中的sql id字段，如果没有则代表使用是DB驱动
 */
public class RelationalDaoImpl extends JdbcDaoSupport implements RelationalDao, ApplicationContextAware {
    /**
     * Assigned only in setApplicationContext.
     */
    Logger _logger;
    private ServletContext _servletContext;

    /**实现ApplicationContextAware
     * @param ac ApplicationContext
     * @throws BeansException
     */
    public void setApplicationContext(ApplicationContext ac) throws
            BeansException {
        // Assumes a web application context; any other context type fails this cast.
        WebApplicationContext wac = (WebApplicationContext) ac;
        _servletContext = wac.getServletContext();
        _logger = Logger.getLogger(RelationalDaoImpl.class);
    }

    /**
     * Receives every batch call, and single calls whose SQL lookup throws.
     */
    private RelationalDao _brotherDao;

    /**设置同create 业务的dao
     * @param dao RelationalDao
     * @throws BeansException
     */
    public void setBrotherDao(RelationalDao dao) throws
            BeansException {
        _brotherDao = dao;
    }

    /**
     * @see com.welvitix.core.dao.RelationalDao#execute(RelationalParameter)
     */
    public RelationalResult execute(RelationalParameter para) throws RelationalDaoException {
        String sqlStr = null;
        try {
            // Delegation happens only when fetch throws; sqlStr is then still null, so the test in
            // the catch always passes.
            sqlStr = SQLComplex.fetch(para.getSqlName());
        } catch (Exception e) {
            if (sqlStr == null || sqlStr.length() == 0) {
                return _brotherDao.execute(para);
            }
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = this.getConnection();
            // Autocommit is turned off so the single commit below ends the statement's work.
            conn.setAutoCommit(false);
            DefaultSqlResult dsr = null;
            ps = conn.prepareStatement(sqlStr);
            Object[] pas = para.getParams();
            StringBuffer sb = new StringBuffer("SQL ID:" + para.getSqlName() + "(");
            // Each parameter is cast to String and bound by position; a non-String value throws,
            // and the catch below wraps it in RelationalDaoException.
            for (int i = 0; i < pas.length; i++) {
                if (i == pas.length - 1) {
                    sb.append((String)pas[i]);
                } else {
                    sb.append((String)pas[i] + ",");
                }
                ps.setString(i + 1, (String)pas[i]);
            }
            sb.append(")\n" + sqlStr);
            _logger.debug(sb.toString());
            ps.execute();
            // An update count of zero or more means the first result is a count, so the loop moves
            // through further results until one is a result set, stopping when getMoreResults is
            // false and the count is -1; a count of -1 means the first result is already a result
            // set or there is none.
            if (ps.getUpdateCount() >= 0) {
                while (true) {
                    if (ps.getMoreResults() == true || ps.getUpdateCount() != -1) {
                        rs = ps.getResultSet();
                        if (rs != null) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                rs = ps.getResultSet();
            }
            if (rs != null) {
                // Code 1 marks a result with rows and 0 one without, and both pass on the caller's
                // offset and limit.
                dsr = DefaultSqlResult.createResult(1, rs, para.getOffset(), para.getLimit());
            } else {
                dsr = DefaultSqlResult.createResult(0, null, para.getOffset(), para.getLimit());
            }
            conn.commit();
            return dsr;
        } catch (Exception e) {
            // Every failure, SQL or not, reaches the caller as RelationalDaoException.
            throw new RelationalDaoException(e.getLocalizedMessage(), e);
        } finally {
            if (rs != null) try { rs.close(); } catch (Exception ignore) {}
            if (ps != null) try { ps.close(); } catch (Exception ignore) {}
            // The connection goes back through JdbcDaoSupport, which pairs with getConnection
            // above.
            if (conn != null) releaseConnection(conn);
        }
    }

    /**批量接口，交给brotherDao处理
     * @see com.welvitix.core.dao.RelationalDao#execute(BatchRelationalParameter)
     */
    public void execute(BatchRelationalParameter parameter) throws
            RelationalDaoException {
        _brotherDao.execute(parameter);
    }
}
