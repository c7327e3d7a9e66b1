/*
 * Builds permission-tree XML strings from menu definition files under WEB-INF. A module's menu XML
 * is parsed with DOM, the permission elements under each action or page are compared with a list
 * of granted names, and the tree is written back as a GBK-declared string wrapped in a root
 * element. The one-argument getPermXml flags the whole module file. The assignment forms first
 * strip permissions already in the constructor's list and inject customer menus. They then copy
 * only the first top-level menu_node, prune it by module or by sub-module ids, and flag it against
 * that call's permNames. permList, cbcs_flag and the cached DocumentBuilder are instance state
 * shared by every step, so the order of calls decides which names are stripped and which are
 * flagged.
 */
package com.welvitix.base.util;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseRO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Module {

	/**
	 * Messages are logged under the BaseRO logger category rather than under this class.
	 */
	private static Logger log = Logger.getLogger(BaseRO.class);
	
	/**
	 * Created lazily by getDoc or getNewDoc on first use, then reused for every later parse and
	 * new document in this instance.
	 */
	private DocumentBuilder builder = null;
	
	/**
	 * Only the directory part, up to and including the last "/", is used as the base when a
	 * per-module file is loaded; "00" and "uinfo" read sys.xml itself.
	 */
	public static String moduleFilePath = ActionServlet.getWebInfPath() + "WEB-INF/viewhigh/menu/sys.xml";
	/**
	 * Directory for modules whose code starts with "cbcs"; as with the plain path, only the part
	 * up to the last "/" is kept before the file name is appended.
	 */
	public static String cbcs_moduleFilePath = ActionServlet.getWebInfPath() + "WEB-INF/viewhigh/cbcsmenu/sys.xml";
	
	/**
	 * Granted permission names: it starts as the constructor's names, which setDocument strips,
	 * and is then replaced by each assignment call's permNames, which parseChild flags.
	 */
	private ArrayList permList = new ArrayList();
	
	/**
	 * Set to true on the first "cbcs" module load and never reset, so from then on parseChild
	 * compares every permission as "cbcs_" plus its name.
	 */
	private boolean cbcs_flag = false;
	
	private String comp_code;
	private String copy_code;
	
	/**
	 * 构造方法.
	 *
	 * @param permNames
	 * @param compCode
	 * @param copyCode
	 */
	public Module(String[] permNames ,String compCode,String copyCode)
	{
		this.comp_code = compCode;
		this.copy_code = copyCode;
		// A null permNames leaves the list empty, so no permission counts as granted.
		if(permNames!=null)
		{
			for(int i =0; i<permNames.length; i++)
			{
				permList.add(permNames[i]);
			}
		}
	}
	
	/**
	 * 获取DocumentBuilder.
	 *
	 * @return DocumentBuilder
	 */
	DocumentBuilder getBuilder(){
		DocumentBuilder _builder = null;
		// External general and parameter entities are switched off before the builder is made; if
		// the parser rejects a feature, the exception is printed and the builder is still created.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The new builder is also stored in the field so that getDoc and getNewDoc reuse it.
			_builder = factory.newDocumentBuilder();
			builder =_builder;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _builder;
	}
	
	/**
	 * 获取DOM Document.
	 *
	 * @param address
	 * @return Document
	 */
	private Document getDoc(String address) {
		if(builder==null){
			builder = getBuilder();
		}
		Document doc = null;
		File file = new File(address);
		try {
			doc = builder.parse(file);
		} 
		catch (SAXException e) {
			// Parse and read failures are logged with the path and become a null document instead
			// of an exception.
			log.error("解析文件〔"+address+"〕失败",e);
			return null;
		}
		catch (IOException e){
			log.error("读取文件〔"+address+"〕失败",e);
			return null;
		}
		return doc;
	}
	
	/**
	 * 建立模块的数据.
	 *
	 * @return Document
	 */
	private Document getNewDoc() {
		if(builder==null){
			builder = getBuilder();
		}
		Document doc = null;
		try {
			doc = builder.newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * 获取模块的节点数据,包括模块的权限树.
	 *
	 * @param module
	 * @return String
	 */
	private String getModuleXml(String module)
	{
		// The path is the menu directory plus module + ".xml"; every top-level menu_node is
		// flagged against the current permList and nothing is removed.
		return getDocumentXml(setDocumentFlag(getDoc(moduleFilePath.substring(0,moduleFilePath.lastIndexOf("/")+1)+module+".xml")));
	}
	
	/**
	 * 获取模块的节点数据,包括模块的权限树,用于分配权限时用.即根据指定的权限获取.
	 *
	 * @param module
	 * @param permNames
	 * @return String
	 */
	private String getModuleXml(String module,String[] permNames,List subModIds)
	{
		Document doc;
		// Both "00" and "uinfo" read the whole sys.xml; the pruning further down keeps different
		// parts of it.
		if(module.equals("00") || module.equals("uinfo")){
			doc = setDocument(getDoc(moduleFilePath));
		}
		else if(module.indexOf("cbcs")==0){
			cbcs_flag=true;
			// substring(5) drops the first five characters, e.g. "cbcs_pay" loads pay.xml from the
			// cbcs directory.
			doc = setDocument(getDoc(cbcs_moduleFilePath.substring(0,cbcs_moduleFilePath.lastIndexOf("/")+1)+module.substring(5)+".xml"));
		}else{
			doc = setDocument(getDoc(moduleFilePath.substring(0,moduleFilePath.lastIndexOf("/")+1)+module+".xml"));
		}
		
		//插入客户定义的菜单
		CustomMenu.injectMenu(doc,cbcs_flag,comp_code,copy_code);
		
		// A missing or unparseable file yields an empty string, so makeXML returns just an empty
		// root element.
		if (doc == null)return "";

		// The result is built in a fresh document whose root, held as container, receives one
		// imported menu tree.
		Document newdoc = getNewDoc();
		Element newRoot = newdoc.createElement("root");
		newdoc.appendChild(newRoot);
		Node container = newdoc.getFirstChild();
		
		log.debug("get module...");
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		log.debug("child num:" + children.getLength());
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				// Only the first top-level menu_node is deep-copied into the new document, and the
				// break below ends the scan; all pruning acts on the copy, not the source.
				if (childElement.getTagName().equals("menu_node")) {
					log.debug("module :" + module);
					log.debug("id :" + childElement.getAttribute("id"));
					Node moduleNode = newdoc.importNode(child, true);
					NodeList nodes = moduleNode.getChildNodes();
					// For "00", second-level menu_node entries named 用户管理, 权限管理 or 单位信息 are
					// removed from the copy.
					if(module.equals("00")){
						log.debug(moduleNode.getOwnerDocument().toString());
						log.debug("length=" + nodes.getLength());
						for(int j=0;j<nodes.getLength();j++){
							Node item = nodes.item(j);
							if(item instanceof Element){
								Element element = (Element) item;
								if(element.getTagName().equals("menu_node")){
									String attrName = element.getAttribute("name");
									if("用户管理".equalsIgnoreCase(attrName) || 
											"权限管理".equalsIgnoreCase(attrName) || 
											"单位信息".equalsIgnoreCase(attrName)){
										log.debug("delete other info...");
										moduleNode.removeChild(item);
									}
								}
							}
						}
					}
					else if(module.equals("sys")){
						// For "sys", any direct child element whose code attribute is "dwxx" is
						// removed.
						log.debug("process module: sys");
						for(int j=0;j<nodes.getLength();j++){
							Node item = nodes.item(j);
							if(item instanceof Element){
								Element element = (Element) item;
								log.debug("delete other info...");
								if("dwxx".equals(element.getAttribute("code"))){
									moduleNode.removeChild(item);
									log.debug("delete other info...DWXX");
								}
							}
						}
					}
					else if(module.equals("uinfo")){
						// For "uinfo", every direct menu_node child not named 单位信息 is removed,
						// while elements with other tags stay.
						log.debug(moduleNode.getOwnerDocument().toString());
						log.debug("length=" + nodes.getLength());
						for(int j=0;j<nodes.getLength();j++){
							Node item = nodes.item(j);
							if(item instanceof Element){
								Element element = (Element) item;
								if(element.getTagName().equals("menu_node") 
										&& !element.getAttribute("name").equalsIgnoreCase("单位信息")){
									log.debug("delete other info...");
									moduleNode.removeChild(item);
								}
							}
						}
					}else{
						// For all other modules, pruning by sub-module id happens only when a
						// non-empty list is given; null or empty keeps the whole tree.
						if(subModIds!=null && subModIds.size()>0){
							for(int j=0;j<nodes.getLength();j++){
								Node item = nodes.item(j);
								filter(moduleNode,item,subModIds);
							}
						}
					}
					container.appendChild(moduleNode);
					break;
				}
			}
		}
		
		// permList switches from the constructor's names, used for stripping, to this call's
		// permNames, used for flagging; a null permNames leaves it empty, so every permission is
		// flagged false.
		permList.clear();
		if(permNames!=null)
		{
			for(int i =0; i<permNames.length; i++)
			{
				permList.add(permNames[i]);
			}
		}
		return getDocumentXml(setDocumentFlag(newdoc));
	}
	
	/**
	 * 移除自定义不存在的节点.
	 *
	 * @param parent
	 * @param node
	 * @param list
	 */
	private static void filter(Node parent,Node node,List list){
		// Walks menu_node elements depth first: one whose id is non-blank and absent from the list
		// is removed with its whole subtree, while one with a blank id is kept and its children
		// are checked; elements with other tags are skipped, so nothing under them is visited.
		if (node instanceof Element) {
			Element element = (Element) node;
			if (element.getTagName().equals("menu_node")) {
				String mId = element.getAttribute("id");
				if(mId!=null && mId.trim().length()>0 && !list.contains(mId)){
					log.debug("delete other info[name="+element.getAttribute("name")+";id="+mId+"]...");
					parent.removeChild(node);
					return;
				}
				NodeList nl = node.getChildNodes();
				for(int i=0;i<nl.getLength();i++){
					filter(node,nl.item(i),list);
				}
			}
		}
	}
	
	/**
	 * 初始化生成数据.
	 *
	 * @param module
	 * @return String
	 */
	private String makeXML(String module){
		// Wraps the fragment in a GBK-declared root element; getDocumentXml leaves out the
		// document's own root, so the string has a single root.
		StringBuffer strXml = new StringBuffer("");
		strXml.append("<?xml version='1.0' encoding='GBK'?>");
		strXml.append("<root>");
		strXml.append(getModuleXml(module));
		strXml.append("</root>");
		return strXml.toString();
	}
	
	/**
	 * 初始化生成数据.
	 *
	 * @param module
	 * @param permNames
	 * @return String
	 */
	private String makeXML(String module,String[] permNames,List subModIds){
		StringBuffer strXml = new StringBuffer("");
		strXml.append("<?xml version='1.0' encoding='GBK'?>");
		strXml.append("<root>");
		strXml.append(getModuleXml(module,permNames,subModIds));
		strXml.append("</root>");
		return strXml.toString();
	}
	
	/**
	 * 取得指定模块的权限树.
	 *
	 * @param module
	 * @return String
	 */
	public String getPermXml(String module)
	{
		return makeXML(module);
	}
	
	/**
	 * 返回指定模块的权限树,用于分配权限时用,即根据已有的权限进行生成.
	 *
	 * @param module
	 * @param permNames
	 * @return String
	 */
	public String getPermXml(String module,String[] permNames,List subModIds)
	{
		return makeXML(module,permNames,subModIds);
	}
	
	/**
	 * 取得指定模块的权限树,用于分配权限时用,则以已有的权限数据进行初始化.
	 *
	 * @param module
	 * @param permNames
	 * @return String
	 */
	public String getPermXml(String module,String[] permNames)
	{
		return makeXML(module,permNames, null);
	}
	
	/**
	 * 生成字符串.
	 *
	 * @param doc
	 * @return String
	 */
	private String getDocumentXml(Document doc)
	{
		// Serializes only the element children of the document root, concatenated, so the root tag
		// itself is left out.
		StringBuffer strXml = new StringBuffer("");
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) 
		{
			Node child = children.item(i);
			if (child instanceof Element) 
			{
				Element childElement = (Element) child;
				strXml.append(getElementXml(childElement));
			}
		}
		return strXml.toString();
	}
	
	/**
	 * 生成字符串.
	 *
	 * @param node
	 * @return String
	 */
	private String getElementXml(Element node)
	{
		// Builds markup by hand: attributes are single-quoted with & and ' escaped, e.g. a value
		// A&B's becomes 'A&amp;B&apos;s'; text and other non-element children are dropped, and
		// every element gets an explicit closing tag.
		StringBuffer strXml = new StringBuffer("<"+node.getTagName());	
		if(node.hasAttributes()){
			NamedNodeMap attributes = node.getAttributes();	
			for (int i = 0; i < attributes.getLength(); i++){
				Node attr = attributes.item(i);
				strXml.append(" "+ attr.getNodeName().trim()+"='"+attr.getNodeValue().replace("&", "&amp;").replace("'", "&apos;")+"'");
			}
		}
		
		strXml.append(">");	
		
		if(node.hasChildNodes()){
			NodeList children = node.getChildNodes();	
			for (int i = 0; i < children.getLength(); i++){
				Node child = children.item(i);
				if (child instanceof Element){
					Element childElement = (Element) child;
					strXml.append(getElementXml(childElement));
				}	
			}
		} 
		
		strXml.append("</"+node.getTagName()+">");
		return strXml.toString();
	}
	
	/**
	 * 设置文档flag,为了在分配权限的时候,知道哪些权限是已经存在的模块名.
	 *
	 * @param doc
	 * @return Document
	 */
	private Document setDocumentFlag(Document doc)
	{
		// Flag mode: each top-level menu_node is walked by parseChild without removal, leaving
		// flag attributes on nodes and permissions; the returned booleans are not used.
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) 
		{
			Node child = children.item(i);
			if (child instanceof Element) 
			{
				Element childElement = (Element) child;
				if(childElement.getTagName().equals("menu_node")){
					parseChild(childElement, false);	
				}
			}
		}
		return doc;
	}

	/**
	 * 设置文档.
	 *
	 * @param doc
	 * @return Document
	 */
	private Document setDocument(Document doc)
	{
		// Removal mode: a null document passes through as null; otherwise permissions found in
		// permList are deleted, and a top-level menu_node is dropped whole when parseChild reports
		// that every permission under it was found.
		if (doc == null) return null;
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) 
		{
			Node child = children.item(i);
			if (child instanceof Element) 
			{
				Element childElement = (Element) child;
				if(childElement.getTagName().equals("menu_node")){
					if(parseChild(childElement, true)){
						childElement.getParentNode().removeChild(childElement);
					}
				}
			}
		}
		return doc;
	}
	
	/**
	 * 解析.
	 *
	 * @param node
	 * @param remove
	 * @return boolean
	 */
	private boolean parseChild(Element node, boolean remove)
	{
		// Returns true only when every permission element under this node, at any depth, has its
		// name in permList; a node with no permissions returns true. Example with permList {a} and
		// a page holding a and b: flag mode marks a true, b false and the node false and returns
		// false; removal mode deletes a, keeps b and returns false, so the node stays.
		NodeList children = node.getChildNodes();
		boolean flag = true;
		// The node starts flagged true and is turned false by any missing permission directly
		// below or by any child menu_node that returns false.
		node.setAttribute("flag","true");
		for (int i = 0; i < children.getLength(); i++) 
		{
			Node child = children.item(i);
			if (child instanceof Element) 
			{
				Element childElement = (Element) child;
							
				// Permission entries are the element children of action and page elements; their
				// name attribute is the value looked up.
				if(childElement.getTagName().equals("action") || childElement.getTagName().equals("page"))
				{
					NodeList perm = childElement.getChildNodes();
					for (int j = 0; j < perm.getLength(); j++) 
					{
						Node p = perm.item(j);
						if (p instanceof Element) 
						{
							Element element = (Element) p;
							String v;
							// In cbcs mode the granted names carry the prefix, so a permission
							// named x matches the entry "cbcs_x".
							if(cbcs_flag){
								v = "cbcs_"+element.getAttribute("name");
							}else{
								v = element.getAttribute("name");
							}
							if(permList.contains(v))
							{
								if(remove)
								{
									element.getParentNode().removeChild(element);
								}
								else
								{
									element.setAttribute("flag","true");
								}
							}
							else{
								// A missing permission makes the result false in both modes, but
								// flag attributes are written only in flag mode.
								if(!remove){
									element.setAttribute("flag","false");
									node.setAttribute("flag","false");
								}
								flag = false;
							}
						}
					}
				}
				else if (childElement.getTagName().equals("menu_node")) 
				{
					// A child result equal to remove means: in removal mode the child had
					// everything granted and is deleted; in flag mode it had something missing and
					// marks this node false. A kept child in removal mode still lacked a
					// permission, so this node is false too.
					if(parseChild(childElement, remove)==remove){
						if(remove){
							childElement.getParentNode().removeChild(childElement);
						}
						else
						{
							node.setAttribute("flag","false");
							flag = false;
						}
					}
					else if(remove)
					{
						flag = false;
					}
				}
			}
		}
		return flag;
	}
	
}
