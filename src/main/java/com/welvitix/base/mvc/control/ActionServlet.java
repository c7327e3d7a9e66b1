/*
 * Acts as the front controller: startup resolves the web root, configures logging, builds
 * name-to-class maps from perm elements in the menu XML files and global.xml, runs SQL scripts
 * from a configured directory, and copies customer directories over their targets. Each request
 * passes Preference.checkDog, waits while the SQL-definition store is initializing, and takes an
 * action name from the servlet path. Unless the name is global, it checks the session admin flag
 * and permissions, then reuses one cached instance per class. Service-operate actions are proxied;
 * other actions return XML that is transformed or passed on, and any exception becomes an XML
 * error reply.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.perm.PermChecker;
import com.welvitix.base.mvc.perm.PermsUtil;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.sql.SqlDefineStore;
import com.welvitix.base.util.CustomMenu;
import com.welvitix.base.util.FileUtils;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.XMLConvert;
import com.welvitix.core.web.ABCServiceController;
import com.welvitix.core.web.ServiceOperate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xerces.parsers.DOMParser;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**.
 * ActionServlet类是本框架控制器核心类。<br>
 * 负责创建BaseAction或这些自定义的Action的实例，并让这些Action处理请求。<br>
 * 如果不关心具体使用哪个Action处理请求,可以直接使用BaseAction处理请求。
 */
public class ActionServlet extends HttpServlet
{
    /**
     * Set in init to the web root and always ends with a separator, so paths such as webInfPath +
     * "WEB-INF" join correctly; static, so every instance and getWebInfPath see it.
     */
    private static String webInfPath;// * WEB-INF path
    /**
     * Read from the conn_str init parameter; null if that parameter is not set.
     */
    private static String conn_str = null;// * 数据库连接
    /**
     * Taken from the encoding init parameter, defaulting to GBK when absent.
     */
    private String encoding;// * 输入输出的编码
    /**
     * Maps action names from the menu XML files and the dynamic-menu procedure to class names; it
     * is used only after the session and permission checks pass.
     */
    protected HashMap permConfigs = new HashMap();// * key - elementName, value -
    // className
    protected HashMap globalConfigs = new HashMap();
    /**
     * Cache keyed by class name, so two action names that map to one class share one instance;
     * every access synchronizes on this map.
     */
    protected HashMap actions = new HashMap();// * key - className, value -
    // Action
    private static Logger log = Logger.getLogger(ActionServlet.class);
    /**
     * Filled lazily by the first request from the Spring web application context.
     */
    ABCServiceController abcService = null;

    /**
     * Shared by all requests; set either by the setter or by the first lookup through
     * getSqlDefineStore(ServletContext).
     */
    static SqlDefineStore _sqlDefineStore = null;

    public static SqlDefineStore getSqlDefineStore() {
        return _sqlDefineStore;
    }

    public static void set_sqlDefineStore(SqlDefineStore _sqlDefineStore) {
        ActionServlet._sqlDefineStore = _sqlDefineStore;
    }

    /**
     * Returns the cached store when present; otherwise it fetches the bean "sqlDefineStore" once
     * and caches it, so later calls do not touch the context.
     */
    public static SqlDefineStore getSqlDefineStore(ServletContext servletContext) {
        if (ActionServlet._sqlDefineStore != null) return ActionServlet._sqlDefineStore;
        ActionServlet._sqlDefineStore = (SqlDefineStore) WebApplicationContextUtils.getWebApplicationContext(
                servletContext).getBean("sqlDefineStore");
        return ActionServlet._sqlDefineStore;
    }

    public static String getWebInfPath() {
        return webInfPath;
    }

    public static String getConnStr() {
        return conn_str;
    }

    /**
     * Only non-null for requests dispatched to a plain Action, because service binds these
     * attributes just before execute.
     */
    public static HttpServletResponse getResponse(HttpServletRequest request)
    {
        return (HttpServletResponse) request.getAttribute("__response");
    }

    public static ServletContext getServletContext(HttpServletRequest request){
        return (ServletContext)request.getAttribute("__servletContext");
    }

    /**.
     * 初始化Servlet。配置日志、加载Action配置、调用updateDB方法更新数据库，并加载定制文件
     */
    public void init()
    {
        try
        {
            // The trailing separator is added here so that every later concatenation in init and
            // initActionConfigs forms a valid path.
            webInfPath = getServletContext().getRealPath("/");
            if (!webInfPath.endsWith(File.separator)) webInfPath += File.separator;

            encoding = getServletConfig().getInitParameter("encoding");
            conn_str = getServletConfig().getInitParameter("conn_str");
            if (encoding == null)
            {
                encoding = "GBK";
            }

            // Initialize the logging service
            String file = getInitParameter("log4j-init-file");
            // A relative default; it is resolved against the web root on the next line.
            if (file == null)
            {
                file = "WEB-INF/conf/log4j.lcf";
            }
            PropertyConfigurator.configure(webInfPath + file);

            // Initialize the action configs
            initActionConfigs();

            // Initialize database
            updateDB();

            // Must run before any request, because service calls Preference.checkDog on each one.
            Preference.init(webInfPath + "WEB-INF");
            Preference.startDogTimer();

            PermsUtil.initPerms(webInfPath );

            //初始化hbos定制文件
            File custSrc = new File(webInfPath + "/hbos_customer");
            // The target is created first so loadFile can write into it; mkdir creates only the
            // last path level.
            File target = new File(webInfPath + "/hbos");
            if(!target.exists()){
                target.mkdir();
            }
            // Copying overwrites files with the same relative path in the target and leaves other
            // target files untouched.
            if(custSrc.exists()) {   //如果hbos_customer目录存在
                loadFile(custSrc, "hbos_customer", "hbos");
            }
            //初始化菜单定制文件
            File custMenu = new File(webInfPath + "/WEB-INF/viewhigh/menu_customer");
            // This copy runs after initActionConfigs has already read the menu directory, so
            // copied menu files only affect what is read later.
            File targetMenu = new File(webInfPath + "/WEB-INF/viewhigh/menu");
            if(!targetMenu.exists()){
                targetMenu.mkdir();
            }
            if(custMenu.exists()) {   //如果menu_customer目录存在
                loadFile(custMenu, "menu_customer", "menu");
            }
            //初始化预算菜单定制文件
            File custCbcsMenu = new File(webInfPath + "/WEB-INF/viewhigh/cbcsmenu_customer");
            File targetCbcsMenu = new File(webInfPath + "/WEB-INF/viewhigh/cbcsmenu");
            if(!targetCbcsMenu.exists()){
                targetCbcsMenu.mkdir();
            }
            if(custCbcsMenu.exists()) {   //如果cbcsmenu_customer目录存在
                loadFile(custCbcsMenu, "cbcsmenu_customer", "cbcsmenu");
            }
            //初始化预算系统相关定制文件
            File custVhCbcs = new File(webInfPath + "/vh/cbcs_customer");
            File targetVhCbcs = new File(webInfPath + "/vh/cbcs");
            if(!targetVhCbcs.exists()){
                targetVhCbcs.mkdir();
            }
            if(custVhCbcs.exists()) {   //如果cbcs_customer目录存在
                loadFile(custVhCbcs, "cbcs_customer", "cbcs");
            }
        }
        catch (Exception ex)
        {
            // Log an exception and rethrow it
            log.error("系统未设置成功", ex);
            // init declares no checked exceptions, so SysException is unchecked and makes servlet
            // startup fail.
            throw new SysException("系统未设置成功", ex);
        }
    }

    /**.
     * 根据request中servletpath的不同调用不同的Action。如果系统有配置特殊的Action，
     * 将由这个特殊的Action处理请求；如果系统没有配置特殊的Action，将由BaseAction去处理请求
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // Runs before any dispatch; if it throws, the request ends in the XML error reply from
            // the catch block.
            Preference.checkDog(request);
            ABCServiceController abc = abcService;
            // On the first request, the controller bean is looked up and cached, and the static
            // SQL-definition store is also primed.
            if (abc == null) {
                abc = (ABCServiceController) WebApplicationContextUtils.getWebApplicationContext(
                        getServletContext()).getBean("abcService");
                abcService = abc;
                getSqlDefineStore(getServletContext());
            }//bean只初始化一次
            if (ActionServlet._sqlDefineStore != null) {
                // While the store reports it is initializing, clients get an XML error and nothing
                // is dispatched; otherwise refresh runs on every request.
                if (ActionServlet._sqlDefineStore.isInitializing()) {
                    output("<?xml version='1.0' encoding='GBK'?><root><error>系统正在初始化,请稍后尝试!</error></root>", response);
                    return;
                } else {
                    ActionServlet._sqlDefineStore.refresh();
                }
            }

            // Entry 0 is "0" when isCheck=false and "1" otherwise; entry 1 is the action name.
            String[] actionName = getActionName(request);
            // Names found in global.xml skip both the session check and the permission check.
            Object action = processGlobalCreate(actionName[1]);
            if (action == null) {
                HttpSession session = request.getSession();
                Boolean isAdmin = (Boolean) session.getAttribute("isAdmin");
                // A session without the isAdmin attribute is reported as a timeout, through the
                // catch block as XML.
                if (isAdmin == null) {
                    throw new SysException(Preference.TIMEOUT_ERROR);
                }
                // Admins skip PermChecker; other users are checked with both entries of
                // actionName.
                if (!isAdmin.booleanValue()) PermChecker.check(request, actionName);
                action = processActionCreate(actionName[1]);
            }
            // Any object that is neither a ServiceOperate nor an Action fails the cast below, and
            // the catch reports that as an XML error.
            if (action instanceof ServiceOperate) {
                TableCtnAction.proxyServiceOperate(abc, request, response, (ServiceOperate) action);
            } else {
                // 向当前request绑定response和ServletContext，供定制Action使用
                request.setAttribute("__response", response);
                request.setAttribute("__servletContext", getServletContext());
                String xmlReturn = ((Action) action).execute(request);
                // 处理客户端、服务端转化以及XSL文件路径尾缀
                String scValue = (String) request.getAttribute("serverConvert");
                String xpValue = (String) request.getAttribute("xslPath");
                // Conversion happens only when serverConvert trims to "true" in any case and
                // xslPath is set. For example, " TRUE " with xslPath set produces HTML; if either
                // is missing, the XML goes to proxyActionOutput.
                if ((scValue != null) && (xpValue != null)
                        && (scValue.trim().equalsIgnoreCase("true"))) {
                    XMLConvert xmlConvert = XMLConvert.getInstance();
                    String htmlReturn = xmlConvert.convert(xmlReturn, xpValue);
                    output(htmlReturn, response);
                } else {
                    TableCtnAction.proxyActionOutput(request, response, xmlReturn);
                }
            }

        } catch (Exception ex) {
            // Log an exception and report it to the client
            log.error("Service error:", ex);
            // The message is escaped so that, for example, "a<b" becomes "a&lt;b" inside the error
            // element; a null message is concatenated as the text "null".
            output("<?xml version='1.0' encoding='GBK'?><root><error>" + escapeXml(ex.getMessage())
                    + "</error></root>", response);

        }
    }
    /**
     * Replaces the five XML-reserved characters with entities, keeping the length hint of the
     * input, and returns null for null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**.
     * 服务器关闭时，把部分成员置为NULL，供GC回收
     */
    public void destroy()
    {
        // Clears instance fields and the static webInfPath shared by getWebInfPath.
        if (log.isDebugEnabled())
        {
            log.debug("finalizing");
        }
        // Clear the variables
        webInfPath = null;
        encoding = null;
        permConfigs = null;
        actions = null;
    }
    /**.
     * 扫描指定路径的xml文件中perm元素，并把这些和ElementName与ClassName相对应的信息放入变量permConfigs，
     * global.xml中的放入globalConfigs
     */
    private void initActionConfigs()
    {
        initActionConfigs(webInfPath, permConfigs, globalConfigs);
    }

    /**
     * pathPrefix must end with a separator, as webInfPath does. Files are parsed in list order,
     * and later files overwrite earlier entries with the same name.
     */
    static void initActionConfigs(String pathPrefix, Map permConfigs, Map globalConfigs)
    {
        // Open and parse the xml file[config]
        ArrayList files = FileUtils.getAllFiles(pathPrefix + "WEB-INF/viewhigh/menu", ".xml");
        // global.xml is appended last; the loop relies on this position to send the final file's
        // perms to globalConfigs.
        files.add(new File(pathPrefix + "WEB-INF/viewhigh/global.xml"));
        int length = files.size();
        String name="";
        // One parser is reused for every file, so getDocument below returns the tree of the file
        // just parsed.
        DOMParser parser = new DOMParser();
        Document doc = null;
        Node node = null;
        for (int i = 0; i < length; i++)
        {
            name = ((File) files.get(i)).getAbsolutePath();
            try
            {
                parser.parse(name);
            }
            catch (SAXException e)
            {
                log.error("XML文件[" + name + "]格式错误", e);
                // A bad file is logged and skipped; if global.xml fails, globalConfigs stays
                // empty.
                continue;
            }
            catch (IOException e)
            {
                log.error("读取XML文件[" + name + "]异常", e);
                continue;
            }
            doc = parser.getDocument();
            // 应用自定义menu.xml
            CustomMenu.injectMenu(doc, false, "", "");
            // Load all 'perm' elements from the XML configuration
            NodeList nodes = doc.getElementsByTagName("perm");
            for (int j = 0; j < nodes.getLength(); j++)
            {
                node = nodes.item(j);
                NamedNodeMap startAttr = node.getAttributes();
                String actionName = null;
                String actionType = null;
                for (int k = 0; k < startAttr.getLength(); k++)
                {
                    Node attr = startAttr.item(k);
                    if (attr.getNodeName().trim().equals("name"))
                    {
                        actionName = attr.getNodeValue();
                    }
                    else if (attr.getNodeName().trim().equals("type"))
                    {
                        actionType = attr.getNodeValue();
                    }
                }
                // A perm element without a usable type attribute maps to BaseAction.
                if (actionType == null || actionType.trim().length() == 0)
                {
                    actionType = "com.welvitix.base.mvc.control.BaseAction";
                }

                // For example, with three menu files, length is 4 and only i == 3 (global.xml)
                // fills globalConfigs.
                if (i == (length - 1))
                {
                    // A perm without a name attribute is stored under the null key, which HashMap
                    // accepts.
                    globalConfigs.put(actionName, actionType);
                }
                else
                {
                    permConfigs.put(actionName, actionType);
                }
            }
        }
        // Load all custom ref element of sysDynamicMenu
        try {
            // Rows from the procedure are added after the XML, with column 0 as the name and
            // column 1 as the class, so they override XML entries with the same name. A failure is
            // logged and the XML entries are kept.
            String[][] dyActions = SQLFetcher.execute(
                    "exec sysDynamicMenu_actions ? ", new String[] { "0" });
            if(dyActions != null){
                for(int i=0; i<dyActions.length; i++){
                    permConfigs.put(dyActions[i][0], dyActions[i][1]);
                }
            }
        } catch (Exception e) {
            log.error("初始化动态菜单Action错误", e);
        }
    }

    /**.
     * 取得servletPath中的actionName，其值即在permConfigs中的Key
     * 
     * @param request
     *            HttpServletRequest
     * @return String[]
     */
    private String[] getActionName(HttpServletRequest request)
    {
        String result[] = { "1", "" };
        // Only the exact value "false", after trimming and case-sensitive, turns the check flag
        // off.
        if(request.getParameter("isCheck") != null && request.getParameter("isCheck").trim().equals("false")){
            result[0] = "0";
        }

        String actionName = request.getServletPath();
        int slash = actionName.lastIndexOf("/");
        int period = actionName.lastIndexOf(".viewhigh");
        // For "/app/user.viewhigh", slash is 4 and period is 9, giving "user". For
        // "/a.viewhigh/x", period lies before the last slash, so the request is rejected.
        if (period >= 0 && period > slash)
        {
            actionName = actionName.substring(slash + 1, period);
            result[1] = actionName;
            return result;
        }
        else
        {
            throw new SysException("非法请求：" + actionName);
        }
    }

    /**.
     * 实例化permConfigs中配置的类，未配置时使用BaseAction，实例会被缓存.
     */
    private Object processActionCreate(String actionName)
    {
        // Unlisted names fall back to BaseAction, so every well-formed path gets an action.
        String className = (String) permConfigs.get(actionName);
        if (className == null)
        {
            className = "com.welvitix.base.mvc.control.BaseAction";
        }
        Object instance = null;
        // Create a new instance of the component class
        synchronized (actions)
        {
            // Check if instance has already been created
            instance = actions.get(className);
            if (instance != null)
            {
                log.debug("Returning existing Action[" + className
                        + "] instance");
                return (instance);
            }

            log.debug("Creating new Action[" + className + "] instance");

            try
            {
                // The class needs an accessible no-argument constructor; the original cause is
                // only logged, not chained.
                Class clazz = Class.forName(className);
                instance = clazz.newInstance();
            }
            catch (Exception e)
            {
                // Log an exception and rethrow it
                log.error("actionCreate", e);
                throw new SysException("创建类[" + className + "]实例失败");
            }
            // Record this new instance and return it
            actions.put(className, instance);
            return (instance);
        }
    }

    /**
     * 实例化全局指定的类，如果不存在则返回null
     *
     * @param actionName
     */
    private Object processGlobalCreate(String actionName) {
        // Returning null tells service to go on to the session and permission checks.
        String className = (String) globalConfigs.get(actionName);
        if (className == null) {
            return null;
        }
        Object instance = null;
        // Shares the same instance cache as processActionCreate, keyed by class name.
        synchronized (actions) {
            // Check if instance has already been created
            instance = actions.get(className);
            if (instance != null) {
                log.debug("Returning existing Action[" + className
                        + "] instance");
                return (instance);
            }

            log.debug("Creating new Action[" + className + "] instance");

            try {
                Class clazz = Class.forName(className);
                instance = clazz.newInstance();
            } catch (Exception e) {
                // Log an exception and rethrow it
                log.error("actionCreate", e);
                throw new SysException("创建类[" + className + "]实例失败");
            }
            // Record this new instance and return it
            actions.put(className, instance);
            return (instance);
        }
    }
    /**.
     * 把String s的内容输出到浏览器的响应端，s为"self_output"时不输出
     * 
     * @param s
     *            String
     * @param response
     *            HttpServletResponse
     * @throws IOException
     */
    void output(String s, HttpServletResponse response) throws IOException
    {
        // The "self_output" sentinel marks an action that has already written the response itself.
        if (s.equalsIgnoreCase("self_output"))
        {
            return;
        }
        // Any occurrence of "html", including inside XML text, selects text/html.
        if (s.indexOf("html") != -1)
        {
            response.setContentType("text/html; charset=GBK");
        }
        else
        {
            response.setContentType("text/xml; charset=GBK");
        }
        PrintWriter out = response.getWriter();
        out.println(s);
        // Closing the writer completes the response, so nothing more can be written after output
        // returns.
        out.close();
    }

    /**
     * 执行初始化参数db-init-dir所指目录下的sql文件
     */
    protected void updateDB()
    {
        // Without db-init-dir nothing runs; the directory is resolved relative to the web root.
        String dir = getInitParameter("db-init-dir");
        String del = getInitParameter("db-init-dir-del");
        if (dir == null || dir.length() < 1)
        {
            return;
        }

        boolean autoDelete;

        // Deletion is on when the parameter is absent or "true", and off for any other value.
        if (del == null || del.equals("true"))
        {
            autoDelete = true;
        }
        else
        {
            autoDelete = false;
        }

        dir = ActionServlet.webInfPath + dir;
        // One connection and one statement serve every script in the tree, and the connection is
        // returned to the pool afterwards.
        Connection conn = ConnectionPool.get();
        Statement state = null;
        try
        {
            state = conn.createStatement();
        }
        catch (SQLException e)
        {
            System.out.println(e.toString());
        }
        updateDBExecDir(conn, state, dir, autoDelete);
        try
        {
            state.close();
        }
        catch (Exception e1)
        {
            log.error(e1.toString());
        }
        ConnectionPool.release(conn);
    }

    /**
     * 读取sql文件内容并执行
     * 
     * @param conn
     * @param state
     * @param file
     */
    private void updateDBExecFile(Connection conn, Statement state, File file)
    {
        // Executes the whole file as a single statement, with "\n\r" placed before each line.
        // Commit is called after each file whether or not it failed.
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        StringBuffer sqlBuf = null;
        System.out.println("Execute DB SQL : " + file.getName());
        try
        {
            fileReader = new FileReader(file);
            sqlBuf = new StringBuffer();
            bufReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufReader.readLine()) != null)
            {
                sqlBuf.append('\n').append('\r');
                sqlBuf.append(line);
            }
            fileReader.close();
            bufReader.close();

            // An empty file produces an empty buffer and is not executed.
            if (sqlBuf.toString().length() > 0)
            {
                state.execute(sqlBuf.toString());
            }
            bufReader.close();
            fileReader.close();
        }
        catch (Exception e)
        {
            // A failed script is logged and rolled back, and the remaining files still run.
            log.error("执行SQL文件[" + file.getAbsolutePath() + "]失败", e);
            try
            {
                conn.rollback();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
        }
        try
        {
            conn.commit();
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * 递归执行目录下的sql文件；autoDelete==true时删除其中的文件及目录
     * 
     * @param conn
     * @param state
     * @param dir
     * @param autoDelete
     */
    private void updateDBExecDir(Connection conn, Statement state, String dir, boolean autoDelete)
    {
        // Walks the tree depth-first. When autoDelete is set, every file is deleted after
        // processing, including files that are not SQL, and then the directory itself.
        File f = new File(dir);
        if (f.exists() && f.isDirectory())
        {
            if (f.listFiles().length != 0)
            {
                File[] delFile = f.listFiles();
                for (int j = 0, i = f.listFiles().length; j < i; j++)
                {
                    if (delFile[j].isDirectory())
                    {
                        updateDBExecDir(conn, state, delFile[j].getAbsolutePath(), autoDelete);
                    }
                    else
                    {
                        String fileName = delFile[j].getName();
                        // The extension match ignores case, and the name must be longer than four
                        // characters, so a file named just ".sql" is skipped.
                        if (fileName.length() > 4
                                && fileName.substring(fileName.length() - 4).equalsIgnoreCase(".sql"))
                        {
                            updateDBExecFile(conn, state, delFile[j]);
                        }
                        if (autoDelete)
                        {
                            delFile[j].delete();
                        }
                    }
                }
            }
            if (autoDelete)
            {
                // File.delete removes a directory only if it is empty, so a directory that keeps
                // any undeleted entry remains.
                f.delete();
            }
        }
    }


    /**
     * 初始化加载定制文件
     * @param dir  定制文件路径
     * @param srcName  路径中被替换的源目录名
     * @param targetName  替换后的目标目录名
     */
    public static void loadFile(File dir, String srcName, String targetName) {
        // Skips hidden entries and maps each path by replacing every occurrence of srcName. For
        // example, ".../viewhigh/menu_customer/a.xml" becomes ".../viewhigh/menu/a.xml".
        if(dir.exists()) {
            for (File f : dir.listFiles()) {
                if (!f.isHidden()) {
                    if (f.isDirectory()) {
                        String targetPath = f.getAbsolutePath().replace(srcName, targetName);
                        File targetFile = new File(targetPath);
                        if (!targetFile.exists()) {
                            // The target directory is created before recursing so the copies of
                            // its children have a parent.
                            targetFile.mkdir();
                        }
                        loadFile(f,  srcName, targetName);
                    } else {
                        String targetPath = f.getAbsolutePath().replace(srcName, targetName);
                        File destFile = new File(targetPath);
                        try{
                            // A copy failure is logged for that file only, and the walk continues.
                            copyFileUsingFileChannels(f, destFile);
                        } catch (IOException e){
                            log.error("初始化加载客开文件异常，原因：",e);
                        }
                    }
                }
            }
        }
    }


    /**
     * FileOutputStream creates or truncates the destination, and both channels are closed in
     * finally even if the transfer throws.
     */
    private static void copyFileUsingFileChannels(File source, File dest)
            throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }
}
