/*
 * Looks up named SQL definitions in the store held by ActionServlet and returns either the SQL
 * text or one of its oper, unit or acct_year attributes as a string; every public method goes
 * through getSqlBean.
 */
package com.welvitix.base.sql;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.ActionServlet;

public class SQLComplex {
    public static String fetch (String id) {
    	SqlDefineBean bean = getSqlBean(id);
    	
    	return bean.getSql();
    }
    
    private static SqlDefineBean getSqlBean(String id) {
    	// The key is prefixed, so id "12" looks up "sql12".
    	SqlDefineBean bean = ActionServlet.getSqlDefineStore().getSqlByName("sql" + id);
    	// An unknown id throws SysException, so callers never get a null bean.
    	if (bean == null) {
    		throw new SysException("找不到此id："+ id +"相对应的SQL");
    	}
    	return bean;
    }
    
    public static String fetchOper(String id) {
    	SqlDefineBean bean = getSqlBean(id);
    	// A missing attribute gives null rather than the text "null".
    	Object ob = bean.getAttribute("oper"); 
    	if (ob == null)
    		return null;
    	else
    		return ob.toString();
    }
    
    public static String fetchUnit(String id) {
    	SqlDefineBean bean = getSqlBean(id);
    	Object ob = bean.getAttribute("unit");
    	if (ob == null)
    		return null;
    	else
    		return ob.toString();
    }
    
    public static String fetchAcctYear(String id) {
    	SqlDefineBean bean = getSqlBean(id);
    	Object ob = bean.getAttribute("acct_year");
    	if (ob == null)
    		return null;
    	else
    		return ob.toString();
    }
}
