/*
 * Serves EDI requests, choosing the work by request ID. SQL definitions are loaded from an XML
 * configuration file into two static collections shared by all requests, and reloaded only when
 * the file's modification time moves forward. The select ID returns the configured code/name pairs
 * as table rows. The check, import and delete IDs look up one SQL text by a code from the request,
 * run it with the remaining parameters, and put either a success message, the result table or the
 * SQL error into a fixed XML template built by assemble.
 */
package com.welvitix.hbos.sys.info.edi.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EDIAction extends Action {
	/**
	 * The logger is named after BaseRO, so messages go under that class's category.
	 */
	private static Logger log = Logger.getLogger(BaseRO.class);
	/**
	 * Modification time of the file at the last load; starting at 0 makes the first call load an
	 * existing file.
	 */
	private static long last_time = 0;
	/**
	 * Maps a sheet code to {check_sql, import_sql, delete_sql}.
	 */
	private static HashMap mapSelect = new HashMap();
	/**
	 * Holds {code, name} pairs in file order for the select list.
	 */
	private static ArrayList listSelect = new ArrayList();
	
	public String execute(HttpServletRequest request) {
		// Placeholders such as <msg/>, <error/> and <tbody></tbody> are swapped for content by the
		// branches below.
		String xml =
			"<?xml version='1.0' encoding='GBK'?>" +
			"<root>" +
				"<msg/>" +
				"<error/>" +
				"<record><total/></record>" +
				"<activeHead/>" +
				"<thead/>" +
				"<tbody></tbody>" +
			"</root>";
		
		BaseVO value = new BaseVO(request);
		
		if ("globalSysInfoEDIGen_select".equals(value.getID())) {
			readFile();
			if(listSelect.size()<1)
				return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
			
			StringBuffer sb = new StringBuffer();
			Object[] temp = listSelect.toArray();
			String result[][] = new String[temp.length][2]; 
			for (int i=0; i<result.length; i++)
			{
				result[i][0] = ((String[])temp[i])[0];
				result[i][1] = ((String[])temp[i])[1];
			}
			// The first pair doubles as the header names, so a code starting with '_' would make
			// that column a key inside <pk> instead of a <td>.
			return xml.replaceAll("<tbody></tbody>", assemble(result.length>0?result[0]:null, result));
		}
		
		readFile();

		Vector vt = new Vector();
		String names[] = null, paras[] = null, sqlCode = "";
		names = value.getNames();
		paras = value.getAllValues();
		
		// 第4个参数为SQL编码，其余为SQL参数
		for (int i = 0; i < paras.length; i++) {
			if(i==3)
				sqlCode = paras[i];
			else
				vt.addElement(paras[i]);
		}
		
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		
		try {
			// Indexes 0, 1 and 2 of the stored array pick check, import or delete SQL; any other
			// ID calls no init.
			if("sysInfoEDI_check".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[0], vt);
			else if("sysInfoEDI_import".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[1], vt);
			else if("sysInfoEDI_delete".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[2], vt);
			conn.commit();
			
			// A positive update count is answered with a success message instead of a table.
			if (sf.getUpdateCount() > 0) {
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			} 

			String[][] result = sf.getResultAsArray();
			
			return xml.replace("<tbody></tbody>",	assemble(sf.getAllColumnName(), result));
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			// Runs on every exit path, so the pooled connection is returned even after an error.
			ConnectionPool.release(conn);
		}
	}
	
	private void readFile(){
		File file = new File("C:/HBOSConfig/EDIBase.xml");
		try{
			// File.lastModified gives 0 for a missing file, so nothing is loaded then.
			long last_modify = file.lastModified();
			if(last_modify>last_time){
				mapSelect.clear();
				listSelect.clear();
				// The new time is stored before parsing, so after a failed parse later calls do
				// not retry until the file changes again.
				last_time = last_modify;
			
				DOMParser parser = new DOMParser();
				// 禁止解析外部实体
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.parse(file.getAbsolutePath());
				Document doc = parser.getDocument();
				int count = doc.getElementsByTagName("sheet").getLength();
	    		
	    		for(int i=0; i<count; i++){
	    			Node node = doc.getElementsByTagName("sheet").item(i);
			        NamedNodeMap startAttr = node.getAttributes();
			        String code = null, name = null;
			        for (int j = 0; j < startAttr.getLength(); j++) {
			        	Node attr = startAttr.item(j);
			            if (attr.getNodeName().trim().equals("code"))
			            	code = attr.getNodeValue();
			            else if(attr.getNodeName().trim().equals("name"))
			            	name = attr.getNodeValue();
			        }
			        
			        // A repeated code keeps its first list position but takes the newer name; the
			        // map entry below is overwritten by the later sheet.
			        if(mapSelect.containsKey(code)){
			        	log.error(file.getAbsolutePath()+"中存在重复的code:" + code + ",请立刻更正！！！");
			        	for(int j=0; j<listSelect.size(); j++){
			        		if(((String[])listSelect.get(j))[0].equals(code)){
			        			listSelect.remove(j);
			        			listSelect.add(j, new String[]{code, name});
			        			break;
			        		}
			        	}
			        }else
			        	listSelect.add(new String[]{code, name});
	    			
	    			String check_sql = null, import_sql = null, delete_sql = null;
	    			NodeList nodeList = node.getChildNodes();
	    			for(int j=0; j<nodeList.getLength(); j++){
	    				Node sql = nodeList.item(j);
	    				if(sql.getNodeName().equals("check_sql")||sql.getNodeName().equals("import_sql")||sql.getNodeName().equals("delete_sql")){
	    					NodeList sql_list = sql.getChildNodes();
	    					// Each SQL element needs exactly one child node; the SysException is
	    					// caught below and wrapped again.
	    					if(sql_list == null || sql_list.getLength() != 1) {
	    						throw new SysException("此Xml文件:" + file.getPath() + file.getName()
	    								+ " 格式不对");
	    					}
	    					// If that single child is not CDATA, the matching SQL stays null.
	    					Node sql_cdata = sql_list.item(0);
	    					// 仅接受CDATA节点
	    					if(sql_cdata.getNodeType() == Node.CDATA_SECTION_NODE){
	    						if(sql.getNodeName().equals("check_sql"))
	    							check_sql = sql_cdata.getNodeValue();
	    						else if(sql.getNodeName().equals("import_sql"))
	    							import_sql = sql_cdata.getNodeValue();
	    						else if(sql.getNodeName().equals("delete_sql"))
	    							delete_sql = sql_cdata.getNodeValue();
	    					}
	    				}
	    			}
	    			// The array order matches the indexes execute uses.
	    			mapSelect.put(code, new String[]{check_sql, import_sql, delete_sql});
	    		}
			}
		}catch(Exception ex){
			throw new SysException("此文件" + file.getPath() + "读取失败", ex);
		}
		
	}
	
	/**
	 * 将数据集数封装成字符串。数据集中名字为下划线的列认为是主键值列，格式如下：
	 * headNames: headName
	 * values:    value
	 * 如果包含主键值列，格式如下：
	 * headNames: _PK1   headName
	 * values:     v1     value
	 * headNames: _PK1   _PK2     headName
	 * values:     v1      v2       value
	 * 
	 * @param names 头名数组 
	 * @param data 数据集数组
	 * @return 返回XML串。
	 */
	public static String assemble(String[] names, String[][] data) {
		// Null data gives an empty tbody.
		if(data==null)
			return "<tbody></tbody>";
		
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < data.length; i++) {
			sb.append("<tr>");

			// 主键
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			// names and each data row must be the same length, since each index is used in both
			// arrays.
			for (int j = 0; j < names.length; j++) {
				if (names[j] == null || names[j].length()<=0)
					continue;
				if (names[j].charAt(0) == '_') {
					sb1.append("<").append(names[j].substring(1)).append(">")
							.append(data[i][j]).append("</").append(
									names[j].substring(1)).append(">");
				}
			}
			sb1.append("</pk>");
			// "<pk></pk>" is 9 characters, so a longer buffer means at least one key column was
			// written; for names {"_ID","NAME"} and row {"7","x"} the row becomes
			// <tr><pk><ID>7</ID></pk><td>x</td></tr>.
			if (sb1.length() > 9)
				sb.append(sb1);

			// Null, empty and non-underscore names all produce ordinary cells.
			for (int j = 0; j < data[i].length; j++) {
				if (names[j] == null || names[j].length()<=0
						|| names[j].charAt(0) != '_') {
					sb.append("<td>").append(data[i][j]).append("</td>");
				}
			}
			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}
}
