/*
 * Serves EDI sheet requests using SQL text kept in an XML configuration file. Each call first
 * reloads the file into two static collections when its modification time is newer than the last
 * load. One is a list of code and name pairs in file order; the other maps each code to its check,
 * import and delete SQL. A select request lists the sheets with the request values appended to
 * each row. Check, import and delete requests run the matching SQL of the sheet whose code is the
 * first request value.
 */
package com.welvitix.hbos.acct.vouch.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.XmlUtils;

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

/**
 * 用于产生EDI接口数据。
 */
public class EDIAction extends Action {	
    private static Logger log = Logger.getLogger(BaseRO.class);
    /**
     * Modification time of the last loaded file; it starts at 0, so the first call with an
     * existing file loads it.
     */
    private static long last_time=0; 
    /**
     * Maps a code to a three-element array of check, import and delete SQL. An entry is null when
     * the sheet lacks that element or its single child is not CDATA.
     */
    private static HashMap mapSelect = new HashMap();
    /**
     * Code and name pairs in file order, used only to list the sheets.
     */
    private static ArrayList listSelect =new ArrayList(); 
    public String execute(HttpServletRequest request) {
    	BaseVO value = new BaseVO(request);
		String xml = "<?xml version='1.0' encoding='GBK'?>"+
					 "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		value.getNames(); 
		String[] paras = value.getAllValues();
	    if("globalAcctVouchEDIGen_select".equals(value.getID())){
			readFile();
			if(listSelect.size()<1)
				return "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>";
	        new StringBuffer();	        
	        Object[] temp = listSelect.toArray();
	        // Each row has two leading columns plus one per request value, so two sheets and
	        // values a, b give a 2 by 4 array; the request values are XML-escaped, code and name
	        // are not.
	        String[][] result = new String[temp.length][2+paras.length];
	        for(int i=0;i<result.length;i++){
	            result[i][0]= ((String[])temp[i])[0];
	            result[i][1]= ((String[])temp[i])[1];
	            for(int j=0;j<paras.length;j++){
	                result[i][2+j]=XmlUtils.xmlEscape(paras[j]);
	            }
	        }
	        // The first row doubles as the column-name array, so a first-row value starting with
	        // an underscore moves that column into pk for every row.
	        return xml.replaceAll("<tbody></tbody>",assemble((result.length>0)?result[0]:null,result));
	    }

		readFile();
		Vector vt = new java.util.Vector();
		//paras数组的第0个元素是sheet的code
		String sqlCode="";
		// All request values are bound as parameters, including the sheet code at index 0.
		for(int i=0;i<paras.length;i++){
			if(i==0) sqlCode=paras[i];
			vt.addElement(paras[i]);
		}
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);			
		try{
			// 按sheet的code取出对应的sql
			if("acctVouchEDIGen_check".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[0],vt);
			else if("acctVouchEDIGen_import".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[1],vt);
			else if("acctVouchEDIGen_delete".equals(value.getID()))
				sf.init(((String[])mapSelect.get(sqlCode))[2],vt);
			conn.commit();
			// A positive update count is reported as success; otherwise the query rows are
			// rendered through the local assemble method.
			if(sf.getUpdateCount()>0){
				return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
			}else{
				String[][] result = sf.getResultAsArray();
				return xml.replaceAll("<tbody></tbody>",assemble(sf.getAllColumnName(),result));
			}
		}catch(SQLException ex){
			return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
		}finally{
			ConnectionPool.release(conn);
		}
	}
    /**
     * Reloads only when lastModified is greater than the stored time. File.lastModified returns 0
     * for a missing file, so while nothing has been loaded the file is not parsed and the
     * collections stay empty.
     */
    private void readFile(){
        File file =new File(Preference.getConfigName());
        try{
            long last_modify=file.lastModified(); // 文件最后修改时间
            if(last_modify>last_time) {
                mapSelect.clear();
                listSelect.clear();
                // The time is stored before parsing, so a file that fails to parse is not read
                // again until its modification time changes, and the collections stay cleared
                // meanwhile.
                last_time=last_modify;
                DOMParser parser = new DOMParser();
                parser.parse(file.getAbsolutePath());
                Document doc = parser.getDocument();
                // 开始取XML中的每一个节点
                int count=doc.getElementsByTagName("sheet").getLength();
                for (int i = 0; i < count; i++) { // 处理每个sheet
                    // Attributes named code and name are matched after trimming their names;
                    // either value stays null when absent.
                    Node node = doc.getElementsByTagName("sheet").item(i);
                    NamedNodeMap startAttr = node.getAttributes();
                    String code=null,name=null;
                    for (int j = 0; j < startAttr.getLength(); j++) {
                        Node attr = startAttr.item(j);
                        if (attr.getNodeName().trim().equals("code"))
                            code= attr.getNodeValue();
                        else if (attr.getNodeName().trim().equals("name"))
                            name=attr.getNodeValue();
                    }
                    // A repeated code is logged and its list entry is replaced in place at the
                    // first position. The map entry is overwritten below, so the last sheet with
                    // that code wins.
                    if(mapSelect.containsKey(code)) {
                        log.error(file.getAbsolutePath()+"中存在重复的code:"+code+",请立刻更正！！！");
                        for(int j=0;j<listSelect.size();j++){ //更新成新的
                            if(((String[])listSelect.get(j))[0].equals(code)){ //相同的就替换
                                listSelect.remove(j);
                                listSelect.add(j,new String[] {code,name});
                                break;
                            }
                        }
                    }else 
                    listSelect.add(new String[] {code,name});
                    String check_sql=null,import_sql =null,delete_sql=null;
                    NodeList nodeList = node.getChildNodes(); // 取数据节点
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node sql = nodeList.item(j);
                        if (sql.getNodeName().equals("check_sql")||sql.getNodeName().equals("import_sql")||sql.getNodeName().equals("delete_sql")) {
                            NodeList sql_list = sql.getChildNodes();
                            // Each SQL element must have exactly one child node or a SysException
                            // is thrown; a single child that is not CDATA leaves that SQL null.
                            if (sql_list == null || sql_list.getLength() != 1)
                                throw new SysException("此Xml文件:"+file.getPath()+file.getName()+" 格式不对");
                            Node sql_cdata = sql_list.item(0);
                            if (sql_cdata.getNodeType() == Node.CDATA_SECTION_NODE) { // 取数据内容
                                if(sql.getNodeName().equals("check_sql"))
                                    check_sql= sql_cdata.getNodeValue();
                                else if(sql.getNodeName().equals("import_sql"))
                                    import_sql =  sql_cdata.getNodeValue();
                                else if(sql.getNodeName().equals("delete_sql"))
                                    delete_sql=sql_cdata.getNodeValue();
                            }
                        }
                    }
                    //code 是每个sheet 的唯一标志
                    mapSelect.put(code,new String[]{check_sql, import_sql,delete_sql});
                }
            }
        }catch(Exception ex){
            // Any failure, including the format SysException above, is wrapped in a new
            // SysException naming the file.
            throw new SysException("此文件"+file.getPath()+"读取失败",ex);
        }
	}
	/**
	 * Columns whose name starts with an underscore go into a pk element with the underscore
	 * removed, and the others become td cells in order. For example, names {_id, name} with row
	 * {7, Bob} give <tr><pk><id>7</id></pk><td>Bob</td></tr>. Values are appended unescaped, and
	 * names needs at least as many entries as each row has cells.
	 */
	public static String assemble(String[] names,String[][] data){
        if(data==null) return "<tbody></tbody>";
        StringBuffer sb = new StringBuffer();
        sb.append("<tbody>");
        for(int i=0;i<data.length;i++){
            sb.append("<tr>");
            StringBuffer sb1 =new StringBuffer();
            sb1.append("<pk>");
            for(int j=0;j<names.length;j++){
                if(names[j]!=null&&names[j].length()>0&&names[j].charAt(0)=='_'){
                 sb1.append("<").append(names[j].substring(1)).append(">").append(data[i][j]).append("</").append(names[j].substring(1)).append(">");
                }
            }
            sb1.append("</pk>");
			// An empty <pk></pk> is nine characters, so pk is added only when at least one key
			// column was written.
			if(sb1.length()>9) sb.append(sb1); //无pk值，则不送pk
            for(int j=0;j<data[i].length;j++){
                if(names[j]==null||names[j].length()<=0||names[j].charAt(0)!='_')
                    sb.append("<td>").append(data[i][j]).append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        return sb.toString();
    }

}
