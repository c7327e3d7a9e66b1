/*
 * Dispatches on the request id. For "budgFuncReportsQuery" and "budgFuncReportsDefine_load", it
 * reads a "_main" row holding the header row count and semicolon-separated row heights and column
 * widths. A "_detail" result follows, where each row lists cells as groups of five values,
 * rendered as colgroup, thead and tbody into a template. "budgFuncReportsDefine" reads five
 * attributes from the posted document's root element, runs its "_main" SQL with them and then
 * returns BaseRO.execDirectData. Any other id goes to BudgReportsBO.store.
 */
package com.welvitix.hbos.budg.func.reports.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.budg.func.reports.model.BudgReportsBO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BudgReportsAction extends Action {

	public String execute(HttpServletRequest request) {
		BaseVO value = new BaseVO(request);
		if("budgFuncReportsQuery".equals(value.getID())){
			String xml = "<?xml version='1.0' encoding='GBK'?>" +
            "<root>" +
            "<msg/>" +
            "<error/>" +
            "<record>" +
            "<total/>" +
            "</record>" +
            "<activeHead/>" +
            "<thead/>" +
            "<tbody>" +
            "</tbody>" +
            "</root>";
			// Every request value, in order, becomes a bind parameter, and the "_main" and
			// "_detail" SQL share this list.
			String[] paras = value.getAllValues();
	        Vector vt = new Vector();
	        for (int i = 0; i < paras.length; i++) {
	            vt.addElement(paras[i]);
	        }
			Connection conn = ConnectionPool.get();
	        SQLFetcher sf = new SQLFetcher(conn);
	        try {
	        	sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
	        	String[][] result=sf.getResultAsArray();
	        	// Anything other than exactly one "_main" row returns the bare template with msg
	        	// and error empty.
	        	if(result==null||result.length!=1)return xml;
	        	// The first three columns of that row give the header row count, the row heights
	        	// and the column widths.
	        	String head_num=result[0][0];
	        	String report_row=result[0][1];
	        	String report_col=result[0][2];
				// For example, "20px;30px" gives two heights. String.split drops trailing empty
				// entries, so "20px;" gives only one.
				String[] rows=report_row.split(";");
				String[] cols=report_col.split(";");
	        	sf.init(SQLComplex.fetch(value.getID()+"_detail"), vt);
	        	result=sf.getResultAsArray();
	        	if(result==null)return xml;
	        	StringBuffer colgroup=new StringBuffer();
	        	StringBuffer thead=new StringBuffer();
	        	StringBuffer tbody=new StringBuffer();
	    		colgroup.append("<colgroup>");
	    		for(int i=0;i<cols.length;i++)
	    			colgroup.append("<col style='width:").append(encodeXmlChar(cols[i])).append("'></col>");
	    		colgroup.append("</colgroup>");
	    		thead.append("<thead>");
	        	// The first head_num detail rows are header rows. A non-numeric value throws
	        	// NumberFormatException, which is not caught here.
	        	for(int i=0;i<Integer.parseInt(head_num);i++){
	        		// Heights are indexed by detail row position, so rows past the end of the
	        		// height list get a plain tr.
	        		if(i<rows.length)thead.append("<tr style='height:"+encodeXmlChar(rows[i])+";'>");
	        		else thead.append("<tr>");
	        		// Each cell takes five values: text, type, rowspan, colspan and style at
	        		// offsets 0 to 4. A row of 10 values gives two cells, and each row's length
	        		// must be a multiple of five.
	        		for(int j=0;j<result[i].length;j+=5)
	        			thead.append("<th type='").append(encodeXmlChar(result[i][j+1])).append("' rowspan='").append(encodeXmlChar(result[i][j+2])).append("' colspan='").append(encodeXmlChar(result[i][j+3])).append("' style='").append(encodeXmlChar(result[i][j+4])).append("'>").append(encodeXmlChar(result[i][j])).append("</th>");
	        		thead.append("</tr>");
	        	}
	        	thead.append("</thead>");
	        	tbody.append("<tbody>");
	        	// Body rows continue the same index, so body row i still takes rows[i] as its
	        	// height.
	        	for(int i=Integer.parseInt(head_num);i<result.length;i++){
	        		if(i<rows.length)tbody.append("<tr style='height:"+encodeXmlChar(rows[i])+";'>");
	        		else tbody.append("<tr>");
	        		for(int j=0;j<result[i].length;j+=5)
	        			tbody.append("<td type='").append(encodeXmlChar(result[i][j+1])).append("' rowspan='").append(encodeXmlChar(result[i][j+2])).append("' colspan='").append(encodeXmlChar(result[i][j+3])).append("' style='").append(encodeXmlChar(result[i][j+4])).append("'>").append(encodeXmlChar(result[i][j])).append("</td>");
	        		tbody.append("</tr>");
	        	}
	        	tbody.append("</tbody>");
	            // The commit runs only after both reads succeed; an early return above skips it
	            // but still releases the connection.
	            conn.commit();
	            // The colgroup goes in just before the thead, in place of <thead/>, and the
	            // replacement text is inserted literally.
	            return xml.replace("<thead/>", colgroup.append(thead).toString()).replace("<tbody></tbody>", tbody.toString());
	        }catch (SQLException e) {
	        	return xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
			} finally {
	            ConnectionPool.release(conn);
	        }
		}else if("budgFuncReportsDefine".equals(value.getID())){
			Document doc = value.getDocument();
	        NodeList nodes = doc.getElementsByTagName("root");
	        // The document needs at least one root element, and only the first one's attributes
	        // are read.
	        NamedNodeMap startAttr = nodes.item(0).getAttributes();
	        String acct_year = null;
	        String report_code=null;
	        String head_num=null;
	        String report_row=null;
	        String report_col=null;
	        // Attribute names are trimmed before matching and other attributes are ignored. A
	        // missing attribute stays null and is bound as null.
	        for (int k = 0; k < startAttr.getLength(); k++) {
	            Node attr = startAttr.item(k);
	            if (attr.getNodeName().trim().equals("acct_year")) {
	                acct_year = attr.getNodeValue();
	            } else if (attr.getNodeName().trim().equals("report_code")) {
	            	report_code=attr.getNodeValue();
	            } else if (attr.getNodeName().trim().equals("head_num")) {
	            	head_num=attr.getNodeValue();
	            } else if (attr.getNodeName().trim().equals("report_row")) {
	            	report_row=attr.getNodeValue();
	            } else if (attr.getNodeName().trim().equals("report_col")) {
	            	report_col=attr.getNodeValue();
	            }
	        }
	        String xml = "<?xml version='1.0' encoding='GBK'?>" +
	        "<root>" +
	        "<msg/>" +
	        "<error/>" +
	        "<record>" +
	        "<total/>" +
	        "</record>" +
	        "<activeHead/>" +
	        "<thead/>" +
	        "<tbody>" +
	        "</tbody>" +
	        "</root>";
	        Connection conn = ConnectionPool.get();
	    	SQLFetcher sf = new SQLFetcher(conn);
	    	Vector vt = new Vector();
	    	try {
	    		// The bind order is fixed at acct_year, report_code, head_num, report_row,
	    		// report_col, and the "_main" SQL must expect exactly that order.
	    		vt.addElement(acct_year);
	    		vt.addElement(report_code);
	    		vt.addElement(head_num);
	    		vt.addElement(report_row);
	    		vt.addElement(report_col);
	            sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
	            conn.commit();
	    	}catch (SQLException e) {
	    		return xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
	    	} finally {
	            ConnectionPool.release(conn);
	        }
	        // This runs after the connection is released, and its result is what the caller gets.
	        // The template is returned only when the "_main" step fails.
	        return BaseRO.execDirectData(value);
		}else if("budgFuncReportsDefine_load".equals(value.getID())){
			String xml = "<?xml version='1.0' encoding='GBK'?>" +
            "<root>" +
            "<msg/>" +
            "<error/>" +
            "<record>" +
            "<total/>" +
            "</record>" +
            "<activeHead/>" +
            "<thead/>" +
            "<tbody>" +
            "</tbody>" +
            "</root>";
			String[] names = value.getNames();
			String[] paras = value.getAllValues();
	        Vector vt = new Vector();
	        for (int i = 0; i < paras.length; i++) {
	            vt.addElement(paras[i]);
	        }
			Connection conn = ConnectionPool.get();
	        SQLFetcher sf = new SQLFetcher(conn);
	        try {
	        	sf.init(SQLComplex.fetch(value.getID()+"_main"), vt);
	        	String[][] result=sf.getResultAsArray();
	        	if(result==null||result.length!=1)return xml;
	        	String head_num=result[0][0];
	        	String report_row=result[0][1];
	        	String report_col=result[0][2];
				String[] rows=report_row.split(";");
				String[] cols=report_col.split(";");
	        	sf.init(SQLComplex.fetch(value.getID()+"_detail"), vt);
	        	result=sf.getResultAsArray();
	        	if(result==null)return xml;
	        	StringBuffer colgroup=new StringBuffer();
	        	StringBuffer thead=new StringBuffer();
	        	StringBuffer tbody=new StringBuffer();
	    		colgroup.append("<colgroup>");
	    		for(int i=0;i<cols.length;i++)
	    			colgroup.append("<col style='width:").append(encodeXmlChar(cols[i])).append("'></col>");
	    		colgroup.append("</colgroup>");
	    		thead.append("<thead>");
	        	for(int i=0;i<Integer.parseInt(head_num);i++){
	        		if(i<rows.length)thead.append("<tr style='height:"+encodeXmlChar(rows[i])+";'>");
	        		else thead.append("<tr>");
	        		for(int j=0;j<result[i].length;j+=5)
	        			thead.append("<th type='").append(encodeXmlChar(result[i][j+1])).append("' rowspan='").append(encodeXmlChar(result[i][j+2])).append("' colspan='").append(encodeXmlChar(result[i][j+3])).append("' style='").append(encodeXmlChar(result[i][j+4])).append("'>").append(encodeXmlChar(result[i][j])).append("</th>");
	        		thead.append("</tr>");
	        	}
	        	thead.append("</thead>");
	        	tbody.append("<tbody>");
	        	for(int i=Integer.parseInt(head_num);i<result.length;i++){
	        		if(i<rows.length)tbody.append("<tr style='height:"+encodeXmlChar(rows[i])+";'>");
	        		else tbody.append("<tr>");
	        		for(int j=0;j<result[i].length;j+=5)
	        			tbody.append("<td type='").append(encodeXmlChar(result[i][j+1])).append("' rowspan='").append(encodeXmlChar(result[i][j+2])).append("' colspan='").append(encodeXmlChar(result[i][j+3])).append("' style='").append(encodeXmlChar(result[i][j+4])).append("'>").append(encodeXmlChar(result[i][j])).append("</td>");
	        		tbody.append("</tr>");
	        	}
	        	tbody.append("</tbody>");
	            conn.commit();
	            return xml.replace("<thead/>", colgroup.append(thead).toString()).replace("<tbody></tbody>", tbody.toString());
	        }catch (SQLException e) {
	        	return xml.replaceAll("<error/>", SQLUtils.convertSQLException(e));
			} finally {
	            ConnectionPool.release(conn);
	        }
		}else{
			// Every other request id is handed to the business object's store.
			BudgReportsBO budgBo=new BudgReportsBO();
	        return budgBo.store(value);
		}
	}

	private static String encodeXmlChar(String text) {
		// Returning null unchanged makes StringBuffer.append write the text "null".
		if (text == null) {
			return text;
		}
		// The ampersand goes first so later entities are not double-escaped. Quotes are escaped
		// too because these values land inside single-quoted attributes.
		return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
				.replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
	}

}
