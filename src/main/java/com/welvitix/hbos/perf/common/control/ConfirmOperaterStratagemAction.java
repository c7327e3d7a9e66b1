/*
 * Answers a request whose subfunction parameter is confirmoperaterstratagem with the stratagems
 * the user may work on, as one flat comma-separated string. execute builds a BaseVO from the
 * request and binds compCode and userId as the two positional parameters. It runs one SQL Server
 * batch through SQLFetcher on a pooled connection and joins five columns per returned row. Any
 * other subfunction, an empty result or a database error yields an empty string.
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
 * 功能: 获取当前责任人是否有权限和当前的业务计划
 */
public class ConfirmOperaterStratagemAction extends Action {

	private static Logger log = Logger.getLogger(ConfirmOperaterStratagemAction.class); 
	
	/**
	 * The batch resolves user_code from user_id. If that user has a purview row with is_current =
	 * 1, it returns those stratagems through the purview join; otherwise it falls back to the
	 * company's non-dummy stratagems in state new or confirm. Both branches select the same five
	 * columns in the same order, which the joining loop below depends on.
	 */
	private static final String sql =
        "DECLARE @comp_code             NVARCHAR(20) " +
        "DECLARE @user_id               INT " +
        "DECLARE @user_code             NVARCHAR(40)  SET @comp_code = ? SET @user_id = ? " +
        " SET @user_code = (SELECT user_code FROM sys_user WHERE user_id=@user_id ) " +
        " IF EXISTS(SELECT stratagem_sequence_no FROM perf_stratagem_purview WHERE user_code = @user_code AND is_current = 1) " +
        "BEGIN " +
         "\tSELECT b.sequence_no,b.stratagem_year,b.current_month,b.state_flag, b.stratagem_name " +
         "\tFROM perf_stratagem_purview a " +
         "\tLEFT JOIN perf_stratagem b on b.sequence_no = a.stratagem_sequence_no " +
         "   WHERE a.user_code = @user_code " +
         "   AND a.is_current = 1 " +
        "END " +
        "ELSE " +
        "BEGIN " +
         "\tSELECT sequence_no,stratagem_year,current_month,state_flag, stratagem_name " +
         "\tFROM perf_stratagem " +
         "\tWHERE comp_code = @comp_code " +
         "\tAND state_flag IN ('new','confirm') " +
         "\tAND is_dummy = 0 " +
        "END ";
	
    /* (non-Javadoc)
     * @see com.welvitix.base.mvc.control.Action#execute(javax.servlet.http.HttpServletRequest)
     */    
    public String execute(HttpServletRequest request) {
        
        BaseVO vo = new BaseVO(request);
        StringBuffer returnValue = new StringBuffer("");
        // Lowercased and trimmed so the comparison below matches regardless of case or surrounding
        // spaces.
        String subFunction = vo.get("subfunction").trim().toLowerCase();
        
        log.debug("subFunction:"+subFunction);
        
        if (subFunction.equals("confirmoperaterstratagem")) {
            
            String compCode = vo.get("compCode");
            String userId = vo.get("userId");
            Connection conn = null;
            String[][] result = null;
            SQLFetcher sf = null;
            // 初始化SQL条件参数
            Vector vt = new Vector(2);
            // Order matters: the first ? sets @comp_code and the second sets @user_id.
            vt.addElement(compCode);
            vt.addElement(userId);
            
    		try {
                conn = ConnectionPool.get();
                sf = new SQLFetcher(conn);
                sf.init(sql, vt);
                // The connection is committed here and goes back to the pool in finally on every
                // path.
                conn.commit();
            } 
    		catch (SQLException ex) {
                log.error("DataBase Error:", ex);
                // On a database error the caller gets an empty string, the same as when nothing
                // matches.
                return returnValue.toString();
            } 
    		finally {
    			ConnectionPool.release( conn);
    		}
            // 拼接结果
    		result = sf.getResultAsArray();
    		if(null != result){
    		    for (int i = 0; i < result.length; i++) {
    		        // Rows are separated by commas just like columns, so the caller must read the
    		        // string in groups of five. For example, two rows give ten values:
    		        // seq,year,month,state,name,seq,year,month,state,name.
    		        if (i > 0) {
    		            returnValue.append(",");
    		        }
    		        returnValue.append(result[i][0]);
    		        returnValue.append(",");
    		        returnValue.append(result[i][1]);
    		        returnValue.append(",");
    		        returnValue.append(result[i][2]);
    		        returnValue.append(",");
    		        returnValue.append(result[i][3]);
    		        returnValue.append(",");
    		        returnValue.append(result[i][4]);
                }
    		}
        }
		log.debug("returnValue:"+returnValue.toString());
		return returnValue.toString();
    }
}
