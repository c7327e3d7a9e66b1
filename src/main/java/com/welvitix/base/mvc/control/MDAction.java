/*
 * Saves a master record and its detail rows from one submitted XML document, then returns a status
 * XML reply. The attributes of the first root element are the master statement's parameters. If
 * that statement returns exactly one row, its columns are echoed back inside mdctn_main_pk and
 * appended to every detail row's parameters. Each tr then runs the "_detail" statement with its td
 * texts. All statements share one pooled connection, which is committed once at the end and
 * released on every path.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MDAction extends Action{

	public String execute(HttpServletRequest request) {
		BaseVO value = new BaseVO(request);
		// Reply template; the success path fills <msg/> and the failure paths fill <error/>.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		Document doc = value.getDocument();
		NodeList nodes = doc.getElementsByTagName("root");
		// Returning here, before the pool is touched, means there is no connection to release on
		// this path.
		if(nodes.getLength()<=0){ //false param
			return xml.replaceAll("<error/>", "<error> 前台组件错</error>");
		}
		NamedNodeMap attrs = nodes.item(0).getAttributes(); //获得所有参数列表
		StringBuffer resultIds = new StringBuffer();
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		try{	
			Node attr;		
			// Parameter positions follow the order in which the DOM returns the root's attributes.
			for(int i = 0;i < attrs.getLength();i++){//主收入参数
				attr = attrs.item(i);
				vt.addElement(attr.getNodeValue());//添加参数
			}
			
			// Snapshot of only the root-attribute values, taken before any context values are
			// appended, so each detail row starts from the same base.
			Vector temp = (Vector)vt.clone();
			// Context values are appended as employee, then unit and copy, then account year; the
			// fetched SQL's placeholders must expect them in that order.
			if("true".equals(SQLComplex.fetchOper(value.getID()))){
				vt.addElement(Preference.getEmpCode(value.getRequest()));
			}
			if("true".equals(SQLComplex.fetchUnit(value.getID()))){
				vt.addElement(Preference.getUnitCode(value.getRequest()));
				vt.addElement(Preference.getCopyCode(value.getRequest()));
			}
			
			if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
				vt.addElement(Preference.getAcctYear(value.getRequest()));
			}
			
			sf.init(SQLComplex.fetch(value.getID()),vt);//执行主收入
			String[][] result = sf.getResultAsArray();
			// Only a single-row result is used; zero or several rows leave resultIds empty and add
			// nothing to the detail parameters.
			if( result != null&&result.length == 1 ){
				for(int i = 0 ;i < result[0].length;i++){
					// JDBC column indexes start at 1, hence i+1; a row with column id = 7 yields
					// <id>7</id>.
					resultIds.append("<"+sf.getColumnName(i+1)+">"+result[0][i]+"</"+sf.getColumnName(i+1)+">");
				}
			}
			
			Vector vtD = (Vector)temp.clone(); 
			// Every tr in the document is taken, wherever it sits.
			NodeList trs = doc.getElementsByTagName("tr");//明细收入参数
			for(int j = 0;j < trs.getLength();j++){
				NodeList tds = trs.item(j).getChildNodes();	
				for(int k = 0 ;k < tds.getLength();k++){
					// Child lists can include non-td nodes, which are skipped; an empty td still
					// takes a position as "".
					if(tds.item(k).getNodeName().equals("td")){
						if(tds.item(k).getFirstChild()!=null)
							vtD.addElement(tds.item(k).getFirstChild().getNodeValue());
						else 
							vtD.addElement("");
					}
				}
				
				// Detail parameter order is root attributes, td texts, master result columns, then
				// context values; for example, root a="1", cells "x" and empty, and master column
				// 7 give [1, x, "", 7, ...].
				if( result != null&&result.length == 1 ){
					for(int i = 0 ;i < result[0].length;i++){
						vtD.addElement(result[0][i]);
					}
				}
				if("true".equals(SQLComplex.fetchOper(value.getID()+"_detail"))){
					vtD.addElement(Preference.getEmpCode(value.getRequest()));
				}
				if("true".equals(SQLComplex.fetchUnit(value.getID()+"_detail"))){
					vtD.addElement(Preference.getUnitCode(value.getRequest()));
					vtD.addElement(Preference.getCopyCode(value.getRequest()));
				}
				
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()+"_detail"))) {
					vtD.addElement(Preference.getAcctYear(value.getRequest()));
				}
				
				sf.init(SQLComplex.fetch(value.getID()+"_detail"),vtD);
				
				// Resets to the snapshot so the next row's values do not pile onto this row's.
				vtD = (Vector)temp.clone();
			}
			// A single commit covers the master statement and all detail statements; a
			// SQLException skips it.
			conn.commit();

			return xml.replaceAll("<msg/>", "<msg>操作成功</msg><mdctn_main_pk>" + resultIds.toString() + "</mdctn_main_pk>");
		}catch(SQLException e){
			return xml.replaceAll("<error/>",SQLUtils.convertSQLException(e));
		}finally{
			ConnectionPool.release(conn);
		}	
	}
}
