/*
 * Builds a flat module list from the menu file, reads a user's permission ids for one module and
 * scope, and replaces that user's stored permissions from a submitted XML document. Scope follows
 * one rule throughout: comp_code "0" means no company or copy, copy_code "0" means company level
 * only, and anything else means company plus copy. update must run parseChild(Node) before its
 * database work, because that call fills array_insert and array_all on this instance. Results and
 * errors are returned by filling the xml template.
 */
package com.welvitix.hbos.sys.privs.user.model;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.mvc.perm.PermsUtil;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Module;
import com.welvitix.hbos.sys.privs.SysMap;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserBO {
	private static Logger log = Logger.getLogger(BaseRO.class);
	/**
	 * Permission names still to be inserted; parseChild(Node) fills it and update drains it from
	 * the front.
	 */
	private ArrayList array_insert;
	/**
	 * Every permission name seen in the submission; update only checks whether it is empty.
	 */
	private ArrayList array_all;
	private String xml;

	public UserBO() {
		array_insert = new ArrayList();
		array_all = new ArrayList();
		// Response template; callers put text into the msg or error placeholder with replaceAll.
		xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
	}

	/**
	 * 加载模块树
	 * 
	 * @return
	 */
	public String getModule() {
		// Only leaf elements become module entries; an element with children is walked instead,
		// and its own id and name are not emitted. For example, a child a holding b and c yields
		// modules b and c only. An element whose only content is text also counts as having
		// children and yields nothing.
		StringBuffer xml = new StringBuffer("<root>");
		DocumentBuilder builder = getBuilder();
		Document doc = null;
		try {

			File file = new File(ActionServlet.getWebInfPath()
					+ "WEB-INF/viewhigh/menu/sys.xml");

			doc = builder.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 树根
		Element root = doc.getDocumentElement();

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;

				if (childElement.hasChildNodes()) {
					// The argument is an Element, so this calls the String-returning overload, not
					// the one that fills the permission lists.
					xml.append(parseChild(childElement));
				} else {
					xml.append("<module id='" + childElement.getAttribute("id")
							+ "' name='" + childElement.getAttribute("name")
							+ "'>");
					xml.append("</module>");
				}
			}
		}
		xml.append("</root>");
		return xml.toString();
	}

	/**
	 * 获得某人当前module权限
	 * 
	 * @param user_id
	 * @return
	 */
	public String getModule(String user_code, String comp_code,
			String copy_code, String user_id, String module) {
		// Run with an empty parameter vector; its rows are handed to Module as the group array.
		String sql_group = "select 1";
		String sql_user = null;
		// Modules starting with cbcs ignore company and copy, and are used as given rather than
		// mapped through SysMap.
		boolean is_cbcs_query = module.indexOf("cbcs") == 0;
		if (module.indexOf("cbcs") == 0) {
			sql_user = "select a.perm_id from sys_user_perm a,sys_user b"
					+ " where a.user_id = b.user_id and a.modu=? and b.user_code =? " +
							" union "   
							+"select a.perm_id from sys_group_perm a "  
							+" \tleft join sys_user c on a.group_id=c.group_id"
							+"\twhere  a.modu=? and c.user_code =?" ;
			
		}else{
			if (comp_code.equals("0")) {

				module = "00";
				// At system scope the module is always replaced by the name mapped from "00",
				// whatever was passed in.
				module = SysMap.getSysName("00");
				sql_user = "select a.perm_id from sys_user_perm a,sys_user b"
						+ " where a.user_id = b.user_id and a.modu=? and b.user_code =? and a.comp_code is null and a.copy_code is null"
						+" union "   
						+"select a.perm_id from sys_group_perm a "  
						+" \tleft join sys_user c on a.group_id=c.group_id"
						+"\twhere  a.modu=? and c.user_code =? and a.comp_code is null and a.copy_code is null";
						
			} else if (!comp_code.equals("0") && copy_code.equals("0")&&!module.equals("cbcs")) {
				
				
				module = SysMap.getSysName(module);// map code to name
				sql_user = "select a.perm_id from sys_user_perm a,sys_user b"
						+ " where a.user_id = b.user_id and a.modu=? and b.user_code =?"
						+ " and a.comp_code = ? and a.copy_code is null"
						+" union "   
						+"select a.perm_id from sys_group_perm a "  
						+" \tleft join sys_user c on a.group_id=c.group_id"
						+"\twhere  a.modu=? and c.user_code =?"
						+" and a.comp_code = ? and a.copy_code is null ";
			} else {
				module = SysMap.getSysName(module);// map code to name
				log.debug("module name:" + module);
				sql_user = "select a.perm_id from sys_user_perm a,sys_user b"
						+ " where a.user_id = b.user_id and a.modu=? and b.user_code =?"
						+ " and a.comp_code = ? and a.copy_code = ?"
						+" union "   
						+"select a.perm_id from sys_group_perm a "  
						+"\tleft join sys_user c on a.group_id=c.group_id"
						+"\twhere  a.modu=? and c.user_code =?"
						+ " and a.comp_code = ? and a.copy_code= ?";
			}
		}

		Connection conn = ConnectionPool.get();
		Vector vt1 = new Vector(), vt = new Vector();
		// Each query is a union of a user half and a group half, so the parameters repeat in
		// placeholder order. For example, comp "A1" and copy "0" give module, user, A1, module,
		// user, A1.
		vt.addElement(module);
		// The cbcs case shares this branch because its SQL has no company or copy placeholders.
		if (comp_code.equals("0") || is_cbcs_query) {
			vt.addElement(user_code);
			vt.addElement(module);
			vt.addElement(user_code);
		} else if (!comp_code.equals("0") && copy_code.equals("0")) {
			vt.addElement(user_code);
			vt.addElement(comp_code);
			vt.addElement(module);
			vt.addElement(user_code);
			vt.addElement(comp_code);
		} else {
			vt.addElement(user_code);
			vt.addElement(comp_code);
			vt.addElement(copy_code);
			vt.addElement(module);
			vt.addElement(user_code);
			vt.addElement(comp_code);
			vt.addElement(copy_code);
		}
		SQLFetcher sf = new SQLFetcher(conn);
		String group_perm[][] = null;
		String user_perm[][] = null;

		try {
			sf.init(sql_group, vt1);
			group_perm = sf.getResultAsArray();

			sf.init(sql_user, vt);
			user_perm = sf.getResultAsArray();

			conn.commit();

		} catch (SQLException ex) {
			log.error("数据库错", ex);
			// On a database error the permission XML is replaced by the error template.
			return xml.replaceAll("<error/>", "<error>数据库错</error>");
		} finally {
			ConnectionPool.release(conn);
		}

		// Group rows and scope build the Module; the user's perm ids and PermsUtil's sub-id list
		// for the mapped name and scope then produce the XML.
		Module perm = new Module(getPerm(group_perm),comp_code,copy_code);

		return perm.getPermXml(module, getPerm(user_perm), PermsUtil
				.getSubIdList(module, comp_code, copy_code));
	}

	/**
	 * 更新权限
	 */
	public String update(BaseVO vo) {
		Document doc = vo.getDocument();
		String user_code = vo.get("user_code").toLowerCase();

		String comp_code = vo.get("comp_code").trim().toLowerCase();
		String copy_code = vo.get("copy_code").trim().toLowerCase();
		Node root = doc.getFirstChild();
		// Only the exact string "true" turns on the cbcs prefix.
		boolean is_cbcs = vo.get("is_cbcs").equals("true") ? true : false;
		String mode_name = vo.get("mode_name");
		// Names starting with cbcs_ are kept as the stored modu; all others are mapped through
		// SysMap.
		String mod_code = getModuleCode(mode_name);

		// The first child of the submitted document is walked here, filling array_all and
		// array_insert.
		parseChild(root);
		// Empty means no permission element was found under any action or page.
		if (array_all.isEmpty())
			return xml.replaceAll("<error/>", "<error>提交数据错误</error>");

		Vector vt = new Vector();
		String sql_user_id = "select user_id from sys_user where user_code = ?";
		Connection conn = ConnectionPool.get();
		vt.addElement(user_code);

		SQLFetcher sf = new SQLFetcher(conn);
		String arrUser_id[][] = null;

		try {
			sf.init(sql_user_id, vt);
			vt.clear();
			arrUser_id = sf.getResultAsArray();

			conn.commit();

			String curUser_id = arrUser_id[0][0];

			StringBuffer sql = new StringBuffer();
			int idx = 0;

			// 删除原有权限
			if (comp_code.equals("0")) {
				sql
						.append(" delete from sys_user_perm where user_id=? and modu=? and comp_code is null and copy_code is null ");
			} else if (!comp_code.equals("0") && copy_code.equals("0")) {
				sql
						.append(" delete from sys_user_perm where comp_code=? and copy_code is null and user_id=? and modu=?  ");
				vt.addElement(comp_code);
			} else {
				sql
						.append(" delete from sys_user_perm where comp_code=? and copy_code=? and user_id=? and modu=?");
				vt.addElement(comp_code);
				vt.addElement(copy_code);

			}
			// Appended after the scope values so the order matches the placeholders: comp, copy,
			// user_id, modu.
			vt.addElement(new Integer(curUser_id));
			vt.addElement(mod_code);
			sf.init(sql.toString(), vt);

			sql = sql.delete(0, sql.length());
			vt.clear();

			// 加入权限
			while (!(array_insert.isEmpty())) {
				String v = array_insert.get(0).toString();
				if (comp_code.equals("0")) {
					sql
							.append(" insert into sys_user_perm(user_id,perm_id,modu) values (?,?,?) ");
				} else if (!comp_code.equals("0") && copy_code.equals("0")) {
					sql
							.append(" insert into sys_user_perm(comp_code,user_id,perm_id,modu) values (?,?,?,?) ");
					vt.addElement(comp_code);
				} else {
					sql
							.append(" insert into sys_user_perm(comp_code,copy_code,user_id,perm_id,modu) values (?,?,?,?,?) ");
					vt.addElement(comp_code);
					vt.addElement(copy_code);
				}
				// remove(Object) drops the first equal element, which is the one just read, so
				// duplicates are each handled in turn.
				array_insert.remove(v);
				// The prefix is added after removal so the list lookup still uses the unprefixed
				// name.
				if(is_cbcs){
					v="cbcs_"+v;
				}
				vt.addElement(new Integer(curUser_id));
				vt.addElement(v);
				vt.addElement(mod_code);

				if (idx % 100 == 0) {
					sf.init(sql.toString(), vt);

					sql.delete(0, sql.length());
					vt.clear();
				}
				idx++;
			}
			// Sends the last partial group; the buffer is empty when the count ended exactly on a
			// flush.
			if (sql.length() > 0) {
				sf.init(sql.toString(), vt);
			}
			conn.commit();
		} catch (SQLException ex) {
			log.error("数据库错", ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				log.error("数据库错", e);
			}
			return xml.replaceAll("<error/>", "<error>数据库错</error>");
		} finally {
			ConnectionPool.release(conn);
		}

		return xml.replaceAll("<msg/>", "<msg>保存成功</msg>");
	}

	private String[] getPerm(String result[][]) {

		// A null result stays null; otherwise the first column of every row is taken in order.
		if (result == null) {
			return null;
		}
		String[] array = new String[result.length];

		for (int i = 0; i < result.length; i++) {
			array[i] = result[i][0];
		}

		return array;
	}

	/**
	 * 解析获取XML数据
	 * 
	 * @param node
	 */
	private void parseChild(Node node) {
		// menu_node elements are walked recursively. Each element child of an action or page
		// counts as one permission, taken from its name attribute.
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getTagName().equals("action")
						|| childElement.getTagName().equals("page")) {
					NodeList perm = childElement.getChildNodes();
					for (int j = 0; j < perm.getLength(); j++) {
						Node p = perm.item(j);
						if (p instanceof Element) {
							Element e = (Element) p;
							String v = e.getAttribute("name");
							String flag = e.getAttribute("flag");

							array_all.add(v);

							// DOM getAttribute returns an empty string for a missing attribute, so
							// only a flag of "true" in any case, after trimming, selects the
							// permission.
							if (flag != null
									&& flag.trim().toLowerCase().equals("true")) {
								array_insert.add(v);
								// Comma-separated extra permissions are added together with the
								// flagged one; "a,,b" adds a and b.
								String childPerms = e.getAttribute("childPerms");
								if(childPerms!=null){
									StringTokenizer strT = new StringTokenizer(childPerms,",");
									while(strT.hasMoreTokens()){
										String cp = strT.nextToken();
										if(!"".equals(cp)){
											array_insert.add(cp);
										}
									}
								}
							}
						}
					}
				} else if (childElement.getTagName().equals("menu_node")) {
					parseChild(child);
				}
			}
		}
	}

	private DocumentBuilder getBuilder() {
		// Returns null if the factory rejects a feature, and the failure is only printed.
		DocumentBuilder _builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			_builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _builder;
	}

	private String parseChild(Element node) {
		// Same leaf rule as getModule(): leaves become module entries in document order, and inner
		// elements contribute only their descendants.
		StringBuffer strXml = new StringBuffer("");

		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.hasChildNodes()) {
					strXml.append(parseChild(childElement));
				} else {
					strXml.append("<module id='" + childElement.getAttribute("id")
							+ "' name='" + childElement.getAttribute("name")
							+ "'>");
					strXml.append("</module>");
				}
			}
		}
		return strXml.toString();
	}
	/**
	 * 得到系统对应的名称
	 * @param mod
	 * @return
	 */
	private String getModuleCode(String mod){
		// Names starting with cbcs_ are already stored codes; all others go through SysMap.
		if(mod.indexOf("cbcs_") == 0){
			return mod;
		}else{
			return SysMap.getSysName(mod);
		}
	}
}
