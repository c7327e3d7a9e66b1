/*
 * Writes the result of a second log query to a timestamped text file in the directory configured
 * under logging/path, using the same flow as the other log export. assemble binds seven filter
 * values to the statement stored under its key, releases the connection, and writes one tag block
 * per row. getfilepath and getDocument locate that directory by parsing WEB-INF/config.xml with
 * external entities disabled.
 */
package com.welvitix.hbos.sys.log.model;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description	日志管理业务实体
 */

public class VenLogBO {
	/**
	 * Errors are logged under the category of BaseRO, not of this class.
	 */
	private static Logger log = Logger.getLogger(BaseRO.class);
    private String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
    /**
     * Set on each assemble call from config and then used to build the file name.
     */
    private String file_path;
    
    //导出日志
	public String  assemble(BaseVO vo)
	{
		
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		String [][] result=null;
		String[] names=null;
		//获得日期
		String end_date = vo.get("end_date");
		String realName = "";
		DateFormat f = new SimpleDateFormat("yyyy-MM-dd_hh-mm");
		end_date = f.format(Calendar.getInstance().getTime());
		Vector vt = new Vector();
		// The time range comes first here, and the values are passed to the fetched statement in
		// this order.
		vt.addElement(vo.get("oper_time_f"));
		vt.addElement(vo.get("oper_time_e"));
		vt.addElement(vo.get("user_name"));
		vt.addElement(vo.get("comp_code"));
		vt.addElement(vo.get("copy_name"));
		vt.addElement(vo.get("oper_type"));
		vt.addElement(vo.get("ven_info"));
		//添加查询条件
		
		try{
			sf.init(SQLComplex.fetch("sysDictsUnitinfoVenLog_select"),vt);
			conn.commit();
			result=sf.getResultAsArray();
			// A null result ends the call early with a message, while the connection is still
			// released in finally.
			if(result==null){
				return xml.replaceAll("<msg/>","<msg>该日期之前日志已被导出</msg>");	
			}
			names=sf.getAllColumnName();
		}catch(SQLException ex){
				log.error("数据库错",ex);
				return  xml.replaceAll("<error/>","<error>数据库错</error>");
		}finally{
			ConnectionPool.release(conn);
		}
		//开始写入文本文件
		try{
			   file_path = getfilepath();
			   try {
			       	 // A failure while checking or creating the directory returns its own error,
			       	 // separate from the generic write failure.
			       	 File dir_folder = new File(  file_path);
					 if( !dir_folder.isDirectory() ){
						dir_folder.mkdirs();
					 }
				}catch( Exception ee ){
					return  xml.replaceAll("<error/>","<error>创建文件路径出错</error>");
				}
				
				FileWriter foutput = null;
				// A path already ending in a backslash is used as is; otherwise a separator is inserted
				// before the file name.
				if(file_path.charAt(file_path.length()-1)=='\\'){	
				   File filename = new File(file_path + end_date+"以前的日志.txt");
				   foutput = new FileWriter(file_path + end_date+"以前的日志.txt",true);
				   realName = filename.getPath();
				}else{
				   File filename = new File(file_path + File.separator + end_date+"以前的日志.txt");
				   foutput = new FileWriter(filename,true);
				   realName = filename.getPath();
				}
				BufferedWriter out = new BufferedWriter(foutput);
				for(int i = 0; i < result.length; i++){
  				out.write("<log>");
  				out.write("\n");
  				// The column names are indexed by the row's column position, and a name that is
  				// null or empty drops that column from the block.
  				for(int j = 0; j < result[i].length; j++)
  				{
  					if(names[j]!=null&&names[j].length()>0)
  					{
  						out.write("  <"+names[j]+">"+result[i][j]+"</"+names[j]+">");
  						out.write("\n");
  						
  					}
  				}
  				out.write("</log>");
  				out.write("\n");
  				out.write("\n");
  				
  			}
			// The connection was already released once the query finished.
			out.flush();
			foutput.close();
			out.close();
			
			// Doubling the backslashes keeps them literal once they pass through the replacement
			// string of replaceAll.
			return xml.replaceAll("<msg/>","<msg>成功输出到:"+realName.replaceAll("\\\\","\\\\\\\\")+"</msg>");
		}catch(Exception e)
		{
			// Any exception while writing is printed and becomes the generic failure reply.
			System.out.println(e.getMessage());
			return xml.replaceAll("<error/>","<error>操作失败</error>");
		}
		
		
		}
	private String getfilepath(){
		String file_path = null;
		FileReader finput = null;
        try {
			finput = new FileReader(ActionServlet.getWebInfPath()+"WEB-INF/config.xml");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BufferedReader in = new BufferedReader(finput);
		
		String configPath = ActionServlet.getWebInfPath()+"WEB-INF/config.xml";
		Document doc = getDocument(configPath);
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element)child;
				
			    // Checking that file_path is still null keeps the first logging element even if
			    // later siblings share the name.
			    if( file_path == null && childElement.getTagName().toLowerCase().equals("logging")){
			   	  NodeList childlist=childElement.getElementsByTagName("path");
				  Element childElement1 = (Element)childlist.item(0);  
				  file_path = childElement1.getFirstChild().getNodeValue();				  	
			    }
			}
		}
		try {
			finput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return file_path;   	
	}
	private  Document getDocument(String address) {
		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			//不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			File file = new File(address);
			doc = builder.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
}
