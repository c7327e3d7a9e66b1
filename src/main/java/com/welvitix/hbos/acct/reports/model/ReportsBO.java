/*
 * Saves posted records in one transaction. Each record element's children give one parameter each,
 * in document order. Operator, unit and copy, and account-year values follow when SQLComplex flags
 * the request ID for them. The ID's statement runs once per record, with a "_begin" statement
 * before the first record and an "_end" statement after the last. After the loop it commits and
 * answers with the template carrying either a message or an error.
 */
package com.welvitix.hbos.acct.reports.model;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportsBO {
	/**
	 * Each reply substitutes one placeholder into a new string, so this shared constant stays
	 * unchanged.
	 */
	public static final String xml=
        "<?xml version='1.0' encoding='GBK'?>"+
        "<root><msg/><error/><record><total/></record><thead/><tbody></tbody></root>";
    
    public String store(BaseVO value) {
        Document doc = value.getDocument();
        NodeList nodes = doc.getElementsByTagName("record");
        // With no record elements, the error reply is returned before any connection is taken.
        if(nodes.getLength() <= 0) {
            return xml.replaceAll("<error/>","<error>没有需要修改的数据</error>");
        }
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        Vector vt = new Vector();
        try {
        	for(int i = 0; i<nodes.getLength(); i++) {
	    		NodeList record = nodes.item(i).getChildNodes();
	            for(int j = 0; j<record.getLength(); j++) {
	            	Node root = record.item(j);
	    		    NodeList children = root.getChildNodes();
	    		    String text = null;
	    		    // Only the last child's value survives the loop. For <name>abc</name> the text
	    		    // is "abc", while an empty element leaves null and "" is added instead.
	    		    for(int k=0; k<children.getLength(); k++){
	    		    	Node element = children.item(k);
	    		    	text = element.getNodeValue();
	    		    } 
	                if (text!=null){
	            	   vt.addElement(text);
	                }else{
	            	   vt.addElement("");
	                }
	            }
	    		// Extra values are appended in a fixed order (operator, unit, copy, year), which
	    		// must match the trailing placeholders of the statement.
	    		if("true".equals(SQLComplex.fetchOper(value.getID()))) {
	    			vt.addElement(Preference.getEmpCode(value.getRequest()));
	    		}
	    		if("true".equals(SQLComplex.fetchUnit(value.getID()))) {
	    	    	vt.addElement(Preference.getUnitCode(value.getRequest()));
	    	    	vt.addElement(Preference.getCopyCode(value.getRequest()));
	    		}
	    		if("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
	    			vt.addElement(Preference.getAcctYear(value.getRequest()));
	    		}
	    		// With a single record, i is both first and last, so _begin, the main statement
	    		// and _end all run with the same parameters.
	    		if(i==0){
	    			sf.init(SQLComplex.fetch(value.getID()+"_begin"), vt);
	    		}
	    		sf.init(SQLComplex.fetch(value.getID()), vt);
	    		if(i==nodes.getLength()-1){
	    			sf.init(SQLComplex.fetch(value.getID()+"_end"), vt);
	    		}
	    		// Clearing here makes each record start with an empty parameter list.
	    		vt.clear();
        	}
    		conn.commit();
    		// Success is judged by the fetcher's update count after all statements ran; the commit
    		// has already happened even when the failure message is returned.
    		if(sf.getUpdateCount()>0) {
                return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
            } else {
                return xml.replaceAll("<error/>","<error>操作失败</error>");
            }
        } catch(SQLException ex) {
            // An SQL error skips the commit and replies with the converted message in <error/>.
            return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
        } finally {
            ConnectionPool.release(conn);
        }
    }
}
