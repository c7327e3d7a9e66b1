/*
 * Builds a request value object from an HTTP request. It derives a bean id from the request URI
 * and the optional subFunc parameter, then reads the body (or supplied content) as UTF-8 XML. It
 * strips a serverConvert/xlsPath marker comment into request attributes and parses the rest with
 * Xerces into a DOM. Each request-taking constructor ends in readData, which also removes the
 * _ActiveHeads element and reads _current_page. Accessors query that DOM, and getNames and
 * getAllValues share one lazily filled pair of arrays.
 */
package com.welvitix.base.sql;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.BufferServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BaseVO {
  private static Logger LOG = Logger.getLogger(BaseVO.class);
  /**
   * 源请求报文
   */
  protected StringBuffer strXML;
  /**
   * 解析器(Xerces)
   */
  protected DOMParser parser = new DOMParser();
  /**
   * 解析后的XML文档
   */
  protected Document doc;
  /**
   * 请求对象
   */
  protected HttpServletRequest request;
  /**
  * 当前查询页
  **/
  protected int _current_page=1;
  protected String id;
  protected boolean isTurn = false;
  protected String content = "";


  /**
   * 打印时对表头的设置
   */
  private int activeHeads = 0;

  public BaseVO() {

  }

  public BaseVO(HttpServletRequest request, String id, String content,
                boolean isTurn) {
    this.request = request;
    this.id = id;
    this.content = content;
    this.isTurn = isTurn;
    readData();
  }


  public String getContent() {
    return content;
  }

  public BaseVO(HttpServletRequest request) {
    this.request = request;
    id = request.getRequestURI();
    LOG.debug("RequestURI:"+id);
    int slash = id.lastIndexOf("/");
    int period = id.lastIndexOf(".viewhigh");
    // Rejects URIs without ".viewhigh" or where it only occurs before the last slash; for
    // "/app/query.viewhigh" with subFunc "list" the id becomes "query_list".
    if (period < 0 || period <= slash)
    	throw new SysException("非法请求："+id);
    //bean的ID由请求路径与参数subFunc拼接而成
    id = id.substring(slash + 1, period);
    if(request.getParameter("subFunc")!=null && !request.getParameter("subFunc").trim().equals("")) {
      id = (id + "_" + request.getParameter("subFunc")).trim();
    }
    // isTurn becomes true only when the parameter equals exactly the string compared here; any
    // other value leaves it false.
    if("ture".equals(request.getParameter("isTurn"))){
      isTurn = true;
    }
    readData();
  }


  /**
   * ext is only tested for null: non-null strips ".viewhigh" as above, while null keeps the whole
   * last path segment, so "/app/query.do" gives "query.do".
   */
  public BaseVO(HttpServletRequest request, String ext) {
    this.request = request;
    this.id = request.getRequestURI();
    LOG.debug("RequestURI:"+id);
    int slash = id.lastIndexOf("/");
    if(ext != null) {
      int period = id.lastIndexOf(".viewhigh");
      if (period < 0 || period <= slash)
    	  throw new SysException("非法请求："+id);
      id = id.substring(slash + 1, period);

    } else {
      id = id.substring(slash + 1);
    }
    if(request.getParameter("subFunc")!=null && !request.getParameter("subFunc").trim().equals("")) {
      id = (id + "_" + request.getParameter("subFunc")).trim();
    }
    if("ture".equals(request.getParameter("isTurn"))){
      isTurn = true;
    }
    readData();
  }


  protected void readData() {
    try{
      ServletInputStream in = null;
      // Non-empty content is parsed instead of the request body, so the body stream is never read
      // in that case.
      if(content.equals(""))
        in = request.getInputStream();
      else {
        in = new BufferServletRequest.BufferServletInputStream(content);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] bytes = new byte[1024];
      int size = in.read(bytes);
      // The loop stops when read returns 0 or -1, i.e. at end of stream.
      while(size > 0){
        out.write(bytes,0,size);
        size = in.read(bytes);
      }
      strXML = new StringBuffer(500);
      strXML = strXML.append(out.toString("UTF-8"));
      /**
       * 抽取strXML中的标记，并设置附属属性到request
       */
      String strTemp = takeOutAdditionFlags(strXML.toString(),request);
      // The buffer is refilled in place so getXML later returns the text without the marker
      // comment.
      strXML.delete(0,strXML.length()).append(strTemp);

      LOG.debug("RequstXML:"+strXML);

      //请求报文来自客户端，禁止加载外部实体
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      parser.parse(new InputSource(new StringReader(strXML.toString())));
    }catch (Exception ex){
      LOG.error("Read data from " + request.getRemoteAddr());
      LOG.error("Create BaseVO instance failed：", ex);
    }
    doc = parser.getDocument();
    //打印时对表头的设置
    NodeList nodeList = doc.getElementsByTagName("_ActiveHeads");
    if(nodeList.getLength() != 0) {
      Element ele = (Element) nodeList.item(0);
      Node headsText = ele.getFirstChild();
      if(headsText != null)
        this.setActiveHeads(headsText.getNodeValue().trim());
      // Removing the element keeps it out of getNames, getAllValues and later DOM queries.
      ele.getParentNode().removeChild(ele);
    }

    /**
     * 读取当前页面的值
     */
    String page= get("_current_page");
    // get returns "" when the element is absent, so the default of 1 stays; an unparsable value is
    // ignored, and values below 1 are raised to 1, e.g. "0" gives 1.
    if (page!=null && !page.trim().equals("")) {
      try{
        _current_page =Integer.parseInt(page);
        if(_current_page<1) _current_page=1;
      }catch(Exception e){
      }
      LOG.debug("RequestID:"+id); //打印路径
    }
  }


  /**
   * 抽取Html中的标记，并设置附属属性到request
   */
  protected String takeOutAdditionFlags(String strXMLText,HttpServletRequest request){
    // For "<!-- serverConvert=1; xlsPath=a.xsl; -->" the request gets serverConvert="1" and
    // xslPath="a.xsl"; each value ends at the first ";" after its key.
    String flagRegex = "<!-- serverConvert=(.)*; xlsPath=(.)*; -->";
    int flag1 = Pattern.CASE_INSENSITIVE;
    Pattern p = Pattern.compile(flagRegex,flag1);
    Matcher matcher = p.matcher(strXMLText);
    if(matcher.find()){
      String flag = strXMLText.substring(matcher.start(), matcher.end());

      int iSCStart = flag.indexOf("serverConvert=") + "serverConvert=".length();
      int iSCEnd = flag.indexOf(";",iSCStart);
      String scValue = flag.substring(iSCStart,iSCEnd);

      int iXPStart = flag.indexOf("xlsPath=") + "xlsPath=".length();
      int iXPEnd = flag.indexOf(";",iXPStart);
      String xpValue = flag.substring(iXPStart,iXPEnd);

      request.setAttribute("serverConvert",scValue);
      request.setAttribute("xslPath",xpValue);

      // Only the first matching marker is removed; any later ones stay in the XML.
      return matcher.replaceFirst("");
    }
    return strXMLText;
  }

  /**
   * 获取名称为name的节点的值
   * @param name String 节点的名称
   * @return String 返回值
   */
  public String get(String name) {
    // Uses the first element of that name in document order; returns "" when it is missing or
    // empty, otherwise the value of its first child node.
    String value = "";
    try {
     Node node = doc.getElementsByTagName(name).item(0);
      if(node != null) {
        org.w3c.dom.Node text = node.getFirstChild();
        if(text != null)
          value = text.getNodeValue();
      }
    } catch (Exception e) {
      System.err.println("XMLUtil:"+e);
    }
    return value;
  }
  /**
   * 判断该查询是否返回多条记录
   * @return boolean
   */
  public boolean isMultiRows() {
    // True as soon as any element named "record" exists anywhere in the document.
    boolean result=false;;
    try {
     NodeList node = doc.getElementsByTagName("record");
      if(node != null && node.getLength()!=0) {
        result=true;
      }
    } catch (Exception e) {
      System.err.println("XMLUtil:"+e);
    }
    return result;
  }

  private String[] names;
  private String[] values;
  /**
   * Reads request parameters, not the parsed XML.
   */
  public String[] getValues(String name){
    return request.getParameterValues(name);
  }
  public String[] getNames(){
    // Both arrays are filled together, so whichever of getNames or getAllValues runs first fills
    // the cache for the other.
    if(names != null)
      return names;
    org.w3c.dom.NodeList roots = doc.getChildNodes();
    // Arrays are reallocated for every top-level node, so only the last one's children remain;
    // entries come from every child node, including text nodes, with "" where a child has no
    // content.
    for(int i = 0; i < roots.getLength(); i++) {
      org.w3c.dom.Node root = roots.item(i);
      org.w3c.dom.NodeList children = root.getChildNodes();
      names = new String[children.getLength()];
      values = new String[children.getLength()];
      for(int j = 0; j < children.getLength(); j++) {
        org.w3c.dom.Node element = children.item(j);
        names[j] = element.getNodeName();
        org.w3c.dom.Node text = element.getFirstChild();
        if(text != null)
          values[j] = text.getNodeValue();
        else
          values[j] = "";
      }
    }
    return names;
  }
  public String[] getAllValues(){
    if(values != null)
      return values;
    org.w3c.dom.NodeList roots = doc.getChildNodes();
    for(int i = 0; i < roots.getLength(); i++) {
      org.w3c.dom.Node root = roots.item(i);
      org.w3c.dom.NodeList children = root.getChildNodes();
      names = new String[children.getLength()];
      values = new String[children.getLength()];
      for(int j = 0; j < children.getLength(); j++) {
        org.w3c.dom.Node element = children.item(j);
        names[j] = element.getNodeName();
        org.w3c.dom.Node text = element.getFirstChild();
        if(text != null)
          values[j] = text.getNodeValue();
        else
          values[j] = "";
      }
    }
    return values;
  }
  public HttpServletRequest getRequest(){
    return request;
  }

  public String getID() {
    return id;
  }
  public void setID(String id) {
    this.id = id;
  }
  public boolean isTurn() {
    return isTurn;
  }
  /**
   * Always 0 here.
   */
  public int getBeginRow(){
    return 0;
  }
  public String getXML(){
    return strXML.toString();
  }
  public Document getDocument(){
    return doc;
  }

  /**
   * 返回堆表头
   * @return int
   */
  public int getActiveHeads() {
    return activeHeads;
  }

  /**
   * 设置堆表头
   * @param heads int
   */
  public void setActiveHeads(int heads) {
    this.activeHeads = heads;
  }

  /**
   * Null or non-numeric input sets the count to 0.
   */
  public void setActiveHeads(String heads) {
    int temp = 0;
    try {
      temp = Integer.parseInt(heads);
    } catch(Exception ee) {
      temp = 0;
    }
    this.activeHeads = temp;
  }
}
