/*
 * Handles report-merge requests whose URI ends in ".viewhigh", branching on the last path segment.
 * The save branch either stores the submitted XML through named SQL statements or writes the raw
 * request body to a .cll file under the WEB-INF Data directory. The delete branch removes that
 * file, and the default branch loads XML, runs a calculation statement and returns its rows. Each
 * database branch takes one pooled connection, commits once and releases it in finally. Replies
 * fill one placeholder of the xml template.
 */
package com.welvitix.hbos.rep;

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

public class UnionBuildAction extends Action {
	/**
	 * Replies are made by string replacement on this text, so each placeholder must appear here
	 * exactly as the replacement patterns spell it.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?>"
			+ "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	public String execute(HttpServletRequest request) {
		// For "/app/rep/repUnionBuildSave.viewhigh" the segment between the last slash and
		// ".viewhigh" is "repUnionBuildSave"; a URI without that suffix after its last slash
		// reaches the SysException at the end.
		String id = request.getRequestURI();
		int slash = id.lastIndexOf("/");
		int period = id.lastIndexOf(".viewhigh");
		if (period >= 0 && period > slash) {
			id = id.substring(slash + 1, period);

			if("repUnionBuildSave".equals(id)){
				String path = ActionServlet.getWebInfPath() + "/Data";//报表数据路径
				String comp_code = request.getParameter("comp_code");
				String copy_code = request.getParameter("copy_code");
			    String comp_subj_code = request.getParameter("comp_subj_code");//合并层次
				String acct_year = request.getParameter("acct_year");
				String report_code = request.getParameter("report_code");
				String data_period = request.getParameter("data_period");
				String func = request.getParameter("func");

			    // With func=data this block returns in every handled case, so only other func
			    // values reach the file upload below.
			    if ("data".equals(func)){
			    	BaseVO value = new BaseVO(request);
					Vector vt = new Vector();
					int i = 0;
					String xmlstr=value.getXML();
					Connection conn = ConnectionPool.get();
					SQLFetcher sf = new SQLFetcher(conn);
			        vt.addElement(comp_code);
			        vt.addElement(copy_code);
			        vt.addElement(acct_year);
			        vt.addElement(report_code);
			        vt.addElement(data_period);
			        vt.addElement(comp_subj_code);
			        try {
					    // The "_del" statement runs first with the same six key values the inserts
					    // use, clearing rows under those keys before new XML goes in.
					    sf.init(SQLComplex.fetch(value.getID()+"_del"), vt);
			        	// XML under 4000 characters is bound whole as the first parameter, ahead
			        	// of the six keys; longer XML is cut into pieces of about 3900 characters
			        	// plus wrapper, each inserted with the keys appended after it.
			        	if (xmlstr.length() < 4000) {
			                vt.add(0, xmlstr);
			            	sf.init(SQLComplex.fetch(value.getID()), vt);
			                if (sf.getUpdateCount() > 0)
			                    i++;
			            } else {
					        Vector mvt = splitVector(xmlstr, "record", 3900);
			                for (int j = 0; j < mvt.size(); j++) {
			                    Vector vt1 = (Vector) mvt.elementAt(j);
			                    vt1.addElement(comp_code);
			                    vt1.addElement(copy_code);
			                    vt1.addElement(acct_year);
			                    vt1.addElement(report_code);
			                    vt1.addElement(data_period);
			                    vt1.addElement(comp_subj_code);
	
			                    sf.init(SQLComplex.fetch(value.getID()), vt1);
			                }
			                if (sf.getUpdateCount() > 0)
			                    i++;
			            }
			        
		            
			            // The delete and all inserts share this one commit, so an SQLException
			            // before it returns an error without reaching it.
			            conn.commit();
		                return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			        } catch (SQLException ex) {
			        	return xml.replaceAll("<error/>", SQLUtils
								.convertSQLException(ex));
			        } finally {
						ConnectionPool.release(conn);
					}
			    }

				try {
					//从HTTP请求获取的输入流
					InputStream inStream = request.getInputStream();//cll为二进制流类
					if (inStream != null) {
			            int bytesRead = 0;     
			            byte[] attachByte = new byte[1024];//每次向内存置入1K内容
			            String base = path;
			            path = path+"/"+comp_code+"/acct/"+copy_code+"/"+acct_year;
			            // The path becomes
			            // Data/comp_code/acct/copy_code/acct_year/ReportData/report_subj_year_period.cll;
			            // resolveInside throws IOException for a canonical path outside Data, and
			            // the catch below turns that into an error reply.
			            File dataFile = resolveInside(base, path+"/ReportData/"+report_code+"_"+comp_subj_code+"_"+acct_year+"_"+data_period+".cll");
			            OutputStream outStream  = new FileOutputStream(dataFile);
			            while ((bytesRead = inStream.read(attachByte)) != -1) {
			            	outStream.write(attachByte,0,bytesRead);
			            }
			            outStream.close();
			            inStream.close();
			       }
					
				} catch (Exception e) {
					return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
				} 
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			
			}else if("repUnionBuildDelete".equals(id)){
						
				String path = ActionServlet.getWebInfPath() + "/Data";//报表数据路径
				String comp_code = request.getParameter("comp_code");
				String copy_code = request.getParameter("copy_code");
			    String comp_subj_code = request.getParameter("comp_subj_code");//合并层次
				String acct_year = request.getParameter("acct_year");
				String report_code = request.getParameter("report_code");
				String data_period = request.getParameter("data_period");
				
				try{
					String base = path;
					path = path+"/"+comp_code+"/acct/"+copy_code+"/"+acct_year;
					File file = resolveInside(base, path+"/ReportData/"+report_code+"_"+comp_subj_code+"_"+acct_year+"_"+data_period+".cll");
			        // delete returns false both when the file is absent and when it cannot be
			        // removed, and both get the same error reply.
			        boolean success = file.delete();
			        if (!success){
			        	return xml.replaceAll("<error/>", "<error>没有报表，不能删除!</error>");
			        }
				}
				catch(Exception e){
					return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");

				}
	                return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");

			}else{
				BaseVO value = new BaseVO(request);
				Vector vt = new Vector();
				int i = 0;
				String xmlstr=value.getXML();
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);
				try {
				    // The order is fixed: "_pre" with no parameters, then the XML inserts, then
				    // "_cal", whose results sf still holds when they are read after the commit.
				    sf.init(SQLComplex.fetch(value.getID()+"_pre"), null);
				    // Here the pieces carry no key values, and C_splitVector cuts them at closing
				    // record tags rather than at "/>".
				    if (xmlstr.length() < 4000) {
				            vt.addElement(xmlstr);
				            sf.init(SQLComplex.fetch(value.getID()), vt);
				            if (sf.getUpdateCount() > 0)
				                i++;
				        } else {
				            //按</record>结束标签分段
				            Vector mvt = C_splitVector(xmlstr, "record", 3900);
				            for (int j = 0; j < mvt.size(); j++) {
				                Vector vt1 = (Vector) mvt.elementAt(j);

				                sf.init(SQLComplex.fetch(value.getID()), vt1);
				            }
				            if (sf.getUpdateCount() > 0)
				                i++;
				        }
				    sf.init(SQLComplex.fetch(value.getID()+"_cal"), null);
					conn.commit();
					String[][] result = sf.getResultAsArray();
					String temp=assemble(sf.getAllColumnName(), result);

					//转义$，避免replaceAll将其当作分组引用
					temp= temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$","\\\\\\$");
					// Backslashes are doubled before dollars are escaped, so the backslashes added
					// for $ are not doubled again; a cell "a$b" reaches the replacement as "a\$b"
					// and appears as "a$b".
					return xml.replaceAll("<tbody></tbody>",temp);
				} catch (SQLException ex) {
					return xml.replaceAll("<error/>", SQLUtils
							.convertSQLException(ex));
				} finally {
					ConnectionPool.release(conn);
				}

			}

		}
		throw new SysException("非法请求：" + id);
	}
	/**
	 * Canonicalizes both paths, resolving "..", and accepts the target only if it starts with the
	 * base plus a separator; base /w/Data with /w/Data/../etc/x resolves to /w/etc/x and is
	 * rejected, as are /w/DataX/f and the base itself.
	 */
	private static File resolveInside(String base, String path) throws IOException {
		String baseDir = new File(base).getCanonicalPath();
		File target = new File(path).getCanonicalFile();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("非法路径");
		}
		return target;
	}
	/**
	 * Columns named with a leading "_" go, without the underscore, into one pk element per row,
	 * and the others, unnamed ones included, become td cells; names {"_id","name"} with row
	 * {"7","A"} give <tr><pk><id>7</id></pk><td>A</td></tr>.
	 */
	public static String assemble(String[] names, String[][] data) {
		if (data == null)
			return "<tbody></tbody>";
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < data.length; i++) {
			sb.append("<tr>");
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			for (int j = 0; j < names.length; j++) {
				if (names[j] == null || names[j].length() <= 0)
					continue;
				if (names[j].charAt(0) != '_')
					continue;
				sb1.append("<").append(names[j].substring(1)).append(">")
						.append(data[i][j]).append("</").append(
								names[j].substring(1)).append(">");
			}
			sb1.append("</pk>");
			// "<pk></pk>" alone is 9 characters, so pk is written only when at least one
			// underscore column added a value.
			if (sb1.length() > 9)
				sb.append(sb1);
			// Cells are looked up in names by the row's length, so names needs at least as many
			// entries as each row.
			for (int j = 0; j < data[i].length; j++) {
				if (names[j] == null || names[j].length() <= 0)
					sb.append("<td>").append(data[i][j]).append("</td>");
				else if (names[j].charAt(0) == '_')
					continue;
				else
					sb.append("<td>").append(data[i][j]).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}
	/**
	 * Strips the 6-character "<root>" and 7-character "</root>", then cuts windows of strlen
	 * characters after their last "/>"; with strlen 3900 and the first window's last "/>" at 3850,
	 * the first piece is 3852 characters and the next window starts there. Each piece sits alone
	 * in a Vector so callers can append bind values.
	 */
	private static Vector splitVector(String strxml, String para,int strlen) {
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;   //一个record的结束位置
		int L = para.length();  //要解析字符的长度
		int endi = 0;           //截取字符的结束位置
		int start = 0;       //数组的index
		try {
			String newstr=strxml.substring(6);
			newstr=newstr.substring(0,newstr.length()-7);
			while (i < newstr.length()-1) {
				if ((i + strlen) > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				String substr = newstr.substring(i, endi);
				j = substr.lastIndexOf("/>");
				// With no "/>" in the window, the whole remainder is searched for its first "/>",
				// and if none exists j is set so j + 2 takes the remainder entire.
				if (j < 0) {
					substr = newstr.substring(i);
					j = substr.indexOf("/>");
					if (j < 0) {
						j = substr.length() - 2;
					}
				}
				i += (j + 2);
				String elemstr = substr.substring(0, j + 2);
				if (start <= 0) {
					Vector vt = new Vector();
					//区分<root>与带属性的<root ...>
					if (strxml.charAt(5) == '>') {
						vt.addElement("<root>" + elemstr + "</root>");
					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}

					realvt.addElement(vt);
				} else {
					Vector vt = new Vector();
					vt.addElement("<root><continue>true</continue>" + elemstr + "</root>");
					realvt.addElement(vt);
				}
				start++;
			}
		} catch (Exception e) {
			// Input shorter than the 13 characters of "<root></root>" makes substring throw, so
			// the caller gets null instead of a list.
			System.out.println(e.getMessage());
			return null;
		}
		return realvt;
	}
	/**
	 * Same walk as splitVector but cutting after the last "</para>" in each window and advancing
	 * by its length L + 3, which is 9 for "record".
	 */
	private static Vector C_splitVector(String strxml, String para,int strlen) {
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;   //一个record的结束位置
		int L = para.length();  //要解析字符的长度
		int endi = 0;           //截取字符的结束位置
		int start = 0;       //数组的index
		try {
			String newstr=strxml.substring(6);
			newstr=newstr.substring(0,newstr.length()-7);
			while (i < newstr.length()-1) {
				if ((i + strlen) > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				String substr = newstr.substring(i, endi);
				j = substr.lastIndexOf("</"+para+">");
				i += (j + L+3);                //L+2 + 1;
				String elemstr = substr.substring(0, j + L+3);    //j + L+2 + 1;
				if (start <= 0) {
					Vector vt = new Vector();
					//区分<root>与带属性的<root ...>
					if (strxml.charAt(5) == '>') {
						vt.addElement("<root>" + elemstr + "</root>");
					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}

					realvt.addElement(vt);
				} else {
					Vector vt = new Vector();
					vt.addElement("<root><continue>true</continue>" + elemstr + "</root>");
					realvt.addElement(vt);
				}
				start++;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		return realvt;
	}
}
