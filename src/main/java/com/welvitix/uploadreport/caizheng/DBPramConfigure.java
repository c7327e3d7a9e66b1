/*
 * Configures static state for report conversion from a report type code. "01" and "02" each pick a
 * template file and a classpath properties file. The constructor writes paths and ODBC connection
 * settings into DataBaseInfo, then reads numbered SQL entries into SqlPramInfo's shared lists.
 * DataBaseInfo's source file must be set before construction, because the ODBC URL copies its
 * value at that moment. Each construction replaces the earlier results for every caller.
 */
package com.welvitix.uploadreport.caizheng;

import com.welvitix.base.mvc.control.ActionServlet;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DBPramConfigure {
	private static Logger LOG = Logger.getLogger(DBPramConfigure.class);
	public DBPramConfigure(String report_type)   {
		// 根据属性文件得到统计的配置代码
		URL pathlog4j = this.getClass().getClassLoader().getResource("");// 得到类加载器的根目录
		// Builds the path of log4j.properties under the classpath root and logs it at error level.
		String log4jstr=pathlog4j.getPath()+"log4j.properties";
		LOG.error( log4jstr);
		
		String root_path=ActionServlet.getWebInfPath();
		String getTempletFile="";
		// A null report_type throws NullPointerException here. Any code other than "01" or "02"
		// leaves the template path empty.
		if(report_type.equals("01")){
			getTempletFile=root_path+"Data/upload_jsp_templet/weisheng_rpt_templet.dbt";
		}else if(report_type.equals("02")){
			getTempletFile=root_path+"Data/upload_jsp_templet/shiye_rpt_templet.dbt";
		}else{
			LOG.debug("没有找到数据转换的模板！");
		}
		
		Properties prop = new Properties();// 属性集合对象
	      // Any exception from these setters is caught and silently ignored.
	      try {
		   DataBaseInfo.setJsp_TempletFile(getTempletFile);   
		   DataBaseInfo.setJsp_zipPath(root_path+"Data/Jsp_rptZipFile");   
		   DataBaseInfo.setS_driverClass("sun.jdbc.odbc.JdbcOdbcDriver");
		   // The URL takes jsp_Source_File as it is now. A later setJsp_Source_File does not
		   // change s_dbUrl.
		   DataBaseInfo.setS_dbUrl("jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ="+DataBaseInfo.getJsp_Source_File());
		   DataBaseInfo.setS_user("");
		   DataBaseInfo.setS_password("");
	        LOG.error("读取数据库配置文件（sql_system.properties）成功！");
	       
		      } catch (Exception e) {
	      }
	   	   
	   prop = new Properties();// 属性集合对象 
	   // An IOException from load is swallowed, which can leave the SqlPramInfo lists cleared or
	   // partly filled. For an unknown report_type nothing is loaded, sqlnumber is null, and
	   // Integer.valueOf throws NumberFormatException out of the constructor.
	   try {
		      
          if(report_type.equals("01")){
       	   prop.load(this.getClass().getClassLoader().getResourceAsStream("conf/jsp_weisheng.properties"));
          }else if(report_type.equals("02")){
       	   prop.load(this.getClass().getClassLoader().getResourceAsStream("conf/jsp_shiye.properties"));
          }
          else{
       	   LOG.debug("没有找到数据转换的配置properties文件！");
          }
	     
	      //循环从1到sqlnumber,加上编号后缀取值。
	      SqlPramInfo.sqlnumber=Integer.valueOf(prop.getProperty("sqlnumber")).intValue();
	      String strLevelCodes=prop.getProperty("subjlevel");
		  // The subjlevel key must be present, or split is called on null. A value of "2~4~6"
		  // gives three entries: "2", "4" and "6".
		  String[] strCodes = strLevelCodes.split("~");
		  // The lists are cleared before refilling, so repeated construction replaces entries
		  // instead of appending them.
		  SqlPramInfo.level_list.clear();
					for(int i=0;i<strCodes.length;i++) {
						SqlPramInfo.level_list.add(strCodes[i]);
					}
	      SqlPramInfo.o_list.clear();
	      SqlPramInfo.s_list.clear();
	      // The suffixes run from 1 to sqlnumber inclusive. With sqlnumber=2 the keys read are
	      // o_sql1 and o_sql2, and a missing key is stored as a null value.
	      for(int i=1;i<=SqlPramInfo.sqlnumber;i++){
	    	  // Each map keeps its numbered key names. o_list index 0 holds the "o_sql1" entries,
	    	  // so a reader at index k must look up the key with suffix k+1.
	    	  HashMap o_map=new HashMap();
	          o_map.put("o_sql"+i,(prop.getProperty("o_sql"+i)));
	          o_map.put("o_pram"+i,(prop.getProperty("o_pram"+i)));
	          o_map.put("o_type"+i,(prop.getProperty("o_type"+i)));
	          o_map.put("o_sqlzj"+i,(prop.getProperty("o_sqlzj"+i)));
	          o_map.put("o_pramzj"+i,(prop.getProperty("o_pramzj"+i)));
	          o_map.put("o_typezj"+i,(prop.getProperty("o_typezj"+i)));
	          o_map.put("o_cols"+i,(prop.getProperty("o_cols"+i)));
	          o_map.put("o_hzcols"+i,(prop.getProperty("o_hzcols"+i)));  
	          o_map.put("o_rows"+i,(prop.getProperty("o_rows"+i)));
	          o_map.put("o_hzrows"+i,(prop.getProperty("o_hzrows"+i))); 
	          o_map.put("o_reportcode"+i,(prop.getProperty("o_reportcode"+i))); 
	          SqlPramInfo.o_list.add(o_map);
	          
              
	          // Added in the same pass as o_map, so o_list and s_list stay the same length, and
	          // index k in each refers to the same suffix.
	          HashMap s_map=new HashMap();
	          s_map.put("s_sql"+i,(prop.getProperty("s_sql"+i)));
	          s_map.put("s_pram"+i,(prop.getProperty("s_pram"+i)));
	          s_map.put("s_type"+i,(prop.getProperty("s_type"+i)));
	          s_map.put("s_sqlzj"+i,(prop.getProperty("s_sqlzj"+i)));
	          s_map.put("s_pramzj"+i,(prop.getProperty("s_pramzj"+i)));
	          s_map.put("s_typezj"+i,(prop.getProperty("s_typezj"+i)));
	          SqlPramInfo.s_list.add(s_map);
	         
	       }
	      LOG.error("读取sql配置文件（sql_data.properties））成功！");
	   }catch(IOException e){
	   }
	}
	

}
