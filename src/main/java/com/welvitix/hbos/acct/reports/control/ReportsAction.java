/*
 * Answers report requests, choosing a branch by the request id. The query and load branches run an
 * "_main" statement that must return one row of layout data. They then run an "_detail" statement
 * and turn its rows into colgroup, thead and tbody markup, which is spliced into a fixed XML
 * skeleton. The define branch binds five root-element attributes to its "_main" statement and
 * commits. It then hands the request to BaseRO.execDirectData. Every other id is passed to
 * ReportsBO.store.
 */
package com.welvitix.hbos.acct.reports.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.core.utils.XmlUtils;
import com.welvitix.hbos.acct.reports.model.ReportsBO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request handler for the account reports screens; it keeps no state between calls.
 */
public class ReportsAction extends Action {

	/**
	 * Each database branch takes a pooled connection and releases it in finally, so every return
	 * path, including the early empty-skeleton returns, gives the connection back.
	 */
	@Override
	public String execute(HttpServletRequest request) {
		BaseVO value = new BaseVO(request);
		
		// Query branch: the skeleton below is returned unchanged when no layout or no detail data
		// exists.
		if("acctReportsQuery".equals(value.getID())) {
			String xml="<?xml version='1.0' encoding='GBK'?>"+
	        "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
			
			// Request values are bound positionally in the order getAllValues returns them, and
			// the same vector feeds both the layout and the detail statements.
			String paras[] = value.getAllValues();
			Vector vt = new Vector();
			for(int i = 0; i<paras.length; i++){
				vt.addElement(paras[i]);
			}
			
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try{
				sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
				String[][] result = sf.getResultAsArray();
				// The layout statement must yield exactly one row; zero rows or several rows both
				// fall back to the empty skeleton.
				if(result==null || result.length!=1){
					return xml;
				}
				
				// Layout row columns are header-row count, semicolon-separated row heights, then
				// semicolon-separated column widths.
				String head_num = result[0][0];
				String report_row = result[0][1];
				String report_col = result[0][2];
				
				// For example "20px;25px;18px" splits into three heights, indexed by result row
				// number.
				String[] rows = report_row.split(";");
				String[] cols = report_col.split(";");
				
				sf.init(SQLComplex.fetch(value.getID()+"_detail"), vt);
				result = sf.getResultAsArray();
				if(result==null){
					return xml;
				}
				
				StringBuffer colgroup = new StringBuffer();
				StringBuffer thead = new StringBuffer();
				StringBuffer tbody = new StringBuffer();
				
				colgroup.append("<colgroup>");
	            // One col element per width, so "80px;120px" produces two col elements whose width
	            // is written as given.
	            for(int i=0; i<cols.length; i++){
	            	colgroup.append("<col style='width:").append(cols[i]).append("'></col>");
	            }
	            colgroup.append("</colgroup>");
	            
	            //每个单元格占5列:内容,类型,rowspan,colspan,样式
	            thead.append("<thead>");
	            // The first head_num detail rows become header rows, and the body loop starts at
	            // that same index.
	            for(int i=0; i<Integer.parseInt(head_num); i++){
	            	// Heights follow the absolute detail row index: with head_num 2 and three
	            	// heights, header rows get 20px and 25px and the first body row gets 18px.
	            	// Later rows get a plain tr.
	            	if(i<rows.length){
	            		thead.append("<tr style='height:" + rows[i]+";'>");
	            	}else{
	            		thead.append("<tr>");
	            	}
	            	// Each cell occupies five consecutive columns, so j advances by five; a
	            	// 10-column row yields two cells, with index j holding the text and j+1..j+4
	            	// holding type, rowspan, colspan and style.
	            	for(int j=0; j<result[i].length; j+=5){
	            		thead.append("<th type='").append(XmlUtils.xmlEscape(result[i][j+1])).append("' rowspan='").append(XmlUtils.xmlEscape(result[i][j+2])).append("' colspan='").append(XmlUtils.xmlEscape(result[i][j+3])).append("' style='").append(XmlUtils.xmlEscape(result[i][j+4])).append("'>").append(XmlUtils.xmlEscape(result[i][j])).append("</th>");
	            	}
	            	thead.append("</tr>");
	            }
	            thead.append("</thead>");
	            
	            tbody.append("<tbody>");
	            // Body rows are the remaining detail rows; if head_num equals the detail row
	            // count, the tbody stays empty.
	            for(int i=Integer.parseInt(head_num); i<result.length; i++){
	            	if(i<rows.length){
	            		tbody.append("<tr style='height:" + rows[i]+";'>");
	            	}else{
	            		tbody.append("<tr>");
	            	}
	            	for(int j=0; j<result[i].length; j+=5){
	            		tbody.append("<td type='").append(XmlUtils.xmlEscape(result[i][j+1])).append("' rowspan='").append(XmlUtils.xmlEscape(result[i][j+2])).append("' colspan='").append(XmlUtils.xmlEscape(result[i][j+3])).append("' style='").append(XmlUtils.xmlEscape(result[i][j+4])).append("'>").append(XmlUtils.xmlEscape(result[i][j])).append("</td>");
	            	}
	            	tbody.append("</tr>");
	            }
	            tbody.append("</tbody>");
	            
	            // Committed only after both statements have succeeded and the markup is built.
	            conn.commit();
	            // Appending thead onto colgroup puts the colgroup in front of the header in the
	            // slot held by the empty thead placeholder. The body replaces the empty tbody
	            // pair.
	            return xml.replace("<thead/>",colgroup.append(thead).toString()).replace("<tbody></tbody>", tbody.toString());
			}catch(SQLException ex) {
				// On a database error the converted message takes the place of the error
				// placeholder and no table markup is returned.
				return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
			}finally{
				ConnectionPool.release(conn);
			}
		}else if("acctReportsDefine".equals(value.getID())){
			// Define branch: only the first root element of the posted document is read.
			Document doc = value.getDocument();
			NodeList nodes = doc.getElementsByTagName("root");
		    NamedNodeMap startAttr = nodes.item(0).getAttributes();
		    String acct_year = null;
			String report_code = null;
			String head_num = null;
			String report_row = null;
			String report_col = null;
			// Attribute names are trimmed before matching; attributes not named here are ignored.
			// Any of the five that is absent stays null and is bound as null.
			for(int k=0; k<startAttr.getLength(); k++){
		    	Node attr = startAttr.item(k);
		    	if(attr.getNodeName().trim().equals("acct_year")){
		    		acct_year = attr.getNodeValue();
		    	}else if(attr.getNodeName().trim().equals("report_code")){
		    		report_code = attr.getNodeValue();
		    	}else if(attr.getNodeName().trim().equals("head_num")){
		    		head_num = attr.getNodeValue();
		    	}else if(attr.getNodeName().trim().equals("report_row")){
		    		report_row = attr.getNodeValue();
		    	}else if(attr.getNodeName().trim().equals("report_col")){
		    		report_col = attr.getNodeValue();
		    	}
		    }
			
			String xml="<?xml version='1.0' encoding='GBK'?>"+
	        "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
			
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			try{
				// The binding order is the placeholder order of the "_main" statement: year,
				// report code, header count, row heights, column widths.
				vt.addElement(acct_year);
				vt.addElement(report_code);
				vt.addElement(head_num);
				vt.addElement(report_row);
				vt.addElement(report_col);
				sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
				// The commit happens and the connection is released before execDirectData runs, so
				// that call does not share this connection.
				conn.commit();
			}catch(SQLException ex) {
				// A failure here returns the error skeleton and skips execDirectData entirely.
				return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
			}finally{
				ConnectionPool.release(conn);
			}
			
			// Reached only after a successful commit; the original request value is passed through
			// unchanged.
			return BaseRO.execDirectData(value);
		}else if("acctReportsDefine_load".equals(value.getID())){
			String xml="<?xml version='1.0' encoding='GBK'?>"+
	        "<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
			
			value.getNames();
			String paras[] = value.getAllValues();
			Vector vt = new Vector();
			for(int i = 0; i<paras.length; i++){
				vt.addElement(paras[i]);
			}
			
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try{
				sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
				String[][] result = sf.getResultAsArray();
				// As in the query branch, anything other than a single layout row gives the empty
				// skeleton.
				if(result==null || result.length!=1){
					return xml;
				}
				
				String head_num = result[0][0];
				String report_row = result[0][1];
				String report_col = result[0][2];
				
				String[] rows = report_row.split(";");
				String[] cols = report_col.split(";");
				
				sf.init(SQLComplex.fetch(value.getID()+"_detail"), vt);
				result = sf.getResultAsArray();
				if(result==null){
					return xml;
				}
				
				StringBuffer colgroup = new StringBuffer();
				StringBuffer thead = new StringBuffer();
				StringBuffer tbody = new StringBuffer();
				
				colgroup.append("<colgroup>");
	            for(int i=0; i<cols.length; i++){
	            	colgroup.append("<col style='width:").append(cols[i]).append("'></col>");
	            }
	            colgroup.append("</colgroup>");
	            
	            //每个单元格占5列:内容,类型,rowspan,colspan,样式
	            thead.append("<thead>");
	            // Header rows are the first head_num detail rows; the five-column cell layout is
	            // the same as above.
	            for(int i=0; i<Integer.parseInt(head_num); i++){
	            	if(i<rows.length){
	            		thead.append("<tr style='height:" + rows[i]+";'>");
	            	}else{
	            		thead.append("<tr>");
	            	}
	            	for(int j=0; j<result[i].length; j+=5){
	            		thead.append("<th type='").append(XmlUtils.xmlEscape(result[i][j+1])).append("' rowspan='").append(XmlUtils.xmlEscape(result[i][j+2])).append("' colspan='").append(XmlUtils.xmlEscape(result[i][j+3])).append("' style='").append(XmlUtils.xmlEscape(result[i][j+4])).append("'>").append(XmlUtils.xmlEscape(result[i][j])).append("</th>");
	            	}
	            	thead.append("</tr>");
	            }
	            thead.append("</thead>");
	            
	            tbody.append("<tbody>");
	            for(int i=Integer.parseInt(head_num); i<result.length; i++){
	            	if(i<rows.length){
	            		tbody.append("<tr style='height:" + rows[i]+";'>");
	            	}else{
	            		tbody.append("<tr>");
	            	}
	            	for(int j=0; j<result[i].length; j+=5){
	            		tbody.append("<td type='").append(XmlUtils.xmlEscape(result[i][j+1])).append("' rowspan='").append(XmlUtils.xmlEscape(result[i][j+2])).append("' colspan='").append(XmlUtils.xmlEscape(result[i][j+3])).append("' style='").append(XmlUtils.xmlEscape(result[i][j+4])).append("'>").append(XmlUtils.xmlEscape(result[i][j])).append("</td>");
	            	}
	            	tbody.append("</tr>");
	            }
	            tbody.append("</tbody>");
	            
	            conn.commit();
	            return xml.replace("<thead/>",colgroup.append(thead).toString()).replace("<tbody></tbody>", tbody.toString());
			}catch(SQLException ex) {
				// The converted SQL error fills the error placeholder.
				return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
			}finally{
				ConnectionPool.release(conn);
			}
		}else {
			// Any id not matched above is stored through ReportsBO with the whole request value.
			return new ReportsBO().store(value);
		}
	}
}
