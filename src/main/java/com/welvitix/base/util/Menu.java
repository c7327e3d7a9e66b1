/*
 * Builds a user's menu as an XML string from a module's menu file under WEB-INF/viewhigh/menu, and
 * answers whether a user has any permission in that menu. Each public call first loads the
 * operator's permission names into permList through getPerm, or sets user_flag to grant
 * everything. setDocument then parses the file, calls CustomMenu.injectMenu on it and walks it
 * with parseChild, which marks permitted items with flag='true'. isDisplay prunes branches using
 * parameters read by getTypeValue from the database. makeXML serializes the result. The company,
 * copy and year fields must be set before setDocument runs, because getTypeValue binds them as
 * query parameters.
 */
package com.welvitix.base.util;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.core.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 构造菜单树，判断菜单结点的权限
 */

public class Menu {

	/**
	 * 菜单文档生成器
	 */
	private DocumentBuilder builder = null;

	/**
	 * XML文件路径
	 */
	private String filePath;

	/**
	 * 菜单XML目录
	 */
	private String menuDir;

	/**
	 * 用户权限表
	 */
	private ArrayList permList;

	/**
	 * 用户权限拥有标记
	 */
	private boolean user_flag;

	/**
	 * 错误信息xml
	 */
	private String xmlException = "<?xml version='1.0' encoding='GBK'?>" + "<root><msg/><error/><record>"
			+ "<total>-1</total><begin>1</begin><end>2</end></record><body/></root>";

	/**
	 * 日志
	 */
	private static Logger log = Logger.getLogger(BaseRO.class);
	
	/**
	 * 模块名
	 */
	private String _module;
	
	/**
	 * 单位编码
	 */
	private String _compCode = "";
	
	/**
	 * 账套
	 */
	private String _copyCode = "";
	
	/**
	 * 会计年度
	 */
	private String _acctYear = "";

	/**
	 * 构造函数，初始化XML文件路径名称
	 * 
	 * @param module
	 *            String
	 */
	public Menu(String module) {
		permList = new ArrayList();
		user_flag = false;
		// xml模块路径
		menuDir = ActionServlet.getWebInfPath() + "WEB-INF/viewhigh/menu/";
		filePath = menuDir;
		log.debug("tester_module:" + module);
		// The "uinfo" module reads sys.xml, but _module keeps "uinfo", so checks on "sys"
		// elsewhere in the class do not match it.
		if (module != null && module.equals("uinfo")) {
			filePath += "sys.xml";
		} else {
			filePath += module + ".xml";
		}
		log.debug("tester_filePath:" + filePath);
		_module = module;
	}

	/**
	 * 获取菜单XML文件，文件须位于菜单目录之下
	 * 
	 * @return File
	 * @throws IOException
	 */
	private File getMenuFile() throws IOException {
		// Both paths are made canonical so that a module name holding "../" or symbolic links
		// resolves to its real location before the prefix test.
		File base = new File(menuDir).getCanonicalFile();
		File file = new File(filePath).getCanonicalFile();
		// Appending the separator keeps a sibling directory whose name only starts with the menu
		// directory's name from passing the test. Any file outside the directory raises
		// IOException, which the callers catch and print.
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid menu module: " + _module);
		}
		return file;
	}

	/**
	 * 获取菜单文档生成器
	 * 
	 * @return DocumentBuilder
	 */
	private DocumentBuilder getBuilder() {
		DocumentBuilder _builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			// Turning off external entities stops the parser from loading outside resources named
			// in the menu file. A parser without these features only logs a warning and continues.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			log.warn("XML parser feature not supported: " + e.getMessage());
		}
		try {
			_builder = factory.newDocumentBuilder();
			// The new builder is also cached in the field, so later setDocument and withPerm calls
			// on this instance reuse it. If creation fails, null is returned and the later parse
			// throws inside the caller's try block.
			builder = _builder;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _builder;
	}

	/**
	 * 生成菜单文档
	 * 
	 * @param compCode
	 *            String
	 * @param copyCode
	 *            String
	 * @return Document
	 */
	private Document setDocument(String compCode, String copyCode) {
		Document doc = null;
		// The builder is created lazily on first use.
		if (builder == null) {
			builder = getBuilder();
		}
		try {
			File file = getMenuFile();
			doc = builder.parse(file);
			// 注入自定义菜单
			CustomMenu.injectMenu(doc, false, compCode, copyCode);
			Element root = doc.getDocumentElement();
			// 得到各个子元素
			NodeList children = root.getChildNodes();
			// 获取值
			Map mtype = getTypeValue();
			// Only the root's element children are handled here. Each one has its children scanned
			// for the unit-info entry before its permissions are marked.
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child instanceof Element) {
					Element childElement = (Element) child;
					//去掉非法菜单树
					Node n = child;
					NodeList nl = n.getChildNodes();
					log.info("Node:"+nl.getLength());
					for(int j = 0; j < nl.getLength(); j++) {
						Node n1 = nl.item(j);
						if(n1 instanceof Element) {
							Element e = (Element)n1;
							log.debug("Code1:"+e.getAttribute("code"));
							// The unit-info entry is dropped only for the sys module when no
							// company code is given. A null compCode counts as no company code.
							if("dwxx".equals(e.getAttribute("code")) && "sys".equals(_module) && (compCode == null || compCode.equals(""))) {
								// The node is removed while the live NodeList is being indexed, so
								// the list shrinks during the loop.
								childElement.removeChild(n1);
								log.debug("delete other info...DWXX");
							}
						}
					}
					// Only top-level menu_node elements are checked for permissions, with their
					// own name as the start of the address path.
					if (childElement.getTagName().equals("menu_node"))
						parseChild(childElement, childElement.getAttribute("name"), mtype);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * 根据权限数组判断结点的权限，并打上标记
	 * 
	 * @param node
	 *            Element
	 * @param address
	 *            String
	 * @param mtype
	 *            Map
	 * @return boolean
	 */
	private boolean parseChild(Element node, String address, Map mtype) {
		// Recursively marks permitted items. It returns true if any action or page under this
		// node, at any depth, carries a granted permission. A menu_node that isDisplay rejects is
		// skipped, so it gets no flag and neither does anything below it.
		NodeList children = node.getChildNodes();
		boolean flag = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getTagName().equals("action") || childElement.getTagName().equals("page")) {
					// Each item records its breadcrumb path. For example, a page under top node
					// "Finance" and sub node "Voucher" gets address "Finance--Voucher".
					childElement.setAttribute("address", address);
					NodeList perm = childElement.getChildNodes();
					for (int j = 0; j < perm.getLength(); j++) {
						Node p = perm.item(j);
						if (p instanceof Element) {
							Element e = (Element) p;
							String v = e.getAttribute("name");// 节点对应英文名
							// With user_flag set, every permission child is granted. Otherwise
							// only names still present in permList are granted.
							if (permList.contains(v) || user_flag) { // 当前节点拥有该权限
								e.setAttribute("flag", "true");
								node.setAttribute("flag", "true");
								if (!user_flag) {
									// Only the first occurrence of a name is removed. A permission
									// name listed once therefore flags only the first matching
									// item met in document order, and later items with the same
									// name stay unflagged.
									permList.remove(v); // 删除找到的节点
								}
								flag = true;
							}
						}
					}
				} else if (childElement.getTagName().equals("menu_node")) {
					// The subtree is descended only when the parameter checks allow it. A parent
					// is flagged whenever any child subtree returns true.
					if (isDisplay(childElement, mtype) == true) {
						boolean temp = parseChild(childElement, address + "--" + childElement.getAttribute("name"), mtype);
						if (temp) {
							node.setAttribute("flag", "true");
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 判断当前结点是否要存在
	 * 
	 * @param childElement
	 *            Element
	 * @param mtype
	 *            Map
	 * @return boolean
	 */
	private boolean isDisplay(Element childElement, Map mtype) {
		// A null map, which getTypeValue returns on a database error, shows every node.
		if (mtype == null) {
			return true;
		}
		
		// 参数"0321"控制菜单
		if (mtype.containsKey("0321") && childElement.getAttribute("disVal") != null
				&& !"".equals(childElement.getAttribute("disVal"))) {
			// For the acct and payctl parameters, a node with disVal is shown only on an exact
			// match, and the later checks are never reached. For example, with 0321 = "1", a node
			// with disVal='1' is shown and one with disVal='0' is hidden.
			String isAcct = String.valueOf(mtype.get("0321"));
			// 节点配置值
			String paraVal = childElement.getAttribute("disVal").trim();
			if (paraVal.equals(isAcct))
				return true;
			else
				return false;
		}

		// 参数"1008"控制菜单
		if (mtype.containsKey("1008") && childElement.getAttribute("disVal") != null
				&& !"".equals(childElement.getAttribute("disVal"))) {
			String isZckz = String.valueOf(mtype.get("1008"));
			// 节点配置值
			String paraVal = childElement.getAttribute("disVal").trim();
			if (paraVal.equals(isZckz))
				return true;
			else
				return false;
		}

		// 参数"600"控制菜单（节点未定义iMode：表示都显示）
		if (mtype.containsKey("600") && null != childElement.getAttribute("iMode")
				&& !"".equals(childElement.getAttribute("iMode"))) {
			// For parameters 600, 700 and 800, a mismatch with the node's attribute hides the
			// node. A match, an empty setting, or a node without that attribute falls through to
			// the remaining checks.
			String sIAtt = childElement.getAttribute("iMode");
			String sIType = String.valueOf(mtype.get("600")); // 设置的结算方式
			// 结算方式不统一
			if (!"".equals(sIType)) {
				if (!sIAtt.equals(sIType))
					return false;
			}
		}
		// 参数"700"控制菜单
		if (mtype.containsKey("700") && null != childElement.getAttribute("exMode")
				&& !"".equals(childElement.getAttribute("exMode"))) {
			String sEAtt = childElement.getAttribute("exMode");
			String sEType = String.valueOf(mtype.get("700")); // 设置值
			// 设置值与节点配置值不一致
			if (!"".equals(sEType)) {
				if (!sEAtt.equals(sEType))
					return false;
			}
		}
		// 参数"800"控制菜单
		if (mtype.containsKey("800") && null != childElement.getAttribute("deptCale")
				&& !"".equals(childElement.getAttribute("deptCale"))) {
			String sCale = childElement.getAttribute("deptCale"); // 节点配置值
			String sCType = String.valueOf(mtype.get("800")); // 设置值
			// 设置值与节点配置值不一致
			if (!"".equals(sCType)) {
				if (!sCale.equals(sCType))
					return false;
			}
		}

		// 参数"101"结合参数"600"控制菜单
		if (mtype.containsKey("101")) {
			// Parameter 101 with no 600 setting shows the node immediately, without the 102 checks
			// below.
			if (!mtype.containsKey("600")) { // 如果没有定义"600"，表示全部显示
				return true;
			} else {
				String imode = String.valueOf(mtype.get("600"));
				String value = String.valueOf(mtype.get("101"));

				// With mode 600 = "1", the node's iMode_1 tag decides. For example, with 101 =
				// "2", tag "FJ2" is shown and tag "3" is hidden; with 101 = "3", every tag except
				// "4", "FJ4" and "BZ4" is shown. A node without the tag, or a 101 value outside 1
				// to 4, falls through.
				if ("1".equals(imode)) {
					String nodename = childElement.getAttribute("iMode_1"); // 节点标识
					if (null != nodename && !"".equals(nodename)) {
						if ("1".equals(value)) {
							return "1".equals(nodename);
						} else if ("2".equals(value)) {
							return "1".equals(nodename) || "2".equals(nodename) || "FJ2".equals(nodename) || "BZ2".equals(nodename);
						} else if ("3".equals(value)) {
							return !("4".equals(nodename) || "FJ4".equals(nodename) || "BZ4".equals(nodename));
						} else if ("4".equals(value)) {
							return !("FJ2".equals(nodename) || "BZ2".equals(nodename));
						}
					}
				}

				// With mode 600 = "2", only values 3 and 4 of parameter 101 decide; any other
				// value falls through to the 102 checks.
				if ("2".equals(imode)) {
					String nodename = childElement.getAttribute("iMode_2"); // 节点标识
					if (null != nodename && !"".equals(nodename)) {
						if ("3".equals(value)) {
							return "3".equals(nodename) || "1".equals(nodename);
						}
						if ("4".equals(value)) {
							return true;
						}
					}
				}
			}
		}

		// 参数"102"结合参数"700"控制菜单
		if (mtype.containsKey("102")) {
			// These checks mirror the 101 and 600 pair, using 102 with 700 and the exMode_1 and
			// exMode_2 tags.
			if (!mtype.containsKey("700")) { // 如果没有定义"700"，表示全部显示
				return true;
			} else {
				String imode = String.valueOf(mtype.get("700"));
				String value = String.valueOf(mtype.get("102"));

				if ("1".equals(imode)) {
					String nodename = childElement.getAttribute("exMode_1"); // 节点标识
					if (null != nodename && !"".equals(nodename)) {
						if ("1".equals(value)) {
							return "1".equals(nodename);
						} else if ("2".equals(value)) {
							return "1".equals(nodename) || "2".equals(nodename) || "FJ2".equals(nodename);
						} else if ("3".equals(value)) {
							return !("4".equals(nodename) || "5".equals(nodename) || "6".equals(nodename) || "FJ4".equals(nodename));
						} else if ("4".equals(value)) {
							return !("FJ2".equals(nodename) || "5".equals(nodename) || "6".equals(nodename));
						} else if ("5".equals(value)) {
							return !("FJ2".equals(nodename) || "6".equals(nodename));
						} else if ("6".equals(value)) {
							return !("FJ2".equals(nodename) || "FJ4".equals(nodename));
						}
					}
				}

				if ("2".equals(imode)) {
					String nodename = childElement.getAttribute("exMode_2"); // 节点标识
					if (null != nodename && !"".equals(nodename)) {
						// If parameter 900 was not loaded, this becomes the string "null", so
						// neither branch below applies and the node falls through to be shown.
						String bmode = String.valueOf(mtype.get("900"));
						
						// 参数"900"为0时
						if ("0".equals(bmode)) {
							if ("3".equals(value)) {
								return "3".equals(nodename) || "1".equals(nodename);
							} else if ("4".equals(value)) {
								return !("5".equals(nodename) || "6".equals(nodename));
							} else if ("5".equals(value)) {
								return !("6".equals(nodename));
							} else if ("6".equals(value)) {
								return !("FJ4".equals(nodename));
							}
						}
						
						// 参数"900"为1时
						if ("1".equals(bmode)) {
							if ("5".equals(value)) {
								return "1".equals(nodename) || "3".equals(nodename) || "5".equals(nodename);
							} else if ("6".equals(value)) {
								return !("FJ4".equals(nodename));
							}
						}
					}
				}
			}
		}
		// A node that no rule rejected or accepted is shown.
		return true;
	}

	/**
	 * 根据权限数组判断结点的权限，并打上标记
	 * 
	 * @param node
	 *            Element
	 * @param address
	 *            String
	 * @return boolean
	 */
	private boolean parseChild(Element node, String address) {
		NodeList children = node.getChildNodes();
		boolean flag = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getTagName().equals("action") || childElement.getTagName().equals("page")) {
					childElement.setAttribute("address", address);
					NodeList perm = childElement.getChildNodes();
					for (int j = 0; j < perm.getLength(); j++) {
						Node p = perm.item(j);
						if (p instanceof Element) {
							Element e = (Element) p;
							String v = e.getAttribute("name");// 节点对应英文名
							if (permList.contains(v) || user_flag) { // 当前节点拥有该权限
								e.setAttribute("flag", "true");
								node.setAttribute("flag", "true");
								if (!user_flag) {
									permList.remove(v); // 删除找到的节点
								}
								flag = true;
							}
						}
					}
				} else if (childElement.getTagName().equals("menu_node"))
					if (parseChild(childElement, address + "--" + childElement.getAttribute("name"))) {
						node.setAttribute("flag", "true");
						flag = true;
					}
			}
		}
		return flag;
	}
	
	/**
	 * 获取菜单控制参数
	 * @return Map
	 */
	private Map getTypeValue() {
		// Reads the menu parameters for the current module and returns them keyed by parameter
		// code. It returns an empty map if no rows match and null on an SQLException. acct reads
		// only 0321 and payctl reads only 1008, both from sys_para_data. Every other module reads
		// 101, 102, 600, 700, 800 and 900 from budg_para_set for the current accounting year.
		Connection conn = null;
		PreparedStatement stam = null;
		ResultSet rs = null;
		Map mType = new HashMap();
		StringBuffer sb = new StringBuffer();

		if ("acct".equals(_module)) {
			sb.append(" SELECT para_code,para_value FROM sys_para_data ");
			sb.append(" WHERE para_code = '0321' ");
			sb.append(" AND comp_code = ?");
			sb.append(" AND copy_code = ?");
			sb.append(" ORDER BY para_code,para_value");
		} else if ("payctl".equals(_module)) {
			sb.append(" SELECT para_code,para_value FROM sys_para_data ");
			sb.append(" WHERE para_code = '1008' ");
			sb.append(" AND comp_code = ?");
			sb.append(" AND copy_code = ?");
			sb.append(" ORDER BY para_code,para_value");
		} else {
			sb.append(" SELECT value,item_code FROM budg_para_set ");
			sb.append(" WHERE item_code IN ('101','102','600','700','800','900') ");
			sb.append(" AND comp_code = ?");
			sb.append(" AND copy_code = ?");
			sb.append(" AND acct_year = ?");
			sb.append(" GROUP BY item_code,value");
		}

		try {

			conn = ConnectionPool.get();
			stam = conn.prepareStatement(sb.toString());
			stam.setString(1, _compCode);
			stam.setString(2, _copyCode);
			// Only the budg_para_set query has a third placeholder, for the year.
			if (!"acct".equals(_module) && !"payctl".equals(_module)) {
				stam.setString(3, _acctYear);
			}
			rs = stam.executeQuery();
			// The early return here skips the statement close; the connection is still released in
			// the finally block.
			if (rs == null)
				return null;
			while (rs.next()) {
				// 参数"0321"
				if ("acct".equals(_module)) {
					String para_code = rs.getString("para_code");
					String para_value = rs.getString("para_value");
					if (para_code != null && "0321".equals(para_code.trim())) {
						mType.put("0321", para_value.trim());
					}
				}
				// 参数"1008"
				else if ("payctl".equals(_module)) {
					String para_code = rs.getString("para_code");
					String para_value = rs.getString("para_value");
					if (para_code != null && "1008".equals(para_code.trim())) {
						mType.put("1008", para_value.trim());
					}
				}
				// 参数"101", "102", "600", "700", "800", "900"
				else {
					String item_code = rs.getString("item_code");
					String sValue = rs.getString("value");
					// Stored values come back with four decimals, so they are mapped to whole
					// codes to compare with node attributes. For example, "3.0000" becomes "3",
					// while a value such as "7.0000" is kept as it is.
					if (sValue != null && "0.0000".equals(sValue.trim())) {
						sValue = "0";
					} else if (sValue != null && "1.0000".equals(sValue.trim())) {
						sValue = "1";
					} else if (sValue != null && "2.0000".equals(sValue.trim())) {
						sValue = "2";
					} else if (sValue != null && "3.0000".equals(sValue.trim())) {
						sValue = "3";
					} else if (sValue != null && "4.0000".equals(sValue.trim())) {
						sValue = "4";
					} else if (sValue != null && "5.0000".equals(sValue.trim())) {
						sValue = "5";
					} else if (sValue != null && "6.0000".equals(sValue.trim())) {
						sValue = "6";
					}

					// The query groups by item_code and value, so one code can come back in
					// several rows. In that case, the last row read overwrites earlier ones in the
					// map.
					if (item_code != null && "600".equals(item_code.trim()))
						mType.put("600", sValue);
					else if (item_code != null && "700".equals(item_code.trim()))
						mType.put("700", sValue);
					else if (item_code != null && "800".equals(item_code.trim()))
						mType.put("800", sValue);
					else if (item_code != null && "900".equals(item_code.trim()))
						mType.put("900", sValue);
					else if (item_code != null && "101".equals(item_code.trim()))
						mType.put("101", sValue);
					else if (item_code != null && "102".equals(item_code.trim()))
						mType.put("102", sValue);
				}
			}
			rs.close();
			stam.close();
			return mType;
		} catch (SQLException e) {
			log.error("数据库错误：" + e.getMessage());
			return null;
		} finally {
			// The connection goes back to the pool on every path, including the early returns.
			ConnectionPool.release(conn);
		}
	}

	/**
	 * 生成菜单xml
	 * 
	 * @param doc
	 *            Document
	 * @return String
	 */
	private String makeXML(Document doc) {
		// A null document from a failed parse yields the error XML. After getPerm found no
		// permissions, that XML carries the message.
		StringBuffer xml = new StringBuffer("<?xml version='1.0' encoding='GBK'?>");
		// If setDocument failed to parse, the document is null and the error xml is returned.
		if (doc == null)
			return xmlException;
		Element root = doc.getDocumentElement();
		// The root is written with first, second and third attributes that the source file does
		// not need to contain.
		xml.append("<" + root.getTagName() + " first='1' second='1' third='1'>");
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				xml.append(getDocumentXml(0, childElement));
			}
		}
		xml.append("</" + root.getTagName() + ">");
		return xml.toString();
	}

	/**
	 * 遍历xml文档中其子结点，生成子结点的Xml
	 * 
	 * @param level
	 *            int
	 * @param node
	 *            Element
	 * @return String
	 */
	private String getDocumentXml(int level, Element node) {
		// At depth 1, meaning children of the root's element children, elements are kept only if
		// they have a code and Preference's license data accepts "/module/code". The sys and uinfo
		// modules skip this check. Returning an empty string drops the whole subtree.
		if (level == 1 && !"sys".equals(_module) && !"uinfo".equals(_module)) {
			String code = node.getAttribute("code");
			if (code.length() == 0)
				return "";

			if (!Preference.getLiceData().checkPerm("/" + _module + "/" + code))
				return "";
		}

		StringBuffer xml = new StringBuffer("<" + node.getTagName());
		if (node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				// Attribute values are escaped because they are written inside single quotes. Text
				// content and non-element children are not written at all.
				xml.append(" " + attr.getNodeName().trim() + "='" + XmlUtils.xmlEscape(attr.getNodeValue()) + "'");
			}
		}
		xml.append(">");
		if (node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child instanceof Element) {
					Element childElement = (Element) child;
					xml.append(getDocumentXml(level + 1, childElement));
				}
			}
		}
		xml.append("</" + node.getTagName() + ">");
		return xml.toString();
	}

	/**
	 * 得到对应权限xml
	 * 
	 * @param name
	 *            String 操作员
	 * @param compCode
	 *            String
	 * @param copyCode
	 *            String
	 * @return String
	 */
	public String getMenuxml(String name, String compCode, String copyCode) {
		// These fields must be set before setDocument, because getTypeValue binds them into its
		// query. This overload leaves _acctYear as it was, which is empty on a fresh instance.
		_compCode = compCode;
		_copyCode = copyCode;
		// 获取操作员名对应的权限
		getPerm(name, compCode, copyCode);
		// 获取XML文档
		return makeXML(setDocument(compCode, copyCode));
	}

	/**
	 * 得到对应权限xml
	 * 
	 * @param name
	 *            String 操作员
	 * @param compCode
	 *            String 单位编码
	 * @param copyCode
	 *            String 账套
	 * @param acctYear
	 *            String 会计年度
	 * @return String
	 */
	public String getMenuxml(String name, String compCode, String copyCode, String acctYear) {
		_compCode = compCode;
		_copyCode = copyCode;
		_acctYear = acctYear;
		
		// 获取操作员名对应的权限
		getPerm(name, compCode, copyCode);
		// 获取XML文档
		return makeXML(setDocument(compCode, copyCode));
	}
	
	/**
	 * 不需要权限
	 * @param compCode
	 * @return String
	 */
	public String getMenuxml(String compCode) {
		// Grants every permission. The flag is never reset, so later calls on this instance also
		// bypass permList. getTypeValue then uses whatever company and copy codes the fields
		// already hold.
		user_flag = true;
		return makeXML(setDocument(compCode, null));
	}

	/**
	 * 获取操作员在对应单位、账套、模块下的权限
	 * 
	 * @param name
	 *            String
	 * @param compCode
	 *            String
	 * @param copyCode
	 *            String
	 */
	private void getPerm(String name, String compCode, String copyCode) {
		// The operator's permission names for this company, copy and module are appended to
		// permList, so repeated calls on one instance accumulate entries.
		Connection conn = ConnectionPool.get();
		Vector vt = new Vector();
		vt.addElement(name); // 用户编码
		vt.addElement(compCode == null ? "" : compCode); // 公司编码
		vt.addElement(copyCode == null ? "" : copyCode); // 账套号
		vt.addElement(_module); // 模块

		SQLFetcher sf = new SQLFetcher(conn);
		String[][] result = null;
		try {
			// The query text is looked up under the key "module", and the vector supplies its
			// parameters in order: user, company, copy, module.
			sf.init(SQLComplex.fetch("module"), vt);
			conn.commit();
			result = sf.getResultAsArray();
			// 判断返回的权限是否为空
			if (result == null || result[0][0] == null) {
				// The error template field itself is rewritten, so the "no permission" message and
				// end=0 stay in place for every later makeXML on this instance.
				xmlException = xmlException.replaceAll("<msg/>", "<msg>无此权限</msg>").replaceAll("<end>2</end>", "<end>0</end>");
			}
		} catch (SQLException ex) {
			log.error("数据库错", ex);
		} finally {
			ConnectionPool.release(conn);
		}
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				// The first column of each row is taken as a permission name.
				permList.add(result[i][0]);
			}
		}
	}

	/**
	 * 获取操作员对应权限，判断是否有对应节点的权限，返回true/false
	 * 
	 * @param name
	 *            String
	 * @param compCode
	 *            String
	 * @param copyCode
	 *            String
	 * @return boolean
	 */
	public boolean withPerm(String name, String compCode, String copyCode) {
		// Unlike getMenuxml, this path does not call CustomMenu.injectMenu or isDisplay and does
		// not read parameters. It returns true as soon as any top-level menu_node holds a granted
		// item, and false on no match or on any exception.
		getPerm(name, compCode, copyCode);

		Document doc = null;
		if (builder == null) {
			builder = getBuilder();
		}
		try {
			File file = getMenuFile();
			doc = builder.parse(file);
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child instanceof Element) {
					Element childElement = (Element) child;
					if (childElement.getTagName().equals("menu_node"))
						if (parseChild(childElement, childElement.getAttribute("name")))
							return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
