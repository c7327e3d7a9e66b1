/*
 * Loads named SQL definitions from XML files in fixed directories and saves each one via the
 * sysAutoSaveSqlDefineToDb procedure. Later it serves them by name from sys_sql_define through an
 * LRU cache. Each of the three setters calls initRun, and a load runs only once the JdbcTemplate,
 * file source and ABCService are all set, whatever the injection order. run passes this object to
 * ABCService.handleJob as both job and parameter. doWork gives it to the relational DAO, and
 * executeProcedures runs loadSql, where per-directory visitors call parseSqlFile and
 * parseSqlElement. Only files newer than the table's MAX(lmt) are parsed.
 */
package com.welvitix.base.sql;

import com.welvitix.core.config.VHFileSource;
import com.welvitix.core.config.VHFileSourceException;
import com.welvitix.core.config.VHFileSourceVisitor;
import com.welvitix.core.dao.BatchRelationalParameter;
import com.welvitix.core.dao.BatchRelationalParameterContext;
import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.impl.proc.AbstractProcProcessor;
import com.welvitix.core.utils.ExceptionUtil;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.ServiceJob;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jcs.utils.struct.LRUMap;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadSqlDefineTask implements SqlDefineStore, BatchRelationalParameter, ServiceJob{

    /**
     * One visitor per directory; each carries the batch context and the modification cutoff for
     * that pass.
     */
    class SqlFileSourceVisitor implements VHFileSourceVisitor {
        LoadSqlDefineTask _processor;

        long _maxModified;

        String _dir;

        String _ext;

        BatchRelationalParameterContext _context;

        public SqlFileSourceVisitor(BatchRelationalParameterContext context, LoadSqlDefineTask processor,
                                    long maxModified, String dir, String ext) {
            this._processor = processor;
            this._maxModified = maxModified;
            this._dir = dir;
            this._ext = ext;
            this._context = context;
        }

        public String getBaseDir() {
            return _dir;
        }

        public String getFileExt() {
            return _ext;
        }

        public void accept(File file) throws VHFileSourceException {
            // A cutoff of 0 parses every file; otherwise only files modified after it are parsed.
            if (file.lastModified()> _maxModified || _maxModified==0) {
                _processor.parseSqlFile(_context, _dir, file);
            }
        }
    }

    /**
     * Cache of SqlDefineBean by name, 20 entries by default. setCahceSize replaces it with a new,
     * empty map.
     */
    private LRUMap _sqlMap = new LRUMap(20);

    private JdbcTemplate _jdbcTemplate=null;

    private VHFileSource _vhFileSource = null;
    private ABCService _abcServiceController = null;

    /**
     * Stays true until the first handleJob call in run returns normally.
     */
    private boolean _isInit=true;
    private long _sqlCount = 0;

    static Logger _loger = Logger.getLogger(LoadSqlDefineTask.class);

    static String PROC_NAME = "sysAutoSaveSqlDefineToDb";
    /**
     * Set from the file-source property; it decides whether refresh or reloadAll does any work.
     */
    static boolean _isCall = false;

    /**
     * Returns one row per data chunk in idx order, each with the definition's attributes.
     */
    static String GET_DEFINE_SQL ="SELECT s.attributes av,d.data dv FROM sys_sql_define s,sys_sql_define_data d WHERE s.name=? AND s.sid=d.sid ORDER BY d.idx ASC";

    public void setJdbcTemplate(JdbcTemplate jdbc){
        _jdbcTemplate = jdbc;
        this.initRun();
    }

    public void setVhFileSource(VHFileSource fileSource){
        this._vhFileSource = fileSource;
        try{
            // Any exception here, such as from reading properties, is ignored, and initRun is then
            // skipped for this call.
            String v = fileSource.getProperties().getProperty(AbstractProcProcessor.CONF_RECREATE_PROC_KEY);
            if ("call".equals(v)) _isCall=true;
            this.initRun();
        } catch (Exception ex){}
    }

    public void setAbcService(ABCService abc){
        this._abcServiceController = abc ;
        this.initRun();
    }

    /**
     * 业务逻辑缓存个数
     * @param size
     */
    public void setCahceSize(int size){
        this._sqlMap = new LRUMap(size);
    }


    @Override
    public boolean isInitializing(){
        return _isInit;
    }

    public void reloadAll(){
        // Does nothing while initializing or when _isCall is set. Otherwise it deletes all
        // definitions through the procedure with '-1' and then reloads.
        if (isInitializing() || _isCall || _isInit) return;
        _loger.info("Reload all sql begin !");
        _isInit = true;
        _jdbcTemplate.execute("execute sysAutoDelAllSqlDefineFromDb '-1'");
        run();
        _loger.info("Reload all sql end!");
    }

    @Override
    public void refresh() {
        // Runs only when _isCall is set, the opposite case to reloadAll.
        if (!_isCall) return ;

        run();
    }

    public void initRun(){
        if (this._jdbcTemplate!=null && this._vhFileSource!=null && this._abcServiceController!=null){
             run();
        }
    }

    public void run(){
        // The cache is cleared first so beans from before the reload are not served.
        _sqlMap.clear();
        long ct = System.currentTimeMillis();
        try {
            _sqlCount = 0;
            this._abcServiceController.handleJob(this, this);
            // An exception from handleJob is logged and not rethrown, leaving _isInit as it was.
            this._isInit = false;
            if (_sqlCount>0){
                long count = this._jdbcTemplate.queryForLong("SELECT COUNT(*) FROM sys_sql_define");
                System.out.println("Load business logic completed "+(System.currentTimeMillis()-ct)+"ms ,total "+count+".");
            }
        } catch (Exception e) {
            _loger.error(ExceptionUtil.stackTraceToString(e));
            e.printStackTrace();
        }
    }

    public void doWork(ABCService service, Object parameter) throws OperateException {
        service.getRelationalDao().execute((BatchRelationalParameter)parameter);
    }

    public void executeProcedures(BatchRelationalParameterContext context) {
        try {
            loadSql(context);
        } catch (VHFileSourceException e) {
            throw new OperateException(e.getLocalizedMessage(), e);
        }
    }

    public void loadSql(BatchRelationalParameterContext context) throws VHFileSourceException {
          //只加载数据库中最后更新时间之后修改过的业务逻辑文件
        long lm = this._jdbcTemplate.queryForLong("SELECT MAX(lmt) v FROM sys_sql_define ");
        String ld="0";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lm);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ld = "Search Sql XML After " + formatter.format(c.getTime());
        _loger.info(ld);
        loadSqlDefine(context, lm);
        loadCustSqlDefine(context, lm);
    }

    private void loadSqlDefine(BatchRelationalParameterContext context, long maxModified) throws VHFileSourceException {
        // Base directories are visited before the customer ones, with the same cutoff.
        String[] dirs={"dict","sql","cbcssql","cbcsdict"};
        for(int i=0; i<dirs.length; i++)
            _vhFileSource.iterate(new SqlFileSourceVisitor(context,this,maxModified,dirs[i],"xml"));
    }

    private void loadCustSqlDefine(BatchRelationalParameterContext context, long maxModified) throws VHFileSourceException{
        String[] dirs={"dict_customer","sql_customer","cbcssql_customer", "cbcsdict_customer"};
        for(int i=0; i<dirs.length; i++)
            _vhFileSource.iterate(new SqlFileSourceVisitor(context,this,maxModified,dirs[i],"xml"));
    }


    /**
     * Any failure is rethrown with the file path; executeProcedures turns it into an
     * OperateException.
     */
    private void parseSqlFile(BatchRelationalParameterContext context, String prefix,File file) throws VHFileSourceException {
        try{
            parseSqlFile2(context, prefix,file);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new VHFileSourceException("Error load business logic File: "+file.getAbsolutePath(), ex);
        }
    }

    private void parseSqlFile2(BatchRelationalParameterContext context, String prefix, File file) throws Exception{
        // Example: "C:\x\viewhigh\sql_customer\a.xml" gives "\sql_customer\a.xml", then
        // "\sql\a.xml" after the first "_customer" is removed, then "/sql/a.xml".
        String fn = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("viewhigh")+("viewhigh").length());
        if (fn.indexOf("dict_customer")>0 || fn.indexOf("sql_customer")>0 || fn.indexOf("cbcssql_customer")>0 || fn.indexOf("cbcsdict_customer")>0)
                fn = fn.replaceFirst("_customer","");
        fn = fn.replaceAll("\\\\","/");
        System.out.println("parse business logic file: "+fn);
        DOMParser parser = new DOMParser();
        parser.parse(file.getAbsolutePath());
        Document doc = parser.getDocument();
        // "data" elements are sent before "sql" elements for each file.
        parseSqlElement(context,prefix, file, doc,"data",fn);
        parseSqlElement(context,prefix, file, doc,"sql",fn);
    }

    private void parseSqlElement(BatchRelationalParameterContext context, String prefix, File file, Document doc,String tagName, String fn) throws Exception{
        NodeList list = doc.getElementsByTagName(tagName);

        // The name is prefix + midName + id. With prefix "dict", a data element with id "x"
        // becomes "dictdatax", while a sql element in "sql" with id "q" becomes "sqlq".
        String midName = "data".equals(tagName)?tagName:"";
        for(int i=0; i<list.getLength(); i++) {
            String name=null;
            Element sqlElm = (Element)list.item(i);
            StringBuffer sb = new StringBuffer();
            NamedNodeMap atts = sqlElm.getAttributes();
            // desc is dropped and id becomes the name. Every other attribute is appended as
            // "key=value;", for example "type=1;cache=y;".
            for(int j=0; j<atts.getLength(); j++){
                org.w3c.dom.Node node = atts.item(j);
                if ("desc".equals(node.getNodeName())) continue;
                if("id".equals(node.getNodeName())) name =prefix+midName+node.getNodeValue();
                else{
                    sb.append(node.getNodeName().trim());
                    sb.append("=");
                    sb.append(node.getNodeValue());
                    sb.append(";");
                }
            }
            org.w3c.dom.Node node = sqlElm.getFirstChild();
            // The element's first child must be a CDATA section, so any text before it, even
            // whitespace, rejects the whole file.
            if (name==null || name.length()==0 || node.getNodeType()!=org.w3c.dom.Node.CDATA_SECTION_NODE) {
                throw new Exception("文件: " +file.getAbsolutePath()+" 格式不正确!");
            }
            String sql =node.getNodeValue();

            // Removes the first "_customer" so a customer definition gets the same name as its
            // base one, e.g. "sql_customerq" becomes "sqlq".
            if (name.indexOf("dict_customer")>=0 || name.indexOf("sql_customer")>=0 || name.indexOf("cbcssql_customer")>0 || name.indexOf("cbcsdict_customer")>0)
                name = name.replaceFirst("_customer","");

            // Arguments, in order: two fixed leading values, then name, file path, attribute
            // string, file modification time and the SQL body.
            RelationalParameter parameter = new RelationalParameter(PROC_NAME,null,new String[]{"-1","0",name,fn,sb.toString(),""+file.lastModified(),sql});

            context.execute(parameter);
            System.out.println(""+_sqlCount+"."+name);
            if (_sqlCount%30==0){
            }
            _sqlCount++;
        }
    }

    @Override
    public SqlDefineBean getSqlByName(String name){
        SqlDefineBean sdb = (SqlDefineBean)this._sqlMap.get(name);
        if (sdb!=null) return sdb;
        List list = this._jdbcTemplate.queryForList(GET_DEFINE_SQL,new Object[]{name},new int[]{java.sql.Types.VARCHAR});
        if (list.size()==0) return null;
        String attr = null;
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<list.size(); i++){
            Map item = (Map)list.get(i);
            if (i==0) attr = (String)item.get("av");
            sb.append((String)item.get("dv"));
        }
        Map att = new HashMap();
        if(attr!=null && attr.length()>0) {
            String[] attVs = attr.split(";");
            for(int i=0; i<attVs.length; i++){
                if (attVs[i].length()==0) continue;
                String[] attVss = attVs[i].split("=");
                if(attVss.length==2) att.put(attVss[0],attVss[1]);
            }
        }
        sdb = new SqlDefineBean(name, sb.toString(), att);
        this._sqlMap.put(name, sdb);
        return sdb;
    }

}
