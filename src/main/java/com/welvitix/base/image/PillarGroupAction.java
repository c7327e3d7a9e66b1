/*
 * Runs the same two queries as the pillar action, built from the request id with and without
 * "_name", but nests the results. Each label row becomes an item with a name attribute. Inside it
 * is one empty item per column of the value row with the same index. Errors produce an empty root,
 * and the connection is always released.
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

public class PillarGroupAction extends Action
{
  private static Logger log = Logger.getLogger(PillarGroupAction.class);
  public PillarGroupAction() {}
  
  public String execute(HttpServletRequest request)
  {
    BaseVO value = new BaseVO(request);
    Connection conn = ConnectionPool.get();
    SQLFetcher sf = new SQLFetcher(conn);
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
    try {
      Vector vt = new Vector();
      String[] paras = value.getAllValues();
      for (int i = 0; i < paras.length; i++) {
        vt.addElement(paras[i]);
      }
      // Both queries take the same parameter vector, built from BaseVO.getAllValues().
      sf.init(SQLComplex.fetch(value.getID() + "_name"), vt);
      conn.commit();
      String[][] result_names = sf.getResultAsArray();
      if (result_names == null) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
      }
      sf.init(SQLComplex.fetch(value.getID()), vt);
      conn.commit();
      String[][] result = sf.getResultAsArray();
      // Every label row yields an item, even when values are null or fewer. For example, 3 labels
      // and 2 value rows of 4 columns give 3 items: the first two have 4 children each and the
      // third is empty.
      for (int i = 0; i < result_names.length; i++) {
        // Value row i belongs to label i; a label without a matching value row gets no value
        // items.
        sb.append("<item name=\"" + result_names[i][0] + "\">");
        for (int j = 0; result != null && i < result.length && j < result[i].length; j++) {
          sb.append("<item value=\"" + result[i][j] + "\"/>");
        }
        sb.append("</item>");
      }
      
      sb.append("</root>");
      return sb.toString();
    }
    catch (SQLException ex) {
      // Any SQLException, from either query or either commit, collapses to an empty root.
      return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
      
    }
    finally
    {
      ConnectionPool.release(conn);
    }
  }
}
