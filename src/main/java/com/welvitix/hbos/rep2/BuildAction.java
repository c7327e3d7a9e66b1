/*
 * Handles report-build requests, choosing the work from the last URI segment before ".viewhigh". A
 * save request either stores the request's XML in the database or writes the request body to a
 * file under WEB-INF/Data. A delete request removes the database rows and then the file. Any other
 * id stores the XML, runs a calculation and returns its rows as table XML. Every reply is the xml
 * template with its msg, error or tbody slot filled by replaceAll, and each database branch
 * releases its pooled connection in finally.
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
import com.welvitix.core.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

 public class BuildAction extends Action{
 	/**
 	 * Reply template; callers replace <msg/>, <error/> or the empty <tbody></tbody> pair with
 	 * content.
 	 */
 	public static final String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
 	@Override
 	public String execute(HttpServletRequest request){
 		String id=request.getRequestURI();
		int slash=id.lastIndexOf("/");
		int period=id.lastIndexOf(".viewhigh");
		// For "/app/rep2/repRepBuildSave.viewhigh" the id becomes "repRepBuildSave"; a URI without
		// ".viewhigh" after its last slash falls through to the SysException carrying the whole
		// URI.
		if(period>=0&&period>slash){
			id=id.substring(slash+1,period);
 			if("repRepBuildSave".equals(id)){
 				//取得公司目录
				String path = ActionServlet.getWebInfPath() + "/Data" ;
				//公司代码
				String comp_code = request.getParameter("comp_code");
				//帐套代码
				String copy_code = request.getParameter("copy_code");
				//会计年度
				String acct_year = request.getParameter("acct_year");
				String report_code = request.getParameter("report_code");
				String data_period=request.getParameter("data_period");
				String dept_code=request.getParameter("dept_code");
				// A missing dept_code is bound as an empty string rather than null.
				if(dept_code==null){
					dept_code="";
				}
				String mod_code = request.getParameter("mod_code");

				String sys_code = request.getParameter("sys_code");

				// filePath comes from the request relative to WEB-INF; the file branch below
				// confines it to WEB-INF/Data with isUnder.
				String filePath=ActionServlet.getWebInfPath() + "/" +request.getParameter("filePath");

				String func=request.getParameter("func");
				// Both the success and the SQLException outcome return here, so the file-writing
				// code below runs only when func is not "data".
				if("data".equals(func)){
					BaseVO value=new BaseVO(request);
					Vector vt = new Vector();
					int i=0;
					String xmlstr=value.getXML();
					Connection conn=ConnectionPool.get();
		            SQLFetcher sf=new SQLFetcher(conn);
					vt.addElement(comp_code);
					vt.addElement(copy_code);
					vt.addElement(acct_year);
					vt.addElement(report_code);
					vt.addElement(data_period);
					vt.addElement(mod_code);
					vt.addElement(dept_code);
			        try{
                        // Existing rows for the seven keys are deleted first, so a save replaces
                        // earlier data instead of adding to it.
                        sf.init(SQLComplex.fetch(value.getID()+"_del"),vt);
						// Short XML is bound as the first parameter ahead of the seven keys; each
						// long-XML chunk vector likewise starts with its single chunk string, so
						// the SQL receives the same eight-parameter order either way.
						if(xmlstr.length()<3000){
							vt.add(0,xmlstr);
							sf.init(SQLComplex.fetch(value.getID()),vt);
							if(sf.getUpdateCount()>0)i++;
						}else{
							// Cuts the XML into pieces of at most about 1900 characters, each
							// ending on a "/>" boundary.
							Vector mvt=splitVector(xmlstr,"record",1900);
							for (int j=0;j<mvt.size();j++){
								Vector vt1 = (Vector)mvt.elementAt(j);
								vt1.addElement(comp_code);
								vt1.addElement(copy_code);
								vt1.addElement(acct_year);
								vt1.addElement(report_code);
								vt1.addElement(data_period);
								vt1.addElement(mod_code);
								vt1.addElement(dept_code);
								sf.init(SQLComplex.fetch(value.getID()),vt1);
							}
							if(sf.getUpdateCount()>0)i++;
						}
			            // The commit comes only after the delete and every insert have run.
			            conn.commit();
			            return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
			        }catch(SQLException ex){
						return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
					}finally{
			            ConnectionPool.release(conn);
			        }
				
				}
				try {
					// Canonical paths are compared, so a filePath such as "Data/../web.xml"
					// resolves outside Data and is refused before anything is written.
					if(!isUnder(path,new File(filePath))){
						return xml.replaceAll("<error/>","<error>非法路径</error>");
					}
					InputStream inStream=request.getInputStream();
					if (inStream != null){
						int bytesRead = 0;
						// The body is copied in blocks of up to 1024000 bytes, overwriting any
						// existing file at filePath.
						byte[] attachByte = new byte[1024000];
						OutputStream outStream=new FileOutputStream(new File(filePath));
						while ((bytesRead = inStream.read(attachByte)) != -1)
							outStream.write(attachByte,0,bytesRead);

						outStream.close();
						inStream.close();
					}
				}catch(Exception e){
					// Any failure, including an I/O error or the isUnder check throwing, puts the
					// exception message in the error slot.
					return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
				}
				return xml.replaceAll("<msg/>","<msg>操作成功</msg>");

 			}else if("repRepBuildDelete".equals(id)){
 				//取得公司目录
				String path = ActionServlet.getWebInfPath() + "/Data" ;
				//公司代码
				String comp_code = request.getParameter("comp_code");
				//帐套代码
				String copy_code = request.getParameter("copy_code");
				//会计年度
				String acct_year = request.getParameter("acct_year");
				String report_code = request.getParameter("report_code");
				String data_period=request.getParameter("data_period");
				String mod_code = request.getParameter("mod_code");
				String sys_code = request.getParameter("sys_code");
				String filePath=ActionServlet.getWebInfPath() + "/" +request.getParameter("filePath");
		        Connection conn=ConnectionPool.get();
		        try{
					// The path is checked before any rows are touched.
					if(!isUnder(path,new File(filePath))){
						return xml.replaceAll("<error/>","<error>非法路径</error>");
					}
					Vector vt = new Vector();
					SQLFetcher sf=new SQLFetcher(conn);
					vt.addElement(comp_code);
					vt.addElement(copy_code);
					vt.addElement(acct_year);
					vt.addElement(report_code);
					vt.addElement(data_period);
					vt.addElement(mod_code);
		            // Rows are matched on six keys, with no dept_code, and committed before the
		            // file is deleted; if the file is then missing, the rows are already gone and
		            // "no report" is returned.
		            sf.init(SQLComplex.fetch("repBuildDelete_del"),vt);
		            conn.commit();
		            path=path+"/"+comp_code+"/"+sys_code+"/"+copy_code+"/"+acct_year;
		            if(!new File(filePath).delete()){
		            	return xml.replaceAll("<error/>","<error>没有报表，不能删除!</error>");
		            }
		        }catch(Exception e){
					return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
		        }finally{
		            ConnectionPool.release(conn);
		        }
		        return xml.replaceAll("<msg/>","<msg>操作成功!</msg>");
 			}
 				
 			BaseVO value=new BaseVO(request);
			Vector vt = new Vector();
			int i=0;
			String xmlstr=value.getXML();
			
			Connection conn=ConnectionPool.get();
            SQLFetcher sf=new SQLFetcher(conn);
            try{
                // The "_pre" statement runs with no parameters before the XML is stored.
                sf.init(SQLComplex.fetch(value.getID()+"_pre"),null);
				
				// The threshold here is 4000 characters, and long XML is cut at "</record>"
				// boundaries instead of "/>".
				if(xmlstr.length()<4000){
					vt.addElement(xmlstr);
					sf.init(SQLComplex.fetch(value.getID()),vt);
					if(sf.getUpdateCount()>0)i++;
				}else{
					Vector mvt=C_splitVector(xmlstr,"record",1900);
					for (int j=0;j<mvt.size();j++){
						Vector vt1 = (Vector)mvt.elementAt(j);
						sf.init(SQLComplex.fetch(value.getID()),vt1);
					}
					if(sf.getUpdateCount()>0)i++;
				}
                // The "_cal" statement is the one whose result set is read after the commit and
                // rendered into tbody.
                sf.init(SQLComplex.fetch(value.getID()+"_cal"),null);
                conn.commit();
                String[][] result=sf.getResultAsArray();
				String temp = assemble(sf.getAllColumnName(),result);
				//转义$，以便作为replaceAll的替换串
				temp=temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$","\\\\\\$");
                return xml.replaceAll("<tbody></tbody>",temp);
            }catch(SQLException ex){
				return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
            }finally{
                ConnectionPool.release(conn);
            }
 		}
 		throw new SysException("非法请求"+id);
 	}

    /**
     * The trailing separator stops a sibling such as "/x/Data2/f" from passing as inside
     * "/x/Data".
     */
    private static boolean isUnder(String base,File target) throws IOException{
        String b=new File(base).getCanonicalPath();
        String t=target.getCanonicalPath();
        if(!b.endsWith(File.separator))b=b+File.separator;
        return t.startsWith(b);
    }


    //列名以'_'开头的列放入<pk>，其余列输出为<td>
    public static String assemble(String[] names,String[][] data){
        // A null result gives an empty table body.
        if(data == null)return "<tbody></tbody>";
        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
		
        for(int i=0;i<data.length;i++){
			sb.append("<tr>");
			
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
            // A column named "_id" with value 7 becomes <id>7</id> inside <pk>; values are
            // XML-escaped, and a null becomes the text "null".
            for(int j=0;j<names.length;j++){
				if((names[j] != null && names[j].length()>0 && names[j].charAt(0) == '_')){
					sb1.append("<").append(names[j].substring(1)).append(">").append(XmlUtils.xmlEscape(String.valueOf(data[i][j]))).append("</").append(names[j].substring(1)).append(">");
				}
            }
			sb1.append("</pk>");
			// 9 is the length of "<pk></pk>", so the pk element is added only when it has at least
			// one child.
			if(sb1.length() > 9){
				sb.append(sb1);
			}
			
            // Loops over the row's length while indexing names, so names needs at least as many
            // entries as each row.
            for(int j=0;j<data[i].length;j++){
				if((names[j] == null||names[j].length()<=0 || names[j].charAt(0) != '_')){
					sb.append("<td>").append(XmlUtils.xmlEscape(String.valueOf(data[i][j]))).append("</td>");
				}
            }
        	sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }

    //按"/>"边界把<root>内容切成不超过strlen长的片段，每片包成一个<root>
    private static Vector splitVector(String strxml,String para,int strlen){
        Vector vt,realvt;
        int i=0,j=0,L=para.length();
        int endi=0,start=0;
        String substr,newstr;
        try{
			realvt=new Vector();
	        // Strips the 6-character "<root>" or "<root " prefix and the 7-character "</root>"
	        // suffix; the charAt(5) test below restores whichever opening it was.
	        newstr=strxml.substring(6);
	        newstr=newstr.substring(0,newstr.length()-7);
	        // Each pass takes up to strlen characters from i and cuts after the last "/>" in that
	        // window. Without one, the chunk runs to the next "/>" beyond it, or to the end. With
	        // strlen 1900 and the last "/>" at offset 1850, the chunk is 1852 characters and i
	        // advances by 1852.
	        while(i<newstr.length()-1){
	            if(i+strlen>newstr.length()){
	                endi=newstr.length();
	            }else{
	                endi=i+strlen;
	            }
	            substr=newstr.substring(i,endi);
	            j=substr.lastIndexOf("/>");
	            if(j<0){
	                int k=newstr.indexOf("/>",i);
	                j=(k<0?newstr.length()-2:k)-i;
	                substr=newstr.substring(i);
	            }
	            i=i+j+2;
	            String elemstr=substr.substring(0,j+2);
	            // Only the first chunk keeps the original root opening; later chunks carry
	            // <continue>true</continue> so the statement can tell them apart.
	            if(start<=0){
	            	vt=new Vector();
					if(strxml.charAt(5)=='>'){
	            		vt.addElement("<root>"+elemstr+"</root>");
					}else{
	            		vt.addElement("<root "+elemstr+"</root>");
					}
	                realvt.addElement(vt);
	            }
				else{
	            	Vector vt2=new Vector();
	            	vt2.addElement("<root><continue>true</continue>"+
	            	elemstr+"</root>");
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

    //按"</para>"边界把<root>内容切成不超过strlen长的片段，每片包成一个<root>
    private static Vector C_splitVector(String strxml,String para,int strlen){
        Vector vt,realvt;
        int i=0,j=0,L=para.length();
        int endi=0,start=0;
        String substr,newstr;
        try{
			realvt=new Vector();
	        newstr=strxml.substring(6);
	        newstr=newstr.substring(0,newstr.length()-7);
	        while(i<newstr.length()-1){
	            if(i+strlen>newstr.length()){
	                endi=newstr.length();
	            }else{
	                endi=i+strlen;
	            }
	            substr=newstr.substring(i,endi);
	            // The cut falls just after the last "</record>" in the window; L+3 is that tag's
	            // length, 9 for "record".
	            j=substr.lastIndexOf("</"+para+">");
	            i=i+j+L+3;
	            String elemstr=substr.substring(0,j+L+3);
	            if(start<=0){
	            	vt=new Vector();
					if(strxml.charAt(5)=='>'){
	            		vt.addElement("<root>"+elemstr+"</root>");
					}else{
	            		vt.addElement("<root "+elemstr+"</root>");
					}
	                realvt.addElement(vt);
	            }
				else{
	            	Vector vt2=new Vector();
	            	vt2.addElement("<root><continue>true</continue>"+
	            	elemstr+"</root>");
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
