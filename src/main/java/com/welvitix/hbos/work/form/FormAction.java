/*
 * Handles form requests whose URI ends in a segment with the .viewhigh suffix. execute strips that
 * segment to an id and dispatches on the subFunc parameter to update, selectByView,
 * selectByExample or select. Each branch uses the id to get a SQL statement and flags from
 * SQLComplex. It builds a Vector of bind values from the request body plus, per those flags,
 * values from Preference. It runs the statement through SQLFetcher on a pooled connection and
 * answers with XML, putting any failure into the <error/> slot of a fixed template.
 */
package com.welvitix.hbos.work.form;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.work.model.FormExampleParse;
import com.welvitix.hbos.work.model.PrettySQLFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FormAction extends Action {

    /**
     * The logger is registered under BaseVO's class, so this action's messages appear in that
     * category.
     */
    private static Logger LOG = Logger.getLogger(BaseVO.class);
    /**
     * Written by execute and then read by whichever branch it calls, so execute must finish
     * parsing before a branch runs on the same instance.
     */
    private String id = "";

    public FormAction() {
    }

    public String execute(HttpServletRequest request) {
        this.id = request.getRequestURI();
        LOG.debug("RequestURI:" + this.id);
        // For "/app/form/abc.viewhigh", slash is the index before "abc" and period the index of
        // ".viewhigh", giving id "abc".
        int slash = this.id.lastIndexOf("/");
        int period = this.id.lastIndexOf(".viewhigh");
        // Requiring period > slash rejects URIs where ".viewhigh" sits in an earlier segment, such
        // as "/x.viewhigh/abc".
        if(period >= 0 && period > slash) {
            this.id = this.id.substring(slash + 1, period);
            if(request.getParameter("subFunc") != null && request.getParameter("subFunc").trim().equals("update")) {
                return this.update(request);
            } else if(request.getParameter("subFunc") != null && request.getParameter("subFunc").trim().equals("selectByView")) {
                return this.selectByView(request);
            } else {
                // A missing or unrecognised subFunc falls back to select.
                return request.getParameter("subFunc") != null && request.getParameter("subFunc").trim().equals("selectByExample")?this.selectByExample(request):this.select(request);
            }
        } else {
            throw new SysException("非法请求：" + this.id);
        }
    }

    /**
     * Reads the raw body as UTF-8 and cuts out the text of work_table_id and work_table_text by
     * string offsets. It binds those two values first, then runs and commits the statement. On
     * SQLException it fills the error slot and rolls back.
     */
    private String update(HttpServletRequest request) {
        String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        StringBuilder strXML = new StringBuilder();

        try {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];

            // Copies 1024-byte chunks until read returns 0 or -1.
            for(int size = in.read(bytes); size > 0; size = in.read(bytes)) {
                out.write(bytes, 0, size);
            }

            strXML.append(out.toString("UTF-8"));
            LOG.debug("RequstXML:" + strXML);
        } catch (Exception ex) {
            // A failed read is only logged, which leaves strXML empty for the offset parsing
            // below.
            LOG.error("Read data from " + request.getRemoteAddr());
            LOG.error("Create BaseVO instance failed：", ex);
        }

        // 15 is the length of "<work_table_id>", so the substring is exactly the element's text.
        // If the tag is absent, indexOf gives -1 and substring throws out of execute.
        String table_id=strXML.substring(strXML.indexOf("<work_table_id>")+15, strXML.indexOf("</work_table_id>"));
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {
            // Bind order is table id, table text, then employee code, unit and copy codes, and
            // account year, each only when its flag is "true". This order has to match the
            // placeholders in the statement fetched for this id.
            vt.addElement(table_id);
            // the trailing 25 characters are the closing "</work_table_text></root>" tags
            vt.addElement(strXML.substring(strXML.indexOf("<work_table_text>")+17, strXML.length()-25));
            if("true".equals(SQLComplex.fetchOper(this.id))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if("true".equals(SQLComplex.fetchUnit(this.id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if("true".equals(SQLComplex.fetchAcctYear(this.id))) {
                vt.addElement(Preference.getAcctYear(request));
            }

            sf.init(SQLComplex.fetch(this.id), vt);
            // Committing after init makes the work init did on conn permanent before the success
            // message is set.
            conn.commit();
            xml = xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException sqlException) {
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(sqlException));

            try {
                conn.rollback();
            } catch (SQLException rollbackException) {
                xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(sqlException));
            }
        } finally {
            // The connection goes back to the pool on success and on failure alike.
            ConnectionPool.release(conn);
        }

        return xml;
    }

    /**
     * Parses the body like update but binds only work_table_id before the optional Preference
     * values. The first column of the first result row is returned unchanged as the whole
     * response.
     */
    private String select(HttpServletRequest request) {
        String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        StringBuilder strXML = new StringBuilder();

        try {
            ServletInputStream in = request.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];

            for(int size = in.read(bytes); size > 0; size = in.read(bytes)) {
                out.write(bytes, 0, size);
            }

            strXML.append(out.toString("UTF-8"));
            LOG.debug("RequstXML:" + strXML);
        } catch (Exception ex) {
            LOG.error("Read data from " + request.getRemoteAddr());
            LOG.error("Create BaseVO instance failed：", ex);
        }

        String table_id=strXML.substring(strXML.indexOf("<work_table_id>")+15, strXML.indexOf("</work_table_id>"));
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);

        try {
            vt.addElement(table_id);
            if("true".equals(SQLComplex.fetchOper(this.id))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if("true".equals(SQLComplex.fetchUnit(this.id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if("true".equals(SQLComplex.fetchAcctYear(this.id))) {
                vt.addElement(Preference.getAcctYear(request));
            }

            sf.init(SQLComplex.fetch(this.id), vt);
            String[][] result = sf.getResultAsArray();
            if (null != result && result.length > 0) {
                xml = result[0][0];
            } else {
                // No rows means no stored form, reported as "form is empty".
                xml = xml.replaceAll("<error/>", "<error>表单为空！</error>");
            }
        } catch (SQLException sqlException) {
            xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(sqlException));
        } finally {
            ConnectionPool.release(conn);
        }

        return xml;
    }
    
    /**
     * Parses the body with dom4j, with DOCTYPE declarations refused. The work_table_id child
     * becomes the first bind value. Every other child's text is wrapped in single quotes, with
     * inner quotes doubled, and joined into an IN list. For example, children x and o'k give "
     * where id in ( 'x','o''k' ) ".
     */
    private String selectByExample(HttpServletRequest request) {

        String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String formXml= "";
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        String viewWhere = "";
        String[][] viewArray=null;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            StringBuilder strXML = new StringBuilder();
            Document doc = reader.read(request.getInputStream());
            
            Element element = doc.getRootElement();
            List<Element> childNodes = element.elements();
            for (Element e2: childNodes) {
            	if (e2.getName().equalsIgnoreCase("work_table_id")) {
            		// elementText looks the child up by name, so with duplicate work_table_id
            		// elements each adds the first one's text.
            		vt.addElement(element.elementText(e2.getName()));
                } else {
                	viewWhere += "'" + e2.getText().replace("'", "''") + "'" + ",";
                }
            }    
            
            // If the body has only work_table_id, the method returns before any SQL runs; finally
            // still releases the connection.
            if (null == viewWhere || viewWhere.equals("")) {
            	return xml.replaceAll("<error/>", "<error>业务条件为空！</error>");
            }
            
            if("true".equals(SQLComplex.fetchOper(this.id))) {
                vt.addElement(Preference.getEmpCode(request));
            }

            if("true".equals(SQLComplex.fetchUnit(this.id))) {
                vt.addElement(Preference.getUnitCode(request));
                vt.addElement(Preference.getCopyCode(request));
            }

            if("true".equals(SQLComplex.fetchAcctYear(this.id))) {
                vt.addElement(Preference.getAcctYear(request));
            }

            sf.init(SQLComplex.fetch(this.id), vt);
            String[][] result = sf.getResultAsArray();
            // Row 0 column 1 holds the form XML, and each later row is a field pair copied into
            // viewArray. For example, 3 rows give a 2×2 viewArray. Rows after the first must have
            // at most two columns to fit.
            if (null != result && result.length > 0) {
            	viewArray = new String[result.length-1][2];
            	for (int m = 0 ; m< result.length ; m++) {
            		if (m==0) {
            			formXml = result[0][1];
            		} else {
            			for (int n = 0 ; n<result[m].length ; n++) {
            				viewArray[m-1][n] = result[m][n];
            			}
            		}
            	}
            }
            
            // formXml starts as "", so this catches only a null column value. An empty result
            // instead ends at the next check, because viewArray is still null.
            if (formXml==null) {
            	return xml.replaceAll("<error/>", "<error>表单为空！</error>");
            }
            
            if (null == viewArray || viewArray.length == 0) {
            	return xml.replaceAll("<error/>", "<error>该表单没有字段！</error>");
            }
            
            FormExampleParse fep = new FormExampleParse();    
            // Drops the trailing comma left by the loop that built the list.
            viewWhere = viewWhere.substring(0, viewWhere.length()-1);
            viewWhere = " where id in ( " + viewWhere + " ) ";
            // FormExampleParse receives the form, the field pairs, the where clause and the same
            // fetcher, so its queries use this request's connection. An empty getMessage() means
            // success.
            formXml = fep.formXmlParse(formXml, viewArray, viewWhere, sf);
            if (fep.getMessage().equals("")) {
            	return formXml;
            } else {
            	return  xml.replaceAll("<error/>", "<error>"+fep.getMessage()+"</error>");
            }
        } catch (IllegalArgumentException  e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>1" + e1.getMessage() + "</error>");
        } catch (IllegalStateException  e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>2" + e1.getMessage() + "</error>");
        } catch (DocumentException e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>3" + e1.getMessage() + "</error>");
        } catch (IOException e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>4" + e1.getMessage() + "</error>");
        } catch (SQLException e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", SQLUtils.convertSQLException(e1));
        } catch (SAXException e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>表单不符合XML规范：" + e1.getMessage() + "</error>");
        } catch (ParserConfigurationException e1) {
        	e1.printStackTrace();
        	return  xml.replaceAll("<error/>", "<error>6" + e1.getMessage() + "</error>");
        } finally {
            ConnectionPool.release(conn);
        }
    }
    
    /**
     * Binds the text of every root child in document order, then returns the first column of the
     * first row formatted by PrettySQLFormatter. A null result is reported as "view not yet
     * created".
     */
    private String selectByView(HttpServletRequest request) {
        String xml = "<?xml version=\'1.0\' encoding=\'GBK\'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        SAXReader reader = new SAXReader();
        Vector vt = new Vector();
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);    
        try {
        	reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	Document doc = reader.read(request.getInputStream()); 
        	Element element = doc.getRootElement();
            List<Element> childNodes = element.elements();
            for (Element e2: childNodes) {        		
            	vt.addElement(element.elementText(e2.getName()));
            }
        	sf.init(SQLComplex.fetch(this.id), vt);
        	String[][] re = sf.getResultAsArray();
        	
        	if (null != re) {
        		xml = PrettySQLFormatter.getPerttySql(re[0][0]);
        	} else {
        		// replace is used here, so "<error/>" is matched literally, not as a regular
        		// expression.
        		xml = xml.replace("<error/>", "<error>还没有创建视图！</error>");
        	}
        	
        } catch (SQLException e3) {
        	xml = xml.replaceAll("<error/>", SQLUtils.convertSQLException(e3));
        } catch (DocumentException e1) {
			xml = xml.replaceAll("<error/>", "<error>" + e1.getMessage() + "</error>");
		} catch (SAXException e1) {
			xml = xml.replaceAll("<error/>", "<error>" + e1.getMessage() + "</error>");
		} catch (IOException e1) {
		} finally {
            ConnectionPool.release(conn);
        }
        
        return xml;
    }
}
