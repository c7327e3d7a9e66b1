/*
 * Runs one parameterized SQL statement, chosen by the request's ID, once for each posted record
 * element, using JDBC batches. Each record's child texts fill the leading parameters, and four
 * session values from Preference fill the rest. The reply is a fixed XML template with its msg or
 * error element filled in.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**.
 * BigDataAction4 以批处理方式执行大批量数据修改
 *
 */
public class BigDataAction4 extends Action {

    private static Logger log = Logger.getLogger(BigDataAction4.class);

    public String execute(HttpServletRequest request) {
        return execBigData(new BaseVO(request));
    }

    /**
     * With no record elements, it returns the error reply without taking a connection.
     */
    public static String execBigData(BaseVO value)
    {
        String xml = "<?xml version='1.0' encoding='GBK'?>"
            + "<root>"
            + "<msg/><error/>"
            + "<record><total/></record>"
            + "<activeHead/><thead/><tbody></tbody></root>";

        //判断客户端传输过来的数据是否有需要修改的数据
        Document doc = value.getDocument();
        NodeList nodes = doc.getElementsByTagName("record");
        if(nodes.getLength() <= 0) {
            return xml.replaceAll("<error/>", "<error>没有需要修改的数据</error>");
        }

        //执行修改并获得结果
        Connection conn = ConnectionPool.get();
        StringBuffer sb = new StringBuffer();
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(SQLComplex.fetch(value.getID()));
            log.info("sql id: " + value.getID());
            log.info("sql statement: " + SQLComplex.fetch(value.getID()));
            for(int i=0; i<nodes.getLength(); i++) {
                if(sb.length() > 0) {
                    sb.delete(0, sb.length());
                }
                sb.append("[");
                NodeList record = nodes.item(i).getChildNodes();
                // For example, with 3 column elements, parameters 1 to 3 take their text and
                // parameters 4 to 7 take employee, unit, copy and year.
                int cols = record.getLength() + 1;
                for(int j=0; j<record.getLength(); j++) {
                    Node root = record.item(j);
                    NodeList children = root.getChildNodes();
                    String text = null;
                    // Only the last child node's value is kept; a column with no child nodes binds
                    // an empty string.
                    for (int k=0; k< children.getLength(); k++) {
                        Node element = children.item(k);
                        text = element.getNodeValue();
                    }
                    if(text != null) {
                        sb.append(text+", ");
                        ps.setString(j+1, text);
                    } else {
                        sb.append(", ");
                        ps.setString(j+1, "");
                    }
                }
                sb.append(Preference.getEmpCode(value.getRequest())+", ");
                sb.append(Preference.getUnitCode(value.getRequest())+", ");
                sb.append(Preference.getCopyCode(value.getRequest())+", ");
                sb.append(Preference.getAcctYear(value.getRequest())+"]");
                ps.setString(cols, Preference.getEmpCode(value.getRequest()));
                ps.setString(cols+1, Preference.getUnitCode(value.getRequest()));
                ps.setString(cols+2, Preference.getCopyCode(value.getRequest()));
                ps.setString(cols+3, Preference.getAcctYear(value.getRequest()));
                log.info("sqlvector: "+sb.toString());
                ps.addBatch();
                // The condition holds at i = 0, 30, 60 and so on, so the first batch holds one row
                // and later ones hold 30; the remainder is flushed after the loop.
                if(i%30 == 0) {
                    ps.executeBatch();
                    conn.commit();
                }
            }
            ps.executeBatch();
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        }
        catch (SQLException ex)
        {
            log.info("sqlvector: "+sb.toString());
            // No rollback is issued here, so batches committed at earlier checkpoints remain.
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }
        finally
        {
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.info("close statement: " + e.getMessage());
                }
            }
            // Runs on every path, so the connection always goes back to the pool.
            ConnectionPool.release(conn);
        }
    }
}
