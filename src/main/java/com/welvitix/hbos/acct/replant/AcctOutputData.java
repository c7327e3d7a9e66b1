/*
 * Exports accounting-set tables to per-table XML files plus copied .cll report files in a
 * temporary folder, then packs that folder into a dated zip in the download directory. Callers set
 * appPath and register company/set/year triples with addCopyPair before calling doAcctOutput.
 * doAcctOutput first calls getOutputTables, which builds one select per table filtered by the
 * registered triples and also stores the no-backup filter in wheresql. It then calls
 * backupAcctData, which writes the XML, the report copies and a property description file, and
 * zips the result. The status text or download link is left in execMsg.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.FileTools;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.log4j.Logger;

/**
 * <h1>Acct Data Output related methods</h1>
 * 导出账套数据库表,并生成zip文件。
 *
 */
public class AcctOutputData {
	private static Logger log = Logger.getLogger(AcctOutputData.class);
	private String execMsg = null;
	private String acctDataName = null;//输出后的账套数据文件名或路径
	private String separator = File.separator;
	private String cfgFilePath = "WEB-INF" + separator + "conf" + separator + AcctComm.ACCT_DATA_CFG_FILE_NAME;
	private String tmpZipDir = "tmp";
	private String cllDataPath = null;//cll报表文件路径
	private String bakDataInfo;
	private Connection conn = null;
	private String curDate;
	private String appPath = null;//当前项目路径
	private String dataType = null;
	private String selfCheckFields = "";
	private String selfCheckStr = "zchecktype";
	private String wheresql = "";
	/**
	 * CopyPair does not override equals or hashCode, so the set keeps one entry per addCopyPair
	 * call even when the values repeat.
	 */
	private Set<CopyPair> copySet = new HashSet<CopyPair>();
	class CopyPair{
		String comp_code;
		String copy_code;
		String acct_year;
		public CopyPair(String comp_code, String copy_code, String acct_year) {
			this.comp_code = comp_code;
			this.copy_code = copy_code;
			this.acct_year = acct_year;
		}
	}

	/**
	 * The date is fixed at construction, so the zip is named like acct_2020-05-01.zip for every
	 * run made by this instance.
	 */
	public AcctOutputData(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		curDate = sdf.format(cal.getTime());
		acctDataName = "acct_" + curDate + ".zip";
	}
	
	/**
	 * <h1>备份账套数据程序</h1>
	 * 把账套数据表按照表名.xml命名保存在下载目录的临时目录中，然后把临时目录的内容打包成zip文件保存在下载目录中
	 * @param tables 要备份的表名
	 * @param realPath 项目路径
	 */
	public boolean backupAcctData(HashMap<String,String> tables, String realPath){
		// The connection is kept in the shared field and released in finally. One
		// scroll-insensitive statement is reused for every query, and each result set is closed
		// before the next query runs.
		conn = ConnectionPool.get();
        Statement stmt = null;
        ResultSet rs = null;
        AcctDataProcess adp = new AcctDataProcess();
        try{
        	stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	
        	if(!delFiles(realPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.tmpZipDir)){
				this.execMsg = "删除临时文件内容失败!";
				return false;
			}
			String workPath = realPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.tmpZipDir + this.separator;
			
			File temp = new File(workPath);
			if(!temp.exists()){
				temp.mkdirs();
			}
        	
        	Iterator<Map.Entry<String, String>> iter = tables.entrySet().iterator();
        	String key = "", val = "";
        	Map.Entry<String, String> entry;
    		while(iter.hasNext()){
    			entry = iter.next();
    			key = entry.getKey().toString().toLowerCase();
    			val = entry.getValue() + "";
    			
    			// Each map value is run as a query, and its rows are written to <lower-cased table
    			// name>.xml in the work folder.
    			rs = stmt.executeQuery(val);
				log.debug("----正在备份表:" + key + ",请稍后...");
    			adp.buildXml(key, rs, workPath + key + ".xml");
    			rs.close();
    		}
    		// copyCll builds its target from appPath, not realPath. It lands in the same tmp
    		// folder only because doAcctOutput passes appPath as realPath.
    		copyCll();

			// wheresql is the no-backup filter set by getOutputTables. Matching acct_%_temp tables
			// are added after the XML loop, so they appear only in the description file and get no
			// XML.
			rs = stmt.executeQuery("select name From sysobjects b where b.type='u' and b.name<>'acct_bank_check_temp' and b.name like 'acct_%_temp' " + wheresql);
			while(rs.next()){
				String tabName = rs.getString(1);
				tables.put(tabName, "select * from " + tabName + " where 1=1 ");
			}

			bakDataInfo = "";
			for (CopyPair copyPair : copySet) {
				// Each triple appends a segment that starts with ";". For example, one pair (001,
				// 01, 2020) gives ";单位:001,账套:01,年度:2020".
				bakDataInfo += ";单位:" + copyPair.comp_code + ",账套:" + copyPair.copy_code + ",年度:" + copyPair.acct_year;
			}
			// Encoding to bytes and decoding back with the same charset replaces any characters
			// that charset cannot encode.
			bakDataInfo = new String(bakDataInfo.getBytes(AcctComm.ACCT_DATA_CHARSET), AcctComm.ACCT_DATA_CHARSET);

    		/*保存与输出数据有关的元数据到临时目录下的描述文件*/
			tables.put(AcctComm.ACCT_DATA_DATA_DESC, bakDataInfo);
			AcctComm.savePropFile(workPath + AcctComm.ACCT_DATA_DESC_FILE_NAME, tables);

			/*把临时目录的内容打包到下载目录中的zip文件*/
			File file = new File(realPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.acctDataName);
			// The old archive is removed first, so entries from an earlier run under the same name
			// are not carried into the new zip.
			if(file.exists()){
				file.delete();
			}
			
			ZipFile zip = new ZipFile(realPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.acctDataName);
			ZipParameters para = new ZipParameters();
			// COMP_STORE writes the entries without compression.
			para.setCompressionMethod(Zip4jConstants.COMP_STORE);
			para.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			
			file = new File(realPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.tmpZipDir);
			String[] list = file.list();
			// Only the top-level entries of tmp are iterated. Subfolders are added whole through
			// addFolder.
			for(String strTemp : list){
				File file1 = new File(file, strTemp);
				if(file1.isDirectory()){
					zip.addFolder(file1, para);
				}else if(file1.isFile()){
					zip.addFile(file1, para);
				}
			}
			// On success execMsg holds a relative download link rather than a message.
			this.execMsg = "../downloadFile/" + this.acctDataName;
			log.debug("----data output result: " + this.getExecMsg());
			rs.close();
			stmt.close();
        }catch(IOException ex){
        	this.execMsg = "备份文件打包失败!";
        	log.error(this.execMsg,ex);
        	return false;
        }catch (Exception ex) {
			// Any non-IO exception is logged and the method returns false, leaving
			// execMsg at whatever it held before.
			log.error("", ex);
			return false;
		}finally{
			ConnectionPool.release(conn);
		}
		return true;
	}

	/**
	 * 拷贝cll报表文件
	 */
	private void copyCll(){
		for (CopyPair copyPair : copySet) {
			String compCode = copyPair.comp_code;
			String copyCode = copyPair.copy_code;
			String acctYear = copyPair.acct_year;
			cllDataPath = getCllDataPath(compCode, copyCode, acctYear);
			log.debug("拷贝cll报表文件   begin...  " + cllDataPath);
			/*拷贝cll数据*/
			File cllDir = new File(cllDataPath);
			if(cllDir.exists()){
				File[] cllFiles = cllDir.listFiles();
				// Only files ending in .cll are copied. Each keeps its name up to the first dot,
				// and the triple is appended, so balance.cll for (001, 01, 2020) becomes
				// balance-001-01-2020.cll.
				for(int i = 0; i<cllFiles.length; i++){
					if(cllFiles[i].getAbsolutePath().toLowerCase().endsWith(".cll")){
						String destName = cllFiles[i].getName().substring(0,cllFiles[i].getName().indexOf("."));
						destName = destName + "-" + compCode + "-" + copyCode + "-" + acctYear + ".cll";
						destName = appPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.tmpZipDir + this.separator + destName;
						FileTools.copyFile(cllFiles[i].getAbsolutePath(), destName);
					}
				}
			}
		}
		log.debug("拷贝cll报表文件   end");
	}
	
	/**清空目录内容（目录不存在时先创建）*/
	public static boolean delFiles(String dir){
		boolean delFlag = true;
        try {
            File file = new File(dir);
            if (!file.exists()) {
            	file.mkdirs();
            }
            File[] files = file.listFiles();
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    delFiles(files[i].getAbsolutePath());
                }
                files[i].delete();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            delFlag = false;
        }
		return delFlag;
	}

	/**
	 * 判断指定的文件或目录是否存在
	 * @param dataUrl 待测文件路径
	 */
	public boolean isExists(String dataUrl){
		File file = new File(dataUrl);
		if(!file.exists()){
			return false;
		}
		return true;
	}
	
	public String getExecMsg(){
		return this.execMsg;
	}
	
	public void closeObj(ResultSet rs, Statement stmt){
		try{
			rs.close();
			stmt.close();
		}catch(Exception ex){
			log.error("", ex);
		}
	}
	
	/**
	 * <h1>获取要生成的表名集合</h1>
	 * @return 返回表名的Map集合，其中key为表名，value为select sql
	 */
	public HashMap<String, String> getOutputTables(){
		log.debug("---- 获取备份表集合  begin  ----");
		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> cfgTables = AcctComm.loadPropFile(appPath + this.cfgFilePath);//配置内容，含不备份的表名
		String sql = "";
		
		// A missing key yields null, and null plus "" gives the string "null". Both that case and
		// a literal "null" value produce an empty filter. Otherwise "a,b" becomes " and b.name not
		// in ('a','b') ".
		wheresql = cfgTables.get(AcctComm.ACCT_DATA_NOBAK_KEY_FLAG) + "";
		if(!wheresql.trim().toLowerCase().equals("null")){
			wheresql = " and b.name not in ('" + wheresql.replace(",", "','") + "') ";
		}else{
			wheresql = "";
		}
		cfgTables.remove(AcctComm.ACCT_DATA_NOBAK_KEY_FLAG);

		conn = ConnectionPool.get();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			/*Extract all tables' name from data schema*/

			sql = "select distinct t3.name, t3.id, max(t3.comp_code) comp_code, max(t3.copy_code) copy_code\n" +
					"from (\n" +
					"       select distinct t1.name,\n" +
					"                       t1.id,\n" +
					"                       case t2.name when 'comp_code' then 1 else 0 end comp_code,\n" +
					"                       case t2.name when 'copy_code' then 1 else 0 end copy_code\n" +
					"       from (select distinct b.name, b.id\n" +
					"             from sysindexes a,\n" +
					"                  sysobjects b\n" +
					"             where a.id = b.id\n" +
					"               and b.type = 'u'\n" +
					wheresql + " \n" +
					"             union\n" +
					"             select distinct b.name, b.id\n" +
					"             from sysindexes a,\n" +
					"                  sysobjects b\n" +
					"             where a.id = b.id\n" +
					"               and b.type = 'u'\n" +
					"               and b.name = 'sys_copy'\n" +
					"            ) t1\n" +
					"              left join syscolumns t2 on t1.id = t2.id) t3\n" +
					"group by t3.name, t3.id\n" +
					"order by t3.name";

			log.debug("----获得导出表集合，请稍后...  ");
			rs = stmt.executeQuery(sql);
			String curSql = "";
			String curTblName = "";
			while (rs.next()) {
				curTblName = rs.getString("name");
				boolean comp_code = rs.getInt("comp_code") == 1;
				boolean copy_code = rs.getInt("copy_code") == 1;
				String critition = "";
				// When the table has both columns, each triple allows rows with its company and
				// set, or with its company and a null set. Rows with both columns null are always
				// kept. With no triples, only that null clause remains.
				if (comp_code && copy_code) {

					for (CopyPair copyPair : copySet) {
						critition += " (" + curTblName + ".comp_code= '" + sqlLiteral(copyPair.comp_code) + "' and " + curTblName + ".copy_code= '" + sqlLiteral(copyPair.copy_code) + "') or ";
						critition += " (" + curTblName + ".comp_code= '" + sqlLiteral(copyPair.comp_code) + "' and " + curTblName + ".copy_code is null) or ";
					}
					critition += " (" + curTblName + ".comp_code is null and " + curTblName + ".copy_code is null)";
				}else if(comp_code){
					for (CopyPair copyPair : copySet) {
						critition += " (" + curTblName + ".comp_code= '" + sqlLiteral(copyPair.comp_code) + "') or ";
					}
					critition += " (" + curTblName + ".comp_code  is null)";
				}
				// Tables with neither column, and any table whose name contains "old", are
				// exported in full without a where clause.
				if (critition == "" || curTblName.contains("old")) {
					curSql = " select * from " + curTblName;
				} else {
					curSql = " select * from " + curTblName + " where " + critition;
				}
				result.put(curTblName, curSql);
			}
			rs.close();
			stmt.close();
			log.debug("---- 获取备份表集合  end  ----");
		}catch(Exception ex){
			log.error("", ex);
			// On failure the tables gathered so far are returned. doAcctOutput treats only an
			// empty map as failure.
			return result;
		}finally{
			ConnectionPool.release(conn);
		}
		return result;
	}

	
	/**
	 * 账套数据导出入口
	 * @return 执行结果("success"/"fail")
	 */
	public String doAcctOutput(){
		log.debug("---- 数据备份入口 begin  ----");
		String success = "success", fail = "fail";
		/*如果已经存在账套数据文件，则直接已先删除*/
		if(isExists(appPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.acctDataName)){
			File f = new File(appPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR + this.acctDataName);
			f.delete();
		}
		
		HashMap<String, String> tables = getOutputTables();//获取要备份表的SQL集合
		if(tables.size()<1){
			this.execMsg = "获取财务数据表名失败!";
			return fail;
		}

		if(!backupAcctData(tables, appPath)){
			return fail;
		}
		log.debug("---- 数据备份入口 end  ----");
		return success;
	}

	public String getAcctDataName() {
		return acctDataName;
	}

	public void setAcctDataName(String acctDataName) {
		this.acctDataName = acctDataName;
	}
	
	public String getDownloadDir(){
		return appPath + AcctComm.ACCT_DATA_DOWNLOAD_DIR;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	/**
	 * The method also stores the path in the cllDataPath field. The result looks like appPath +
	 * Data/<comp>/acct/<copy>/<year>/ReportData.
	 */
	public String getCllDataPath(String compCode, String copyCode, String acctYear) {
		cllDataPath = appPath + "Data" + this.separator + compCode + this.separator + "acct" + this.separator
				+ copyCode + this.separator + acctYear + this.separator + "ReportData";
		if(!this.separator.equals("/")){
			// Only when the separator is not "/" is "/" replaced by doubled backslashes.
			cllDataPath = cllDataPath.replace("/", "\\\\"); 
		}
		return cllDataPath;
	}

	public void setCllDataPath(String cllDataPath) {
		this.cllDataPath = cllDataPath;
	}

	public void addCopyPair(String compCode, String copyCode, String acctYear) {
		this.copySet.add(new CopyPair(compCode, copyCode, acctYear));
	}

	private static String sqlLiteral(String value) {
		// Single quotes are doubled so that each value stays inside its quoted literal. A null
		// value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}
}
