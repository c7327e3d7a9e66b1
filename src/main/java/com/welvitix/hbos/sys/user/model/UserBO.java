/*
 * Builds permission XML for the user screens and saves a user's permissions. getModule() flattens
 * the module definition file into a list of module entries. getModule(user, module) reads the
 * user's group and direct permission ids and hands both to Module to render a tree. update(vo)
 * walks a submitted document into two lists, which parseChild(Node) fills and update empties
 * again, then rewrites the user's sys_user_perm rows in one SQL batch.
 */
package com.welvitix.hbos.sys.user.model;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Module;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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
   * Names of submitted perms whose flag is "true"; these are the rows written back.
   */
  private ArrayList array_insert = new ArrayList();
  /**
   * Names of every submitted perm; all of them are deleted for the user first.
   */
  private ArrayList array_all = new ArrayList();
  /**
   * Reply template; results fill its msg or error element through replaceAll, which returns a new
   * string and leaves this field unchanged.
   */
  private String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>-1</total><begin>1</begin><end>2</end></record><body/></root>";
  private String comp_code;
  private String copy_code;
  public UserBO(String compCode, String copyCode){
    comp_code = compCode;
    copy_code = copyCode;
  }

  public String getModule(){
    StringBuffer xml = new StringBuffer("<root>");
    DocumentBuilder builder = this.getBuilder();
    Document doc = null;
    try{
      File file = new File(ActionServlet.getWebInfPath() + "WEB-INF/viewhigh/menu/module.xml");
      doc = builder.parse(file);
    } catch (Exception e){
      e.printStackTrace();
    }
    Element root = doc.getDocumentElement();
    NodeList children = root.getChildNodes();
    // Only element children count. Leaf elements become module entries, while elements with
    // children are expanded by parseChild(Element) with no wrapper, so the hierarchy is flattened;
    // for example <g><m id='a' name='A'/></g> yields <module id='a' name='A'></module>.
    for(int i=0;i<children.getLength();i++){
      Node child = children.item(i);
      if (child instanceof Element)
      {
        Element childElement = (Element) child;
        if (childElement.hasChildNodes()){
          xml.append(this.parseChild(childElement));
        } else{
          xml.append("<module id='" + childElement.getAttribute("id") + "' name='" + childElement.getAttribute("name")+"'>");
          xml.append("</module>");
        }
      }
    }
    xml.append("</root>");
    return xml.toString();
  }

  public String getModule(String user_code, String module){
    String sql_group = "select perm_id from sys_group_user,sys_group_perm where sys_group_user.group_code=sys_group_perm.group_code and user_code=?";
    String sql_user = "select perm_id from sys_user_perm where user_code=?";
    Connection conn = ConnectionPool.get();
    //读sys_group_user,sys_group_perm
    Vector vt = new Vector();
    vt.addElement(user_code);
    SQLFetcher sf = new SQLFetcher(conn);
    String[][] group_perm = null;
    String[][] user_perm = null;
    try{
      // The same one-parameter vector serves both queries, and the fetcher is reinitialised for
      // each one.
      sf.init(sql_group,vt);
      group_perm = sf.getResultAsArray();
      sf.init(sql_user,vt);
      user_perm = sf.getResultAsArray();
      conn.commit();
    } catch (SQLException ex){
      log.error("数据库错",ex);
      return xml.replaceAll("<error/>","<error>数据库错</error>");
    } finally{
      ConnectionPool.release(conn);
    }
    //通过动态增(读sys_user_perm)、减(读sys_group_user,sys_group_perm)
    Module perm = new Module(this.getPerm(group_perm),comp_code,copy_code);
    //得到TREE
    return perm.getPermXml(module, this.getPerm(user_perm));
  }
  public String update(BaseVO vo){
    Document doc = vo.getDocument();
    String user_code = vo.get("user_code");
    Node root = doc.getFirstChild();
    // With a Node argument this calls the void overload, which fills the two lists, not the
    // String-returning parseChild(Element).
    this.parseChild(root);
    // The empty check also guarantees that the IN list below has at least one placeholder.
    if (array_all.isEmpty()) return xml.replaceAll("<error/>","<error>提交数据错误</error>");
    Vector vt = new Vector();
    // Everything runs as one statement batch, so values in vt must be appended in exactly the
    // order of their ? placeholders.
    StringBuffer sql = new StringBuffer("create table #workitem (user_code nvarchar(20),perm_id nvarchar(100)) ");
    while(!array_insert.isEmpty()){
      sql.append(" insert into #workitem (user_code,perm_id) values (?,?) ");
      String v = array_insert.get(0).toString();
      vt.addElement(user_code);
      vt.addElement(v);
      array_insert.remove(v);
    }
    // For perms a (flag true) and b (flag false), vt holds user,a,user,a,b: a goes into #workitem,
    // both a and b are deleted, and only a is re-inserted, so b ends up removed.
    sql.append(" delete from sys_user_perm where user_code=? and perm_id in (? ");
    vt.addElement(user_code);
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
    // distinct keeps a name that was flagged more than once from being inserted twice.
    sql.append(" insert into sys_user_perm (user_code,perm_id) (select distinct user_code, perm_id from #workitem) ");
    sql.append(" drop table #workitem ");
    Connection conn = ConnectionPool.get();
    SQLFetcher sf = new SQLFetcher(conn);
    try{
      sf.init(sql.toString(),vt);
      conn.commit();
    } catch (SQLException ex){
      log.error("数据库错",ex);
      return xml.replaceAll("<error/>","<error>数据库错</error>");
    } finally{
      ConnectionPool.release(conn);
    }
    return xml.replaceAll("<msg/>","<msg>修改成功</msg>");
  }

  /**
   * Keeps only the first column of each row; a null result stays null.
   */
  private String[] getPerm(String[][] result){
    if (result == null)return null;
    String[] array = new String[result.length];
    for(int i=0;i<result.length;i++)array[i] = result[i][0];
    return array;
  }
  private void parseChild(Node node){
    NodeList children = node.getChildNodes();
    for(int i=0;i<children.getLength();i++){
      Node child = children.item(i);
      if (child instanceof Element)
      {
        Element childElement = (Element) child;
        // Perm elements are the element children of action or page nodes. menu_node elements are
        // searched recursively, and any other tag is skipped along with its subtree.
        if (childElement.getTagName().equals("action") || childElement.getTagName().equals("page")){
          NodeList perm = childElement.getChildNodes();
          for(int j=0;j<perm.getLength();j++){
            Node p = perm.item(j);
            if (p instanceof Element){
              Element e = (Element)p;
              String v = e.getAttribute("name");
              String flag = e.getAttribute("flag");
              array_all.add(v);
              // Only a flag of "true", in any case and with surrounding spaces, marks a perm for
              // reinsertion; a missing attribute reads as an empty string and is not flagged.
              if (flag != null && flag.trim().toLowerCase().equals("true"))
                array_insert.add(v);
            }
          }
        } else if (childElement.getTagName().equals("menu_node")){
          this.parseChild(child);
        }
      }
    }
  }
  /**
   * Returns null if no builder can be created; the error is only printed.
   */
  private DocumentBuilder getBuilder(){
    DocumentBuilder _builder = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try{
      _builder = factory.newDocumentBuilder();
    } catch (Exception e){
      e.printStackTrace();
    }
    return _builder;
  }
  /**
   * Recursive helper for getModule() that returns the module entries for the leaf elements of the
   * node's subtree, in document order.
   */
  private String parseChild(Element node){
    StringBuffer strXml = new StringBuffer("");
    NodeList children = node.getChildNodes();
    for(int i=0;i<children.getLength();i++){
      Node child = children.item(i);
      if (child instanceof Element)
      {
        Element childElement = (Element) child;
        if (childElement.hasChildNodes()){ 
          strXml.append(this.parseChild(childElement)); 
        } else{
          strXml.append("<module id='" + childElement.getAttribute("id") + "' name='" + childElement.getAttribute("name")+"'>");
          strXml.append("</module>"); 
        }
      }
    }
    return strXml.toString();
  }
}
