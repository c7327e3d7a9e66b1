/*
 * Takes a dynamic-row submission as XML, loads its record values into a temporary table and runs a
 * configured SQL statement against them. execute parses the request XML with XmlUtil and collects
 * parameter values, first from the root's non-record elements and then from session data. It reads
 * the record element's children as name/value pairs and puts a script that creates and fills
 * #dynRowTemp in front of the SQL fetched for the request's ID. The whole batch runs as one
 * prepared statement and is committed. The reply is a fixed XML envelope with the outcome written
 * into msg or error.
 */
package com.welvitix.hbos.budg.planmag.padjust;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.DBOper;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.util.Preference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * 动态行数据提交处理请求类
 */

public class DynRowDealAction extends Action {

	private static Logger log = Logger.getLogger(DynRowDealAction.class);
	/**
	 * Value that a SQLComplex flag must equal for its session parameters to be appended.
	 */
	private static final String TRUE_STRING = "true";
		
	/**
	 * execute method
	 * 
	 * @param request HttpServletRequest
	 * @return String
	 */
	public String execute(HttpServletRequest request) { 
		
		// The #-prefixed table is a session temp table in SQL Server; the configured SQL can see
		// it because both are sent in one batch on the same connection.
		StringBuffer createTempTable = new StringBuffer(" create table #dynRowTemp(temp1 nvarchar(20),temp2 money); ");
		StringBuffer insertTempTable = new StringBuffer(" insert into #dynRowTemp(temp1,temp2) ");
		
		BaseVO value = new BaseVO(request);		
		// The header declares GBK, and getDoc encodes these bytes as GBK to match.
		String xmlstr = "<?xml version='1.0' encoding='GBK'?>" + value.getXML();		
		String sqlId = value.getID();	
		String sqlStr = null;
		
		XmlUtil xu=new XmlUtil();
		Vector vt1 = new Vector();
		
		Connection conn = ConnectionPool.get();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try {
			Document doc = xu.getDoc(xmlstr);
			setCommParas(doc,vt1);
			// XML values are added before session values, and setSQLParam receives vt1 in that
			// order.
			addSessionParam(sqlId,vt1,request);			
			sqlStr = SQLComplex.fetch(sqlId);
			
			//从record节点中提取数据
			String[][] datas = getTempData(doc);
			/**
			 * begin deal sql
			 */
			
			//0、判断是否有需要更新的数据，如果没有则不需更新，直接返回
			if(datas == null){    
 				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>无更新数据，请重试！</error>");
			}
			// Each record child becomes one select row joined by union all; for example,
			// <a>10</a><b>20</b> yields select 'a',convert(money,'10') union all select
			// 'b',convert(money,'20'). A value that money cannot convert fails the batch with
			// SQLException.
			for(int i=0;i<datas[0].length;i++){
				insertTempTable.append(" select ");
				insertTempTable.append("'"+escapeSql(datas[0][i])+"'");
				insertTempTable.append(",");
				insertTempTable.append("convert(money,'"+escapeSql(datas[1][i])+"')");
				if(i != datas[0].length -1) insertTempTable.append(" union all ");
			}
			createTempTable.append(insertTempTable);
			ps = conn.prepareStatement(createTempTable.toString());	
			log.debug(createTempTable.toString());			
			ps.close();
			// The create, the insert and the configured SQL are joined into a single statement, so
			// the temp table exists when sqlStr runs.
			ps = conn.prepareStatement(createTempTable.toString()+sqlStr);
			DBOper.setSQLParam(ps, vt1);
			ps.execute();
			conn.commit();
		//   end deal sql
					
			log.debug(sqlStr);
			log.debug(vt1);
		
		} catch (ParserConfigurationException e) {			
			log.debug("1、"+e.getMessage());
			// Each caught failure is logged at debug with a numeric prefix for its type, then
			// answered with the same generic error.
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>操作失败，请重试！</error>");
		} catch (SAXException e) {			
			log.debug("2、"+e.getMessage());
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>操作失败，请重试！</error>");
		} catch (IOException e) {			
			log.debug("3、"+e.getMessage());
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>操作失败，请重试！</error>");
		} catch (SQLException e) {			
			log.debug("4、"+e.getMessage());
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>操作失败，请重试！</error>");
		}finally{
			if(ps != null) try { ps.close(); } catch (SQLException e) { log.debug(e.getMessage()); }
			ConnectionPool.release(conn);	
		}		
		// The envelope is fixed; only the empty msg or error element is replaced with text.
		return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>","<msg>操作成功</msg>");		
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * get temp data method
	 * 
	 * @param doc Document
	 * @return 第一行为节点名称，第二行为节点内容；无record节点时返回null
	 */
	public String[][] getTempData(Document doc) {
		
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getElementsByTagName("record");
		// Without a record element the method returns null, which execute answers with a no-data
		// error; only the first record element is read.
		if(nodes.getLength() == 0) return null;
		Node n = nodes.item(0);
		NodeList nns =n.getChildNodes();		
		// Elements are counted first so the two-row array can be sized exactly; the second pass
		// fills column k for the k-th element.
		int cnt = 0;
		for(int i=0;i<nns.getLength();i++){
			if(nns.item(i).getNodeType() == Node.ELEMENT_NODE) cnt++;
		}
		String[][] data = new String[2][cnt];
		int k = 0;
		for(int i=0;i<nns.getLength();i++){
			// Only element children of record are read; whitespace text between tags is skipped.
			if(nns.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element)nns.item(i);
			data[0][k]=e.getNodeName();
			// Only the first child's text is taken.
			data[1][k]=e.getFirstChild() == null ? "" : ((Text)e.getFirstChild()).getData();	//提取内容
			k++;
		}
		return data;
		
	}
	
	/**
	 * set common paras method
	 * 
	 * @param doc Document
	 * @param vt Vector
	 */
	public void setCommParas(Document doc,Vector vt) {
		Element root = doc.getDocumentElement();		
		NodeList nodes = root.getChildNodes();	
		int i = 0,j = 0;		
		while(i<nodes.getLength()){
			// Only element children of the root are read; an element with no text child gives an
			// empty value.
			if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE){
				i++;j++;
				continue;
			}
			Element e = (Element)nodes.item(i);
			// The record element is left for getTempData; every other root element adds its text
			// to vt in document order.
			if(!e.getNodeName().equals("record")){
				vt.addElement(e.getFirstChild() == null ? "" : ((Text)e.getFirstChild()).getData());
			}
			i++;j++;    //可以直接idx++
		}
	}
	/**
	 * 实现自动追加人员、单位、账套和年度信息
	 * @param sqlId
	 * @param vt
	 * @param request
	 */
	private static void addSessionParam(String sqlId, java.util.Vector vt,
			HttpServletRequest request) {
		//人员
		if (TRUE_STRING.equals(SQLComplex.fetchOper(sqlId)))
			vt.addElement(Preference.getEmpCode(request));
		//账套和单位
		if (TRUE_STRING.equals(SQLComplex.fetchUnit(sqlId))) {
			// Each group is appended only when its flag for sqlId is exactly "true"; a null flag
			// adds nothing. The groups keep the order employee, then unit and copy, then year, and
			// the unit code always comes before the copy code.
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		//年度
		if (TRUE_STRING.equals(SQLComplex.fetchAcctYear(sqlId)))
			vt.addElement(Preference.getAcctYear(request));
	}
	
	/**
	 * 
	 * XML解析工具类
	 */
    class XmlUtil{
    	
      /**
       * Each XmlUtil holds its own factory, and execute creates one XmlUtil per request; getDoc
       * sets the feature again on every call before building a parser.
       */
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      
      public XmlUtil(){
    	  
      }
    
      public Document getDoc(String xmlStr) throws ParserConfigurationException,SAXException,IOException {
        
        // 禁止DOCTYPE声明，防止外部实体注入
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();       
        // The bytes are encoded as GBK, matching the encoding declared in the header.
        Document doc = db.parse(new ByteArrayInputStream(xmlStr.getBytes("GBK")));
        
        return doc;
        
      }
           
    }
}
