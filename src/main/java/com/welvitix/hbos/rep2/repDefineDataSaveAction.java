/*
 * Saves posted XML for one report definition. It deletes the stored rows for comp_code, copy_code,
 * acct_year, report_code and mod_code, then inserts the XML in pieces, each followed by those five
 * keys, and commits once. The answer is the xml template with <msg/> or <error/> filled in.
 * splitVector does the chunking, and assemble turns column names and rows into a tbody. The URI
 * must end in a name followed by ".viewhigh", or SysException is thrown.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class repDefineDataSaveAction extends Action{
	/**
	 * Response template: one placeholder is filled with replaceAll, and the other empty elements
	 * are returned unchanged.
	 */
	public static final String xml = 
		  	"<?xml version='1.0' encoding='GBK'?>"+	
		  	"<root>"+	
			  	"<msg/>"+	
			  	"<error/>"+	
			  	"<record><total/></record>"+	
			  	"<activeHead/>"+	
			  	"<thead/>"+	
			  	"<tbody></tbody>"+	
		  	"</root>";
	public String execute(HttpServletRequest request) {
		String id = request.getRequestURI();
		int i = id.lastIndexOf("/");
		int j = id.lastIndexOf(".viewhigh");
		if((j<0)||(j<=i)){
			throw new SysException("非法请求："+id);
		}
		id = id.substring(i+1, j);
		
		String comp_code = request.getParameter("comp_code");
		String copy_code = request.getParameter("copy_code");
		String acct_year = request.getParameter("acct_year");
		String report_code =request.getParameter("report_code");
		String mod_code =request.getParameter("mod_code");

		
		BaseVO value = new BaseVO(request);
		Vector vt = new Vector();
		int k=0;
		String xmlstr = value.getXML();
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);		
		// Key order must match the "_del" statement and is repeated after the XML of each piece.
		vt.addElement(comp_code);
		vt.addElement(copy_code);
		vt.addElement(acct_year);
		vt.addElement(report_code);
		vt.addElement(mod_code);

		try {
			sf.init(SQLComplex.fetch(value.getID()+"_del"),vt);		
			// XML of any length goes through splitVector, here in pieces of at most 1900 body
			// characters, so even short XML is inserted as one wrapped piece.
			Vector mvt = splitVector(xmlstr,"record",1900);		
			for(int l=0;l<mvt.size();l++){	
				Vector vt1=(Vector)mvt.elementAt(l); 
				vt1.addElement(comp_code);
				vt1.addElement(copy_code);
				vt1.addElement(acct_year);
				vt1.addElement(report_code);
				vt1.addElement(mod_code);						
				sf.init(SQLComplex.fetch(value.getID()),vt1);							
			}					
			if(sf.getUpdateCount()>0 ) k++;					
			// One commit covers the delete and all inserts. On SQLException nothing is committed,
			// and finally hands the connection back to the pool.
			conn.commit(); 
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}finally{
			ConnectionPool.release(conn);
		}
				
		
	}
	/**
	 * Names starting with "_" become children of <pk> without the underscore, and other columns
	 * become <td> cells. Example: names {"_id","v"} with row {"3","x"} give
	 * <tr><pk><id>3</id></pk><td>x</td></tr>.
	 */
	public static String assemble(String[] names , String[][] data){
		if(data==null){
			return "<tbody></tbody>";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for(int i=0;i<data.length;i++){
			sb.append("<tr>");
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			for(int j=0;j<names.length;j++){
				if((names[j]!=null)&&(names[j].length()>0)&&(names[j].charAt(0)=='_')){
					sb1.append("<").append(names[j].substring(1)).append(">")
					.append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
				}
			}
			sb1.append("</pk>");
			// "<pk></pk>" alone is 9 characters, so it is added only when a key column was
			// written.
			if(sb1.length()>9) sb.append(sb1);
			for(int j=0;j<data[i].length;j++){
				if((names[j]==null)||(names[j].length()<=0)||(names[j].charAt(0)!='_')){
					sb.append("<td>").append(data[i][j]).append("</td>");
				}
				
			}
			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}
	/**
	 * Drops the "<root>" or "<root " prefix (6 characters) and the "</root>" suffix (7
	 * characters), then cuts the body after the last "/>" in each strlen-character window. The
	 * first piece is rewrapped as root, keeping any attributes, and later pieces start with
	 * <continue>true</continue>. An exception prints its message and returns null.
	 */
	private static Vector splitVector(String strxml,String para,int strlen){
		Vector realvt=new Vector();
		int i=0;
		int j=0;
		int L=para.length();
		int endi=0;
		int start=0;	
		try{
			String newstr=strxml.substring(6);		
			newstr=newstr.substring(0,newstr.length()-7);
			while(i<newstr.length()-1){		
				if(i+strlen>newstr.length()){
					endi=newstr.length();
				}else{
					endi=i+strlen;
				}
				String substr=newstr.substring(i,endi);
				j=substr.lastIndexOf("/>");
				// Without "/>" in the window, the piece extends to the next "/>" after i, or to
				// the end of the body.
				if(j<0){
					int k=newstr.indexOf("/>",i);
					j=(k<0?newstr.length()-2:k)-i;
					substr=newstr.substring(i);
				}
				i=i+j+2;
				String elemstr=substr.substring(0,j+2);			
				if(start<=0){		
					Vector vt=new Vector();
					if(strxml.charAt(5)=='>'){
						vt.addElement("<root>"+elemstr+"</root>");		
					}else{
						vt.addElement("<root "+elemstr+"</root>");	
					}
					realvt.addElement(vt);
				}else{	
					Vector vt2=new Vector();
					vt2.addElement("<root><continue>true</continue>"+elemstr+"</root>");		
					realvt.addElement(vt2);
				}
				start++;		
			}	
			return realvt;
		}catch(Exception e){
			System.out.println(e.getMessage());
			return null;
		}
		
	}
	

}
