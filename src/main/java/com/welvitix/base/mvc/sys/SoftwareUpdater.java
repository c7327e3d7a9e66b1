/*
 * Applies an XML upgrade script in which each child of the root is a version element, and runs
 * those whose no attribute fits the installed version or that are marked force_update. setFilename
 * parses the script, takes fromPath from the script's directory and reads the installed version
 * through SoftwareUpdaterDao. setToPath sets the copy destination, and both setters must run
 * before updateSoft. Each version's files, sqls and actions children copy files from fromPath to
 * toPath, run SQL files on a pooled connection, or instantiate UpdateAction classes. After each
 * applied version a version row is written, and the first applied version that fails ends the run.
 */
package com.welvitix.base.mvc.sys;

import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.base.sql.ConnectionPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 功能：用于根据指定的升级脚本更新文档。升级脚本内容验证分析
 * 
 */
public class SoftwareUpdater {
	private String filename ;
	/**
	 * Directory of the upgrade script with forward slashes and a trailing slash, or the empty
	 * string when the script name has no slash; every source file and SQL path is resolved against
	 * it.
	 */
	private String fromPath ;
	/**
	 * Copy destination, normalized by setToPath to forward slashes and always ending in "/".
	 */
	private String toPath ;
	private String message ;
	/**
	 * Last version read from or applied to the database; null means the version table had no row.
	 */
	private String curVersion;
	/**
	 * Parsed upgrade script; it stays null when createDocument cannot read the file, so updateSoft
	 * needs a readable script.
	 */
	private Document doc =null;
	
	private static final String XML_NODE_NO = "no";
	private static final String XML_NODE_FILES = "files";
	private static final String XML_NODE_SQLS = "sqls";
	private static final String XML_NODE_ACTIONS = "actions";
	
	private SoftwareUpdaterDao updateDao ;
	private static Logger log = Logger.getLogger(SoftwareUpdater.class);

	public SoftwareUpdater(){
		
	}
	/**
	 * 功能：设置升级脚本文件路径
	 * @param filename 升级脚本文件
	 * 
	 */
	public void setFilename(String filename){
		this.filename = filename;
		setFromPath(filename);
		// The document is parsed here, before the DAO opens its connection, so a parse failure is
		// only printed and setFilename still completes.
		createDocument(filename);
		log.info("fromPath:"+fromPath);
		updateDao = new SoftwareUpdaterDao();
		// Opens a database connection through the DAO and caches the installed version; the result
		// is null if the version table is empty, and then only forced versions are applied.
		curVersion = updateDao.getCurVersion();
	}
	/**
	 * 功能：设置升级文档复制的目标路径
	 * @param toPath 升级文档复制的目标路径
	 * 
	 */
	public void setToPath(String toPath){
		// Example: "E:\work" becomes "E:/work", and the check below makes it "E:/work/", so
		// relative target paths can simply be appended.
		this.toPath = tranPathSeparator(toPath);
		if(!this.toPath.endsWith("/"))
		{
			this.toPath +="/";
		}
		log.info("toPath:"+toPath);
	}
	/**
	 * 功能：设置升级文档复制的来自该路径下的文档
	 * @param filename 升级脚本文件
	 * 
	 */
	private void setFromPath(String filename){
		String strFileName = tranPathSeparator(filename);
		int endIndex = strFileName.lastIndexOf("/")+1;
		fromPath = strFileName.substring(0,endIndex) ;
	}
	/**
	 * 功能：转换路径分隔符
	 * @param filename 路径
	 * 
	 */
	private String tranPathSeparator(String filename){
		// The regex "\\\\" matches one backslash, so every Windows separator becomes "/".
		return filename.replaceAll("\\\\", "/");
	}
	/**
	 * 功能：读取升级脚本文件，读成一个xml格式的对象
	 * @param filename 升级脚本文件
	 * 
	 */
	private void createDocument(String filename){
		SAXReader saxReader = new SAXReader();
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the given file's own content.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = saxReader.read(new FileInputStream(new File(filename)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 功能：开始更新整合的升级脚本，如果前一个升级版本的升级没有成功，后面的升级将不在继续
	 * @return true 升级成功<br/>
	 * 		   false 升级失败<br/>
	 */
	public boolean updateSoft(){
		Element updateNode = doc.getRootElement();
		List<Element> versionElements = updateNode.elements();
		String readerVersion="";
		boolean success = false;
		for(int i=0;i<versionElements.size();i++){
			Element varsionNode = versionElements.get(i);
			// The no attribute is read directly, so every child of the root must carry it.
			readerVersion = varsionNode.attribute("no").getValue();
			boolean applied = true;
			// A version in sequence is applied; otherwise it runs only when force_update is "true"
			// in any letter case.
			if(isUpdateVersion(readerVersion)){
				success = update(varsionNode);
			}
			else if(varsionNode.attribute("force_update")!=null
					&&"true".equalsIgnoreCase(varsionNode.attribute("force_update").getValue())){
				success = update(varsionNode);
			}
			else{
				applied = false;
			}
			// A skipped version leaves success as it was after the previous element, and only a
			// real failure ends the loop.
			if(applied && !success)
				return success;
		}
		
		// Returns the result of the last applied version, or false when no version was applied at
		// all.
		return success;
	}
	/**
	 * 功能：更新某一版本的升级脚本
	 * @param varsionNode 升级元素<br/>
	 * 		  即每一个<version no="2.0.0.001" force_update="true"></version>
	 * @return true 更新成功<br/>
	 * 		   false更新失败<br/>
	 */
	private boolean update(Element varsionNode){
		Attribute attrubute = varsionNode.attribute(XML_NODE_NO);
		Attribute target_attrubute = varsionNode.attribute("target_no");
		String readVersion = attrubute.getValue();
		log.info("升级版本号："+readVersion+ " 当前版本号："+curVersion);
		boolean success = true;
		List<Element> updateFileElements = varsionNode.elements();
		for(int i=0;i<updateFileElements.size();i++){
			Element ele = updateFileElements.get(i);
			// doUpdate is called before the && so every child runs even after an earlier one
			// failed, while success remembers any failure.
			success = doUpdate(ele) && success;
		}
		// The stored row uses target_no when present, otherwise no, and it is written whether or
		// not the children succeeded.
		updateDao.setCurVersion((target_attrubute!=null? target_attrubute.getValue(): readVersion));
		// curVersion takes the no value, not target_no, so later isUpdateVersion checks compare
		// against the script's own numbering.
		curVersion = readVersion ;
		return success;
	}
	/**
	 * 功能：执行文件更新，执行SQL脚本。<br/>
	 * @param ele 升级元素<br/>
	 * 			 即每一个<sqls></sqls>或者<files></files>或者<actions></actions>
	 * @return true 更新成功<br/>
	 * 		   false更新失败<br/>
	 */
	private boolean doUpdate(Element ele){
		boolean success = true;
		String nodeName = ele.getName();
		if(nodeName.equals(XML_NODE_FILES)){
			success = updateFiles(ele);
		}
		else if(nodeName.equals(XML_NODE_SQLS)){
			success = updateSqls(ele);
		}
		else if(nodeName.equals(XML_NODE_ACTIONS)){
			success = updateActions(ele);
		}
		// Children whose names are not files, sqls or actions are ignored and count as success.
		return success;
	}
	/**
	 * 功能：执行java更新
	 * @param ele 升级元素<br/>
	 * 			 即每一个<actions></actions>
	 * @return true 更新成功<br/>
	 * 		   false更新失败<br/>
	 */
	private boolean updateActions(Element ele){
		boolean success = true;
		String actionName;
		List<Element> elementList = ele.elements();
		for(int i=0;i<elementList.size();i++){
			Element fileNode = elementList.get(i);
			actionName = fileNode.getText().trim();
			
			try{
				// Each child's trimmed text must be a fully qualified class name that has a public
				// no-argument constructor and implements UpdateAction.
				Class<?> aClass = Class.forName(actionName);
				Object o = aClass.newInstance();
				UpdateAction updateAction = (UpdateAction) o;
				updateAction.action();
			}
			catch(Exception e){
				e.printStackTrace();
				setMessage(e.getMessage());
				// The first action that cannot be loaded, created, cast or run stops the remaining
				// actions and leaves its exception message in message.
				return false;
			}
		}
		return success;
	}
	/**
	 * 功能：批量执行SQL脚本进行更新
	 * @param ele 升级元素<br/>
	 * 			 即每一个<sqls></sqls>
	 * @return true 更新成功<br/>
	 * 		   false更新失败<br/>
	 */
	private boolean updateSqls(Element ele){
		boolean success = true;
		String sqlFile ;
		List<Element> elementList = ele.elements();
		// One pooled connection and one ScriptRunner serve all SQL files of this element and are
		// released at the end even after a failure, because the loop only breaks.
		Connection conn = ConnectionPool.get();
		ScriptRunner scriptRunner = new ScriptRunner(conn);
		// Statements are split on lines that consist solely of "go", the batch separator used by
		// SQL Server scripts.
		scriptRunner.setDelimiter("go");
		scriptRunner.setFullLineDelimiter(true);
		for(int i=0;i<elementList.size() ; i++){
			Element sqlNode = elementList.get(i);
			sqlFile = sqlNode.getText();
			// SQL file names are relative to the script directory, e.g. fromPath "upd/" and
			// "db\a.sql" give "upd/db/a.sql".
			String fromSqlFile = fromPath+tranPathSeparator(sqlFile);
			try {
				String cmdScript = getCmdScript(fromSqlFile);
				log.info("执行脚本文件："+fromSqlFile);
				log.info(cmdScript);
				// Files are read as UTF-8; the first file that throws ends the loop, so later
				// files in this element are not run.
				scriptRunner.runScript(new BufferedReader(new InputStreamReader(new FileInputStream(fromSqlFile),"UTF-8")));
				log.info("已执行脚本："+cmdScript);
			}
			catch (Exception e1) {
				log.info("执行脚本异常："+fromSqlFile);
				setMessage("执行脚本异常，请检查升级脚本文件是否正确！");
				success = false ;
				break;
			}
		}
		ConnectionPool.release(conn);
		return success;
	}
	/**
	 * 功能：获取从文件中载入脚本的命令，当前总是返回空串。
	 * @param fromSqlFile 脚本文件的完整路径
	 * @return 空串
	 */
	private String getCmdScript(String fromSqlFile){
		// Because this returns "", the log lines around runScript carry only the file name.
		return "";
	}
	/**
	 * 功能：按文件拷贝文件到指定目录
	 * @param ele 升级元素<br/>
	 * 			 即每一个<files></files>
	 * @return true 更新成功<br/>
	 * 		   false更新失败<br/>
	 */
	private boolean updateFiles(Element ele){
		try{
			List<Element> elementList = ele.elements();
			for(int i=0;i<elementList.size();i++){
				Element fileNode = elementList.get(i);
				// Each file is first copied to its own relative path under toPath, then
				// additionally copied once per row when a target pattern exists.
				copyfile(fileNode);
				Attribute target = fileNode.attribute("target");

				if(target!=null){
					String pathPattern = target.getValue();
					List<String> queryColumns = new ArrayList<String>(5);
					// The target pattern must contain at least one of these three placeholders;
					// otherwise partSql is empty, the substring call throws and the catch returns
					// false.
					if(pathPattern.contains("${comp_code}")){
						queryColumns.add("comp_code");
					}
					if(pathPattern.contains("${copy_code}")){
						queryColumns.add("copy_code");
					}
					if(pathPattern.contains("${acct_year}")){
						queryColumns.add("acct_year");
					}
					String partSql = "";
					for(String column:queryColumns){
						if("comp_code".equals(column)){
							partSql +="sc.comp_code,";
						}
						if("copy_code".equals(column)){
							partSql +="s.copy_code,";
						}
						if("acct_year".equals(column)){
							partSql +="ay.acct_year,";
						}
					}
					// For a pattern with ${comp_code} and ${acct_year}, partSql is
					// "sc.comp_code,ay.acct_year," and the trailing comma is cut, giving one row
					// per distinct company and year.
					ResultSet resultSet =updateDao.executeSqlReturnResultSet("select "+partSql.substring(0, partSql.length()-1)+"\n" +
							"from sys_company sc\n" +
							"left join sys_copy s on sc.comp_code = s.comp_code\n" +
							"left join acct_year ay on s.comp_code = ay.comp_code and s.copy_code = ay.copy_code\n" +
							"group by  "+partSql.substring(0, partSql.length()-1));
					// Rows are copied into Truple objects before any file is copied, so the loop
					// below no longer reads the ResultSet.
					List<Truple> resultList = new LinkedList<Truple>();
					while(resultSet.next()){
						Truple truple = new Truple();
						for(String column:queryColumns){
							if("comp_code".equals(column)){
								truple.setComp_code(resultSet.getString(column));
							}
							if("copy_code".equals(column)){
								truple.setCopy_code(resultSet.getString(column));
							}
							if("acct_year".equals(column)){
								truple.setAcct_year(resultSet.getString(column));
							}
						}
						resultList.add(truple);
					}
					
					for(Truple truple:resultList){
						String destinition = pathPattern;
						String originPath = fileNode.getText().trim();
						
						destinition = destinition.replace("${comp_code}", truple.getComp_code());
						destinition = destinition.replace("${copy_code}", truple.getCopy_code());
						destinition = destinition.replace("${acct_year}", truple.getAcct_year());
						// ${file_name} is the text after the last backslash of the raw entry, e.g.
						// "ROOT\x\a.jsp" gives "a.jsp"; with forward slashes the whole entry is
						// used.
						destinition = destinition.replace("${file_name}", originPath.substring(originPath.lastIndexOf("\\")+1));
						copyfile(originPath,destinition);
					}
				}
			}
			return true;
		}catch(Exception e){
			// Any exception, including the checkInside rejection or a failed query, ends every
			// remaining file of this element and returns false.
			log.info("拷贝文件错误!");
			setMessage("拷贝文件时出错，请检查文件目录是否存在！");
		}
		return false;
	}
	
	/**
	 * 功能：按文件拷贝文件到指定目录<br/>
	 *      路径中含ROOT时，目标路径去掉前5个字符
	 * @param fileNode 需要拷贝的文件
	 * 
	 */
	private void copyfile(Element fileNode){
		String file = tranPathSeparator(fileNode.getText().trim());
		String fromFile = fromPath+file;
		if(file.contains("ROOT"))
		{
			// Any path containing "ROOT" loses its first five characters, e.g.
			// "ROOT/WEB-INF/a.jsp" becomes "WEB-INF/a.jsp", which assumes the marker starts the
			// path.
			file = file.substring(5,file.length());
		}
		String toFile = this.toPath+file;
		// Both checks run before mkdirs and the copy, so a path escaping its base directory throws
		// before anything is written.
		checkInside(fromPath, tranPathSeparator(fileNode.getText().trim()));
		checkInside(this.toPath, file);
		int desindex = toFile.lastIndexOf("/")+1;
		// Parent directory of the destination, created with mkdirs because FileTools.copyFile is
		// given only the file path.
		String toPath = toFile.substring(0, desindex);

		File fileDst = new File( toPath );
		fileDst.mkdirs();

		FileTools.copyFile(fromFile,toFile);
		log.info( "已拷贝文件："+  fromFile+" 到："+toFile);
	}
	
	/**
	 * 功能：按文件拷贝文件到指定目录<br/>
	 *      目标路径中含ROOT时，去掉前5个字符
	 * @param fromDire 需要拷贝的文件（相对升级脚本所在目录）
	 * @param toDire 目标文件（相对目标路径）
	 * 
	 */
	private void copyfile(String fromDire,String toDire){

		// fromDire is appended as given, without separator conversion.
		String fromFile = fromPath+fromDire;
		if(toDire.contains("ROOT"))
		{
			// Same five-character ROOT strip as the element overload, applied to the already
			// expanded target path.
			toDire = toDire.substring(5,toDire.length());
		}
		String toFile = this.toPath+toDire;
		checkInside(fromPath, fromDire);
		checkInside(this.toPath, toDire);
		int desindex = toFile.lastIndexOf("/")+1;
		String toPath = toFile.substring(0, desindex);

		File fileDst = new File( toPath );
		fileDst.mkdirs();

		FileTools.copyFile(fromFile,toFile);
		log.info( "已拷贝文件："+  fromFile+" 到："+toFile);
	}
	/**
	 * 功能：确认文件位于指定目录之内
	 * @param base 目录
	 * @param file 相对该目录的文件
	 * 
	 */
	private static void checkInside(String base, String file){
		try {
			// An empty base is resolved as the working directory, matching how base+file resolves
			// a relative file.
			String basePath = new File(base.length()==0 ? "." : base).getCanonicalPath();
			String filePath = new File(base+file).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// The separator is added so that "/upd" does not accept "/update/x"; e.g. base "/upd/"
			// with "../x" canonicalizes to "/x" and throws.
			if(!filePath.startsWith(prefix)){
				throw new IllegalArgumentException("文件路径超出目录范围："+file);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	/**
	 * 功能：判断升级脚本文件设置的版本号是不是比当前版本大1或与当前版本相等，即系统判断升级脚本是否需要升级
	 * @param readversion 升级脚本文件的版本号
	 * @return true 升级<br/>
	 * 		   false不必升级<br/>
	 */
	
	private boolean isUpdateVersion(String readversion){
		String curVerno = this.curVersion;
		//版本表为空时没有当前版本，只执行强制升级的版本
		if(curVerno == null){
			return false;
		}
		String r = readversion.lastIndexOf('.')>-1?readversion.substring(readversion.lastIndexOf('.')+1):readversion;
		String c = curVerno.lastIndexOf('.')>-1?curVerno.substring(curVerno.lastIndexOf('.')+1):curVerno;
		if(Long.valueOf(r)-Long.valueOf(c)==1 || Long.valueOf(r).longValue()==Long.valueOf(c).longValue()){
			return true;
		}
		else{
			return false;
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
		if(doc!=null){
			// Clears the parsed script tree when the updater is collected.
			doc.clearContent();
			doc=null;
		}
	}
	/**
	 * 功能：获取升级信息
	 * @return 升级信息<br/>
	 * 
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * 功能：设置升级信息
	 * @param message 升级信息<br/>
	 * 
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public static void main(String[] args) {
		testUpdate();
	}

	private static void testExecSqlFile(){
		String strCmd ="sqlplus USER/PASSWORD@127.0.0.1 @E:/work/viewhigh/workspace/HiadsUpdate/update/hiads/WEB-INF/db/201403update/201404/pro_update_table_struct.sql";
		try {
			Runtime.getRuntime().exec(strCmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the required call order: setFilename, then setToPath, then updateSoft.
	 */
	private static void testUpdate(){
		String filename = "E:\\work\\viewhigh\\workspace\\HiadsUpdate\\update\\update.xml";
		String toPath = "E:/work";
		SoftwareUpdater updater = new SoftwareUpdater();
		updater.setFilename(filename);
		updater.setToPath(toPath);
		boolean updateState = updater.updateSoft();
		if(updateState){
			System.out.println("升级成功!");
		}
		else{
			System.out.println("升级失败!");
		}
	}

	/**
	 * One result row of the target query; fields not selected keep "", so placeholders absent from
	 * the pattern need no value.
	 */
	class Truple{
		String comp_code="";
		String copy_code="";
		String acct_year="";
		
		public String getComp_code() {
			return comp_code;
		}
		public void setComp_code(String comp_code) {
			this.comp_code = comp_code;
		}
		public String getCopy_code() {
			return copy_code;
		}
		public void setCopy_code(String copy_code) {
			this.copy_code = copy_code;
		}
		public String getAcct_year() {
			return acct_year;
		}
		public void setAcct_year(String acct_year) {
			this.acct_year = acct_year;
		}
	}

}
