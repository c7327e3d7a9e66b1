/*
 * Reads and rewrites a user group's permission set and lists the licensed top-level modules,
 * answering callers with small XML strings. Status replies fill the msg or error slot of the xml
 * template field. update first runs parseChild over the submitted document, which fills the two
 * list fields. It then drains both lists while building one SQL script, so they are empty again
 * after any run that reaches the database. Reads flatten the query rows through getPerm before
 * Module turns them into permission XML for one module.
 */
package com.welvitix.hbos.sys.usergroup.model;

import com.welvitix.base.security.LicenceData;
import com.welvitix.base.security.LicenceMenuItem;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Module;
import com.welvitix.base.util.Preference;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UsergroupBO {
	private static Logger log = Logger.getLogger(BaseRO.class);
	/**
	 * Permission names whose flag is "true"; parseChild fills it and update empties it.
	 */
	private ArrayList array_insert = new ArrayList();
	/**
	 * Every permission name found under action or page elements, checked or not; this list decides
	 * which rows update deletes.
	 */
	private ArrayList array_all = new ArrayList();
	
	/**
	 * Reply template; callers swap <msg/> or <error/> for a filled element with String.replaceAll
	 * and leave the record block unchanged.
	 */
	private String xml = "<?xml version='1.0' encoding='GBK'?>"
		+"<root>"
			+"<msg/>"
			+"<error/>"
			+"<record>"
				+"<total>-1</total>"
				+"<begin>1</begin>"
				+"<end>2</end>"
			+"</record>"
			+"<body/>"
		+"</root>";
	
	private String comp_code;
	private String copy_code;
	
	public UsergroupBO(String compCode,String copyCode){
		this.comp_code=compCode;
		this.copy_code=copyCode;
	}
	
	/**
	 * 功能描述：获取许可中的顶级模块列表
	 * @return
	 */
	public String getModule(){
		// Each direct child of the licence root menu becomes one module element, with its code as
		// id and its name as name; deeper menu levels are not walked.
		StringBuffer xml = new StringBuffer("<root>");
		LicenceData ld = Preference.getLiceData();
		LicenceMenuItem rootItem = ld.getRootMenu();
		List list = rootItem.getItems();
		LicenceMenuItem item;
		for (int i = 0; i < list.size(); i ++) {
			item = (LicenceMenuItem)list.get(i);
			xml.append("<module id='"+item.getCode()+"' name='"+item.getName()+"'></module>");
		}
		xml.append("</root>");
		return xml.toString();
	}
	
	/**
	 * 功能描述：获取用户组在指定模块下的权限
	 * @param group_code
	 * @param module
	 * @return
	 */
	public String getModule(String group_code,String module){
		String sql="select perm_id from sys_group_perm where group_code=?";
		Connection conn = ConnectionPool.get();
		Vector vt = new Vector();
		vt.addElement(group_code);
		SQLFetcher sf = new SQLFetcher(conn);
		String result[][]= null;
		try {
			sf.init(sql,vt);
			conn.commit();
			result=sf.getResultAsArray();
			
		}catch (SQLException ex) {
			log.error("数据库错",ex);
			// On failure the reply carries only the error text, and no permission XML is built.
			return xml.replaceAll("<error/>","<error>数据库错</error>");
		}finally {
			ConnectionPool.release(conn);
		}
		
		// getPerm keeps only the first column of each row, so rows [["p1"],["p2"]] become
		// ["p1","p2"]; a null result passes null to Module.
		Module perm = new Module(getPerm(result),comp_code,copy_code);
		return perm.getPermXml(module);
	}

	public String update(BaseVO vo) {
		Document doc = vo.getDocument();
		String group_code = vo.get("group_code");
		Node root = doc.getFirstChild();
		// parseChild appends to the list fields, so it relies on update having emptied them on the
		// previous run.
		parseChild(root); //把xml解析到属性中
		// An empty list means the document held no permission elements, and without ids the IN
		// list below could not be built.
		if(array_all.isEmpty())
			return xml.replaceAll("<error/>","<error>提交数据错误</error>");
		
		Vector vt = new Vector();
		StringBuffer sql = new StringBuffer("create table #workitem (group_code nvarchar(20),perm_id nvarchar(100)) ");

		// Each checked permission adds one insert and two parameters, group code then permission;
		// checked [b] adds parameters [g, b].
		while(!array_insert.isEmpty()){
			sql.append(" insert into #workitem (group_code,perm_id) values (?,?) ");
			String v = array_insert.get(0).toString();
			vt.addElement(group_code);
			vt.addElement(v);
			array_insert.remove(v);				
		}
		// Every submitted permission, checked or not, is deleted for this group, and the checked
		// ones are inserted again from the work table, so unchecked ones end up removed. With all
		// [a,b,c] and checked [b], the parameters are [g,b,g,a,b,c] and the list reads "in (?, ?,
		// ?)".
		sql.append(" delete from sys_group_perm where group_code=? and perm_id in (? ");
		vt.addElement(group_code);
		// The first id goes in with the opening "(?", so the loop below only has to add ", ?".
		String v = array_all.get(0).toString();
		vt.addElement(v);
		array_all.remove(v);
		while(!array_all.isEmpty()){
			sql.append(" ,? ");
			v = array_all.get(0).toString();
			vt.addElement(v);	
			array_all.remove(v);
		}
		sql.append(" ) ");
		// distinct keeps a name that was submitted twice from being inserted twice.
		sql.append(" insert into sys_group_perm (group_code,perm_id) (select distinct group_code, perm_id from #workitem) ");
		sql.append(" drop table #workitem ");
		
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			// The whole script runs in one call on one connection, so the #workitem temp table
			// exists only for that call; it is committed once.
			sf.init(sql.toString(),vt);
			conn.commit();
		}catch (SQLException ex) {
			log.error("数据库错",ex);
			return xml.replaceAll("<error/>","<error>数据库错</error>");
		}finally {
			ConnectionPool.release(conn);
		}
		return xml.replaceAll("<msg/>","<msg>修改成功</msg>");
	}

	private String[] getPerm(String[][] result){
		if(result==null)return null;
		String[] array = new String[result.length];
		for(int i=0; i < result.length; i++)
			array[i] = result[i][0];
		return array;
	}
	/**
	 * Recurses into menu_node elements. Inside an action or page element, each child element's
	 * name attribute goes into array_all, and also into array_insert when its flag, trimmed and
	 * lowercased, equals "true". Elements with any other tag are skipped along with their
	 * subtrees.
	 */
	private void parseChild(Node node){
		NodeList children = node.getChildNodes();
		for(int i=0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child instanceof Element){
				Element childElement = (Element)child;
				if(childElement.getTagName().equals("action") || childElement.getTagName().equals("page")){
					NodeList perm = childElement.getChildNodes();
					for(int j=0; j < perm.getLength(); j++){
						Node p = perm.item(j);
						if(p instanceof Element){
							Element e = (Element)p;
							String v = e.getAttribute("name");
							String flag = e.getAttribute("flag");
							array_all.add(v);
							if(flag!=null && flag.trim().toLowerCase().equals("true"))
								array_insert.add(v);
						}
					}
				}else if(childElement.getTagName().equals("menu_node"))
					parseChild(child);
			}
		}
		
	}
	
	private DocumentBuilder getBuilder() {
		DocumentBuilder _builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			_builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _builder;
	}
}
