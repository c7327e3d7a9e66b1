/*
 * Handles three kinds of request, chosen by the last path segment of the URI before ".viewhigh". A
 * save either writes posted XML to the database or streams the request body into a .cll report
 * file, a delete removes that file, and any other name loads XML, runs a calculation query and
 * returns its rows. Every answer is the xml template with one placeholder filled: <msg/> on
 * success, <error/> on failure, or <tbody></tbody> with rows built by assemble. Database work
 * borrows one pooled connection per request, commits only after all statements have run, and
 * returns the connection in finally. Long XML is cut into pieces by splitVector or C_splitVector
 * before being bound as statement parameters.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class UnionBuildAction extends Action{
	/**
	 * Response template: callers fill one placeholder with replaceAll, so the other empty elements
	 * are returned as they are.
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
		// Example: "/app/repUnionBuildSave.viewhigh" puts i before the name and j after it, so id
		// becomes "repUnionBuildSave". A URI without ".viewhigh", or with it before the last
		// slash, is rejected.
		if((j<0)||(j<=i)){
			throw new SysException("非法请求："+id);
		}
		id = id.substring(i+1, j);
		
		if("repUnionBuildSave".equals(id)){
			String path= ActionServlet.getWebInfPath()+"/Data";  // 得到服务器上的 "/WEB-INF" 路径
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
			String comp_subj_code = request.getParameter("comp_subj_code");
			String acct_year = request.getParameter("acct_year");
			String report_code =request.getParameter("report_code");
			String data_period =request.getParameter("data_period");
			String func = request.getParameter("func");

			if("data".equals(func)){
				BaseVO value = new BaseVO(request);
				Vector vt = new Vector();
				int k=0;
				String xmlstr = value.getXML();
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);		
				// Key order must match the placeholders of the "_del" statement; the same six keys
				// also follow the XML or each piece below.
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				vt.addElement(acct_year);
				vt.addElement(report_code);
				vt.addElement(data_period);
				vt.addElement(comp_subj_code);
				try {
					// Existing rows for these keys are removed first, in the same transaction as
					// the inserts, so nothing is committed if an insert fails.
					sf.init(SQLComplex.fetch(value.getID()+"_del"),vt);
					
					if(xmlstr.length()<4000){							
						// Under 4000 characters the whole XML is bound as the first parameter,
						// ahead of the six keys.
						vt.add(0, xmlstr);
						sf.init(SQLComplex.fetch(value.getID()),vt);
						if(sf.getUpdateCount()>0) k++;						
					}else{						
						// Longer XML is cut at element ends into pieces of at most 3900 body
						// characters, and each piece runs its own insert with the keys appended.
						Vector mvt = splitVector(xmlstr,"record",3900);		
						for(int l=0;l<mvt.size();l++){	
							Vector vt1=(Vector)mvt.elementAt(l); 
							vt1.addElement(comp_code);
							vt1.addElement(copy_code);
							vt1.addElement(acct_year);
							vt1.addElement(report_code);
							vt1.addElement(data_period);
							vt1.addElement(comp_subj_code);						
							sf.init(SQLComplex.fetch(value.getID()),vt1);							
						}					
						if(sf.getUpdateCount()>0 ) k++;
					}				
					conn.commit(); 
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				} catch (SQLException ex) {
					// The converted text replaces the placeholder directly, and nothing is
					// committed on this path.
					return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
				}finally{
					ConnectionPool.release(conn);
				}			
			}else{
				// 以输入流传来的文件
				try {
					InputStream inStream = request.getInputStream();	//获取request的输入流
					if(inStream != null){
						int bytesRead = 0;	// 读取到的字节数的变量
						byte[] attachByte = new byte[1024]; //新建一个长度为1024的字节数组
						path=path+"/"
							+comp_code+"/"		// "comp_code"--单位代码
							+"acct"+"/"			// "sys_code"--系统代码
							+copy_code+"/"		// "copy_code"--帐套
							+acct_year ;	// "acct_year"--会计年度
						// Target is
						// WEB-INF/Data/<comp_code>/acct/<copy_code>/<acct_year>/ReportData/<report_code>_<comp_subj_code>_<acct_year>_<data_period>.cll,
						// with every part taken from request parameters.
						File target = new File(path+"/ReportData/" 
												+ report_code+ "_"
												+ comp_subj_code+ "_"
												+ acct_year+ "_"
												+ data_period
												+".cll");
						// The canonical-path check stops parameters such as "../" from resolving
						// outside the Data folder; the IOException is caught below and its message
						// returned in <error>.
						if(!isInside(new File(ActionServlet.getWebInfPath()+"/Data"), target)){
							throw new IOException("非法路径");
						}
						OutputStream outStream = new FileOutputStream(new File(path+"/ReportData/" 
																			+ report_code+ "_"		//"report_code"--报表代码
																			+ comp_subj_code+ "_"	// "comp_subj_code"--合并单位所属Subjcode
																			+ acct_year+ "_"		//"acct_year"--会计年度
																			+ data_period 			//"data_period"--数据时段
																			+".cll"));
						// Copies the body 1024 bytes at a time into the file, replacing any
						// earlier content.
						while ((bytesRead = inStream.read(attachByte)) != -1) {	//读到流末尾之前，把inStream的数据读出，写入到outStream
							outStream.write(attachByte, 0, bytesRead);
						}
						outStream.close();
						inStream.close();
					}
				} catch (Exception e) {
					
					return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
				}
				
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				
			}
			
		}
		
		if("repUnionBuildDelete".equals(id)){
			String path= ActionServlet.getWebInfPath()+"/Data";  // 得到服务器上的 "/WEB-INF" 路径
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
			String comp_subj_code = request.getParameter("comp_subj_code");
			String acct_year = request.getParameter("acct_year");
			String report_code =request.getParameter("report_code");
			String data_period =request.getParameter("data_period");
			try {
				path=path+"/"
					+comp_code+"/"		// "comp_code"--单位代码
					+"acct"+"/"			// "sys_code"--系统代码
					+copy_code+"/"		// "copy_code"--帐套
					+acct_year ;	// "acct_year"--会计年度
				File paths = new File(path+"/ReportData/" 
										+ report_code+ "_"
										+ comp_subj_code+ "_"
										+ acct_year+ "_"
										+ data_period
										+".cll");
				if(!isInside(new File(ActionServlet.getWebInfPath()+"/Data"), paths)){
					throw new IOException("非法路径");
				}
				// delete() returns false both when the file is absent and when it cannot be
				// removed, and both cases get the same message.
				if(!paths.delete()){
					return xml.replaceAll("<error/>", "<error>没有报表，不能删除!</error>");
				}			
			} catch (Exception e) {				
				return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
			}
			return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			
		}
		
		BaseVO value = new BaseVO(request);
		Vector vt = new Vector();
		int k=0;
		String xmlstr = value.getXML();
		Connection conn = ConnectionPool.get();	
		SQLFetcher sf = new SQLFetcher(conn);	
		try {
			// This branch binds no key parameters: the "_pre" statement runs without binds before
			// the XML is loaded.
			sf.init(SQLComplex.fetch(value.getID() + "_pre"), null);
			if(xmlstr.length()<4000){				
				vt.addElement(xmlstr);
				sf.init(SQLComplex.fetch(value.getID()),vt);
				if(sf.getUpdateCount()>0) k++;
			}else{				
				// Here each piece ends after the last </record> in its 3900-character window, and
				// no keys are appended.
				Vector mvt = C_splitVector(xmlstr,"record",3900);					
				for(int l=0;l<mvt.size();l++){		
					Vector vt1=(Vector)mvt.elementAt(l);										
					sf.init(SQLComplex.fetch(value.getID()),vt1);			
				}
				if(sf.getUpdateCount()>0) k++;
			}				
						
			// The result set of the "_cal" statement is what getResultAsArray and getAllColumnName
			// read next.
			sf.init(SQLComplex.fetch(value.getID() + "_cal"), null);
			conn.commit();
			String [][] result = sf.getResultAsArray();
			String temp = assemble(sf.getAllColumnName(), result);	
			// replaceAll treats \ and $ in its replacement text specially, so both are escaped
			// first to keep cell values literal; a value such as "$5" would otherwise be read as a
			// group reference.
			temp=temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
			return xml.replaceAll("<tbody></tbody>",temp);
		} catch (SQLException ex) {
			
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}finally{
			ConnectionPool.release(conn);
		}
		
	}
	/**
	 * Adding the separator means a sibling such as Data2 does not count as inside Data.
	 * getCanonicalPath resolves ".." and may throw IOException.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Columns whose name starts with "_" become child elements of <pk> with the underscore
	 * removed, and all other columns become <td> cells in order. Example: names {"_id","name"} and
	 * row {"7","A"} give <tr><pk><id>7</id></pk><td>A</td></tr>. Null data gives an empty tbody.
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
			// An empty "<pk></pk>" is exactly 9 characters, so the element is added only when at
			// least one key column exists.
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
	 * Strips the 6-character "<root>" or "<root " prefix and the 7-character "</root>" suffix,
	 * then walks the body in windows of strlen characters, cutting each window after its last
	 * "/>". Each piece becomes a one-element Vector so callers can append keys. On any exception
	 * the message is printed and null is returned.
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
				// When the window holds no "/>", the piece runs to the next "/>" after i, or to
				// the end of the body if there is none.
				if(j<0){
					int k=newstr.indexOf("/>",i);
					j=(k<0?newstr.length()-2:k)-i;
					substr=newstr.substring(i);
				}
				// Example: strlen 3900 with the last "/>" at 3850 gives a piece of 3852
				// characters, and the next window starts at 3852.
				i=i+j+2;
				String elemstr=substr.substring(0,j+2);			
				if(start<=0){		
					Vector vt=new Vector();
					// Index 5 is '>' only for a bare <root>. Otherwise the attributes stayed at
					// the start of the body, so "<root " is put back in front of them; later
					// pieces are marked with <continue>true</continue>.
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
	
	/**
	 * Walks the body like splitVector but cuts each window after the last "</"+para+">". L+3 is
	 * that tag's length, 9 for "record".
	 */
	private static Vector C_splitVector(String strxml,String para,int strlen){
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
				j=substr.lastIndexOf("</"+para+">");
				i=i+j+L+3;
				String elemstr=substr.substring(0,j+L+3);			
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
