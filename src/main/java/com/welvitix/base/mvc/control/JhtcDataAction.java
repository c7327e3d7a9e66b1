/*
 * Builds one XML reply for a batch of data requests described by the child elements of the
 * request's XML document. For each child element, execute picks a handler by element name:
 * dictionary HTML from SelectHTMLAction, a forwarded action's output, or a configured SQL query
 * run through exec. Each handler wraps its escaped output in an item element keyed by the
 * request's id. One pooled connection is shared by every element in the batch and released after
 * the loop. A failing element becomes an error element, and the remaining elements are still
 * processed.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @describe 综合一表格获取数据的类 
 */
public class JhtcDataAction extends Action {

	/**
	 * Shared opening of every reply: the XML prolog plus the open root tag that execute closes
	 * after the loop.
	 */
	private String temp = "<?xml version='1.0' encoding='GBK'?><root>";
	private static Logger log = Logger.getLogger(JhtcDataAction.class);
	private SelectHTMLAction selectHtmlAction = new SelectHTMLAction();

	public JhtcDataAction(){
		
	}

	@Override
	public String execute(HttpServletRequest request) {
		// Context and response come from request attributes rather than parameters; the response
		// is needed so forwarded actions can be buffered.
		ServletContext context = (ServletContext) request.getAttribute("__servletContext");
		HttpServletResponse response = (HttpServletResponse)request.getAttribute("__response");
		Connection conn = ConnectionPool.get();
		BaseVO baseVo = new BaseVO(request);
		Document doc = baseVo.getDocument();
		StringBuffer sb = new StringBuffer();
		sb.append(temp);

		NodeList children = doc.getDocumentElement().getChildNodes();
		// Child elements are handled in document order, so items appear in the reply in the same
		// order the client listed them; text and comment nodes are skipped.
		for (int j = 0; j < children.getLength(); j++) {
			Node child = children.item(j);
			if (child.getNodeType() == Node.ELEMENT_NODE ) {
				Element element = (Element) child;
				if (element != null) {
					try {
						// Element names outside the five handled ones add nothing to the reply.
						if(element.getNodeName().equals("dict"))
							sb.append(getDict(element, request, conn));
						else if(element.getNodeName().equals("action"))
							sb.append(getAction(request, response, element));
						else if(element.getNodeName().equals("dictcbcs"))
							sb.append(getCbcsDict(element, request, conn));
						else if(element.getNodeName().equals("sql"))
							sb.append(getSql(request, response, element, conn));
						else if(element.getNodeName().equals("sqlcbcs"))
							sb.append(getCbcsSql(request, response, element, conn));

					} catch (Exception e) {
						if(log.isDebugEnabled()) {
							log.debug("JhtcData execute", e);
						}
						// The message is escaped so that text containing markup cannot break the
						// surrounding XML; a null message yields an empty error body.
						sb.append("<error id='").append(element.getAttribute("id")).append("'>").append(encodeXmlChar(e.getMessage())).append("</error>");					
					}
				}
			}
		}
		// The connection is released only after every element has run, because all handlers borrow
		// the same one.
		ConnectionPool.release(conn);
		sb.append("</root>");
		return sb.toString();
	}

	private String encodeXmlChar(String source) {
		if (source == null) {
			return "";
		}
		// Ampersands are replaced first; otherwise the entities produced by the later replacements
		// would have their own ampersands escaped a second time.
		return source.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Parser for the small parameter documents embedded in dict elements; external general and
	 * parameter entities and external DTD loading are switched off before any parse.
	 */
	private static DOMParser createParamParser() throws SAXException {
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}
	
	/**
	 * The name attribute must hold at least two comma-separated parts, e.g. "dept,1"; with fewer,
	 * reading name[1] throws, and execute turns that into an error element.
	 */
	private String getDict(Element element, HttpServletRequest request,Connection conn)throws SAXException, IOException, SQLException{
		StringBuffer sb = new StringBuffer();
		String[] values = new String[0];
		String id = element.getAttribute("id");
		String[] name = element.getAttribute("name").split(",");
		sb.append("<item id='").append(id).append("'>");
		String[] paraValue = new String[2];
		paraValue[0] = name[0];
		paraValue[1] = name[1];
		
		Node text = element.getFirstChild();
		DOMParser parser = createParamParser();
		// The element's text is itself an XML document whose child elements give the query values
		// in order, e.g. "<p><v>10</v><v/></p>" gives ["10", ""].
		if(text != null) {
			String para = text.getNodeValue();
			parser.parse(new InputSource(new StringReader(para)));
			Document docPara = parser.getDocument();
			NodeList rootsPara = docPara.getDocumentElement().getChildNodes();
			values = new String[rootsPara.getLength()];
			int k = 0;
			for (int m = 0; m < rootsPara.getLength(); m++) {
				Node rootPara = rootsPara.item(m);
				if (rootPara.getNodeType() == Node.ELEMENT_NODE) {
					Element childrenPara = (Element) rootPara;
					Node textPara = childrenPara.getFirstChild();
					if (textPara != null) {
						values[k++] = textPara.getNodeValue();
					} else {
						values[k++] = "";
					}
				}
			}
			// The array was sized to all child nodes, including text nodes, so it is cut down to
			// the k element values actually collected.
			String[] found = new String[k];
			System.arraycopy(values, 0, found, 0, k);
			values = found;
		}
		// An empty last argument selects the default system; getCbcsDict differs only in passing
		// "cbcs".
		String html = selectHtmlAction.getHtml(request, paraValue, values, conn, "");
		sb.append(encodeXmlChar(html));
		sb.append("</item>");
		return sb.toString();
	}

	/**
	 * Same parsing as getDict, but the dictionary HTML is requested for the "cbcs" system.
	 */
	private String getCbcsDict(Element element, HttpServletRequest request,Connection conn)throws SAXException, IOException, SQLException{
		StringBuffer sb = new StringBuffer();
		String[] values = new String[0];
		String id = element.getAttribute("id");
		String[] name = element.getAttribute("name").split(",");
		sb.append("<item id='").append(id).append("'>");
		String[] paraValue = new String[2];
		paraValue[0] = name[0];
		paraValue[1] = name[1];
		
		Node text = element.getFirstChild();
		DOMParser parser = createParamParser();
		if(text != null) {
			String para = text.getNodeValue();
			parser.parse(new InputSource(new StringReader(para)));
			Document docPara = parser.getDocument();
			NodeList rootsPara = docPara.getDocumentElement().getChildNodes();
			values = new String[rootsPara.getLength()];
			int k = 0;
			for (int m = 0; m < rootsPara.getLength(); m++) {
				Node rootPara = rootsPara.item(m);
				if (rootPara.getNodeType() == Node.ELEMENT_NODE) {
					Element childrenPara = (Element) rootPara;
					Node textPara = childrenPara.getFirstChild();
					if (textPara != null) {
						values[k++] = textPara.getNodeValue();
					} else {
						values[k++] = "";
					}
				}
			}
			String[] found = new String[k];
			System.arraycopy(values, 0, found, 0, k);
			values = found;
		}
		
		String html = selectHtmlAction.getHtml(request, paraValue, values, conn, "cbcs");
		sb.append(encodeXmlChar(html));
		sb.append("</item>");
		return sb.toString();
	}

	public String getAction(HttpServletRequest request, HttpServletResponse response, Element element) throws SAXException,  ServletException, IOException{
		StringBuffer sb = new StringBuffer();
		String id = element.getAttribute("id");
		sb.append("<item id='").append(id).append("'>");
		String[] values = new String[0];
		String parameter = element.getAttribute("parameter");
		String name = element.getAttribute("name");
		// Only the path before any '?' is checked: it must consist of word characters and slashes
		// and end in ".viewhigh", e.g. "/sys/list.viewhigh?x=1" passes while "../a.jsp" is
		// rejected.
		if (!(name + parameter).split("\\?")[0].matches("[\\w/]*\\.viewhigh"))//只转发到本应用的action
			throw new ServletException("非法请求：" + name + parameter);
		
		Node text = element.getFirstChild();
		DOMParser parser = new DOMParser();
		String content = "";
		if(text != null) {
			content = text.getNodeValue();
		}
		// The element's text is passed on as the forwarded request's content, while the buffered
		// response captures the output so it can be embedded instead of written to the client.
		BufferServletRequest bsrequest = new BufferServletRequest(request,name,parameter,content);
		RequestDispatcher rd = request.getRequestDispatcher(name+parameter);
		TableCtnAction.BufferHttpServletResponse bsr = new TableCtnAction.BufferHttpServletResponse(response);
		rd.forward(bsrequest, bsr);
		
		sb.append(encodeXmlChar(bsr.getResult()));
		sb.append("</item>");
		return sb.toString();
	}

	public String getSql(HttpServletRequest request, HttpServletResponse response, Element element,Connection conn) throws SAXException,  ServletException, IOException,SQLException{
		Map parasMap = new HashMap();
		StringBuffer sb = new StringBuffer();
		String id = element.getAttribute("id");
		sb.append("<item id='").append(id).append("'>");
		String[] values = new String[0];
		String parameter = element.getAttribute("parameter");
		String name = element.getAttribute("name");
		String subFunc = "";
		boolean isTurn = false;
		// Parameters are read only when the attribute starts with '?', e.g.
		// "?subFunc=2&isTurn=true" gives subFunc "2" and isTurn "true"; a key with no '=' maps to
		// "".
		if(parameter.startsWith("?")) {
			String[] temp = parameter.substring(1).split("&");
			for(int i=0;i<temp.length;i++) {
				String[] kv = temp[i].split("=", 2);
				parasMap.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		if(parasMap.containsKey("subFunc")) {
			subFunc = (String)parasMap.get("subFunc");
			if(subFunc.length() > 0) {
				// A non-empty subFunc selects a variant query by suffix, so name "q" with subFunc
				// "2" becomes "q_2".
				name = name + "_" + subFunc;
			}
		}
		if(parasMap.containsKey("isTurn")) {
			isTurn = ((String)parasMap.get("isTurn")).equals("true");
		}
		Node text = element.getFirstChild();
		DOMParser parser = new DOMParser();
		String content = "";
		if(text != null) {
			content = text.getNodeValue();
		}
		// The element text becomes the parameter content of a new BaseVO, and exec runs the named
		// query on the batch's shared connection.
		String result = exec(new BaseVO(request,name,content,isTurn),conn,"");
		sb.append(encodeXmlChar(result));
		sb.append("</item>");
		return sb.toString();
	}
	
	/**
	 * Identical to getSql except that exec is told the query belongs to the "cbcs" system.
	 */
	public String getCbcsSql(HttpServletRequest request, HttpServletResponse response, Element element,Connection conn) throws SAXException,  ServletException, IOException,SQLException{
		Map parasMap = new HashMap();
		StringBuffer sb = new StringBuffer();
		String id = element.getAttribute("id");
		sb.append("<item id='").append(id).append("'>");
		String[] values = new String[0];
		String parameter = element.getAttribute("parameter");
		String name = element.getAttribute("name");
		String subFunc = "";
		boolean isTurn = false;
		if(parameter.startsWith("?")) {
			String[] temp = parameter.substring(1).split("&");
			for(int i=0;i<temp.length;i++) {
				String[] kv = temp[i].split("=", 2);
				parasMap.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		if(parasMap.containsKey("subFunc")) {
			subFunc = (String)parasMap.get("subFunc");
			if(subFunc.length() > 0) {
				name = name + "_" + subFunc;
			}
		}
		if(parasMap.containsKey("isTurn")) {
			isTurn = ((String)parasMap.get("isTurn")).equals("true");
		}
		Node text = element.getFirstChild();
		DOMParser parser = new DOMParser();
		String content = "";
		if(text != null) {
			content = text.getNodeValue();
		}
		String result = exec(new BaseVO(request,name,content,isTurn),conn,"cbcs");
		sb.append(encodeXmlChar(result));
		sb.append("</item>");
		return sb.toString();
	}

	/**
	 * @param value BaseVO包装的javax.servlet.http.HTTPServletRequest，包含执行所需的参数
	 * @return 结果xmlString
	 */
	public static String exec(BaseVO value, Connection conn,String sysSuffix) throws SQLException {
		// Reply skeleton; each placeholder is later replaced or left empty, depending on what the
		// query returns.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String[] names = value.getNames();
		String[] paras = value.getAllValues();
		int _begin = 1;
		int _end = 0;
		int _headRows = 0;
		Vector vt = new Vector();
		// Names and values are paired by index: the paging keys are parsed as integers and removed
		// from the list, and every other value except _ActiveHeads is kept as a positional SQL
		// parameter in request order. A non-numeric paging value throws NumberFormatException.
		for (int i = 0; i < paras.length; i++) {
			if ("_begin".equals(names[i])) {
				_begin = Integer.parseInt(paras[i]);
			} else if ("_end".equals(names[i])) {
				_end = Integer.parseInt(paras[i]);
			} else if ("_headRows".equals(names[i])) {
				_headRows = Integer.parseInt(paras[i]);
			} else if (!"_ActiveHeads".equals(names[i])) {
				vt.addElement(paras[i]);
			} 
		}
		// Session values are appended after the request values, in the order operator, unit then
		// copy, then accounting year, so the query's placeholders must follow that order; "cbcs"
		// queries get none of them.
		if(!"cbcs".equals(sysSuffix)) {
			// 判断是否需要加操作员
			if("true".equals(SQLComplex.fetchOper(value.getID()))) {
				vt.addElement(Preference.getEmpCode(value.getRequest()));
			}
			// 判断是否需要加单位
			if("true".equals(SQLComplex.fetchUnit(value.getID()))) {
				vt.addElement(Preference.getUnitCode(value.getRequest()));
				vt.addElement(Preference.getCopyCode(value.getRequest()));
			}
			// 判断是否需要加年度
			if("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
				vt.addElement(Preference.getAcctYear(value.getRequest()));
			}
		}

		SQLFetcher sf = new SQLFetcher(conn);
		// 生成xml结构
		sf.setBuildXml(true);
		
		/** 扩展活动表头的使用 **/
		if(value.getActiveHeads()!=0){
			value.getActiveHeads();
			try {
				String tempResStr = "";
				// Failures while building the active heads are printed and swallowed, leaving the
				// empty activeHead placeholder in the reply.
				tempResStr = queryAndConstructHead(value.getID(),value.getActiveHeads(),vt);
				tempResStr = "<activeHead>"+tempResStr+"</activeHead>";
				xml = xml.replaceAll("<activeHead/>", tempResStr);
			} catch (Exception ee) {
				ee.printStackTrace();		
			}
		}
		//--------------------END--------------------------
		
		// 如果是分页的
		if (value.isTurn() && _begin < _end) {			
				// Paging is used only when isTurn is set and the range is non-empty, e.g. _begin 1
				// and _end 20; otherwise the whole result is fetched.
				sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end,_headRows);
		} else {
			if(!"cbcs".equals(sysSuffix)) {
				sf.init(SQLComplex.fetch(value.getID()), vt);
			}else {
                sf.init(SQLComplex.fetch(value.getID()), vt);
			}
		}
		conn.commit();
		// 返回一个二维数组
		String[][] result = sf.getResultAsArray();
		// 返回的行数
		if (value.isTurn() && _begin < _end) {
			// In paging mode, the total row count is written even when it is -1, and in that case
			// the skeleton is returned with no body.
			int totalRow = sf.getTotalResultSet();
			xml = xml.replaceAll("<total/>", "<total>" + totalRow + "</total>");
			if (totalRow == -1) {
				return xml;
			}
		} else {
			// 操作类返回空表
			if (result == null
					&& (sf.getUpdateCount() > 0 || sf.getTotalColumn() < 1)) {
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			}
			if (result == null) {
				return xml;
			}
		}
		String temp = sf.getBuildedXmlString();
		// quoteReplacement is needed because replaceFirst treats '$' and '\' in the replacement as
		// group references, which cell data could contain.
		temp = Matcher.quoteReplacement(temp);
		return xml.replaceFirst("<tbody></tbody>", temp);
	}
	
	/**
	 * 扩展活动表头的使用：依次执行 baseHeadId_head_1 到 baseHeadId_head_idx 的SQL，
	 * 把每个结果的所有单元格拼成<th>标签，并用以该SQL名为名的标签包起来。
	 * 
	 * @param baseHeadId 活动表头SQL的基础名
	 * @param idx 活动表头的个数
	 * @param vt 传入的参数集合
	 * 
	 * @return 拼出的xml字符串 如：<id_head_1><th>姓名</th><th>age</th></id_head_1>
	 * @throws Exception 
	 */
	private static String queryAndConstructHead(String baseHeadId,int idx, Vector vt) throws Exception{		
		// Runs the queries "<id>_head_1" through "<id>_head_<idx>", e.g. idx 2 with id "q" runs
		// q_head_1 then q_head_2, each with the same parameter list. Each query uses its own
		// pooled connection, released in the finally block even when a query fails.
		SQLFetcher sf = null;
		StringBuffer strBuf = new StringBuffer();;
		
		for(int i =1;i<=idx;i++){
			String headstr = baseHeadId+"_head_"+i;			
			strBuf.append("<"+headstr+">");
			Connection conn = ConnectionPool.get();
			try {
			sf = new SQLFetcher(conn);	
			sf.init(SQLComplex.fetch(headstr), vt);
			String[][] resArray = sf.getResultAsArray();
			for(int rowIdx=0;rowIdx<resArray.length;rowIdx++){
				for(int colIdx=0;colIdx<resArray[rowIdx].length;colIdx++){
					strBuf.append("<th>");
					strBuf.append(resArray[rowIdx][colIdx]);
					strBuf.append("</th>");
				}
			}
			strBuf.append("</"+headstr+">");
			conn.commit();
			} finally {
				ConnectionPool.release(conn);
			}
		}
		return strBuf.toString();
	}
}
