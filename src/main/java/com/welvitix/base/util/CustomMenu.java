/*
 * Merges menu customizations into a menu DOM. injectMenu derives a path prefix from the first
 * menu_node of the target document and loads the custom XML document. It drops custom menu_nodes
 * whose path lacks that prefix, then appends menu_nodes built from database rows for the company
 * and copy codes. insertMenu then applies each top-level custom element to the target as a delete,
 * a rename or an insertion, locating the target node through getElementByPath.
 */
package com.welvitix.base.util;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.core.utils.IElementVisitor;
import com.welvitix.core.utils.XmlUtils;

import java.io.File;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CustomMenu {
    static String TAG_MENU_NODE = "menu_node";
    static String TAG_PERM = "perm";
    static String TAG_PAGE = "page";

    static String CBCS_NAME = "cbcs/";

    static String ATTR_NAME = "name";
    static String ATTR_PATH = "path";
    static String ATTR_BEFORE = "before";
    static String ATTR_DEL = "delete";
    static String ATTR_RENAME = "rename";

    static String CUSTOM_PREFIX = "custom";

    static Logger _loger = Logger.getLogger(CustomMenu.class);
    /**
     * Resolved once, when the class loads, under the directory returned by
     * ActionServlet.getWebInfPath().
     */
    private static String XML_FILE = ActionServlet.getWebInfPath() + "WEB-INF/viewhigh/custom.xml";

    /**
	 * 产品定制特殊情况<br>
	 * 检查菜单中是否有定制的菜单，如果有则按照定制的菜单进行添加删除改名操作，删除修改的是否相对路径，添加的从属性中取得路径<br>
	 * 
	 * @param dom
	 * @param isCbcs
	 * @param compCode
	 * @param copyCode
	 */
    public static void injectMenu(Document dom,boolean isCbcs,String compCode,String copyCode){
        // Only the first menu_node's name counts: a name "acct" with isCbcs gives startStr
        // "cbcs/acct", and a document with no menu_node gives "/" or "cbcs//".
        String menuName = "/";

        NodeList menus = dom.getElementsByTagName(TAG_MENU_NODE);
        if(menus.getLength()>0){
            menuName = ((Element)menus.item(0)).getAttribute(ATTR_NAME);
        }

        // 处理财审系统菜单
        final String startStr = isCbcs?CBCS_NAME + menuName:menuName;

        // 检查定制菜单文件是否存在
        Document document = getCustomXml();
        // A null document means parsing failed, so neither the file's entries nor the database
        // entries are applied.
        if(document==null) return;
        // Filtering runs before insertMenuNode, so the database-built nodes are never checked
        // against startStr.
        XmlUtils.visitElement(document.getDocumentElement(),new IElementVisitor(){

            public boolean visit(Element elem, int level) {
                return adjustMenu(elem,level,startStr);
            }
        });

        insertMenuNode(document,compCode,copyCode,startStr);

        // Applied last, so the target sees both file entries and database entries.
        insertMenu(dom,document);

    }
    /**
	 * 解析菜单文件
	 *
	 * @return
	 */
    private static Document getCustomXml() {
        DOMParser parser = new DOMParser();
        File file = new File(XML_FILE);
        try {
            // 禁止解析外部实体
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A missing file is not an error: an empty root is parsed so the later steps simply
            // find nothing to apply.
            if (!file.exists()) {
                // 表示当前没有外加菜单的定制，添加默认的
                parser
                        .parse(new InputSource(new StringReader("<?xml version='1.0' encoding='GB2312'?><root></root>")));
            } else {
                parser.parse(XML_FILE);
            }
            Document doc = parser.getDocument();

            return doc;
        } catch (Exception e) {
            _loger.info(e.getLocalizedMessage());
        }

        // Any parse or feature-setting exception is logged at info level and reported as null.
        return null;
    }

    /**
	 * 删除没有对应基存在的节点
	 *
	 * @param elem
	 * @param level
	 */
    private static boolean adjustMenu(Element elem, int level,String startWidth) {
        // Always returns true; menu_nodes with an empty path are kept, and others are detached
        // unless their path begins with startWidth, e.g. "hr/x" is removed for prefix "cbcs/acct".
        String tag = elem.getTagName();
        if (TAG_MENU_NODE.equals(tag)) {
            String path = elem.getAttribute(ATTR_PATH);
            if (path.length() == 0) {
                return true;
            }
            if (!path.startsWith(startWidth)) {
                elem.getParentNode().removeChild(elem);
            }
            return true;
        }
        return true;

    }

    /**
     * Each element child of the custom root names a parent path plus a name; delete takes
     * precedence over rename, and rename over insertion.
     */
    private static void insertMenu(Document dom, Document customDom) {
        Element menuRoot = dom.getDocumentElement();

        Element root = customDom.getDocumentElement();

        // 查找其下所有的菜单节点
        NodeList child = root.getChildNodes();
        for (int i = 0; i < child.getLength(); i++) {
            if (child.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element menuElem = (Element) child.item(i);
                String path = menuElem.getAttribute(ATTR_PATH);
                String name = menuElem.getAttribute(ATTR_NAME);

                // 删除前后的/
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                // Trimming one slash at each end turns "/sys/base/" into "sys/base"; a path or
                // name left empty skips the entry.
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }

                if (path.length() == 0 || name.length() == 0) {
                    // 错误的定义
                    continue;
                }

                String rename = menuElem.getAttribute(ATTR_RENAME);
                String del = menuElem.getAttribute(ATTR_DEL);
                String before = menuElem.getAttribute(ATTR_BEFORE);

                // The lookup target is path/name for a delete, path/before for a positioned
                // insert, otherwise path itself, which becomes the parent of the new node.
                if ("true".equals(del)) {
                    path += "/" + name;
                } else if (before.length() > 0) {
                    path += "/" + before;
                }

                // 当前的菜单项位置

                Element elem = getElementByPath(menuRoot, path.split("/"), 0);
                if (elem == null) {
                    _loger.error("定制菜单项没有找到对应的位置: " + path);
                    continue;
                }

                if ("true".equals(del)) {
                    elem.getParentNode().removeChild(elem);
                    // 删除将忽略改名使用
                    continue;
                }

                if (rename.length() > 0) {
                    elem.setAttribute(ATTR_NAME, rename);
                    // 重命名将忽略插入使用
                    continue;
                }

                // 插入新的节点(目录节点)
                menuElem.removeAttribute(ATTR_PATH);
                // Positioning attributes are stripped before the deep import so the copy keeps
                // only its name and its own children; rename is always empty at this point.
                menuElem.removeAttribute(ATTR_BEFORE);
                menuElem.removeAttribute(ATTR_DEL);
                // With before, the node becomes the preceding sibling of the named item; otherwise
                // it is appended as the last child of the path node.
                if (before.length() > 0) {
                    elem.getParentNode()
                            .insertBefore(dom.importNode(menuElem,true), elem);
                } else {
                    elem.appendChild(dom.importNode(menuElem,true));
                }
            }
        }
    }

    /**
     * Matches one path segment per level against the name attribute of element children and
     * recurses into the first match.
     */
    private static Element getElementByPath(Element menuNode, String[] paths,
            int level) {

        NodeList child = menuNode.getChildNodes();
        for (int i = 0; i < child.getLength(); i++) {
            if (child.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element menuElem = (Element) child.item(i);

                if (paths[level].equals(menuElem.getAttribute(ATTR_NAME))) {
                    if (level == paths.length - 1) {
                        return menuElem;
                    }
                    return getElementByPath(menuElem, paths, level + 1);
                }
            }
        }

        // 不存在创建这样的节点
        Element newElem = null;
        // Missing segments are created as a chain: for "sys/new/leaf" where only "sys" exists,
        // "new" is added under "sys" and "leaf" under "new", and "leaf" is returned.
        Element oldElem = menuNode;
        for (int i = level; i < paths.length; i++) {
            newElem = menuNode.getOwnerDocument().createElement(TAG_MENU_NODE);
            oldElem.appendChild(newElem);
            newElem.setAttribute(ATTR_NAME, paths[i]);
            oldElem = newElem;
        }

        return newElem;
    }

    /**
	 * 添加产品内的定制的菜单
	 *
	 * @param dom
	 * @param startStr 根据本文波照 系统和财审系统的差异
	 */
    private static void insertMenuNode(Document dom,String compCode,String copyCode,String startStr) {
        try{
            // Query parameters are compCode, copyCode and startStr; columns are menu name, path,
            // page src, before, perm desc, perm name and perm type.
            String[][] dyActions = SQLFetcher.execute(SQLComplex.fetch("sysdynamicmenu_nodes"),new String[]{compCode,copyCode,startStr});
            if(dyActions==null) return;

            String name = "";

            Element menuNode = null;
            Element pageNode = null;
            for(int i=0;i<dyActions.length;i++){
                // Rows are grouped by consecutive equal menu names, so one menu_node with one page
                // collects all adjacent rows; a name recurring later starts a new menu_node.
                if(!name.equals(dyActions[i][0])){
                    // 菜单节点不相同的时候
                    menuNode = dom.createElement(TAG_MENU_NODE);
                    dom.getDocumentElement().appendChild(menuNode);
                    menuNode.setAttribute(ATTR_NAME, dyActions[i][0]); // 菜单名称
                    menuNode.setAttribute(ATTR_PATH, dyActions[i][1]); // 菜单路径
                    // 页面节点
                    pageNode = dom.createElement(TAG_PAGE);
                    menuNode.appendChild(pageNode);
                    pageNode.setAttribute("src", dyActions[i][2]); // 页面路劲
                    if(dyActions[i][3].length()>0)
                        menuNode.setAttribute(ATTR_BEFORE, dyActions[i][3]);// 插入到的菜单名称
                }
                name = dyActions[i][0];

                // Every row, including the first of each group, adds one perm under the current
                // page.
                Element permNode = dom.createElement(TAG_PERM);
                pageNode.appendChild(permNode);
                permNode.setAttribute("desc", dyActions[i][4]); // 菜单描述
                permNode.setAttribute(ATTR_NAME, dyActions[i][5]); // 菜单地址
                if(dyActions[i][6].length()>0)
                    permNode.setAttribute("type", dyActions[i][6]); // 菜单地址分类
            }

        }catch(Exception e){
            // Any failure is logged and the nodes already appended stay in the document.
            _loger.error("提取动态菜单项目错误",e);
        }
    }
}
