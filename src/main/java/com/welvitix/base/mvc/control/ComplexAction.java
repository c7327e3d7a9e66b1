/*
 * Runs one T-SQL batch that parses the request's XML into the handle @hDoc with
 * sp_xml_preparedocument, followed by the statement text SQLComplex.fetch returns for the request
 * ID. The batch goes through SQLFetcher on a pooled connection, and the connection is released in
 * finally. The reply is an XML template with either a success message or the converted SQL error.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 复杂通用新增操作
 *
 */
public class ComplexAction extends Action {

    private static Logger log = Logger.getLogger(ComplexAction.class);

    public String execute(HttpServletRequest request) {
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        Vector vt = new Vector();
        try {
            BaseVO value = new BaseVO(request);
            String xmlstr = value.getXML();
            StringBuffer sql_id = new StringBuffer("DECLARE @hDoc int \n");
            sql_id.append("EXEC sp_xml_preparedocument @hDoc OUTPUT, \n");
            // Single quotes are doubled so the XML stays inside the N'...' literal, e.g. O'Brien
            // becomes O''Brien.
            sql_id.append("N'" + xmlstr.replace("'", "''") + "' \n");
            sql_id.append(SQLComplex.fetch(value.getID()));

            sf.init(sql_id.toString(), vt);
            conn.commit();

            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");

        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }
}
