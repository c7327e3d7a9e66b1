/*
 * Handles the "initperfparadata" subfunction by reading every para_code/para_value pair in
 * sys_para_data for one module and company. It returns them as two comma lists joined by "|",
 * codes first and values second, in matching order. Other subfunctions and database errors give an
 * empty string.
 */
package com.welvitix.hbos.perf.common.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 功能: 初始化绩效模块参数
 */
public class PerfParaDataAction extends Action {

    private static Logger log = Logger.getLogger(PerfParaDataAction.class); 
    
    /**
     * Placeholders are bound in order: mod_code first, then comp_code.
     */
    private static final String sql=
        "DECLARE @mod_code    NVARCHAR(20) " +
        "DECLARE @comp_code   NVARCHAR(20) " +
        " SET @mod_code  = ? SET @comp_code = ? " +
        " SELECT " +
        "    para_code, " +
        "   para_value" +
        " FROM " +
        "    sys_para_data " +
        "WHERE " +
        "    mod_code  = @mod_code " +
        "   AND " +
        "    comp_code = @comp_code";
    
    /* (non-Javadoc)
     * @see com.welvitix.base.mvc.control.Action#execute(javax.servlet.http.HttpServletRequest)
     */
    public String execute(HttpServletRequest request) {
        
        BaseVO vo = new BaseVO(request);
        StringBuffer returnValue = new StringBuffer("");
        String subFunction = vo.get("subfunction").trim().toLowerCase();
        
        log.debug("subFunction:"+subFunction);
        
        if (subFunction.equals("initperfparadata")) {
            String modCode = vo.get("modCode");
            String compCode = vo.get("compCode");
            Connection conn = null;
            String[][] result = null;
            SQLFetcher sf = null;
            // 初始化SQL条件参数
            Vector vt = new Vector(2);
            // This order must match the placeholder order in sql: module code, then company code.
            vt.addElement(modCode);
            vt.addElement(compCode);
            
    		try {
                conn = ConnectionPool.get();
                sf = new SQLFetcher(conn);
                sf.init(sql, vt);
                conn.commit();
            } 
    		catch (SQLException ex) {
                log.error("DataBase Error:", ex);
                // On a SQL error nothing is appended, so the caller gets an empty string.
                return returnValue.toString();
            } 
    		finally {
    			// The connection goes back to the pool before the rows are read from sf.
    			ConnectionPool.release( conn);
    		}
            // 拼接结果
    		StringBuffer sbCodes = new StringBuffer("");
    		StringBuffer sbValues = new StringBuffer("");
    		result = sf.getResultAsArray();
    		// A null result leaves the reply empty; an empty array still yields the lone separator
    		// "|".
    		if(null != result){
    		    for (int i = 0; i < result.length; i++) {
    		        sbCodes.append(result[i][0]);
    		        sbValues.append(result[i][1]);
					// A comma is added only between items, so rows (A,1) and (B,2) give "A,B" and
					// "1,2", which are joined as "A,B|1,2".
					if (i != result.length - 1) {
						sbCodes.append(",");
						sbValues.append(",");
					}
                }
    		    returnValue.append(sbCodes);
    		    returnValue.append("|");
    		    returnValue.append(sbValues);
    		}
        }
		log.debug("returnValue:"+returnValue.toString());
		return returnValue.toString();
    }
}
