/*
 * Runs one configured SQL statement chosen by the request's id, binding the request's submitted
 * values in order and replacing any value whose field name is "password" with its MD5 digest. The
 * outcome is reported in a fixed GBK XML envelope: on success the msg element is filled, and on
 * SQLException the error element carries the converted exception text instead.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Encrypt;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserAction  extends Action {
	private static Logger log = Logger.getLogger(UserAction.class);
	
	public UserAction() {
		super();
	}

	/**
	 * 业务执行
	 * @param request HttpServletRequest
	 * @return String
	 */
	public String execute(HttpServletRequest request) {
		//从请求封装的VO中取值,存放在Vector中
		BaseVO vo = new BaseVO(request);		

			//从VO取相应操作的值,密码做MD5加密
			String[] names = vo.getNames();
			String[] value = vo.getAllValues();
			String SqlId = vo.getID();
			log.info("sqlId:"+SqlId);
			// Positional bind values for the statement, so names[i] must pair with value[i] for a
			// password to be hashed in the right slot.
			Vector vt = new Vector();
			for(int i=0;i<names.length;i++){				
				if(names[i].equals("password"))
				vt.addElement(Encrypt.Md5(value[i]));
				else
				vt.addElement(value[i]);
				
			}
			

		//执行相应操作
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		try {
			sf.init(SQLComplex.fetch(SqlId), vt);
			// Commit is reached only when init succeeds, and the connection goes back to the pool
			// in finally on both paths.
			conn.commit();
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}

		return  xml.replaceAll("<msg/>", "<msg>\u64cd\u4f5c\u6210\u529f</msg>");
	}
}
