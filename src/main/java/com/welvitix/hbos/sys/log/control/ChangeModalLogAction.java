/*
 * Writes one log record for a module selection: the session user, the module code, the raw module
 * value, the copy and company request values and the client address are bound to the
 * globalRecordSysLog statement and committed, and the fixed reply envelope is returned.
 */
package com.welvitix.hbos.sys.log.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 模块变更日志
 *
 */
public class ChangeModalLogAction extends Action
{
    public  String execute(HttpServletRequest request)
    {
        BaseVO vo = new BaseVO(request);
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
		
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		
	   Vector vt = new Vector();
		//取模块编码中"-"之前的部分
		String modCode=vo.get("modal");
		// For example "ab-01" yields "ab", while a value with no hyphen is kept whole.
		if(modCode.indexOf("-")>-1)
		{
			modCode=modCode.substring(0,modCode.indexOf("-"));
		}
		vt.addElement((String)request.getSession().getAttribute("userId"));
		vt.addElement(modCode);
		vt.addElement(vo.get("modal"));
		vt.addElement(vo.get("copy"));
		vt.addElement(vo.get("comp"));
		vt.addElement(request.getRemoteAddr());
		try{
			sf.init(SQLComplex.fetch("globalRecordSysLog"),vt);
			conn.commit();
		}catch(Exception e)
		{
			// On failure the connection is still released, and the same envelope is returned as on
			// success.
			ConnectionPool.release(conn);
			return xml;
		}

		ConnectionPool.release(conn);   
		return xml;

    }
}
