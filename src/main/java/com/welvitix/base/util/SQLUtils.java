/*
 * Turns a SQLException into an <error> XML snippet chosen by its vendor error code. Codes whose
 * log text names a foreign key conflict, over-long data, a duplicate unique value or a duplicate
 * primary key get fixed messages and are logged. 50000 passes its message through, and any other
 * code shows both its message and its number.
 */
package com.welvitix.base.util;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SQLUtils {
	 private static Logger log = Logger.getLogger(SQLUtils.class);
	 
	 public static String convertSQLException(SQLException e) {
		 int code = e.getErrorCode();
		 switch(code) {
		 	case 547: {
				log.error("外键冲突", e); 
				return ("<error>此记录在其它地方有引用，不能删除！</error>");
			}
		 	case 248: {
		 		log.error("输入数据过长(int)", e);
		 		return "<error>输入数据过长，请修改！</error>";
		 	}
		 	case 8152: {
		 		log.error("输入数据过长(varchar)", e);
		 		return "<error>输入数据过长，请修改！</error>";
		 	}
		 	case 2601: {
		 		log.error("存在重复的唯一值", e);
		 		return "<error>此记录已存在（存在重复的唯一值）！</error>";
		 	}
		 	case 2627: {
		 		log.error("主键重复", e);
		 		return "<error>此记录已存在，请修改！</error>";
		 	}
		 	case 50000:
		 		return ("<error>" + parseMessage(e) + "</error>");
		 	default:
		 		return ("<error>数据库错！" + parseMessage(e) + "(" + code + ")</error>");
		 }
	 }
	 
	 /**
	  * A message starting with the bracketed prefix tested here loses its first 54 characters;
	  * other messages are returned unchanged.
	  */
	 private static String parseMessage(SQLException e) {
		 String msg = e.getMessage();
		 if(msg.startsWith("[Microsoft]"))
			 msg = msg.substring(54);
		 return msg;
	 }
}
