/*
 * Restores data from an uploaded zip into the SQL Server database behind the web application, for
 * the company, account set (copy) and year given in the request. doInput drives the run: it
 * unpacks the upload into a temporary directory, copies .cll templates into the account's report
 * folder, reads database settings, and then either restores account data or calls restoreAllData.
 * An account restore first makes a full backup, unless one already exists for the current day. In
 * one transaction it then deletes the account's rows in the order a stored procedure returns,
 * bulk-loads each table's .txt file in the reverse order and commits, and afterwards renames
 * zchecktype columns. Paths, codes and the open connection are instance fields filled by the
 * constructor, so each instance is built from one request before doInput is called.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.common.FileTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.log4j.Logger;

public class InputData {
	private static Logger log = Logger.getLogger(InputData.class); 
	/**
	 * Message for the caller, read through getExecMsg; set on most failures and after a finished
	 * insert, and null when nothing set it.
	 */
	private String execMsg=null;
	/**
	 * These three paths are relative to the web root until the constructor prefixes them with
	 * appPath.
	 */
	private String propPath="WEB-INF/conf/databak_cfg.properties";
	private String unZipDir="hbos/acct/acct/replant/uploadFile/tmp/";
	private String uploadDir="hbos/acct/acct/replant/uploadFile/";
	private String appPath=null;
	private String uploadFile=null;
	private String data_type=null;
	/**
	 * Folder under appPath that receives the pre-restore full backup, named all_ plus the
	 * yyyy-MM-dd date plus .zip.
	 */
	private String copyDir="db";//备份输出的目录
	private String msWinName="window";
	private String msdbName="microsoft sql server";
	private String osName;
	private String curDbProduct;
	private String hostip=null;
	private String dbname=null;
	private String username=null;
	private String password=null;
	private String comp_name=null;
	private String comp_code=null;
	private String copy_code=null;
	private String acct_year=null;	
	private Connection conn=null;
	/**
	 * Static, so all instances share it and each getDbInfo call replaces it.
	 */
	private static Properties cfgProps;
	/**
	 * Key in the uploaded .properties file whose value describes the exported account instead of
	 * naming a table.
	 */
	private String dataDesc="dataDesc";//导出数据的备注说明
	/**
	 * Decoded value of that key, which checkDataInfo parses as comma-separated label:value parts.
	 */
	private String bakDataInfo;
	private HttpServletRequest request=null;
	
	public InputData(HttpServletRequest request){
		this.request=request;
		// The relative paths are appended directly, so this real path is relied on to end with a
		// separator.
		appPath= request.getSession().getServletContext().getRealPath("/");
		unZipDir=appPath+unZipDir;
		uploadDir=appPath+uploadDir;
		propPath=appPath+propPath;
		// Where the separator is not a slash, slashes become backslashes; the four backslashes in
		// source give one backslash, because both Java literals and regex replacement strings
		// treat backslash as an escape.
		if (!File.separator.equals("/")){
			unZipDir=unZipDir.replaceAll("/", "\\\\");//windows下的路径
			uploadDir=uploadDir.replaceAll("/", "\\\\");
			propPath=propPath.replaceAll("/", "\\\\");
		}		
		
		// Concatenating with an empty string turns a missing attribute into the text null rather
		// than a null reference, so unZipFile would then look for a file with that name.
		uploadFile=request.getAttribute("uploadFile")+"";
		// comp_code, copy_code and acct_year select the account and feed the SQL conditions and
		// the checks below.
		data_type=request.getParameter("data_type");
		comp_code=request.getParameter("comp_code");
		copy_code=request.getParameter("copy_code");
		acct_year=request.getParameter("acct_year");
		osName=System.getProperty("os.name").toLowerCase();
	}
	
	/**
	 * Returns success or error, with details for the user left in execMsg. Each step needs the one
	 * before it: unpacking fills unZipDir, which copyCllFiles, getFiles and the bulk loads all
	 * read.
	 */
	public  String doInput(){
		String success="success";
	    String error="error";	  
	    log.debug("--------------in doinput method  begin");
	    // A failed unpack returns before any connection is taken.
	    if (!unZipFile()) return error;
	   //获取数据库连接信息
		try{
			conn=ConnectionPool.get();
			// The product name later decides in insertAcctData whether any bulk insert runs.
			curDbProduct=conn.getMetaData().getDatabaseProductName();
		}catch(Exception ex){
			execMsg="无法连接数据库，导入数据失败!";
	    	log.error(execMsg,ex);
	    	return error;
		}
    	
    	copyCllFiles();  //复制模板文件
		// Errors here are only logged; dbname then stays null and the run goes on.
		getDbInfo();//属性文件中配置的参数信息
		// At least one .txt data file must have been unpacked, otherwise the connection is
		// released and the run stops.
		List lst=getFiles(".txt");		
		if(lst==null||lst.size()<1){
			execMsg="无法取得数据库备份文件,数据库还原失败!";
			releaseConn(conn);
			return error;
		}
		
		//在执行数据导入之前要进行备份
		if (data_type.equals("acctData")){
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        Calendar cal = Calendar.getInstance();
	        String curDate=sdf.format(cal.getTime());
	        // The name holds only the day, so a second account restore on the same day finds the
	        // file and skips the backup.
	        String allDataName="all_"+curDate+".zip";

	        String bakFilePath=appPath+copyDir+File.separator+allDataName; 
	        String bakDir=appPath+copyDir;
	        File bakFile=new File(bakFilePath);
	        if(!bakFile.exists()){
			    //先检查备份目录是否存在
	            File tmpDir=new File(bakDir);
	            if(!tmpDir.exists()){
	            	tmpDir.mkdirs();
	            }			
		        // bakAllData receives the full target file path, not a directory.
		        bakAllData(appPath,bakFilePath);
	        }
	        
			//生成账套数据
			if (!restoreAcctData(conn)) 		return error;			
	    }else{
	    	//还原全部数据库
			releaseConn(conn);
			// The connection is released first because restoreAllData takes none.
			if (!restoreAllData()) 		return error;
	    }    
		log.debug("----data input result: "+getExecMsg());
		log.debug("--------------in doinput method  end");        
		return success;
	}
	
	/**
	 * 将数据输出文件zip包解压
	 * @return
	 */
	private boolean unZipFile(){
	    //先清空临时工作目录
	    File tmpWorkDir=new File(unZipDir);
	    // The directory is created first so listFiles returns an array rather than null.
	    if(!tmpWorkDir.exists()){
	    	tmpWorkDir.mkdirs();
	    }
	    // Only regular files are cleared; subdirectories and their contents stay in place.
	    File[] upFiles=tmpWorkDir.listFiles();
	    for(int i=0;i<upFiles.length;i++){
	        if(upFiles[i].isFile()) upFiles[i].delete();
	    }
	    
	    // uploadFile becomes an absolute path here; before this it holds the bare name from the
	    // request attribute.
	    uploadFile=uploadDir+uploadFile;
		ZipFile zipFile=null;
		try {
			zipFile=new ZipFile(uploadFile);
			zipFile.extractAll(unZipDir);
			return true;
		} catch (ZipException e) {
			// 解压缩失败
			e.printStackTrace();			
			// Only ZipException is caught; the stack trace goes to standard error, not the log,
			// and execMsg is left unchanged.
			return false;
		}		
	}
	
	/**
	 * 将模板文件(.cll)拷贝到相应的目录
	 */
	private void copyCllFiles(){
	    File tmpWorkDir=new File(unZipDir);
	    File[] upFiles=tmpWorkDir.listFiles();
	    for(int i=0;i<upFiles.length;i++){
	    	String srcPath=upFiles[i].getAbsolutePath();
	        String curName=upFiles[i].getName(); 
	        if(upFiles[i].isFile()&&curName.toLowerCase().endsWith(".cll")){
	        	// File names must look like template-comp-copy-year.cll. Example:
	        	// rep-C1-001-Y1.cll gives C1-001-Y1 between the first dash and the first dot,
	        	// which splits into C1, 001 and Y1, and the template name rep. Fewer than three
	        	// dash parts there makes the array index throw.
	        	String comp_code=curName.substring(curName.indexOf("-")+1,curName.indexOf("."));
	            String[]tmpStrings=comp_code.split("-");
	            // These locals shadow the request-based fields, so the target folder follows the
	            // file name, not the current account.
	            comp_code=tmpStrings[0];
	            String copy_code=tmpStrings[1];   
	            String acct_year=tmpStrings[2];
	            curName=curName.substring(0,curName.indexOf("-"));//取出真正的模板名称
	        	// Example target: appPath/Data/C1/acct/001/Y1/ReportData/rep.cll, created if
	        	// missing and then written by FileTools.copyFile.
	        	String destPath=appPath+"Data"+File.separator+comp_code+File.separator+"acct"+File.separator+
	        	copy_code+File.separator+acct_year+File.separator+"ReportData"+File.separator;
	        	File destDir=new File(destPath);
	        	if(!destDir.exists()){
	        		destDir.mkdirs();
	        	}
	        	destPath=destPath+curName+".cll";
	            FileTools.copyFile(srcPath, destPath);
	            log.debug("进行复制模板 srcfile: "+srcPath+"destfile: "+destPath);
	        }        	
	    }        
	}
	
	/**
	 * 将文本数据插入SQL Server 数据库表中<br>
	 * 插入数据库的过程:<br>
	 * 1. 通过MS SQL Server批量插入命令将数据导入<br>
	 * 2. 此功能只支持MS SQL Server系列的数据库<br>
	 * @param tables 存放表名与相应条件的对应数据
	 * @param tblOrder 存放数据库表的顺序,按倒序插入
	 * @param conn MS SQL Server数据库连接
	 * @param stmt Statement对象 
	 * @throws SQLException
	 */
	public void  insertAcctData(HashMap tables,List tblOrder,Connection conn,Statement  stmt)
	throws SQLException {
		log.debug("----------in insertAcctData method-----------begin   ");			
	    Runtime rt=Runtime.getRuntime();
	    Process p=null;
	    String command="";
	    try{
	    	// Loads run only when the product name, trimmed and lower-cased, equals microsoft sql
	    	// server; on any other product the loop is skipped and execMsg still reports success.
	    	if (this.curDbProduct.trim().toLowerCase().equals(this.msdbName)){
			    String sql="";
			    String curTbl="";
			    Object where="";
			    // Walks the delete order backwards, so with order A, B, C the loads run C, B, A.
			    // Tables absent from the properties map are skipped; the where value is used for
			    // nothing else here.
			    for(int i = tblOrder.size()-1;i >= 0; i--){
			        curTbl=tblOrder.get(i)+"";
			        where=tables.get(curTbl);
			        if (where==null) continue;
			        // sys_copy is not loaded directly: the staging table sys_copy_bak is truncated
			        // and bulk-loaded, then the sys_copy rows matching the current comp_code and
			        // copy_code are updated from it, all in one statement batch.
			        if (curTbl.toLowerCase().equals("sys_copy")){
                         sql=" truncate table sys_copy_bak  ";
                         // BULK INSERT reads the file on the database server, so unZipDir has to
                         // be a path that server can reach; widechar expects Unicode text and
                         // KEEPIDENTITY keeps the identity values from the file.
                         sql+="BULK INSERT " + this.dbname +".."+ curTbl+"_bak" +" FROM '"+this.unZipDir+
		            	curTbl+".txt'"+
		            	" WITH ("+
		            	"   DATAFILETYPE = 'widechar',"+
		            	"   KEEPIDENTITY "+
		            	") ";	
                         sql+="update sys_copy \n"+
                              "set copy_name=b.copy_name, \n"+
                              "co_code=b.co_code, \n"+
                              "copy_start_year=b.copy_start_year, \n"+
                              "copy_start_month=b.copy_start_month, \n"+
                              "start_year=b.start_year, \n"+
                              "start_month=b.start_month, \n"+
                              "cur_year=b.cur_year, \n"+
                              "cur_month=b.cur_month, \n"+
                              "end_day=b.end_day, \n"+
                              "copy_type=b.copy_type, \n"+
                              "is_analyse=b.is_analyse, \n"+
                              "is_check=b.is_check \n"+
			    		      "from sys_copy a,sys_copy_bak b \n"+
			    		      "where a.comp_code=b.comp_code and a.copy_code=b.copy_code \n"+
			    		      "\tand b.comp_code='"+escapeSql(comp_code)+"' and b.copy_code='"+escapeSql(copy_code)+"' \n ";
			        }else{
			        	// The target is written as dbname..table, the default schema of the
			        	// database named in the configuration.
			        	sql="BULK INSERT " + this.dbname +".."+ curTbl +" FROM '"+this.unZipDir+
		            	curTbl+".txt'"+				            	
		            	" WITH ("+
		            	"   DATAFILETYPE = 'widechar',"+
		            	"   KEEPIDENTITY "+
		            	") ";	
			        }	
			        log.debug("--insert info: "+sql);            
	                stmt.executeUpdate(sql);			        
			    }	    	
	    	}	    	
		}catch(SQLException sex){
			execMsg="数据插入数据库时失败!";
			throw sex;
		}			
		execMsg="数据导入成功!";
		log.debug("----------in insertAcctData method-----------end   ");
	}
	
	public boolean restoreAllData(){
		return true;
	}
	
	/**
	 * 获得解压目录下相应后缀名的文件
	 */
	public List getFiles(String suffix){
		// Matches on the trimmed, lower-cased file name, so .TXT also counts, but the suffix
		// argument must itself be lower case. The order follows listFiles, which guarantees none.
		List lst=new ArrayList();
		File filesDir= new File(unZipDir);
		File[] bakFiles=filesDir.listFiles();
		for(int i=0;i<bakFiles.length;i++){
			if(bakFiles[i].isFile()&&bakFiles[i].getName().trim().toLowerCase().endsWith(suffix)){ 
				lst.add(bakFiles[i]);
			}
		}
		return lst;
	}
	
	public void  getDbInfo(){
		try {
			// Values go both into the static cfgProps and into instance fields; of these fields
			// only dbname is read elsewhere in this class.
			FileInputStream fin=new FileInputStream(propPath);
			InputStream in=new BufferedInputStream(fin);
		    cfgProps=new Properties();
			cfgProps.load(in);
			this.hostip=cfgProps.getProperty("hostip");			
			this.dbname=cfgProps.getProperty("dbname");
			this.username=cfgProps.getProperty("username");
			this.password=cfgProps.getProperty("password");
		}catch(FileNotFoundException ex){
			execMsg="配置文件"+propPath+" 未找到!";
			log.error(execMsg,ex);
		}catch(Exception ex){
			execMsg="读取配置文件"+propPath+" 失败!";
			log.error(execMsg,ex);
		}		
	}
		
	/**
	 * Reads standard output fully before standard error, logging each line at debug level, and
	 * closes both at the end.
	 */
	public void printInfo(InputStream info,InputStream errinfo){
		try{
			BufferedInputStream in=new BufferedInputStream(info);
			BufferedInputStream err=new BufferedInputStream(errinfo);
			BufferedReader inBr=new BufferedReader(new InputStreamReader(in));
			BufferedReader errBr=new BufferedReader(new InputStreamReader(err));
			String lineStr;
			while ((lineStr = inBr.readLine())!=null)
				log.debug(lineStr);
			while ((lineStr = errBr.readLine())!=null)
				log.debug(lineStr);
			in.close();
			err.close();
			inBr.close();
			errBr.close();
		}catch(Exception ex){
			log.error("",ex);
		}			
	}
	
	/**
	 * 删除当前账套中相关表的数据
	 * @param tables 表名与删除条件的对应数据
	 * @param delTblOrder 删除表的顺序
	 * @param con
	 * @param stmt
	 * @throws SQLException
	 */
	public void delCurAcctData(HashMap tables,List delTblOrder,Connection con,Statement  stmt)
	throws SQLException {	
		log.debug("----------in delCurAcctData method-----------begin   ");
        String delSql="";
        String curTbl="";
        Object where="";
        int i=0;
	    try{
	    	// Deletes in the order getDelTbls returned and stops at the first failure; the
	    	// caller's rollback then undoes the earlier deletes.
	    	for(i=0;i<delTblOrder.size();i++){
	    		curTbl=delTblOrder.get(i)+"";
	    		where=tables.get(curTbl);
	    		if(where==null) continue;
	    		// sys_copy is never deleted here; insertAcctData updates it instead.
	    		if (curTbl.toLowerCase().equals("sys_copy")) continue;//账套表特殊处理		
	    		// Each stored condition must reduce to where 1=1 once the current account's
	    		// clauses are removed; any other condition aborts the whole restore.
	    		if (!isAcctCond(where+"")) throw new SQLException("删除条件无效："+curTbl);//只按当前账套删除
                // The condition text from the properties file is appended as it stands, with a
                // row-lock hint.
                delSql="delete from "+curTbl+" with(rowlock)  "+where;;	
	    		log.debug("--del info: "+delSql);
		        stmt.executeUpdate(delSql);
	    	}
		}catch(SQLException sex){
			execMsg="还原数据前，清除数据表失败，请重新导入!";
			throw sex;
		}	
		log.debug("----------in delCurAcctData method-----------end   ");
	}	
	
	/**
	释放数据库资源
	 */	
	public void releaseRes(Connection con,Statement stmt){
		try{
			if(stmt!=null)	stmt.close();
			if(con!=null)	con.close();			
		}catch(Exception ex){
			log.error("",ex);
		}
	}
	
    public void releaseConn(Connection con){
    	try{
    		if(con!=null)	con.close();
    	}catch(Exception ex){
    		log.error("",ex);
    	}	
    }
	    	
	/**
	 * Closes in reverse order of opening: result set, statement, connection.
	 */
	public void releaseRes(Connection con,Statement stmt,ResultSet rs){
    	try{
    		if(rs!=null) rs.close();
    		if(stmt!=null) stmt.close();
    		if(con!=null) con.close();
    	}catch(Exception ex){
    		log.error("",ex);
    	}
    	
    }
	/**
	在操作过程中进行回滚
	 */
	public void rollback(Connection con){
		try{
			// Failures are only logged, so callers go on as if the rollback had run.
			con.rollback();
		}catch(Exception ex){
			log.error("",ex);
		}
	}
	
	
	public boolean doDel(List lst, Statement stmt,int cnt){
		String sql="";
		// Each call is one pass: a table whose delete succeeds is removed, a failed one stays for
		// a later pass. After a removal the next name shifts into index i and waits for the next
		// pass.
		for(int i=0;i<lst.size();i++){
			if(lst.get(i).toString().toLowerCase().equals("sys_copy")){
				 // For sys_copy only its staging table sys_copy_bak is cleared.
				 sql="delete from "+lst.get(i)+"_bak;";
			}else{
				 sql="delete from "+lst.get(i)+";";
			}
			
			try{
				stmt.executeUpdate(sql);
				lst.remove(i);
			}catch(SQLException e){
				
			}
		}
		
		// The counter bounds the recursion; the pass that pushes it past 100 returns false without
		// retrying.
		if(++cnt>100) return false;
		if(lst.size()>0) doDel(lst,stmt,cnt); 
		return true;
	}
	
	public String getExecMsg(){
		return execMsg;
	}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote, so it's becomes it''s inside a quoted literal; null passes
		// through and prints as null when concatenated.
		return value==null?null:value.replace("'", "''");
	}
	
	/**
	 * 是否导出时生成的当前账套条件：where 1=1 及单位、账套、年度
	 */
	private boolean isAcctCond(String where){
		// Example: with comp_code C1, copy_code 001 and acct_year Y1, where 1=1 and comp_code='C1'
		// and copy_code='001' loses both clauses and equals where 1=1, so it passes. Any other
		// clause, another company, or different spacing or quoting leaves extra text and fails.
		return where.replace(" and comp_code='"+escapeSql(comp_code)+"'","").replace(" and copy_code='"+escapeSql(copy_code)+"'","")
			.replace(" and acct_year='"+escapeSql(acct_year)+"'","").trim().equals("where 1=1");
	}
	
	/**
	 * 输入账套数据，需要特殊处理的数据库表的专用还原功能方法
	 * @param srcTbl 导出数据的表名
	 * @param destTbl 对应数据库中的表名
	 * @return
	 */
	public boolean inputSpecialTable(String srcTbl,String destTbl){
		// Uses its own pooled connection, separate from the conn field, and closes it in finally.
		Connection conn=ConnectionPool.get();
		Statement stmt=null;
		ResultSet rs=null;
		if (conn==null){
			execMsg="无法连接数据库，"+destTbl+"表还原失败!";
			return false;
		}
		try{
			log.debug("----------inputSpecialTable()  begin-----");
            stmt=conn.createStatement();
            conn.setAutoCommit(false);
            // The query serves only for column metadata, which an empty source table still
            // provides.
            rs=stmt.executeQuery("select top 1 * from "+srcTbl);
            ResultSetMetaData rsmd=rs.getMetaData();
            List colNames=new ArrayList();
            for(int i = 1; i <= rsmd.getColumnCount(); i++){
            	colNames.add(rsmd.getColumnName(i));
            }
            String sql="";
            
    		sql="update "+destTbl+" set ";
    		for(int i=0;i<colNames.size();i++){
    			sql+=colNames.get(i)+"=t."+colNames.get(i)+",";
    		}
    		// Drops the trailing comma. Example: columns a and b give update D set a=t.a,b=t.b.
    		sql=sql.substring(0,sql.lastIndexOf(","));
    		sql+=" from sys_copy t0 ,"+srcTbl+" t";
    		// Source rows are joined to sys_copy on comp_code and copy_code.
    		sql+=" where t0.comp_code=t.comp_code and t0.copy_code=t.copy_code ";
    		log.debug(sql);
    		stmt.executeUpdate(sql);

    		//插入备份中新增的账套
    		sql="insert into sys_copy select * from sys_copy_bak where comp_code+copy_code not in (select comp_code+copy_code from sys_copy)";
    		log.debug(sql);
    		stmt.executeUpdate(sql);		
		
    		// Both statements commit together; any SQLException rolls both back and returns false.
    		conn.commit();
			log.debug("----------inputSpecialTable()  end-----");
		}catch(SQLException sex){
			try{
				conn.rollback();
			}catch(Exception exx){
				exx.printStackTrace();
			}
			execMsg="数据库错误,还原表"+destTbl+"失败!";
			log.error(execMsg,sex);
			return false;
		}finally{
			releaseRes(conn,stmt,rs);
		}
		
		return true;
	}
	
	/**按照账套导入
	 * @param conn
	 * @return
	 */
	public boolean restoreAcctData(Connection conn){  	      
		boolean result=true;
		Statement stmt=null;
		// Autocommit is turned off next, so the deletes and inserts commit or roll back as one
		// unit.
		try{
			//数据库连接开启事务
			conn.setAutoCommit(false);
			stmt=conn.createStatement();
			
	        HashMap tables=getTables();//获得所有要导入的数据库表
	        // The stored procedure gives the delete order; the insert order is its reverse.
	        List delTblOrder=getDelTbls(conn,stmt);//获得要删除的数据库表
	        
	        //检查数据的账套信息是否正确
	        if(!checkDataInfo(conn,stmt)) return false;
	        
	        // Reached only when checkDataInfo passes; a mismatch returns false before any row is
	        // deleted, and finally still closes statement and connection.
	        delCurAcctData(tables,delTblOrder,conn,stmt);//删除该账套中相关表的数据 
	        
	        insertAcctData(tables,delTblOrder,conn,stmt);//插入该账套中相关表的数据
	        // This commit makes the data final before the column renames, so a failure in
	        // alterTableStruct cannot undo the restore.
	        conn.commit();
	        
	        // alterTableStruct logs its own SQL errors, so it never makes this method return
	        // false.
	        alterTableStruct(conn,stmt);
	        conn.commit();
		}catch(Exception e){
			// Any exception, including a missing description that leaves bakDataInfo null for
			// checkDataInfo, rolls back and returns false.
			rollback(conn);
			result=false;
			log.error("",e);	
		}finally{
			releaseRes(conn,stmt);
		}
		
    	return result;
	}
	
	public HashMap getTables(){
		HashMap tables=new HashMap();
	    List lst=getFiles(".properties");
	    File file=null;
    	// Only the first .properties file found is read; with none, file stays null, opening it
    	// throws, and the catch leaves an empty map.
    	if (lst.size()>0){
    		file=(File)lst.get(0);
    	}
        try{
        	FileInputStream fin=new FileInputStream(file);
            InputStream in=new BufferedInputStream(fin);        	
            Properties props=new Properties();
            props.load(in);        
            Enumeration e=props.propertyNames();
            while(e.hasMoreElements()){
            	String curTblName=e.nextElement()+"";
            	String contentStr=props.getProperty(curTblName+"");
            	// Properties.load reads ISO-8859-1, so the description's bytes are taken back and
            	// decoded as GBK to recover the text.
            	if (curTblName.equals(this.dataDesc)){
            		bakDataInfo=new String(contentStr.getBytes("ISO8859-1"), "gbk");
            	}else{
                	// Each other key is a table name mapped to its delete condition.
                	tables.put(curTblName,contentStr);	
            	}            	
            }        	
        }catch(Exception e){
        	log.error("",e);
        }
        return tables;
	}
	
	public List getDelTbls(Connection conn,Statement stmt) throws SQLException{
		ResultSet rs=null;
		List delTblOrder=new ArrayList();
		// Called with three empty arguments; the tbname column of the result gives table names in
		// delete order.
		rs=stmt.executeQuery("exec sp_get_ForeignTablelist '','','' ");
		while(rs.next()){
			delTblOrder.add(rs.getString("tbname"));
		}
		rs.close();
		
		return delTblOrder;
	}
	
	/**
	 * 检查数据的账套信息
	 * @param conn
	 * @param stmt
	 */
	public boolean checkDataInfo(Connection conn,Statement stmt){
		ResultSet rs=null;
		try{
			// The company name is used only in the message; a failed lookup is logged and the
			// check goes on.
			rs=stmt.executeQuery("select comp_name from sys_company where comp_code='"+escapeSql(comp_code)+"'");
			if(rs.next()) comp_name=rs.getString("comp_name");
			rs.close();
		}catch(Exception ex){
			log.error("",ex);
		}
		
		String curInfo=comp_code+copy_code+acct_year;
		String bakInfo="";//要导入的数据的账套信息
        // Example: a description Name:C1,Copy:001,Year:Y1 joins the value after each colon into
        // C1001Y1, which must end comp_code+copy_code+acct_year, here also C1001Y1. A part without
        // a colon throws.
        String[] tmp1=bakDataInfo.split(",");
        for(int i=0;i<tmp1.length;i++){
        	bakInfo+=tmp1[i].split(":")[1];
        }
        String curDataInfo=comp_name+":"+comp_code+","+
        "账套:"+copy_code+","+
        "年度:"+acct_year;
        //导入账套和当前账套信息不一致不允许导入
        if(!curInfo.endsWith(bakInfo)){
        	// The check uses endsWith, so a description listing fewer leading parts can still
        	// match. The \\n in source puts a backslash and n into the message text, not a
        	// newline.
        	execMsg="导入账套为："+bakDataInfo+"\\n"+
        	"当前账套为："+curDataInfo+"\\n"+"请确认一致后再导入！";
        	return false;
        }		
		return true;
	}	
	
	/**
	 * 完整备份数据库
	 *
	 */
	public void bakAllData(String appPath,String copyDir){
		log.debug("----bakup alldata before restore a copy data begin   ----");
		// OutputData is built from the same request; backupAllData writes a file that is then
		// moved to the given path.
		OutputData bakObj=new OutputData(request);
		bakObj.backupAllData(appPath);
		String srcDir=bakObj.getDownloadDir();
		File bakFile=new File(srcDir+bakObj.getBakFileName());
		File copyFile=new File(copyDir);
		// Only an existing backup file is moved to the target path.
		if(bakFile.exists()) bakFile.renameTo(copyFile);	
		log.debug("----bakup alldata before restore a copy data end   ----");
	}
	
	/**
	 * 调整数据库表结构
	 */
	public void alterTableStruct(Connection conn,Statement stmt){
		try{
	        // Generic script: stops if the current account has more than one acct_self_type row,
	        // or acct_check_items has more than one column named like zchecktype. Otherwise that
	        // single column is renamed to zchecktype plus type_id in five tables, unless
	        // acct_check_items already has that name. Example: type_id 3 and column zchecktype1
	        // rename zchecktype1 to zchecktype3.
	        String sql=" declare @comp_code varchar(50) \n"+
	        	        " declare @copy_code varchar(50) \n"+
	        	        " declare @type_id varchar(50) \n"+
	        	        " declare @checkCnt int \n"+
	        	        " declare @sql varchar(2000) \n"+
	        	        " declare @srcField varchar(50) \n"+
	        	        " declare @destField varchar(50) \n"+
	    		        " set @comp_code='"+escapeSql(comp_code)+"' \n"+
	    		        " set @copy_code='"+escapeSql(copy_code)+"' \n"+
	    		        " select @checkCnt=count(type_id) from acct_self_type where comp_code=@comp_code and copy_code=@copy_code \n"+
	    		        " if @checkCnt>1 return \n"+
	    		        " select @type_id=type_id from acct_self_type where comp_code=@comp_code and copy_code=@copy_code \n"+
	        	        " set @destField='zchecktype'+@type_id \n"+
	    		        " select @checkCnt=count(a.id) from syscolumns a ,sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name like 'zchecktype%' \n"+
	    		        " if @checkCnt>1 return \n"+
	    		        " select @srcField=a.name from syscolumns a ,sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name like 'zchecktype%' \n"+
	    		        " set @sql='if not exists (select top 1 1 from syscolumns a ,sysobjects b where a.id=b.id and b.name=''acct_check_items'' and a." +
	    		        "name='''+@destField+''' ) \n"+
	    		        " \tbegin \n"+
	    		        " \tEXECUTE sp_rename N''dbo.acct_check_ledger."+
	    		        "'+@srcField+''', N'''+@destField+''', ''COLUMN'' \n"+
	    		        " \tEXECUTE sp_rename N''dbo.acct_check_items."+
	    		        "'+@srcField+''', N'''+@destField+''', ''COLUMN'' \n"+	    		
	    		        " \tEXECUTE sp_rename N''dbo.acct_check_items_temp."+
	    		        "'+@srcField+''', N'''+@destField+''', ''COLUMN'' \n"+	    		
	    		        " \tEXECUTE sp_rename N''dbo.acct_templet_items."+
	    		        "'+@srcField+''', N'''+@destField+''', ''COLUMN'' \n"+	    		
	    		        " \tEXECUTE sp_rename N''dbo.acct_templet_items_temp."+
	    		        "'+@srcField+''', N'''+@destField+''', ''COLUMN'' \n"+
	    		        "  end '\n"+
	    		        "  exec (@sql) \n";
			
			// For company codes y0534 and y0545 the generic script is replaced by fixed renames.
			if (comp_code.toLowerCase().equals("y0534")){
		        // zchecktype2 moves to zchecktype3 first, so renaming zchecktype1 to zchecktype2
		        // afterwards does not collide with an existing column.
		        sql=" if exists(select * from syscolumns a, sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name='zchecktype1') \n"+
		        	" begin \n"+
		        	" \tif not exists(select * from syscolumns a, sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name='zchecktype3' ) \n"+
		        	" \tbegin \n"+
				    "\t \tEXECUTE sp_rename N'dbo.acct_check_ledger.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
				    " \t\tEXECUTE sp_rename N'dbo.acct_check_items.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
				    " \t\tEXECUTE sp_rename N'dbo.acct_check_items_temp.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
				    " \t\tEXECUTE sp_rename N'dbo.acct_templet_items.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
				    " \t\tEXECUTE sp_rename N'dbo.acct_templet_items_temp.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
		        	" \tend \n"+
		        	"\tEXECUTE sp_rename N'dbo.acct_check_ledger.zchecktype1', N'zchecktype2', 'COLUMN' \n"+
		        	" \tEXECUTE sp_rename N'dbo.acct_check_items.zchecktype1', N'zchecktype2', 'COLUMN' \n"+
		        	" \tEXECUTE sp_rename N'dbo.acct_check_items_temp.zchecktype1', N'zchecktype2', 'COLUMN' \n"+
		        	" \tEXECUTE sp_rename N'dbo.acct_templet_items.zchecktype1', N'zchecktype2', 'COLUMN' \n"+
		        	" \tEXECUTE sp_rename N'dbo.acct_templet_items_temp.zchecktype1', N'zchecktype2', 'COLUMN' \n"+
		        	" end ";
			}else if (comp_code.toLowerCase().equals("y0545")){
		        // Only moves zchecktype2 to zchecktype3, and only while zchecktype3 is absent.
		        sql=" if exists(select * from syscolumns a, sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name='zchecktype2') \n"+
	        		" begin \n"+
	            	"\tif not exists(select * from syscolumns a, sysobjects b where a.id=b.id and b.name='acct_check_items' and a.name='zchecktype3') \n"+
	            	"\tbegin \n"+
					" \tEXECUTE sp_rename N'dbo.acct_check_ledger.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
					" \tEXECUTE sp_rename N'dbo.acct_check_items.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
					" \tEXECUTE sp_rename N'dbo.acct_check_items_temp.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
					" \tEXECUTE sp_rename N'dbo.acct_templet_items.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
					" \tEXECUTE sp_rename N'dbo.acct_templet_items_temp.zchecktype2', N'zchecktype3', 'COLUMN' \n"+
	            	"\tend \n"+
	        		" end ";
			}

			log.debug(sql);
			// SQL errors from the script are logged and not rethrown.
			stmt.execute(sql);
		}catch(SQLException sex){
			log.error("执行alterTableStruct()方法错误。",sex);
		}		
	}

}
