/*
 * Returns the connection string from ActionServlet.getConnStr() as the only cell of the standard
 * XML response table.
 */
package com.welvitix.base.mvc.control;

import javax.servlet.http.HttpServletRequest;

/**
 * 获取数据库连接的字符串
 *
 */
public class SQLConnAction extends Action {

    public String execute(HttpServletRequest request) {
      String conn_str = ActionServlet.getConnStr();
      String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record>"+
          "<total/></record><activeHead/><thead/><tbody><tr><td>"+conn_str+
          "</td></tr></tbody></root>";
    	return xml;
    }
}
