/*
 * Reads and writes per-group permission rows in sys_group_perm and renders module and permission
 * data as XML strings. getModule() flattens leaf entries of a menu file into module elements.
 * getModule(...) fetches a group's perm_id values for one module and scope and hands them to
 * Module to build the permission tree. update first collects permissions from a submitted document
 * into the two lists, then deletes the group's rows for that module and scope and re-inserts the
 * flagged ones. Scope follows comp_code and copy_code: company "0" is group-wide, a real company
 * with copy "0" is company-level, otherwise copy-level.
 */
package com.welvitix.hbos.sys.privs.usergroup.model;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.mvc.perm.PermsUtil;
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

public class UserGroupBO {
    private static Logger log = Logger.getLogger(UserGroupBO.class);

    /**
     * Names queued for insert: each flagged entry plus its childPerms tokens, consumed from the
     * front by update.
     */
    private ArrayList array_insert = new ArrayList();
    /**
     * Every entry name seen by parseChild(Node), flagged or not; update uses it only to reject an
     * empty submission.
     */
    private ArrayList array_all = new ArrayList();

    /**
     * Response envelope; callers return replaced copies, so this string itself stays unchanged
     * between calls.
     */
    private String xml = "<?xml version='1.0' encoding='GBK'?>"+
        								"<root>"+
        								"<msg/>"+
        								"<error/>"+
                                        "<record><total>-1</total><begin>1</begin><end>2</end></record>"+
        								"<body/>" +
        								 "</root>";

    /**
     * Emits one module element per leaf element at any depth under the root of
     * WEB-INF/viewhigh/menu/sys.xml; an element with children contributes only its descendants.
     * hasChildNodes also counts text nodes, so an element holding only whitespace contributes
     * nothing.
     */
    public String getModule() {
        StringBuffer xml = new StringBuffer("<root>");
        
        DocumentBuilder builder = this.getBuilder();
        Document doc = null;
        try{
            File file = new File(ActionServlet.getWebInfPath()+"WEB-INF/viewhigh/menu/sys.xml");
            doc = builder.parse(file);
        }catch(Exception e){
            e.printStackTrace();
        }
        Element root = doc.getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element)
            {
                Element childElement = (Element) child;
                if (childElement.hasChildNodes()) {
                    xml.append(parseChild(childElement));
                } else {
                    xml.append("<module id='"+childElement.getAttribute("id")+"' name='"+childElement.getAttribute("name")+"'>");
                    xml.append("</module>");
                }
            }
        }
        xml.append("</root>");
        return xml.toString();
    }

    /**
     * Runs two queries on one connection: sql_group ("select 1", no parameters) whose first column
     * becomes the base id list for Module, and sql_user which fetches the group's perm_id rows for
     * the module and scope. Example: comp_code "5" with copy_code "0" selects rows with comp_code
     * = 5 and null copy_code for the module's system name.
     */
    public String getModule(String group_code,String comp_code,String copy_code,String user_id,String module)
    {
        log.debug("group_code:"+group_code);
        log.debug("comp_code:"+comp_code);
        log.debug("copy_code:"+copy_code);
        log.debug("user_id:"+user_id);
        log.debug("module:"+module);

        String sql_group = "select 1";
        String sql_user = null;
        // Module ids beginning with cbcs keep the id itself as the modu value; the double dash
        // comments out the null-scope conditions in the SQL, so rows of every scope match.
        if(module.indexOf("cbcs") == 0) {
            sql_user = "select a.perm_id from sys_group_perm a,sys_group b where a.group_id = b.group_id and a.modu=? and b.group_code =? --and a.comp_code is null and a.copy_code is null";
        } else {
            // Group-wide scope always queries the "00" system name, whatever module was passed.
            if( comp_code.equals("0")) {
                module = "00";
                module = SysMap.getSysName("00");
                sql_user = "select a.perm_id from sys_group_perm a,sys_group b where a.group_id = b.group_id and a.modu=? and b.group_code =? and a.comp_code is null and a.copy_code is null";
            }
            else if(!comp_code.equals("0") && copy_code.equals("0") && module.indexOf("cbcs") != 0) {
                module = SysMap.getSysName(module);
            sql_user = "select a.perm_id from sys_group_perm a,sys_group b where a.group_id = b.group_id and a.modu=? and b.group_code =? and a.comp_code = ? and a.copy_code is null";
            }
            else {
                module = SysMap.getSysName(module);
                log.debug("module name:"+module);
                sql_user = "select a.perm_id from sys_group_perm a,sys_group b where a.group_id = b.group_id and a.modu=? and b.group_code =? and a.comp_code = ? and a.copy_code = ?";
            }
        }

        log.debug("sql_user:"+sql_user);
        Connection conn = ConnectionPool.get();
        Vector vt1 = new Vector();
        Vector vt = new Vector();
        // Parameters are appended in placeholder order: modu, group_code, then comp_code and
        // copy_code only as the chosen scope needs them.
        vt.addElement(module);
        if(comp_code.equals("0") || module.indexOf("cbcs") == 0) {
            vt.addElement(group_code);
        }
        else if(!comp_code.equals("0") && copy_code.equals("0")){
            vt.addElement(group_code);
            vt.addElement(comp_code);
        }
        else{
            vt.addElement(group_code);
            vt.addElement(comp_code);
            vt.addElement(copy_code);
        }
        SQLFetcher sf = new SQLFetcher(conn);
        String[][] group_perm = null;
        String[][] user_perm = null;
        try
        {
            // Both queries share one fetcher; the connection returns to the pool in finally,
            // including when a SQLException yields the error envelope.
            sf.init(sql_group, vt1);
            group_perm = sf.getResultAsArray();

            sf.init(sql_user, vt);
            user_perm = sf.getResultAsArray();
            conn.commit();
        } catch (SQLException ex)
        {
            log.error("数据库错",ex);
            return xml.replaceAll("<error/>","<error>数据库错</error>");
        }
        finally
        {
            ConnectionPool.release(conn);
        }

        // getPerm reduces each result to its first column; Module combines those ids with
        // PermsUtil's sub-id list for the module and scope.
        Module perm = new Module(getPerm(group_perm),comp_code,copy_code);
        String temp_str = perm.getPermXml(module,getPerm(user_perm),PermsUtil.getSubIdList(module,comp_code,copy_code));
        
        return temp_str;
    }

    // update perm of user group
    public String update(BaseVO vo) {
        // Permissions are parsed from the request document before any database work, so the lists
        // are filled when the emptiness check runs. mode_name is stored as is when it starts with
        // cbcs_, otherwise mapped through SysMap.getSysName.
        Document doc = vo.getDocument();
        String group_code = vo.get("group_code").toLowerCase();
        String comp_code = vo.get("comp_code").trim().toLowerCase();
        String copy_code = vo.get("copy_code").trim().toLowerCase();
        Node root = doc.getFirstChild();
        parseChild(root);

        // 是否从 cbcs 中启动
        boolean is_cbcs = vo.get("is_cbcs").equals("true");
                
        String mode_name = vo.get("mode_name");
        String temp_mode_name = null;
        if(mode_name.indexOf("cbcs_")== 0)
            temp_mode_name = mode_name;
        else
            temp_mode_name = SysMap.getSysName(mode_name);

        
        // Empty when the document had no element children under any action or page element;
        // nothing is deleted then.
        if(array_all.isEmpty())
        {
            return xml.replaceAll("<error/>","<error>提交数据错误</error>");
        }
        Vector vt = new Vector();
        String sql_group_id = "select group_id from sys_group where group_code = ?";
        Connection conn = ConnectionPool.get();
        vt.addElement(group_code);
        SQLFetcher sf = new SQLFetcher(conn);
        String[][] arrGroup_id = null;
        try
        {
            sf.init(sql_group_id, vt);
            vt.clear();
            arrGroup_id = sf.getResultAsArray();
            conn.commit();

            // Only the first matching row's group_id is used; it is bound below as an Integer.
            String group_id = arrGroup_id[0][0];

            StringBuffer sql = new StringBuffer();

            // Placeholder order differs per scope: group-wide binds group_id then modu, while the
            // other scopes bind company (and copy) first. The delete and the inserts below are
            // committed together at the end.
            if(comp_code.equals("0")) {
                sql.append(" delete from sys_group_perm where group_id=? and modu=? and comp_code is null and copy_code is null ");
            }
            else if(!comp_code.equals("0") && copy_code.equals("0")) {
                sql.append(" delete from sys_group_perm where comp_code=? and copy_code is null and group_id=? and modu=?  ");
                vt.addElement(comp_code);
            }
            else {
                sql.append(" delete from sys_group_perm where comp_code=? and copy_code=? and group_id=? and modu=?");
                vt.addElement(comp_code);
                vt.addElement(copy_code);
            }
            vt.addElement(new Integer(group_id));
            vt.addElement(temp_mode_name);
            sf.init(sql.toString(), vt);
            sql.delete(0,sql.length());
            vt.clear();
            // idx decides when accumulated SQL runs: at idx 0 the first insert runs alone, then
            // statements for idx 1 to 100 are concatenated with their parameters and run together
            // at idx 100, and so on in groups of 100.
            int idx = 0;
            while (!array_insert.isEmpty())
            {
                String v = (String) array_insert.get(0);

                if (comp_code.equals("0")) {
                    sql.append(
                        " insert into sys_group_perm(group_id,perm_id,modu) values (?,?,?) ");
                }
                else if (!comp_code.equals("0") && copy_code.equals("0")) {
                    sql.append(
                        " insert into sys_group_perm(comp_code,group_id,perm_id,modu) values (?,?,?,?) ");
                    vt.addElement(comp_code);
                }
                else {
                    sql.append(
                        " insert into sys_group_perm(comp_code,copy_code,group_id,perm_id,modu) values (?,?,?,?,?) ");
                    vt.addElement(comp_code);
                    vt.addElement(copy_code);
                }

                // Removes the first entry equal to v, which is the one just read at index 0, so
                // each pass shrinks the list and the loop ends.
                array_insert.remove(v);

                // 从 cbcs 启动时权限加 cbcs_ 前缀
                if (is_cbcs) {
                    // The prefix applies only to the stored perm_id, after the entry is removed
                    // from the list.
                    v = "cbcs_" + v;
                }

                vt.addElement(new Integer(group_id));
                vt.addElement(v);
                vt.addElement(temp_mode_name);

                if(idx % 100 == 0)
                {
                    sf.init(sql.toString(), vt);
                    sql.delete(0,sql.length());
                    vt.clear();
                }
                idx++;
            }
            // Runs statements left from a final group smaller than 100.
            if(sql.length() > 0)
            {
                sf.init(sql.toString(),vt);
            }
            conn.commit();
        } catch (SQLException ex)
        {
            log.error("数据库错",ex);
            try {
                conn.rollback();
            } catch (SQLException e) {
                log.error("数据库错",e);
            }
            return xml.replaceAll("<error/>","<error>数据库错</error>");
        }finally
        {
            ConnectionPool.release(conn);
        }
        return xml.replaceAll("<msg/>","<msg>修改成功</msg>");
    }

    /**
     * Returns the first column of each row, null for a null result, or an empty array for no rows.
     */
    private String[] getPerm(String[][] result)
    {
        if (result == null) return null;
        String[] array = new String[result.length];
        for (int i = 0; i < result.length; i++)
        {
            array[i] = result[i][0];
        }
        return array;
    }

    /**
     * Recurses through menu_node elements; under each action or page element, every element child
     * is a permission named by its name attribute. When flag is "true" after trimming and ignoring
     * case, the name and each non-empty comma-separated childPerms token are queued for insert,
     * duplicates included. Example: flag " TRUE " with name "x" and childPerms "a,,b" queues x, a,
     * b.
     */
    private void parseChild(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element) child;
                if(childElement.getTagName().equals("action") || childElement.getTagName().equals("page")) {
                    NodeList perm = childElement.getChildNodes();
                    for (int j = 0; j < perm.getLength(); j++) {
                        Node p = perm.item(j);
                        if (p instanceof Element) {
                            Element e = (Element) p;
                            String v = e.getAttribute("name");
                            String flag = e.getAttribute("flag");
                            array_all.add(v);
                            if(flag != null && flag.trim().toLowerCase().equals("true")) {
                                array_insert.add(v);
                                String childPerms=e.getAttribute("childPerms");
                                if (childPerms != null) {
                                    StringTokenizer strT = new StringTokenizer(childPerms, ",");
                                    while (strT.hasMoreTokens()) {
                                        String cp = strT.nextToken();
                                        if (!"".equals(cp)) {
                                            array_insert.add(cp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if(childElement.getTagName().equals("menu_node"))
                    parseChild(child);
            }
        }
    }

    /**
     * Creates a default builder from a new factory each call; on failure it prints the stack trace
     * and returns null.
     */
    private DocumentBuilder getBuilder()
    {
        DocumentBuilder _builder = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            _builder = factory.newDocumentBuilder();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return _builder;
    }

    /**
     * Same leaf-to-module rendering as getModule(), returned as a fragment without a root element;
     * attribute values are concatenated into the markup unescaped.
     */
    private String parseChild(Element node) {
        StringBuffer strXml = new StringBuffer("");
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element) child;
                if (childElement.hasChildNodes()) {
                    strXml.append(parseChild(childElement));
                } else {
                    strXml.append("<module id='"+childElement.getAttribute("id")+"' name='"+
                    		childElement.getAttribute("name")+"'>");
                    strXml.append("</module>");
                }
            }
        }
        return strXml.toString();
    }


}
