/*
 * Dispatches on the last segment of the request URI (between the final "/" and ".viewhigh") to one
 * of four jobs: save report data as XML or as an uploaded file, delete a report's rows and its
 * file, delete a merged report, or run a calculation and return its rows. Every branch answers by
 * filling one placeholder of the xml template with replaceAll. Database branches borrow a
 * connection from ConnectionPool and run named SQL from SQLComplex through SQLFetcher, with
 * positional parameters in a Vector. They commit, then release the connection in finally. File
 * paths are built under WEB-INF/Data and pass through checkInside before use, and splitVector cuts
 * long XML into chunks for repeated calls.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.exception.SysException;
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

/**
 * 报表生成控制节点
 */
public class HrRepBuildAction extends Action{

	/**
	 * Response skeleton: a branch replaces msg, error or the empty tbody. replaceAll reads "$" and
	 * "\" in the replacement text specially, which is why the calculation branch escapes its
	 * output.
	 */
	public static final String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/>"+
	"<thead/><tbody></tbody></root>";
    
	public String execute(HttpServletRequest request){
		
		String id=request.getRequestURI();
		int s=id.lastIndexOf("/");
		int e=id.lastIndexOf(".viewhigh");
		// The URI must contain ".viewhigh" after its last slash. For example,
		// "/app/hr_repBuildSave.viewhigh" yields the id "hr_repBuildSave".
		if(e<0||e<=s) throw new SysException("非法请求"+id);
		id=id.substring(s+1,e);
		if("hr_repBuildSave".equals(id)||"budgBuildSave".equals(id)||"repBuildBudgSave".equals(id)){
			String path = ActionServlet.getWebInfPath()+"/Data";
			String comp_code=request.getParameter("comp_code");
			String copy_code=request.getParameter("copy_code");
			String acct_year=request.getParameter("acct_year");
			String report_code=request.getParameter("report_code");
			String data_period=request.getParameter("data_period");
			String mod_code=request.getParameter("mod_code");
			String sys_code=request.getParameter("sys_code");
			String dept_code=request.getParameter("dept_code");
			String func=request.getParameter("func");
			// With func=data the rows arrive as XML in the request. With any other func the
			// request body is taken as the report file to store.
			if("data".equals(func)){
				//数据请求
				BaseVO value = new BaseVO(request);
				// Parameter order comp, copy, year, report, period, mod, plus dept for
				// repBuildBudgSave, must match the placeholders of the named SQL statements.
				Vector vt = new Vector();
				int i = 0;
				String xmlstr = value.getXML();
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				vt.addElement(acct_year);
				vt.addElement(report_code);
				vt.addElement(data_period);
				vt.addElement(mod_code);	
				if("repBuildBudgSave".equals(id)){
				  vt.addElement(dept_code);	
				}
				// The old rows are cleared with "<id>_del" and new ones inserted on the same
				// connection, so a single commit covers both.
				try {
					//先清除该表内容
					sf.init(SQLComplex.fetch(value.getID()+"_del"),vt);
					//插入数据
					//xml串较短时直接调用存储过程，否则把串分为多段分别调用存储过程
					if(xmlstr.length()<3000){
						// Inserting at index 0 makes the XML the first parameter, ahead of the key
						// values the delete just used.
						vt.add(0,xmlstr);
						sf.init(SQLComplex.fetch(value.getID()),vt);
						if(sf.getUpdateCount()>0) i++;
					}else{
						// Each chunk is about 1900 characters and sits in its own Vector with the
						// XML as element 0. The same key values are then appended, so every chunk
						// runs the same statement with identical keys.
						Vector mvt = splitVector(xmlstr,"record",1900);
						for(int j=0; j<mvt.size(); j++){
							Vector vt1 = (Vector)mvt.elementAt(j);
							//在每段后追加单位、账套、年度、报表、期间、模块等参数
							vt1.addElement(comp_code);
							vt1.addElement(copy_code);
							vt1.addElement(acct_year);
							vt1.addElement(report_code);
							vt1.addElement(data_period);
							vt1.addElement(mod_code);
							if("repBuildBudgSave".equals(id)){
							  vt1.addElement(dept_code);	
							}
							sf.init(SQLComplex.fetch(value.getID()),vt1);
						}
						// Only the update count of the last chunk's call is checked here.
						if(sf.getUpdateCount()>0) i++;
					}
					//提交数据
					conn.commit();
				} catch (SQLException ex) {
					return xml.replaceAll("<error/>",
							SQLUtils.convertSQLException(ex));
				} finally {
					// Runs on every path, including the early return from the catch, so the pooled
					// connection is always handed back.
					ConnectionPool.release(conn);
				}
				return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
			}
			//文件上传
		    try{
				// The raw request body is the file content, copied through a 1 MB buffer that is
				// reused for each read.
				InputStream inStream= request.getInputStream();
				if(inStream!=null) { 
					int bytesRead = 0; 
					byte[] attachByte = new byte[1024000]; 
					//文件写入服务器 
					String base = path;
					// Resulting layout:
					// Data/comp/sys/copy/year/ReportData/report_comp_year_period.cll.
					path = path+"/"+comp_code+"/"+sys_code+"/"+copy_code+"/"+acct_year;
					// checkInside throws when the resolved file lies outside Data. The catch below
					// turns that exception, like an I/O failure, into the error text.
					OutputStream outStream=new FileOutputStream(checkInside(base, new File(path+"/ReportData/"+report_code+"_"+comp_code+"_"+acct_year+"_"+data_period+".cll")));
					while((bytesRead = inStream.read(attachByte)) !=-1){ 
						outStream.write(attachByte, 0, bytesRead); 
					} 
					outStream.close(); 
					inStream.close(); 
				}
		    }catch(Exception e1){
		    	return xml.replaceAll("<error/>",e1.getMessage());
		    }
			return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
		}else if("hr_repBuildDelete".equals(id)){
			String path = ActionServlet.getWebInfPath()+"/Data";
			String comp_code=request.getParameter("comp_code");
			String copy_code=request.getParameter("copy_code");
			String acct_year=request.getParameter("acct_year");
			String report_code=request.getParameter("report_code");
			String data_period=request.getParameter("data_period");
			String mod_code=request.getParameter("mod_code");
			String sys_code=request.getParameter("sys_code");
			Connection conn = ConnectionPool.get();
			try{
				Vector vt=new Vector();
				SQLFetcher sf = new SQLFetcher(conn);
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				vt.addElement(acct_year);
				vt.addElement(report_code);
				vt.addElement(data_period);
				vt.addElement(mod_code);
				// The rows are deleted and committed before the file is touched. A missing file
				// therefore reports an error after the rows are already gone.
				sf.init(SQLComplex.fetch("hr_repBuildDelete_del"),vt);
				conn.commit();
				String base = path;
				path = path+"/"+comp_code+"/"+sys_code+"/"+copy_code+"/"+acct_year;
				File f=checkInside(base, new File(path+"/ReportData/"+report_code+"_"+comp_code+"_"+acct_year+"_"+data_period+".cll"));
				// delete() returns false when the file does not exist, and that is reported as "no
				// report to delete".
				if(!f.delete()){
					return xml.replaceAll("<error/>","<error>没有报表，不能删除!</error>");
				}
			}catch(Exception e1){
				return xml.replaceAll("<error/>","<error>"+e1.getMessage()+"</error>");					
			}finally{
	            ConnectionPool.release(conn);
	        }
			return xml.replaceAll("<msg/>","<msg>操作成功!</msg>");			
		}else if("acctMergeBuildDelete".equals(id)){
			String path = ActionServlet.getWebInfPath()+"/Data";
			String comp_code=request.getParameter("comp_code");
			String copy_code=request.getParameter("copy_code");
			String acct_year=request.getParameter("acct_year");
			String report_code=request.getParameter("report_code");
			String data_period=request.getParameter("data_period");
			String mod_code=request.getParameter("mod_code");
			String sys_code=request.getParameter("sys_code");
			String hb_code=request.getParameter("hb_code");
			String period_type=request.getParameter("period_type");
			Connection conn = ConnectionPool.get();
			try{
				Vector vt=new Vector();
				SQLFetcher sf = new SQLFetcher(conn);
				// This statement takes its parameters in a different order: comp, copy, year, mod,
				// period_type, report, hb, period.
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				vt.addElement(acct_year);
				vt.addElement(mod_code);
				vt.addElement(period_type);
				vt.addElement(report_code);
				vt.addElement(hb_code);
				vt.addElement(data_period);
				sf.init(SQLComplex.fetch("acctMergeBuildDelete"),vt);
				conn.commit();
				String base = path;
				path = path+"/"+comp_code+"/"+sys_code+"/"+copy_code+"/"+acct_year;
				// Merged reports sit in ReportSum, and their file names also carry hb_code.
				File f=checkInside(base, new File(path+"/ReportSum/"+report_code+"_"+comp_code+"_"+acct_year+"_"+hb_code+"_"+data_period+".cll"));
				if(!f.delete()){
					return xml.replaceAll("<error/>","<error>没有报表，不能删除!</error>");
				}
			}catch(Exception e1){
				return xml.replaceAll("<error/>","<error>"+e1.getMessage()+"</error>");					
			}finally{
	            ConnectionPool.release(conn);
	        }
			return xml.replaceAll("<msg/>","<msg>操作成功!</msg>");			
		}else{
			//业务计算
			BaseVO value = new BaseVO(request);
			Vector vt = new Vector();
			int i = 0;
			String xmlstr = value.getXML();
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try {
				vt.addElement(xmlstr);
				sf.init(SQLComplex.fetch(value.getID()+"_cal"),vt);
				conn.commit();
				String[][] result=sf.getResultAsArray();
				String temp=assemble(sf.getAllColumnName(),result);
				// Doubles backslashes and escapes "$" so that replaceAll inserts the text
				// literally. For example, "a$b" becomes "a\$b" and is written back as "a$b".
				temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$","\\\\\\$");
				return xml.replaceAll("<tbody></tbody>",temp);
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>",
						SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		}
	}
  /**
   * Canonical resolution removes ".." and follows symlinks. The target must begin with base plus a
   * separator, so base itself and a sibling such as "DataX" are both rejected. The canonical file
   * is returned.
   */
  private static File checkInside(String base, File f) throws IOException {
    File baseDir = new File(base).getCanonicalFile();
    File target = f.getCanonicalFile();
    if(!target.getPath().startsWith(baseDir.getPath()+File.separator)) throw new SysException("非法请求");
    return target;
  }
  /**
   * A column whose name starts with "_" goes into the row's pk element with the underscore
   * removed, and other columns become td cells in order. For example, names {"_id","name"} and row
   * {"7","Ann"} give <tr><pk><id>7</id></pk><td>Ann</td></tr>. Null data yields an empty tbody.
   */
  public static String assemble(String[] names,String[][] data){
    if(data==null) return("<tbody></tbody>");
    StringBuffer sb=new StringBuffer();
    sb.append("<tbody>");
    for(int i=0;i<data.length;i++){
    	sb.append("<tr>");
      	StringBuffer sb1=new StringBuffer();
      	sb1.append("<pk>");
	    for(int j=0;j<names.length;j++){
			if(names[j]==null||names[j].length()<=0) continue;
			if(names[j].charAt(0)=='_')
				sb1.append("<").append(names[j].substring(1)).append(">").append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
		}
		sb1.append("</pk>");
		// 9 is the length of "<pk></pk>", so pk is emitted only when at least one key column was
		// written.
		if(sb1.length()>9){
			sb.append(sb1);
		}
    	// The loop runs over the row's length but indexes names, so names must be at least as long
    	// as each row.
    	for(int j=0;j<data[i].length;j++){
			if(names[j]!=null&&names[j].length()>0&&names[j].charAt(0)=='_') continue;
        	sb.append("<td>").append(data[i][j]).append("</td>");
      	}
      sb.append("</tr>");
    }
    sb.append("</tbody>");
    return(sb.toString());
  }
  /**
   * Strips the 6-character root opening and the 7-character "</root>", then walks the body in
   * windows of strlen characters. Each window is cut after its last "/>" so a chunk ends on a
   * self-closing element. For example, with strlen 1900 and the last "/>" at 1880, the chunk
   * covers 0 to 1882 and the next window starts at 1882. Returns null after printing the message
   * if anything throws.
   */
  private static Vector splitVector(String strxml,String para,int strlen){
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;
		int L =  para.length();
		int endi = 0;
		int start = 0;
		try{
			String newstr = strxml.substring(6);
			newstr = newstr.substring(0,newstr.length()-7);
			// Scanning stops once fewer than two characters remain.
			while(i<(newstr.length()-1)){
				if(i+strlen>newstr.length()){
					endi = newstr.length();
				}else{
					endi = i+strlen;
				}
				String substr = newstr.substring(i,endi);
				j = substr.lastIndexOf("/>");
				// If the window has no "/>", the cut moves to the first "/>" in the rest of the
				// body, and failing that the whole remainder becomes one chunk.
				if (j < 0) {
					substr = newstr.substring(i);
					j = substr.indexOf("/>");
					if (j < 0) {
						j = substr.length() - 2;
					}
				}
				i = i+j+2;
				String elemstr = substr.substring(0,j+2);
				if(start<=0){
					Vector vt = new Vector();
					// A '>' at index 5 means root had no attributes. Otherwise the first chunk
					// still holds the rest of the opening tag, so "<root " is restored before it.
					if(strxml.charAt(5)=='>'){
						vt.addElement("<root>"+elemstr+"</root>");
					}else{
						vt.addElement("<root "+elemstr+"</root>");
					}
					realvt.addElement(vt);
				}else{
					Vector vt2 = new Vector();
					// Chunks after the first are marked with continue=true so the statement can
					// tell them from the first chunk.
					vt2.addElement("<root><continue>true</continue>"+elemstr+"</root>");
					realvt.addElement(vt2);
				}
				start++;
			}
			return realvt;
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return null;
	}
  /**
   * Works like splitVector, but each window is cut after the last closing "</para>" tag.
   */
  private static Vector C_splitVector(String strxml,String para,int strlen){
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;
		int L =  para.length();
		int endi = 0;
		int start = 0;
		try{
			String newstr = strxml.substring(6);
			newstr = newstr.substring(0,newstr.length()-7);
			while(i<(newstr.length()-1)){
				if(i+strlen>newstr.length()){
					endi = newstr.length();
				}else{
					endi = i+strlen;
				}
				String substr = newstr.substring(i,endi);
				j = substr.lastIndexOf("</"+para+">");
				// L+3 is the length of the closing tag. For para "record", "</record>" is 6+3=9
				// characters.
				i = i+j+L+3;
				String elemstr = substr.substring(0,j+L+3);
				if(start<=0){
					Vector vt = new Vector();
					if(strxml.charAt(5)=='>'){
						vt.addElement("<root>"+elemstr+"</root>");
					}else{
						vt.addElement("<root "+elemstr+"</root>");
					}
					realvt.addElement(vt);
				}else{
					Vector vt2 = new Vector();
					vt2.addElement("<root><continue>true</continue>"+elemstr+"</root>");
					realvt.addElement(vt2);
				}
				start++;
			}
			return realvt;
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return null;
	}
}
