/*
 * Dispatches report-building requests by the name between the last slash and .viewhigh in the
 * request URI. With func=data, the three save names write the posted XML into the database through
 * named SQL statements, splitting long XML into chunks; otherwise they stream the request body
 * into a .cll file under WEB-INF/Data. The two delete names remove database rows and then the
 * matching .cll file. Any other name runs the statement named by the BaseVO's ID plus _cal and
 * renders its rows with assemble. Every branch fills one placeholder of the xml template, and
 * isUnder confines file paths to the Data directory.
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

public class BuildAction extends Action {
	/**
	 * Response template; each branch fills one placeholder through replaceAll, so replacement text
	 * is read as a regex replacement string.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	/**
	 * @see com.welvitix.base.mvc.control.Action#execute(javax.servlet.http.HttpServletRequest)
	 */
	public String execute(HttpServletRequest request) {
		String id = request.getRequestURI();
		int slash = id.lastIndexOf("/");
		// Example: /app/rep/repBuildSave.viewhigh gives id repBuildSave. A URI without .viewhigh,
		// or with it before the last slash, is rejected.
		int period = id.lastIndexOf(".viewhigh");

		if (period < 0 || period <= slash) {
			throw new SysException("非法请求" + id);
		}
		// 交易代码
		id = id.substring(slash + 1, period);
		if ("repBuildSave".equals(id) || "budgBuildSave".equals(id)
				|| "repBuildBudgSave".equals(id)) {
			String path = ActionServlet.getWebInfPath() + "/Data";
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
			String acct_year = request.getParameter("acct_year");
			String report_code = request.getParameter("report_code");
			String data_period = request.getParameter("data_period");
			String mod_code = request.getParameter("mod_code");
			String sys_code = request.getParameter("sys_code");
			String dept_code = request.getParameter("dept_code");
			String func = request.getParameter("func");
			// func=data stores the posted XML in the database and always returns inside this
			// block; any other func falls through to saving the raw request body as a file.
			if ("data".equals(func)) {
				BaseVO value = new BaseVO(request);				
				Vector vt = new Vector();
				int i = 0;				
				String xmlstr = value.getXML();
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);
				// Key values in the order the _del and save statements expect; repBuildBudgSave
				// adds dept_code as a seventh key.
				vt.addElement(comp_code);
				vt.addElement(copy_code);
        		vt.addElement(acct_year);
        		vt.addElement(report_code);
        		vt.addElement(data_period);
        		vt.addElement(mod_code);
        		if("repBuildBudgSave".equals(id)){
        			vt.addElement(dept_code);
        		}
				try {
					// Existing rows for the key are deleted first so the following save replaces
					// them; the delete and the saves share one connection and are committed
					// together.
					sf.init(SQLComplex.fetch(value.getID() + "_del"), vt);
					// Short XML goes in one statement, with the XML inserted at index 0 ahead of
					// the key values.
					if (xmlstr.length() < 3000) {
						vt.add(0, xmlstr);
						
						sf.init(SQLComplex.fetch(value.getID()), vt);
						if (sf.getUpdateCount() > 0) {
							i++;
						}
					} else {
						// 数据过长时拆分后分段保存
						Vector mvt = splitVector(xmlstr,"record",1900);
						for(int j=0;j<mvt.size();j++){	
							Vector vt1=(Vector)mvt.elementAt(j);
							vt1.addElement(comp_code);
			        		vt1.addElement(copy_code);
			        		vt1.addElement(acct_year);
			        		vt1.addElement(report_code);
			        		vt1.addElement(data_period);
			        		vt1.addElement(mod_code);
			        		if("repBuildBudgSave".equals(id)){
			        			vt1.addElement(dept_code);
			        		}
							sf.init(SQLComplex.fetch(value.getID()), vt1);
						}
						if (sf.getUpdateCount() > 0) {
							i++;
						}
					}
					// Commit happens only after every delete and save has run, so a failing
					// statement leaves nothing committed by this branch.
					conn.commit();
			        return  xml.replaceAll("<msg/>","<msg>操作成功</msg>");
				} catch (SQLException ex) {
		            return xml.replaceAll("<error/>" , SQLUtils.convertSQLException(ex));
		        }finally {
					ConnectionPool.release( conn);
		        }
			}			
			try {
				InputStream inStream = request.getInputStream();
				if (inStream != null) {
					int bytesRead = 0;
					// Buffer of 1,024,000 bytes reused for each read; the body is copied piece by
					// piece until read returns -1.
					byte[] attachByte = new byte[1024000];
					File baseDir = new File(path);
					// The file lands at
					// Data/comp/sys/copy/year/ReportData/report_comp_year_period.cll; for example,
					// report R1, comp 01 and period 03 give R1_01_<year>_03.cll.
					path += "/" + comp_code + "/" + sys_code + "/"+ copy_code +"/" + acct_year;					
					File target = new File(path + "/ReportData/"
									+ report_code + "_" + comp_code + "_"
									+ acct_year + "_" + data_period + ".cll");
					// The parameters go into the path as given, so a value such as .. could lead
					// outside baseDir; isUnder stops that before any file is opened.
					if (!isUnder(baseDir, target)) {
						throw new IOException("非法路径");
					}
					// FileOutputStream does not create missing directories; a missing ReportData
					// folder raises an exception that is returned as an error element.
					OutputStream outStream = new FileOutputStream(target);
					while ((bytesRead = inStream.read(attachByte)) != -1) {
						outStream.write(attachByte, 0, bytesRead);
					}
					outStream.close();
					inStream.close();
				}
			} catch (Exception e) {
				return xml.replaceAll("<error/>" , "<error>" + e.getMessage() +"</error>");
			}
	        return  xml.replaceAll("<msg/>","<msg>操作成功</msg>");
		} else if("repBuildDelete".equals(id)) {
			String path = ActionServlet.getWebInfPath() + "/Data";
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
			String acct_year = request.getParameter("acct_year");
			String report_code = request.getParameter("report_code");
			String data_period = request.getParameter("data_period");
			String mod_code = request.getParameter("mod_code");
			String sys_code = request.getParameter("sys_code");
			Connection conn = ConnectionPool.get();
			try {
				Vector vt = new Vector();
				SQLFetcher sf = new SQLFetcher(conn);
				vt.addElement(comp_code);
				vt.addElement(copy_code);
        		vt.addElement(acct_year);
        		vt.addElement(report_code);
        		vt.addElement(data_period);
        		vt.addElement(mod_code);
				// Rows are deleted and committed before the file is touched, so a missing file
				// still leaves the rows deleted while the response reports an error.
				sf.init(SQLComplex.fetch("repBuildDelete_del"), vt);
				conn.commit();
				File baseDir = new File(path);
				path += "/" + comp_code + "/" + sys_code + "/"+ copy_code +"/" + acct_year;					
				File target = new File(path + "/ReportData/"+ report_code + "_" + comp_code + "_"
								+ acct_year + "_" + data_period + ".cll");
				if (!isUnder(baseDir, target)) {
					throw new IOException("非法路径");
				}
				// File.delete returns false when the file is absent, which is reported as there
				// being no report to delete.
				if(target.delete()) {
					return xml.replaceAll("<msg/>","<msg>操作成功!</msg>");
				} else {
					return xml.replaceAll("<error/>","<error>没有报表，不能删除!</error>");
				}
			} catch (Exception e) {
				return xml.replaceAll("<error/>" , "<error>" + e.getMessage() +"</error>");
			}finally {
				ConnectionPool.release( conn);
			}
		}else if("acctMergeBuildDelete".equals(id)) {
			String path = ActionServlet.getWebInfPath() + "/Data";
			String comp_code = request.getParameter("comp_code");
			String copy_code = request.getParameter("copy_code");
			String acct_year = request.getParameter("acct_year");
			String report_code = request.getParameter("report_code");
			String data_period = request.getParameter("data_period");
			String mod_code = request.getParameter("mod_code");
			String sys_code = request.getParameter("sys_code");
			String hb_code = request.getParameter("hb_code");
			String period_type = request.getParameter("period_type");
			Connection conn = ConnectionPool.get();
			try {
				Vector vt = new Vector();
				SQLFetcher sf = new SQLFetcher(conn);
				// The key order differs from repBuildDelete: mod_code, period_type, report_code,
				// hb_code and data_period follow the year.
				vt.addElement(comp_code);
				vt.addElement(copy_code);
        		vt.addElement(acct_year);
        		vt.addElement(mod_code);
        		vt.addElement(period_type);
        		vt.addElement(report_code);
        		vt.addElement(hb_code);
        		vt.addElement(data_period);
				sf.init(SQLComplex.fetch("acctMergeBuildDelete"), vt);
				conn.commit();
				File baseDir = new File(path);
				path += "/" + comp_code + "/" + sys_code + "/"+ copy_code +"/" + acct_year;					
				// Merged reports live under ReportSum and carry hb_code in the file name.
				File target = new File(path + "/ReportSum/" + report_code + "_"+ comp_code + "_" + acct_year + "_" +  hb_code + "_" 
								 + data_period + ".cll");
				if (!isUnder(baseDir, target)) {
					throw new IOException("非法路径");
				}
				if(target.delete()) {
					return xml.replaceAll("<msg/>","<msg>操作成功!</msg>");
				} else {
					return xml.replaceAll("<error/>","<error>没有报表，不能删除!</error>");
				}
			} catch (Exception e) {
				return xml.replaceAll("<error/>" , "<error>" + e.getMessage() +"</error>");
			}finally {
				ConnectionPool.release( conn);
			}
		} else {		
			BaseVO value = new BaseVO(request);
			Vector vt = new Vector();  
			int i = 0;
			String xmlstr = value.getXML();
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try{
				vt.addElement(xmlstr);
				// The whole posted XML is the only parameter; the result columns are rendered as
				// rows below.
				sf.init(SQLComplex.fetch(value.getID() + "_cal"), vt);
				conn.commit();
				String[][] result = sf.getResultAsArray();
		        String temp = assemble(sf.getAllColumnName(), result);
		        // Doubles each backslash and escapes each dollar sign so the next replaceAll
		        // inserts the rows literally; a value such as a$1 would otherwise be read as a
		        // group reference.
		        temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
		        return xml.replaceAll("<tbody></tbody>", temp);
			} catch (SQLException ex) {
		            return xml.replaceAll("<error/>" , SQLUtils.convertSQLException(ex));
		    } finally {
				ConnectionPool.release( conn);
		    }			
		}
	}	
    /**
     * 功能: 装配查询结果<br/>
     * 参数：names 查询结果所有字段的名字<br/>
     *      data 待装配的查询结果数组<br>
     * 说明: 结果集转换为XML的方法(称为装配方法), 格式如下：<br>
     *      &lt;pk&gt;&lt;字段1&gt;xxxx&lt;/字段1&gt;&lt;字段2&gt;yyyy&lt;/字段2&gt;&lt;/pk&gt;
	 *               &lt;td&gt;zzzz&lt;/td&gt;...&lt;td&gt;&lt;/td&gt;&lt;/tr&gt;<br>
	 * 以下划线开头的字段作为主键放入pk, 其余字段放入td<br>
     * @param names 查询结果所有字段的名字
     * @param data 待装配的查询结果数组 
     * @return <tbody><br>
     *			&lt;tr&gt;&lt;pk&gt;&lt;字段1&gt;xxxx&lt;/字段1&gt;&lt;字段2&gt;yyyy&lt;/字段2&gt;&lt;/pk&gt;<br>
	 *               &lt;td&gt;zzzz&lt;/td&gt;...&lt;td&gt;&lt;/td&gt;&lt;/tr&gt;<br>
	 *          &lt;/tbody&gt;
     */
    private static boolean isUnder(File base, File target) throws IOException {
        // The trailing separator stops a sibling such as Data2 from passing as inside Data.
        // Canonical paths resolve .. before comparing.
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds one tr per row. Columns whose name starts with an underscore become child elements of
     * a leading pk, with the underscore dropped; every other column becomes a td. For example,
     * names {_id, name} and row {7, A} give <tr><pk><id>7</id></pk><td>A</td></tr>. Null data
     * gives an empty tbody.
     */
    public static String assemble(String[] names, String[][] data) {
        if (data == null) {
            return "<tbody></tbody>";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
        for (int i = 0; i < data.length; i++) { //parse each line 
        	sb.append("<tr>");
        	// 主键值
        	StringBuffer sb1 = new StringBuffer();
        	sb1.append("<pk>");
            for (int j = 0; j < names.length; j++) {  //parse each column
            	if ((names[j]!=null) && (names[j].length()>0)){
    				if(names[j].charAt(0)=='_'){
    					sb1.append("<").append(names[j].substring(1)).append(">").
    						append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
    				}
            	}
            }
            sb1.append("</pk>");
            // An empty pk is exactly <pk></pk>, 9 characters, so pk is added only when at least
            // one key column was written.
            if (sb1.length() > 9) {
                sb.append(sb1);            	
            }
            // Loops over data[i].length but indexes names, so each row must have no more columns
            // than names.
            for (int j = 0; j < data[i].length; j++) {
            	if ((names[j]==null) || (names[j].length()<=0) || (names[j].charAt(0)!='_')){
	                sb.append("<td>").append(data[i][j]).append("</td>");
            	}
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }
    
    /**
     * Vector拆分工具
     * -------------------------------------------------------------------------------------
     * 待拆分xml:<root><p1 .../><p2 .../>...<pk .../></root>
     * Parameters:
     * 参数一：待拆分字符串
     * 参数二：段标签tag(未使用)
     * 参数三：拆分门限值
     * -------------------------------------------------------------------------------------
     * return:
     * 拆分后的段落集,向量实现
     * -------------------------------------------------------------------------------------
     * splitString分解思路:1、去除root标签;
     *                   2、按门限值截取, 在最后一个"/>"处断开;
     *                   3、封装
     */
    private static Vector splitVector(String strxml,String para,int strlen){
		// Drops the root tags and cuts the rest into pieces of at most strlen characters, each
		// ending after a '/>' so no self-closing element is split. Each piece is wrapped in its
		// own one-element Vector.
		Vector realvt=new Vector();
		int i = 0,j = 0, L = para.length(), endi = 0,start=0;
		try{
			//去除root
			String newstr=strxml.substring(6);
			// Removes the 7-character </root>; with the 6 characters dropped above, this assumes
			// input that starts with '<root>' or '<root ' and ends with '</root>'.
			newstr=newstr.substring(0,newstr.length()-7);
			
			while ((i < newstr.length()-1)) {
				/**以字符串长度为界限拆分字符串，守住<>时不拆分**/
				if (i + strlen > newstr.length()) {
					endi = newstr.length();
				}
				else
					endi = i + strlen;
				String substr = newstr.substring(i,endi);
				// Cut after the last '/>' in the window; with strlen 1900 and that '/>' at offset
				// 1850, the piece is 1852 characters long and i advances by 1852.
				j = substr.lastIndexOf("/>");
				// With no '/>' in the window, the piece extends to the first '/>' beyond it, so an
				// element longer than strlen stays whole; if none is left at all, the rest is
				// taken entire.
				if (j < 0) {
					substr = newstr.substring(i);
					j = substr.indexOf("/>");
					if (j < 0) {
						j = substr.length() - 2;
					}
				}
				i+=j+2;
				String elemstr=substr.substring(0,j+2);
				if (start <= 0) {	
					Vector vt=new Vector();                    
					// charAt(5) tells '<root>' from '<root ...'. In the second case the first
					// piece still begins with the root's attributes, so prefixing '<root '
					// restores the opening tag.
					if(strxml.charAt(5) =='>'){
						vt.addElement("<root>"+elemstr+"</root>");
					}
					else{
						vt.addElement("<root "+elemstr+"</root>");
					}
					realvt.addElement(vt);	
				}
				else {
					Vector vt=new Vector();
					// Every piece after the first is marked with <continue>true</continue>.
					vt.addElement("<root><continue>true</continue>"+elemstr+"</root>");
					realvt.addElement(vt);
				}
				start++;
			}
			
			return realvt;
		}
		catch(Exception e){
			// Any exception is printed and turns into a null result.
			System.out.println(e.getMessage());
			return null;
		}	
		
	}
    
    /**拆分点落在段标签的结束标记处，不在子标签间拆断
     * Vector拆分工具
     * -------------------------------------------------------------------------------------
     * 待拆分xml:<root><p1g1>..../</p1g1><p1g2>..../</p1g2>...<pkg1>....</pkg1><pkg2>......</pkg2>...<tpxgm>....</tpxgm></root>
     * Parameters:
     * 参数一：待拆分字符串
     * 参数二：段标签tag
     * 参数三：拆分门限值
     * -------------------------------------------------------------------------------------
     * return:
     * 拆分后的段落集,向量实现
     * -------------------------------------------------------------------------------------
     * splitString分解思路:1、去除root标签;
     *                   2、按门限值截取, 在最后一个段标签结束处断开;
     *                   3、封装
     */
    @SuppressWarnings("unused")
	private static Vector C_splitVector(String strxml,String para,int strlen){
		// Same framing as splitVector, but pieces end only after a closing tag of the element
		// named by para, so whole segments stay together.
		Vector realvt=new Vector();
		int i = 0,j = 0, L = para.length(), endi = 0,start=0;
		try{
			//去除root
			String newstr=strxml.substring(6);
			newstr=newstr.substring(0,newstr.length()-7);
			
			while ((i < newstr.length()-1)) {
				/**以字符串长度为界限拆分字符串，守住<>时不拆分**/
				if (i + strlen > newstr.length()) {
					endi = newstr.length();
				}
				else
					endi = i + strlen;
				String substr = newstr.substring(i,endi);
				// The closing tag is '</' + para + '>', L + 3 characters long; para record (L 6)
				// gives the 9-character </record>, and i moves past it.
				j = substr.lastIndexOf("</"+para+">");
				i += j + L + 3;
				String elemstr=substr.substring(0,j + L + 3);
				if (start <= 0) {	
					Vector vt=new Vector();                    
					if(strxml.charAt(5) =='>'){
						vt.addElement("<root>"+elemstr+"</root>");
					}
					else{
						vt.addElement("<root "+elemstr+"</root>");
					}
					realvt.addElement(vt);	
				}
				else {
					Vector vt=new Vector();
					vt.addElement("<root><continue>true</continue>"+elemstr+"</root>");
					realvt.addElement(vt);
				}
				start++;
			}
			
			return realvt;
		}
		catch(Exception e){
			System.out.println(e.getMessage());
			return null;
		}	
		
	}
}
