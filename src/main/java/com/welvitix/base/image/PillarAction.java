/*
 * Builds an XML document of name/value pairs for a request by running two queries and pairing
 * their rows. The label query is fetched through SQLComplex using the request's id plus "_name",
 * and the value query using the bare id. Both queries are bound to the same parameters, taken from
 * BaseVO.getAllValues(). The pooled connection is released on every exit.
 */
package com.welvitix.base.image;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PillarAction extends Action
{
  private static Logger log = Logger.getLogger(PillarAction.class);
  public PillarAction() {}
  
  public String execute(HttpServletRequest request)
  {
    BaseVO value = new BaseVO(request);
    Connection conn = ConnectionPool.get();
    SQLFetcher sf = new SQLFetcher(conn);
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
    try {
      // The same vector binds both queries below.
      Vector vt = new Vector();
      String[] paras = value.getAllValues();
      for (int i = 0; i < paras.length; i++) {
        vt.addElement(paras[i]);
      }
      sf.init(SQLComplex.fetch(value.getID() + "_name"), vt);
      conn.commit();
      String[][] result_names = sf.getResultAsArray();
      // No label result returns an empty root without running the value query.
      if (result_names == null) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
      }
      sf.init(SQLComplex.fetch(value.getID()), vt);
      conn.commit();
      String[][] result = sf.getResultAsArray();
      // Pairs row i of labels with row i of values, stopping at whichever runs out first; only
      // column 0 of each is used.
      for (int i = 0; result != null && i < result_names.length && i < result.length; i++) {
        sb.append("<item>");
        sb.append("<name>" + result_names[i][0] + "</name>");
        sb.append("<value>" + result[i][0] + "</value>");
        sb.append("</item>");
      }
      
      sb.append("</root>");
      return sb.toString();
    }
    catch (SQLException ex) {
      return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
      
    }
    finally
    {
      // Runs after every return, including the early empty one.
      ConnectionPool.release(conn);
    }
  }
}
