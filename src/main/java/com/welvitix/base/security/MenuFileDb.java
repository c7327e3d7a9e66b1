/*
 * Builds an in-memory menu tree under a fixed root item. The constructor walks the given directory
 * and its subdirectories for .xml files and parses each accepted file with one shared DOM builder.
 * For each file it takes the first element under the document root, hangs one module node for it
 * under the root, and turns that element's direct element children into leaf items. When cbcsSign
 * is true it then appends one more group node whose children come from the two parallel static
 * arrays. The tree is built once in the constructor, and callers read it through getRootMenu.
 */
package com.welvitix.base.security;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuFileDb
{
    /**
     * Created once in the static block and shared by every instance. If the factory cannot
     * configure a builder, this stays null; each later parse then throws inside parseMenuFile's
     * catch, so no file modules are added. JAXP does not require a DocumentBuilder to handle
     * concurrent parses, so instances should not be constructed from several threads at once.
     */
    static DocumentBuilder domBuilder;
    static
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            domBuilder = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Read in index order together with CBCS_ITEMS_NAME. Both arrays must keep the same length,
     * because the constructor indexes the names by this array's length.
     */
    public static String[] CBCS_ITEMS_CODE = { "dept", "proj", "", "direct",
            "dist", "", "decide", "rate" };
    public static String[] CBCS_ITEMS_NAME = { "", "", "",
            "", "", "", "", "" };

    MenuItem _rootItem = new MenuItem("HBOS", "");

    public MenuFileDb(String xmlPath, boolean cbcsSign)
    {
        // File modules are added first, so the optional group node built below always ends up as
        // the root's last child.
        parseMenuFile(xmlPath);
        if (!cbcsSign)
            return;
        MenuItem budgetCtl = new MenuItem("", "");
        _rootItem.addItem(budgetCtl);
        for (int i = 0; i < CBCS_ITEMS_CODE.length; i++)
        {
            budgetCtl.addItem(new MenuItem(CBCS_ITEMS_CODE[i],
                    CBCS_ITEMS_NAME[i], null));
        }
    }

    public MenuItem getRootMenu()
    {
        return _rootItem;
    }

    private void parseMenuFile(String xmlPath)
    {
        ArrayList fileList = getAllFiles(xmlPath, ".xml");
        Document document;
        document = null;
        for (int i = 0; i < fileList.size(); i++)
        {
            File menuFile = (File) fileList.get(i);
            if (menuFile.getName().indexOf("licence.xml") >= 0
                    || menuFile.getName().indexOf("") >= 0)
            {
                continue;
            }
            try
            {
                String moudle = menuFile.getName();
                // The module code is the file name before the first lowercase .xml, e.g. sales.xml
                // gives sales. getAllFiles also accepts names such as MENU.XML; for those, indexOf
                // returns -1, substring throws, and the catch below skips that file.
                moudle = moudle.substring(0, moudle.indexOf(".xml"));
                document = domBuilder.parse(menuFile);
                Element root = document.getDocumentElement();
                NodeList rootSet = root.getChildNodes();
                if (rootSet.getLength() == 0)
                    continue;
                // only the first element child describes the module
                for (int j = 0; j < rootSet.getLength(); j++)
                {
                    if (rootSet.item(j).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element firstMenu = (Element) rootSet.item(j);
                    // Module nodes use the three-argument constructor, so hasMax is true while max
                    // is null.
                    MenuItem moudleMI = new MenuItem(moudle, firstMenu
                            .getAttribute("name"), null);
                    _rootItem.addItem(moudleMI);
                    parseMenuFileItem(moudleMI, firstMenu.getChildNodes());
                    break;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    protected void parseMenuFileItem(MenuItem moudleMI, NodeList moudleSet)
    {
        for (int j = 0; j < moudleSet.getLength(); j++)
        {
            if (moudleSet.item(j).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element menu = (Element) moudleSet.item(j);
            String code = menu.getAttribute("code");
            String name = menu.getAttribute("name");
            if (code != null && name != null)
                moudleMI.addItem(new MenuItem(code, name));
        }
    }

    /**
     * Walks breadth-first: each subdirectory's listing is queued as a File[] and handled after the
     * current array, so files nearer dir come first in the result. A file is kept when its name is
     * longer than postFix and ends with it, ignoring case; e.g. menu.xml (8 chars) ends with .xml.
     * Returns an empty list when dir cannot be listed, since listFiles then gives null.
     */
    private static ArrayList getAllFiles(String dir, String postFix)
    {
        ArrayList result = new ArrayList();
        File sh = new File(dir);
        File[] files = sh.listFiles();
        if (files == null)
            return result;

        ArrayList queue = new ArrayList();
        do
        {
            for (int i = 0; i < files.length; i++)
            {
                if ("".equalsIgnoreCase(files[i].getName()))
                    continue;
                if (files[i].isDirectory())
                    queue.add(files[i].listFiles());
                else if (files[i].getName().length() > postFix.length()
                        && files[i].getName()
                                .substring(
                                        files[i].getName().length()
                                                - postFix.length())
                                .equalsIgnoreCase(postFix))
                    result.add(files[i]);
            }
            if (queue.isEmpty())
                files = null;
            else
                files = (File[]) queue.remove(0);
        } while (files != null);
        return result;
    }

}
