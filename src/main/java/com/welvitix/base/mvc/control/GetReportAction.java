/*
 * Receives an uploaded budget report package and loads it into the database and file areas.
 * execute clears the working folders, checks the request values, unzips the upload, decrypts it,
 * then reads index.xml. Each other XML file is loaded into a freshly created "_temp" table by
 * dataToDB. The doc and mod folders are then copied out, with delCll first removing the files that
 * the cllDel.xml SQL lists. After that the configured import SQL runs and indexToDB writes a log
 * row. The instance fields paraVt, para and tempVt are shared by execute and its helpers, and
 * every outcome returns the same GBK XML envelope with only msg filled.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.hbos.budg.report.ExpConfig;
import com.welvitix.hbos.budg.report.ExpSqlInfo;
import com.welvitix.hbos.budg.report.InceptConfig;
import com.welvitix.hbos.budg.util.DesUtil;
import com.welvitix.uploadreport.common.VhZipFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * 
 * 预置表更新
 * 
 */
public class GetReportAction extends Action {
	private static Logger LOG = Logger.getLogger(GetReportAction.class);

	/** 索引文件名称 */
	private static final String FILE_INDEX = "index.xml";
	/** 文档目录 */
	private static final String DOC_DIR = "doc";
	/** 单元格批注目录 */
	private static final String CELL_DIR = "mod";
	/** 临时数组 */
	private Vector tempVt = new Vector();
	/**
	 * Holds comp_code, copy_code, acct_year in that order; execute rebuilds it per call, delCll
	 * reads indexes 0 to 2 in this order, and the import SQL binds it as its parameters.
	 */
	private Vector paraVt = new Vector();
	/** 临时Buffer */
	private StringBuffer para = new StringBuffer();

	@Override
	public String execute(HttpServletRequest request) {

		// The derived paths below are appended with no separator after appRootPath (e.g.
		// appRootPath + "hbos/budg2"), so they rely on the web-inf path ending in one.
		String appRootPath = getAppRootPath();
		
		//=========================WEB-INFO=========================/
		String baseFilePath = appRootPath + "hbos/budg2";
		//=========================上传路径=========================/
		String zipFile = appRootPath+ "/upload/";
		//=========================解密目标文件夹=========================/
		String outputFilePath = baseFilePath + "/reportOut/";
		//=========================解压缩文件夹=========================/
		String zipFilePath = baseFilePath + "/zipFile/";
		//=========================变量=========================/
		Vector vt1 = new Vector();
		//=========================参数转化=========================/
		BaseVO value = new BaseVO(request);
		// Positions 0 to 7 are read below as year, unit code, version, database time, user, report
		// type, client file name and zip name, so callers must send at least eight values in that
		// order.
		String[] paras = value.getAllValues();
		//=========================数据库=========================/
		Connection conn = null;
		// Only the factory is made here; the entity features are set on it later, before
		// newDocumentBuilder, because a builder takes the factory's settings when it is created.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		//=========================删除之前的临时文件=========================/
		deleteFile(new File(zipFilePath));
		deleteFile(new File(outputFilePath));
		//=========================开始干活=========================/
		if (paras == null || paras.length == 0) {
			LOG.debug("参数传入错误");
			// replaceAll swaps the empty msg element for the message; its replacement text is a
			// regex replacement string, so a '$' or '\' in a message is read as a group reference
			// or escape.
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<msg/>", ("<msg>参数错误</msg>"));
		} else {
			for (int i = 0; i < paras.length; i++) {
				vt1.addElement(paras[i]);
			}
			if (vt1.isEmpty()) {
				LOG.debug("参数传入错误");
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>参数错误</msg>"));
			}
	//=========================第一步获取预算的信息=========================//
			File outFile = new File(outputFilePath);
			// The decrypt target must exist before DesUtil writes into it.
			if(!outFile.exists()){
				outFile.mkdirs();
			}
			
			String acct_year = (String) vt1.get(0);			//预算归属年度
			String comp_code = (String) vt1.get(1);			//预算归属单位编码
			String copy_code = (String) vt1.get(2);			//预算归属单位预算编制版本
			String db_time = (String) vt1.get(3);			//预算源于数据库的实际时间
			String user_id = (String) vt1.get(4);			//用户标识
			String report_type = (String) vt1.get(5);		//附文档用户批注
			String client_file_name = (String) vt1.get(6); 	//客户端的文件名称
			String zipName = (String) vt1.get(7); //.zip文件
			//paraVt集合
			paraVt.removeAllElements();
			paraVt.add(comp_code);
			paraVt.add(copy_code);
			paraVt.add(acct_year);
			// setResFile is a static call and must come before getExpSqls so the list comes from
			// cllDel.xml; that list is later handed to delCll.
			ExpConfig.setResFile(ActionServlet.getWebInfPath() + "hbos/budg2/sendSourceConfig/cllDel.xml");
			List cllModList = ExpConfig.getExpSqls();
				
			// lastIndexOf only checks that ".zip" occurs after position 0: "data.zip" gives 4 and
			// passes, ".zip" gives 0 and is rejected, a name without it gives -1 and is rejected.
			if(zipName.lastIndexOf(".zip")<=0){
				LOG.debug("上传文件"+client_file_name+" : "+zipName+"不正确");
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>上传文件"+client_file_name+"后缀不正确,必须是zip文件,请重试</msg>"));
			}
	//=========================第二步获取预算的Mod文件位置=========================//		
			String cellPath = appRootPath + File.separator + "Data" + File.separator +comp_code+ File.separator + "budget" +File.separator+copy_code+File.separator+acct_year+File.separator+ "Mod";
	//=========================第三步解压缩=========================//
			File zipF = new File(zipFile + zipName);
			// isInside compares canonical paths, so a zipName such as "../a.zip" resolves to
			// appRoot/a.zip, lies outside upload/, and is rejected; the same holds for unit,
			// version or year values that climb out of Data.
			if (!isInside(new File(zipFile), zipF)
					|| !isInside(new File(appRootPath + File.separator + "Data"), new File(cellPath))) {
				LOG.debug("上传文件"+client_file_name+" : "+zipName+"参数不正确");
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>参数错误</msg>"));
			}
			VhZipFile zu = new VhZipFile();
			try {
				// Unpacks into zipFilePath; on failure the uploaded zip is deleted before
				// replying, and on success it is deleted right after, so the upload never stays in
				// upload/.
				zu.decompress(zipF, zipFilePath);
			} catch (IOException e) {
				deleteFile(zipF);
				LOG.debug(zipName+"解压缩失败");
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>上传文件解压缩失败,请重试</msg>"));
			}
			//解压缩后立即删除Zip文件
			deleteFile(zipF);
	//=========================第四步解密=========================//
			/** 密码对象 */
			DesUtil du = new DesUtil("YOUR_DES_KEY");
			try {
				// Reads the unzipped folder and writes into outputFilePath, passing ".des" as the
				// suffix argument; both working folders are removed if it fails.
				du.decrypt(new File(zipFilePath), new File(outputFilePath), ".des");
			} catch (IOException e) {
				LOG.debug("文件解密失败");
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>上传文件解密失败,请重试2</msg>"));
			}catch (NullPointerException e){
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			}
	//=========================第五步解析index.xml=========================//
			File indexXmlFile = new File(outputFilePath + FILE_INDEX);
			// Without index.xml nothing can be mapped to tables; only the unzip folder is removed
			// here, and the decrypted output is cleared at the start of the next call.
			if(!indexXmlFile.exists()){
				deleteFile(new File(zipFilePath));
				LOG.debug(client_file_name+"文件非法");
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>"+client_file_name+"文件非法,请重试</msg>"));
			}
			// Taken before the try so the finally block releases it on every return inside,
			// including the catch branches.
			conn = ConnectionPool.get();
			try {
				// 上传的XML不加载外部实体
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db=dbf.newDocumentBuilder();
				Document indexDoc = db.parse(indexXmlFile);
	//=========================第六步解析xml文件到数据库=========================//
				File[] dataFile = new File(outputFilePath).listFiles();
				for (int i = 0; i < dataFile.length; i++) {
					if (dataFile[i].isFile() && dataFile[i].getName().endsWith(".xml") && !dataFile[i].getName().equals(FILE_INDEX)) {
						Document dataDoc = db.parse(dataFile[i]);
						// The file name is passed on because dataToDB finds the matching index
						// element by its name attribute and derives the table name from it.
						dataToDB(indexDoc, dataDoc,dataFile[i].getName(),conn);
					}
				}
	
	//=========================第七步输出文件到对应区域============================//
				for (int i = 0; i < dataFile.length; i++) {
					// The "doc" folder is copied into the upload folder; the "mod" folder goes to
					// the unit/version/year Mod path only after delCll has removed the listed old
					// files.
					if (dataFile[i].isDirectory()) {
						if (dataFile[i].getName().equals(DOC_DIR)) {
							outputFile(dataFile[i],zipFile);
						}
						if (dataFile[i].getName().equals(CELL_DIR)) {
	//=========================mod批注文件=========================//	
	//=========================先执行mod文件删除=========================//	
							delCll(cllModList, paraVt, appRootPath);
							outputFile(dataFile[i],cellPath);
						}
					}
				}
		//=========================第六步解析配置文件=========================//

				List dataInceptList = InceptConfig.getExpSqls();
				SQLFetcher sqlf = new SQLFetcher(conn);
				Iterator it = dataInceptList.iterator();
				while (it.hasNext()) {
					String sql_id = null;
					String sql = null;
					ExpSqlInfo esi = (ExpSqlInfo) it.next();
					sql_id = esi.getID();
					sql = esi.getSql();
					if (sql != null) {
						sqlf.init(sql, paraVt);
						conn.commit();
					}
				}

	//========================第八步构建index文件到数据库=========================//
				indexToDB(indexDoc,paras,conn);
			} catch (ParserConfigurationException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} catch (SAXException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} catch (IOException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} catch (IllegalArgumentException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} catch (IllegalStateException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} catch (SQLException e) {
				deleteFile(new File(zipFilePath));
				deleteFile(new File(outputFilePath));
				LOG.debug(e.getMessage());
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
						.replaceAll("<msg/>", ("<msg>操作失败,请重试</msg>"));
			} finally{
				// Runs after the return value of a catch branch is computed, so the connection
				// goes back to the pool on success and on every caught failure.
				ConnectionPool.release(conn);
			}
			// Successful runs also clear the working folders before the success reply.
			deleteFile(new File(zipFilePath));
			deleteFile(new File(outputFilePath));
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<msg/>", ("<msg>操作成功</msg>"));
		}

	}
	/**
	 * 按配置查询需删除的批注文件和报表文件并删除
	 * @param clls 配置的SQL列表
	 * @param vt 参数:单位编码,版本,年度
	 * @param rootPath 应用根路径
	 */
	public void delCll(List clls, Vector vt, String rootPath){
		// Uses a separate pooled connection, released in finally; vt must be ordered unit code,
		// version, year.
		Connection conn = ConnectionPool.get();
		SQLFetcher sqlf = new SQLFetcher(conn);
		//paraVt集合
		String comp_code = (String) vt.get(0);
		String copy_code = (String) vt.get(1);
		String acct_year = (String) vt.get(2);
		Iterator it = clls.iterator();
		try {
				//查找执行
				while (it.hasNext()) {
					String sql_id = null;
					String sql = null;
					ExpSqlInfo esi = (ExpSqlInfo) it.next();
					sql_id = esi.getID();
					sql = esi.getSql();
					if (sql != null) {
						sqlf.init(sql, vt);
						conn.commit();
						// Column 0 of each result row is taken as a file name to delete.
						String[][] result = sqlf.getResultAsArray();
						// The query id decides the folder: the Mod query clears matching names in
						// Mod and ModBak, the report query clears ReportData, and any other id is
						// only executed.
						if(sql_id.equals("budgBoardofhealthDataGet_cllReportMod")){
							String cllModPath = rootPath + File.separator + "Data" + File.separator +comp_code+ File.separator + "budget" +File.separator+copy_code+File.separator+acct_year+File.separator+ "Mod";
							String cllModBakPath = rootPath + File.separator + "Data" + File.separator +comp_code+ File.separator + "budget" +File.separator+copy_code+File.separator+acct_year+File.separator+ "ModBak";
							File dataDir = new File(rootPath + File.separator + "Data");
							if (isInside(dataDir, new File(cllModPath))) {
								deleteFile(new File(cllModPath), result);
							}
							if (isInside(dataDir, new File(cllModBakPath))) {
								deleteFile(new File(cllModBakPath), result);
							}
						}
						if(sql_id.equals("budgBoardofhealthDataGet_cllReport")){
							String cllFilePath = rootPath + File.separator + "Data" + File.separator +comp_code+ File.separator + "budget" +File.separator+copy_code+File.separator+acct_year+File.separator+ "ReportData";
							if (isInside(new File(rootPath + File.separator + "Data"), new File(cllFilePath))) {
								deleteFile(new File(cllFilePath), result);
							}
						}
					}
				}
		} catch (IllegalArgumentException e) {
			LOG.debug(e.getMessage());
		} catch (IllegalStateException e) {
			LOG.debug(e.getMessage());
		} catch (SQLException e) {
			LOG.debug(e.getMessage());
		} finally{
			ConnectionPool.release(conn);
		}
		
	}
	/**
	 * 写入上传操作日志
	 * @param indexDoc 文档对象
	 * @param inserPara 插入参数
	 * @param conn 数据库连接
	 * @throws SQLException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 */
	public void indexToDB(Document indexDoc,String[] inserPara,Connection conn) throws IllegalArgumentException, IllegalStateException, SQLException{
		// para is an instance field, so it is emptied first; it collects the desc attribute of
		// every file element, e.g. "A,B," trimmed to "A,B".
		para.delete(0, para.length());
		StringBuffer sql = new StringBuffer("insert into budg_subt_operalog(acct_year,comp_code,opera_date,opera_code,subt_type,subt_file_name,memo)" +
				" values(");
		
		//计算memo字段
		Element indexRoot = indexDoc.getDocumentElement();
		// getElementsByTagName searches all descendants, not only direct children of the root.
		NodeList fileList = indexRoot.getElementsByTagName("file");
		for(int i=0;i<fileList.getLength();i++){
			Element thisFile = (Element)fileList.item(i);
			NamedNodeMap attrNodes = thisFile.getAttributes();
			for(int j=0;j<attrNodes.getLength();j++){
				Node thisAttrNode = attrNodes.item(j);
				String attrName = thisAttrNode.getNodeName();
				String attrValue = thisAttrNode.getNodeValue();
				if(attrName.equals("desc")){
					para.append(attrValue + ",");
				}
			}
		}
		//去除最后一个,
		para.deleteCharAt(para.length()-1);
		//计算其他的
		for(int i=0;i<inserPara.length-1;i++){
			if(i != 2){
				if(i == 3){
					// Values are inlined as literals, so single quotes are doubled; the date text
					// is converted with SQL Server's convert(datetime, ...).
					sql.append("convert(datetime,'"+String.valueOf(inserPara[i]).replace("'", "''")+"'),");
				}else{
					sql.append("'"+String.valueOf(inserPara[i]).replace("'", "''")+"',");
				}
			}
		}
		sql.append("'"+para.toString().replace("'", "''")+"'");
		sql.append(")");
		SQLFetcher sqlf = new SQLFetcher(conn);
		// tempVt is passed as the parameter list because every value is already in the SQL text.
		sqlf.init(sql.toString(),tempVt);
		conn.commit();
	}
	/** 
	 * 解析数据文件,并插入数据库
	 * @param indexDoc 索引文件的文档对象
	 * @param dataDoc 预算结果文件的文档对象
	 * @param dataFileName 预算结果文件文件名
	 * @param conn 数据库连接
	 */
	public void dataToDB(Document indexDoc, Document dataDoc, String dataFileName, Connection conn) {
		// Two connections are in play: the drop/create runs on the caller's conn through sqlf,
		// while the row inserts use con from the pool, which is released on the early return and
		// in finally.
		Connection con = ConnectionPool.get();
		SQLFetcher sqlf = new SQLFetcher(conn);
		// Cuts the name at its last underscore and adds "_temp", e.g. "budg_plan_01.xml" becomes
		// [budg_plan_temp]; a name with no underscore makes substring throw.
		String tableName = quoteName(dataFileName.trim().substring(0, dataFileName.lastIndexOf("_"))+"_temp");//加上_temp后缀
			
		// Drops any existing user table of that name before CREATE TABLE, so each upload starts
		// from an empty temp table; the quoted name is escaped again for the string literal.
		StringBuffer sbSql = new StringBuffer("if(exists(select 1 from sysobjects where type = 'U' and  [id] = object_id('"+tableName.replace("'", "''")+"'))) begin ");
		StringBuffer sbSqlfun = new StringBuffer("insert into " + tableName + " (");
		sbSql.append(" drop table " + tableName + " end ");
		
		sbSql.append("CREATE TABLE " + tableName + "(");
		/** 获取索引文件中对应数据表名称的节点信息 */
		Node tableNode = getElementByName(indexDoc, dataFileName);
		if (tableNode == null ) {
			ConnectionPool.release(con);
			return;
		}
		/** 数据库建表字段类型 */
		ArrayList fieldTypes = new ArrayList();
		String desctbl = null;//描述表
		String descfid = null;//描述字段号
		String getfid = null;//描述字段对应的实际值字段号
		String dataName = null;//实际字段名称
		
		/**
		 * 插入数据根据索引文件根据列来插入
		 */
		int count = 0; //记录索引有多少列
		// Each element child of the index node becomes one nvarchar(2000) column in document
		// order, and count records how many placeholders the insert needs.
		for (Node child = tableNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ch = (Element) child;
				// The column's text content is kept in fieldTypes; the list is only checked for
				// emptiness below.
				fieldTypes.add(((Text) ch.getFirstChild()).getData());				
				sbSql.append(quoteName(child.getNodeName()) + " nvarchar(2000) null ,");
				
				sbSqlfun.append(quoteName(child.getNodeName()) + " ,");
				
				count ++; //统计列数
				
				if(ch.getAttributeNode("desctbl")!= null && ch.getAttributeNode("descfid") !=null && ch.getAttributeNode("getfid")!=null){					
					desctbl = ch.getAttribute("desctbl");
					descfid = ch.getAttribute("descfid");
					getfid = ch.getAttribute("getfid");
					dataName = ch.getNodeName();
				}
			}
		}
		// Removes the trailing commas left by the loop from both statements.
		sbSql.deleteCharAt(sbSql.length() - 1);
		sbSql.append(") ");
		sbSqlfun.deleteCharAt(sbSqlfun.length()-1);
		sbSqlfun.append(")");
		try {
			// The create statement runs before the emptiness check, so a node with no columns
			// still drops the old table before failing.
			sqlf.init(sbSql.toString(), tempVt);
			conn.commit();
		
			/** 表头文件为空,异常情况 */
			if (fieldTypes.isEmpty()) {
				LOG.debug("头文件配置错误");
				throw new IllegalStateException("头文件配置错误");
			}
			/** 拼接插入语句 */
			sbSqlfun.append(" select ");
			// Builds the insert-select form, e.g. three columns give "insert into [t] ([a] ,[b]
			// ,[c] ) select ?,?,?".
			for(int i = 0;i < count ;i ++){
				sbSqlfun.append("?,");
			}
			sbSqlfun.deleteCharAt(sbSqlfun.length()-1);
			
			/* 插入数据用temp表 */
			String sql = sbSqlfun.toString(); //向TEMP表中插入数据
			
			Element dataRoot = dataDoc.getDocumentElement();
			NodeList dataR = dataRoot.getElementsByTagName("r");
			/** 插入数据 */
			PreparedStatement ps = con.prepareStatement(sql);
			// Each r element is one row, and its element children bind to placeholders 1, 2, 3 in
			// document order, so row children must follow the index column order; a child with no
			// text binds an empty string.
			for (int i = 0; i < dataR.getLength(); i++) {
				int paraIndex = 0;
				Element thisDataR = (Element) dataR.item(i);
				for (Node child = thisDataR.getFirstChild(); child != null; child = child.getNextSibling()) {
					
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						paraIndex++;
						String nodeText = null;
						if((Text) child.getFirstChild() == null){
							nodeText = "";
						}else{
							nodeText = ((Text) child.getFirstChild()).getData();
						}
						if(nodeText == null){
							nodeText = "";
						}
						ps.setString(paraIndex, nodeText);
					}
				}
				ps.addBatch();
				// Since i starts at 0, the first row is sent alone, then rows 1 to 30 at i = 30
				// and so on; the executeBatch after the loop sends the remainder.
				if(i%30 == 0){
					ps.executeBatch();
					con.commit();
				}
			}
			ps.executeBatch();
			con.commit();
		} catch (IllegalArgumentException e) {
			LOG.debug(e.getMessage());
			throw e;
		} catch (IllegalStateException e) {
			LOG.debug(e.getMessage());
			throw e;
		} catch (SQLException e) {
			// Wrapped as IllegalStateException because the method declares no checked exceptions;
			// execute's IllegalStateException catch then handles it.
			LOG.debug(e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally{
			ConnectionPool.release(con);
		}
	}
	/**
	 * Turns text into an SQL expression according to the type of column index (1-based) in rs; an
	 * index past the column count throws IllegalStateException.
	 */
	public String getFiles(String nodeText,ResultSet rs,int index) throws SQLException{
		if(rs == null){
			throw new IllegalStateException("获取结果集失败");
		}
		ResultSetMetaData rsm = rs.getMetaData();
		if(index > rsm.getColumnCount()){
			throw new IllegalStateException("目标越界");
		}
		int columnType = rs.getMetaData().getColumnType(index);
		//空处理
		if(nodeText == null || nodeText.trim().length()==0){
			
			// Empty or blank text gives "''" for INTEGER columns and "0" for every other type.
			nodeText = null;
			if (columnType == Types.INTEGER ) {
				nodeText = "''";
			}else{
				nodeText = "0";
			}
			return nodeText;
		}
		//非空处理
		if (columnType == Types.DECIMAL || columnType == Types.NUMERIC|| columnType == Types.DOUBLE ||columnType == Types.FLOAT|| columnType == Types.REAL) {
			nodeText = "convert(DOUBLE," + nodeText + ")";
		}
		if (columnType == Types.INTEGER || columnType == Types.SMALLINT || columnType == Types.TINYINT|| columnType == Types.BIGINT) {
			nodeText = "convert(int," + nodeText + ")";
		}
		if (columnType == Types.DATE ) {
			nodeText = "convert(datatime," + nodeText + ")";
		}
		
		//其他情况直接返回
		return nodeText;
	}

	/**
	 * 查找某XML文档中特定名称的element    
	 * @param doc doc文档
	 * @param name 查找的名称     
	 */
	public Node getElementByName(Document doc, String name) {
		// Starts the search at the document root.
		Node node = null;
		Element root = doc.getDocumentElement();
		node = getElementByName(root, name);
		return node;
	}

	/** 
	 * 查找某Element结点下的某值的元素节点
	 * @param node
	 * @param name
	 * @return    
	 */
	public Node getElementByName(Node node, String name) {
		// Depth-first, checking a node before its children and returning the first element whose
		// name attribute exactly equals the given name; null when nothing matches.
		Node chNode = null;
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap attrNodeList = node.getAttributes();
			for (int i = 0; i < attrNodeList.getLength(); i++) {
				if (attrNodeList.item(i).getNodeName().equals("name") && (attrNodeList.item(i).getNodeValue().equals(name))) {
					return node;
				}
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			chNode = getElementByName(child, name);
			if (chNode != null) {
				break;
			}
		}
		return chNode;
	}

	public void outputFile(String fromPath, String toPath) throws IOException {
		File f = new File(fromPath);
		outputFile(f, toPath);
	}

	/**
	 * A file is copied into toPath; for a directory, its contents go straight into toPath and
	 * subfolders recurse, e.g. mod/a.cll to cellPath/a.cll and mod/sub/b to cellPath/sub/b.
	 */
	public void outputFile(File f, String toPath) throws IOException {
		if (f == null) {
			return;
		}
		int fSize = 1024;
		// One 1024-byte buffer is reused for every file copied at this level.
		byte[] data = new byte[fSize];
		File toFile = new File(toPath);
		// Target folders are created first; existing files of the same name are overwritten
		// because FileOutputStream truncates them.
		toFile.mkdirs();
		if (f.isFile()) {

			FileInputStream fis = new FileInputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toPath + "/" + f.getName()), fSize);
			int count = 0;
			while ((count = fis.read(data, 0, fSize)) != -1) {
				bos.write(data, 0, count);
			}
			bos.flush();
			bos.close();
			fis.close();
		} else if (f.isDirectory()) {
			f.mkdirs();
			File[] fs = f.listFiles();
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].isDirectory()) {
					outputFile(fs[i], toPath + "/" + fs[i].getName());
				} else {
					FileInputStream fis = new FileInputStream(fs[i]);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toPath + "/" + fs[i].getName()), fSize);
					int count = 0;
					while ((count = fis.read(data, 0, fSize)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
					bos.close();
					fis.close();
				}
			}
		}
	}
	/**
	 * 删除指定的文件
	 * @param delFile
	 * @param result
	 */
	public void deleteFile(File delFile,String[][] result) {
		// Takes column 0 of each result row as the name list.
		int len = result.length;
		String[] rs = new String[len];
		for (int i = 0; i < len; i++) {
			rs[i] = result[i][0];
		}
		deleteFile(delFile,rs);
	}
	/**
	 * 删除指定的文件
	 * @param delFile
	 * @param res
	 */
	public void deleteFile(File delFile,String[] res) {
		// Files are deleted when their trimmed name equals a trimmed entry; folders are walked and
		// then deleted, which File.delete only does once they are empty, so folders with unlisted
		// files stay.
		File f = delFile;
		if (!f.isDirectory()) {
			for (int i=0;i<res.length;i++) {
				if (res[i].trim().equals(f.getName().trim())) {
					f.delete();
				}
			}
		} else {
			File[] fs = f.listFiles();
			if (fs == null || fs.length == 0) {
				f.delete();
			} else {

				for (int i = 0; i < fs.length; i++) {
					for(int j=0;j<res.length;j++){
						deleteFile(fs[i],res);
					}
				}
				f.delete();
			}
		}
	}
	/**
	 * 删除目录下所有文件
	 * @param delFile 目录
	 */
	public void deleteFile(File delFile) {
		// Deletes files and folders bottom-up; a path that does not exist is not a directory, so
		// delete just returns false.
		File f = delFile;
		if (!f.isDirectory()) {
			f.delete();
		} else {
			File[] fs = f.listFiles();
			if (fs == null || fs.length == 0) {
				f.delete();
			} else {

				for (int i = 0; i < fs.length; i++) {
					deleteFile(fs[i]);
				}
				f.delete();
			}
		}
	}
	/**
	 * 删除目录下所存以fix结尾的文件
	 * @param delFile
	 * @param fix
	 */
	public void deleteFile(File delFile,String fix) {
		// Removes files ending with fix anywhere below delFile, then tries to delete each folder,
		// which succeeds only if it is left empty.
		File f = delFile;
		if (f.isFile()) {
			if(f.getName().endsWith(fix)){
				f.delete();
			}
		} else {
			File[] fs = f.listFiles();
			if (fs == null || fs.length == 0) {
				f.delete();
			} else {

				for (int i = 0; i < fs.length; i++) {
					deleteFile(fs[i],fix);
				}
				f.delete();
			}
		}
	}
	
	/**
	 * Bracket-quotes an identifier, doubling any closing bracket, e.g. "a]b" becomes "[a]]b]".
	 */
	private static String quoteName(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Canonical paths resolve ".." and links; appending the separator keeps "/upload2" from
	 * counting as inside "/upload"; if either path cannot be resolved, the result is false.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The web-inf path is URL-decoded as GBK, e.g. "%20" becomes a space; if GBK is not supported,
	 * the trace is printed and the raw path is kept.
	 */
	private String getAppRootPath() {
        String appRootPath = ActionServlet.getWebInfPath();
        try {
            appRootPath = URLDecoder.decode(appRootPath, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return appRootPath;
    }
}
