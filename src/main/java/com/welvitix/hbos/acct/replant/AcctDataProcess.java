/*
 * Copies one database table's rows out to an XML file and loads such a file back into SQL Server.
 * buildXml writes a root element with two sections: a head, whose elements are named after the
 * columns and hold their SQL type names, and a body of row elements whose children are numbered by
 * column position. The same object is also a SAX ContentHandler. setTableName, setConn and setStmt
 * must be called before parsing, and startDocument then empties the target table with identity
 * insert on. Closing the head builds the insert column list and type array and adds missing
 * varchar columns; each row then becomes an insert statement buffered in sqlBuf and executed in
 * pages, and endDocument runs the last page and turns identity insert off.
 */
package com.welvitix.hbos.acct.replant;

import com.welvitix.base.sql.ConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parsing state lives in instance fields and is reset in startDocument, so one instance handles
 * one parse at a time and can be reused for the next table.
 */
public class AcctDataProcess implements ContentHandler {

  private static Logger log = Logger.getLogger(AcctDataProcess.class);

  private int rowCount = 0;

  /**
   * Parser section: 0 outside the head and rows, headFlag inside the head element, bodyFlag inside
   * a row; endElement uses it to decide whether element text is a type name or a column value.
   */
  private int flag = 0;
  private int headFlag = 1;
  private int bodyFlag = 2;

  /** 生成的insert 字段列 */
  private String insertFields = "";
  /**
   * Target table; startDocument uses it for the delete and identity insert statements, and the
   * head's closing element builds the insert prefix from it.
   */
  private String tableName = "";

  /**
   * Holds the pending insert statements, one per row; initial capacity is 20000 * 100 = 2,000,000
   * characters; cleared at startDocument and after each paged execute.
   */
  private StringBuffer sqlBuf = new StringBuffer(20000 * 100);

  /**
   * Used only by buildXml and emptied after each write, so it can be reused across calls.
   */
  private StringBuffer xmlBuf = new StringBuffer(2000 * 100);

  /**
   * Type names from the head in document order; colIndex indexes into it for each row value.
   */
  private String[] colTypes = null;
  private String colTypeStr = "";
  private int colIndex = 0;

  /**
   * Text of the current element, gathered across characters callbacks because a parser may split
   * one text run; single quotes are already doubled here.
   */
  private String val = "";
  private String refTables = "[" +AcctComm.ACCT_DATA_ACCT_CHECK_ITEMS +"]" +
    ",[" +AcctComm.ACCT_DATA_ACCT_CHECK_LEDGER +"]"  +
    ",[" +AcctComm.ACCT_DATA_ACCT_TEMPLET_ITEMS +"]" ;
    		

  private HashMap<String, String> selfCheckRel = null;
  private Statement stmt = null;
  /**
   * Head column name mapped to its type name, used to find varchar columns when the head closes.
   */
  private Map<String, String> fields;

  /**
   * Set to -1 when any insert page fails and reset to 0 at startDocument, so callers read it after
   * the parse ends.
   */
  private int insertFlag = 0;
  /**
   * Only endDocument checks this: full pages in endElement are executed whatever its value, while
   * the last partial page is executed only when it equals ACCT_DATA_INSERT_DB.
   */
  private int toDb = AcctComm.ACCT_DATA_INSERT_DB;

  private int acct_templet_check_id; //科目表-大类型
  private int acct_subj_match_id; //科目匹配-子id
  private int acct_special_templet_id; //特殊模板设置-子id
  private int acct_diff_item_subj_id; //差异项目科目-主id
  //科目设置（大）
  private int acct_check_type_old_id;
  private int acct_check_type_new_id;
  private int acct_check_type_map_id;
  //核算项目设置（大）
  private int acct_check_item_old_id;
  private int acct_check_item_new_id;
  private int acct_check_item_map_id;

  private int acct_check_ledgertemp_wage_id;//工资核算项目属性-子 新id
  private int acct_check_ledgertemp_equi_id;//设备核算项目属性-子 新id
  private int acct_advance_project_id;//备用金核算项目-子 新id

  /**
   * These flags are recomputed from tableName at each startDocument; the int groups compare
   * case-sensitively as 0 or 1, while the boolean group ignores case.
   */
  private int is_acct_templet_check = 0; //科目表-大类型
  private int is_acct_subj_match = 0; //科目匹配-子id
  private int is_acct_special_templet = 0; //特殊模板设置-子id
  private int is_acct_diff_item_subj = 0; //差异项目科目-子id
  //科目设置（大）
  private int is_acct_check_type_old = 0;
  private int is_acct_check_type_new = 0;
  private int is_acct_check_type_map = 0;
  //核算项目设置（大）
  private int is_acct_check_item_old = 0;
  private int is_acct_check_item_new = 0;
  private int is_acct_check_item_map = 0;

  private boolean is_acct_vouch_adjustdetail = false;
  private boolean is_acct_vouch_adjust = false;
  private boolean is_acct_check_ledgerold = false;

  private boolean is_acct_diff_flow = false;
  
  private boolean is_acct_advance_check_items = false;    //备用金核算
  private boolean is_acct_prepaid_check_items = false;			   
  private boolean is_acct_prepaid = false;					   
  private boolean is_acct_prepaid_detail = false;				   

  private int is_acct_check_ledgertemp_wage = 0;//工资核算项目属性-子id
  private int is_acct_check_ledgertemp_equi = 0;//设备核算项目属性-子id
  private int is_acct_advance_project = 0;//备用金核算项目-子id

  
  private int acct_cheque_book_id;
  private int acct_templet_id;
  private int acct_templet_detail_id;
  private int acct_vouch_id;
  private int sys_copy_cid;
  private int acct_vouch_detail_id;
  private int acct_tell_id;
  private int acct_rectpay_id;
  private int acct_rectpay_detail_id;
  private int is_acct_cheque_detail = 0;
  private int is_acct_templet_detail = 0;
  private int is_acct_templet_items = 0;
  private int is_acct_vouch_detail = 0;
  private int is_acct_cash_flow = 0;
  private int is_acct_check_items = 0;
  private int is_acct_cheque_book = 0;
  private int is_acct_templet = 0;
  private int is_sys_copy = 0;
  private int is_acct_vouch = 0;
  private int is_acct_tell = 0;
  private int is_acct_rectpay = 0;
  private int is_acct_rectpay_detail = 0;
  private int is_acct_rectpay_check_items;

  private int vouchIdPos = -1;
  /**
   * Counts column elements opened inside the head; reset at startDocument.
   */
  private int fpos =0;

  private HashMap<String, String> acct_templet_check_map = new HashMap<String, String>();
  private HashMap<String, String> acct_subj_match_map = new HashMap<String, String>();
  private HashMap<String, String> acct_special_templet_map = new HashMap<String, String>();
  private HashMap<String, String> acct_diff_item_subj_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_type_old_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_type_new_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_type_map_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_item_old_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_item_new_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_item_map_map = new HashMap<String, String>();   
  private HashMap<String, String> acct_check_ledgertemp_wage_map = new HashMap<String, String>();
  private HashMap<String, String> acct_check_ledgertemp_equi_map = new HashMap<String, String>();
  private HashMap<String, String> acct_advance_project_map = new HashMap<String, String>();
  
  private HashMap<String, String> acct_cheque_book_map = new HashMap<String, String>();
  private HashMap<String, String> acct_templet_map = new HashMap<String, String>();
  private HashMap<String, String> acct_templet_detail_map = new HashMap<String, String>();
  private HashMap<String, String> acct_vouch_map = new HashMap<String, String>();
  private HashMap<String, String> sys_copy_map = new HashMap<String, String>();
  private HashMap<String, String> acct_vouch_detail_map = new HashMap<String, String>();
  private HashMap<String, String> acct_rectpay_map = new HashMap<String, String>();			
  private HashMap<String, String> acct_rectpay_detail_map = new HashMap<String, String>();	
  
  private Connection conn;

  /**
   * 创建xml文件 将数据库的数据以xml 格式存储
   * @param tableName 表名
   * @param rs 结果集
   * @param fileName xml 文件名
   */
  public void buildXml(String tableName, ResultSet rs, String fileName) {
    try {
      // An empty result writes no file at all.
      if (!rs.next()) {
        return; //如果结果集为空 则不生成
      }
      // Rewinds after the probe; this needs a scrollable result set, since a forward-only one
      // throws into the catch below, which only logs.
      rs.beforeFirst(); //将游标移动到初始位置
      // The file is created if absent; the stream opened below truncates any existing content.
      File file = new File(fileName);
      if (!file.exists()) {
        file.createNewFile();
      }
      //写文件
      FileOutputStream fos = new FileOutputStream(file);

      ResultSetMetaData rsMeta = rs.getMetaData();

      int colCnt = 0;

      colCnt = rsMeta.getColumnCount();
      String[] colNames = new String[colCnt];
      String[] colTypes = new String[colCnt];
      //写 xml 标识符
      xmlBuf.append("<?xml version=\"1.0\" encoding=\"" + AcctComm.ACCT_DATA_CHARSET + "\"?>");
      //写 xml 根结点
      xmlBuf.append("<" + AcctComm.ACCT_DATA_ROOT_NODE + ">\n");

      //创建 xml 头结点，字段名与 类型 如：acct_code nvarchar
      xmlBuf.append("<" + AcctComm.ACCT_DATA_HEAD_NODE + ">\n");
      // Each head child is named after the column and holds its type name, e.g.
      // <acct_code>nvarchar</acct_code>; the parse side reads these back to build the column list
      // and type array.
      for (int i = 0; i < colCnt; i++) {
        colNames[i] = rsMeta.getColumnName(i + 1);
        colTypes[i] = rsMeta.getColumnTypeName(i + 1);
        xmlBuf.append("<" + colNames[i] + ">" + colTypes[i] + "</" + colNames[i] + ">");
      }
      xmlBuf.append("\n</" + AcctComm.ACCT_DATA_HEAD_NODE + ">\n");

      //创建 xml 内容结点，数据内容，如：10000 0001
      xmlBuf.append("<" + AcctComm.ACCT_DATA_BODY_NODE + ">\n");
      int rowCnt = 0;
      while (rs.next()) {
        // rowCnt is never reset, so once more than ACCT_DATA_INSERTXML_PAGESIZE rows are buffered,
        // the buffer is written out before every further row.
        if (rowCnt > AcctComm.ACCT_DATA_INSERTXML_PAGESIZE ) {
          fos.write(xmlBuf.toString().getBytes(AcctComm.ACCT_DATA_CHARSET));
          xmlBuf.delete(0, xmlBuf.length());
        }
        xmlBuf.append("<" + AcctComm.ACCT_DATA_ROW_NODE + ">");
        for (int i = 0; i < colCnt; i++) {
          // Values are read by column name and tagged by position (prefix plus index); a SQL NULL
          // turns into the text null through the concatenation, which the parse side later writes
          // as an unquoted SQL null.
          xmlBuf.append("<" + (AcctComm.ACCT_DATA_ROW_PREFIX + i) + ">")
              .append(StringEscapeUtils.escapeXml(rs.getString(colNames[i])+ ""))
              .append("</" + (AcctComm.ACCT_DATA_ROW_PREFIX + i) + ">");
        }
        xmlBuf.append("</" + AcctComm.ACCT_DATA_ROW_NODE + ">\n");
        rowCnt++;
      }
      xmlBuf.append("</" + AcctComm.ACCT_DATA_BODY_NODE + ">\n");
      xmlBuf.append("</" + AcctComm.ACCT_DATA_ROOT_NODE + ">\n");
      fos.write(xmlBuf.toString().getBytes(AcctComm.ACCT_DATA_CHARSET));
      xmlBuf.delete(0,xmlBuf.length());

      fos.close();

    }
    catch (Exception e) {
      // Any exception, including JDBC and file errors, is logged here and not rethrown.
      log.error("",e);
    }
  }

  /**
   * Parses a fixed local file with the default SAX reader and this handler, without setting a
   * table name, statement or connection.
   */
  public static void main(String[] args) throws Exception {
     File file = new File("D:\\acct_vouch.xml");
     FileInputStream fis = new FileInputStream(file);
     InputSource is = new InputSource(fis);
     XMLReader xmlReader = XMLReaderFactory.createXMLReader();
     AcctDataProcess sp = new AcctDataProcess();
     xmlReader.setContentHandler(sp);
     xmlReader.parse(is);

  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // Doubling quotes here lets the text go straight into SQL string literals; endElement undoes
    // this before unescaping XML entities, then doubles them again.
    val += String.valueOf(ch, start, length).replace("'", "''");
  }

  public void endDocument() throws SAXException {
	  try {
          // When toDb differs, the remaining SQL stays in sqlBuf for getParseSql.
          if (toDb == AcctComm.ACCT_DATA_INSERT_DB) {
            if (sqlBuf.length() > 0) {
              execute();
            }
          }
        }
        catch (Exception e) {
          // A failed last page is logged at debug level and reported only through insertFlag.
          log.debug(e);
          insertFlag = -1;
        }finally{
        	// Identity insert is turned off and committed whether or not the last page succeeded;
        	// failures here are only logged.
        	try{   
        		stmt.close();
        		stmt = conn.createStatement();
        		stmt.execute("SET IDENTITY_INSERT  dbo." + tableName +" OFF ");
        		conn.commit();
        	}catch(Exception e){
        		//不影响业务
        		log.log(Priority.WARN,e);
        	}
        }
   }

  public void endElement(String uri,
                         String localName,
                         String qName) throws SAXException {

    // Inside the head every closing element records its text as a type, including the closing head
    // element itself, whose text is only the line break before it.
    if (flag == headFlag) {

      colTypeStr += val + ",";
      fields.put(localName, val);
    }

    if (localName.equals(AcctComm.ACCT_DATA_HEAD_NODE)) { //结点结束
      // substring(1) drops the leading comma that genInsertFields adds, e.g. ',[a],[b]' becomes
      // 'insert into t([a],[b]) '.
      insertFields = "insert into " + tableName + "(" +
          insertFields.substring(1, insertFields.length()) + ") ";
      // trim strips the line breaks collected into the first type value; split drops the trailing
      // empty entry, leaving the head element's whitespace as an extra last element that is not
      // reached when each row has one value per head column.
      colTypes = colTypeStr.trim().split(",");
 	  //主要是针对字段增加用
	     if(localName.equals(AcctComm.ACCT_DATA_HEAD_NODE)){
	         // Each head column whose type name contains varchar becomes a row for a temporary
	         // table, with quotes doubled in the column and table names; the head element's own
	         // entry holds only whitespace and is never included.
	         StringBuffer sb = new StringBuffer();
	         for(Map.Entry<String, String> entry : fields.entrySet()) {
	             if (entry.getKey() != "") {
	            	 if(entry.getValue().contains("varchar")){
	            		 sb.append("insert into #temp(col, tablename, type) values (N'")
	            		   .append(entry.getKey().replace("'", "''")).append("',N'").append(tableName.replace("'", "''"))
	            		   .append("','nvarchar(30)')").append("\n");
	            	 }
	             }    
	         }
	         Connection connection = null;
	         Statement statement = null;
	         String catalog = null;
	         // Only when such columns exist does a pooled connection run one T-SQL batch: a cursor
	         // walks the temporary table and adds each column the target table lacks as a nullable
	         // nvarchar(30), so the inserts that follow find those columns.
	         if(sb.length()>0){
	             connection = ConnectionPool.get();
					try {
		                 catalog = connection.getCatalog();
		                 statement = connection.createStatement();
		                 statement.execute("create table #temp(\n" +
		                		              "  col nvarchar(50),\n" +
		                		              "  tablename nvarchar(50),\n" +
		                		              "  type nvarchar(30),\n" +
		                		              ")\n"+sb.toString()+"\n" +
		          						  "declare a cursor for select  col, tablename, type\n" +
		          						  "                     from #temp\n" +
		          						  "open a\n" +
		          						  "declare @col nvarchar(50)\n" +
		          						  "declare @tablename nvarchar(50)\n" +
		          						  "declare @type nvarchar(20)\n" +
		          						  "declare @sql nvarchar(4000)\n" +
		          						  "fetch from a into @col,@tablename,@type\n" +
		          						  "while @@fetch_status = 0\n" +
		          						  "begin\n" +
		          						  "  if not exists(\n" +
		          						  "      select name from syscolumns where id = object_id(@tablename) and name =  @col)\n" +
		          						  "    begin\n" +
		          						  "      set @sql = 'alter table '+@tablename+'\n" +
		          						  "        add  '+QUOTENAME(@col) + ' '+@type+' NULL'\n" +
		          						  "      exec (@sql);\n" +
		          						  "    end\n" +
		          						  "  fetch from a into @col,@tablename,@type\n" +
		          						  "end\n" +
		          						  "close a\n" +
		          						  "deallocate a\n" +
		          						  "drop table #temp\n");
		                 connection.commit();
					} catch (SQLException e) {
						// SQL errors are printed, not rethrown, and the pooled connection is
						// released in every case.
						e.printStackTrace();
					}finally{
						ConnectionPool.release(connection);
					}
	         }
	     }      
      // Leaving the head state stops later closing elements from being taken as type names.
      flag = 0;
    }

    //当 field 于 value 对应时
    if (flag == bodyFlag && !localName.equals(AcctComm.ACCT_DATA_BODY_NODE) &&
        !localName.equals(AcctComm.ACCT_DATA_ROW_NODE) &&
        !localName.equals(AcctComm.ACCT_DATA_ROOT_NODE)) {
      //反转义后重新转义单引号，防止反转义产生的单引号破坏sql
      val=StringEscapeUtils.unescapeXml(val.replace("''", "'")).replace("'", "''");
      // The text null skips both conversions and stays a quoted 'null', which execute turns into
      // SQL null; otherwise money values go through convert, e.g. 12.5 gives
      // convert(money,'12.5'), and numeric values are cast to numeric(15,4).
      if (colTypes[colIndex].equals(AcctComm.ACCT_DATA_TYPE_MONEY)&& !val.equals("null")) {
        sqlBuf.append("convert(money,'").append(val).append("')").append(",");
      }
      else if (colTypes[colIndex].equals(AcctComm.ACCT_DATA_TYPE_NUMERIC) &&!val.equals("null")) {
        sqlBuf.append("cast('").append(val).append("' as ").
        	   append(AcctComm.ACCT_DATA_TYPE_NUMERIC).append("(15,4)),");
      }
      else {
        sqlBuf.append("'").append(val).append("'" + ",");
      }
      // Values are paired with colTypes only by position, so row children must follow the head's
      // column order.
      colIndex++;
    }

    if (localName.equals(AcctComm.ACCT_DATA_ROW_NODE)) { //行结点结束
      // Replaces the comma after the last value with the closing parenthesis; each row is its own
      // insert statement on its own line.
      sqlBuf.deleteCharAt(sqlBuf.length() - 1).append(")\n");
      //达到分页条数时提交一次
      if (rowCount >= AcctComm.ACCT_DATA_INSERTSQL_PAGESIZE) {
        // After ACCT_DATA_INSERTSQL_PAGESIZE rows, the buffered statements run as one batch.
        try {
          execute();
        }
        catch (Exception sex) {
          log.debug(sex);
          insertFlag = -1;
        }
        // Cleared even after a failed page, so those rows are dropped and only insertFlag = -1
        // records the failure.
        sqlBuf.delete(0, sqlBuf.length());
        rowCount = 0;
      }
      flag = 0;
    }
    // Every element's value starts empty because the text is cleared after each closing element.
    val = "";
  }

  /**
   * Runs all buffered inserts as one batch: 'null' literals become SQL null and '0E-10' becomes 0,
   * and a batch reporting no affected rows counts as a failure. After the commit, a fresh
   * statement is left in stmt for the next step.
   */
  private void execute() throws SQLException{
    stmt.close(); //关闭上次 statement
    stmt = conn.createStatement(); //新一条statement
    try {
      stmt.close(); //关闭上次 statement
      stmt = conn.createStatement();
      int result = stmt.executeUpdate(sqlBuf.toString().replace("'null'",
          "null").replace("'0E-10'", "0"));
      if (result < 1) {
        throw new SQLException("没有执行任何操作");
      }
      stmt.close();
      conn.commit();
      stmt = conn.createStatement();
    }
    catch(SQLException ex){
    	  // On failure identity insert is turned off before the exception is rethrown to the
    	  // caller, which records it in insertFlag.
    	  try{
    			stmt.execute("SET IDENTITY_INSERT  dbo." + tableName +" OFF ");
    			
    		}catch(Exception e){
    			log.log(Priority.WARN,e);
    		}
    		throw ex;
    }

  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws
      SAXException {
  }

  public void processingInstruction(String target, String data) throws
      SAXException {
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void skippedEntity(String name) throws SAXException {
  }

  /**
   * 初始化内存中的变量
   * 并清空目标表
   */
  public void startDocument() throws SAXException {
	  // fields is recreated rather than cleared, and all buffers and counters are reset so one
	  // instance can load several files in turn; setTableName must come first because the flags
	  // below depend on it.
	  fields = new HashMap<String, String>(50);
	  rowCount = 0;
	  flag = 0;
	  sqlBuf.delete(0, sqlBuf.length());
	  colTypeStr = "";
	  insertFields = "";
	  colIndex = 0;
	  insertFlag = 0;
	  fpos = 0;
	  is_acct_templet_check = tableName.equals("acct_templet_check") ? 1 : 0;
	  is_acct_subj_match = tableName.equals("acct_Subj_Match") ? 1 : 0;
	  is_acct_special_templet = tableName.equals("acct_special_templet") ? 1 : 0;
	  is_acct_diff_item_subj = tableName.equals("acct_diff_item_subj") ? 1 : 0;
	  is_acct_check_type_old = tableName.equals("acct_check_type_old") ? 1 : 0;
	  is_acct_check_type_new = tableName.equals("acct_check_type_new") ? 1 : 0;
	  is_acct_check_type_map = tableName.equals("acct_check_type_map") ? 1 : 0;
	  is_acct_check_item_old = tableName.equals("acct_check_item_old") ? 1 : 0;
	  is_acct_check_item_new = tableName.equals("acct_check_item_new") ? 1 : 0;
	  is_acct_check_item_map = tableName.equals("acct_check_item_map") ? 1 : 0;
	  is_acct_check_ledgertemp_wage = tableName.equals("acct_check_ledgertemp_wage") ? 1 : 0;
	  is_acct_check_ledgertemp_equi = tableName.equals("acct_check_ledgertemp_equi") ? 1 : 0;
	  is_acct_advance_project = tableName.equals("acct_advance_project") ? 1 : 0;

	  is_acct_cheque_detail = tableName.equals("acct_cheque_detail") ? 1 : 0;
	  is_acct_templet_detail = tableName.equals("acct_templet_detail") ? 1 : 0;
	  is_acct_templet_items = tableName.equals("acct_templet_items") ? 1 : 0;
	  is_acct_vouch_detail = tableName.equals("acct_vouch_detail") ? 1 : 0;
	  is_acct_cash_flow = tableName.equals("acct_cash_flow") ? 1 : 0;
	  is_acct_check_items = tableName.equals("acct_check_items") ? 1 : 0;
	  is_acct_cheque_book = tableName.equals("acct_cheque_book") ? 1 : 0;
	  is_acct_templet = tableName.equals("acct_templet") ? 1 : 0;
	  is_acct_vouch = tableName.equals("acct_vouch") ? 1 : 0;
	  is_sys_copy = tableName.equals("sys_copy") ? 1 : 0;
	  is_acct_tell = tableName.equals("acct_tell") ? 1 : 0;
	  is_acct_rectpay = tableName.equals("acct_rectpay") ? 1 : 0;
	  is_acct_rectpay_detail = tableName.equals("acct_rectpay_detail") ? 1 : 0;
	  is_acct_rectpay_check_items = tableName.equals("acct_rectpay_check_items") ? 1 : 0;

	  is_acct_vouch_adjustdetail = tableName.equalsIgnoreCase("acct_vouch_adjustdetail");
	  is_acct_vouch_adjust = tableName.equalsIgnoreCase("acct_vouch_adjust");
	  is_acct_check_ledgerold = tableName.equalsIgnoreCase("acct_check_ledgerold");
	  is_acct_diff_flow = tableName.equalsIgnoreCase("acct_diff_flow");
	  is_acct_advance_check_items  = tableName.equalsIgnoreCase("acct_advance_check_items");
	  is_acct_prepaid_check_items = tableName.equalsIgnoreCase("acct_prepaid_check_items");
	  is_acct_prepaid = tableName.equalsIgnoreCase("acct_prepaid");
	  is_acct_prepaid_detail = tableName.equalsIgnoreCase("acct_prepaid_detail");
    try{
    	stmt.close();
    	stmt = conn.createStatement();
		// One batch turns identity insert on, so the inserts may carry the identity values from
		// the file, and deletes every existing row; a failure is only logged and parsing
		// continues.
		stmt.execute("SET IDENTITY_INSERT  dbo." + tableName +" ON  delete from " + tableName);
		conn.commit();
	}catch(Exception e){
		//不影响业务
		log.log(Priority.WARN,e);
	}
  }

  public void startElement(String uri, String localName,
                           String qName,
                           Attributes attributes) throws SAXException {
    if (localName.equals(AcctComm.ACCT_DATA_HEAD_NODE)) { //头结点
      flag = headFlag;
    }
    else if (localName.equals(AcctComm.ACCT_DATA_ROW_NODE)) { //行节点
      // Each row starts a new insert statement with the column list built from the head, and
      // restarts column counting and value text so whitespace between rows is discarded.
      flag = bodyFlag;
      rowCount++;
      colIndex = 0;
      sqlBuf.append(insertFields).append(" values(");
      val = "";
    }
    else {
      //当前节点是 字段名
      if (flag == headFlag) {
        // Any other element opened inside the head is a column name and is appended to the insert
        // column list.
        genInsertFields(localName);
        if(!localName.equals(AcctComm.ACCT_DATA_HEAD_NODE)) {
          fpos++;
        }
      }
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void genInsertFields(String nodeName) {
    // Wraps the name in square brackets and doubles any closing bracket, e.g. a]b becomes ,[a]]b],
    // so the name stays one identifier in SQL Server.
    insertFields += ",[" + nodeName.replace("]", "]]") + "]";
  }


  public  HashMap<String, String> getSelfCheckRel() {
    return selfCheckRel;
  }

  public void setSelfCheckRel(HashMap<String, String> selfCheckRel) {
    this.selfCheckRel = selfCheckRel;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Statement getStmt() {
    return stmt;
  }

  /**
   * Each database step closes this statement before creating a new one from conn, so both must be
   * set before parsing.
   */
  public void setStmt(Statement stmt) {
    this.stmt = stmt;
  }

  public int getInsertFlag() {
    return insertFlag;
  }

  public void setInsertFlag(int insertFlag) {
    this.insertFlag = insertFlag;
  }

  public int getToDb() {
    return toDb;
  }

  public void setToDb(int toDb) {
    this.toDb = toDb;
  }

  /**
   * Returns the pending SQL with the same null and zero replacements that execute applies, without
   * running it.
   */
  public String getParseSql() {
    return sqlBuf.toString().replace("'null'",
        "null").replace("'0E-10'", "0");
  }



  /**
   * These id values are only stored and returned by these accessors; no parsing step reads them.
   */
  public int getAcct_cheque_book_id() {
    return acct_cheque_book_id;
  }

  public void setAcct_cheque_book_id(int acctChequeBookId) {
    acct_cheque_book_id = acctChequeBookId;
  }

  public int getAcct_templet_id() {
    return acct_templet_id;
  }

  public void setAcct_templet_id(int acctTempletId) {
    acct_templet_id = acctTempletId;
  }

  public int getAcct_templet_detail_id() {
    return acct_templet_detail_id;
  }

  public void setAcct_templet_detail_id(int acctTempletDetailId) {
    acct_templet_detail_id = acctTempletDetailId;
  }

  public int getAcct_vouch_id() {
    return acct_vouch_id;
  }

  public void setAcct_vouch_id(int acctVouchId) {
    acct_vouch_id = acctVouchId;
  }

  public int getAcct_vouch_detail_id() {
    return acct_vouch_detail_id;
  }

  public void setAcct_vouch_detail_id(int acctVouchDetailId) {
    acct_vouch_detail_id = acctVouchDetailId;
  }

  public int getAcct_tell_id() {
    return acct_tell_id;
  }

  public void setAcct_tell_id(int acctTellId) {
    acct_tell_id = acctTellId;
  }

  public int getAcct_rectpay_id() {
    return acct_rectpay_id;
  }

  public void setAcct_rectpay_id(int acctRectpayId) {
    acct_rectpay_id = acctRectpayId;
  }

  public int getAcct_rectpay_detail_id() {
    return acct_rectpay_detail_id;
  }

  public void setAcct_rectpay_detail_id(int acctRectpayDetailId) {
    acct_rectpay_detail_id = acctRectpayDetailId;
  }

  public void setConn(Connection conn) {
    // Commits are issued on this connection after each page and after each identity insert change.
    this.conn = conn;
  }

  public Connection getConn() {
    return conn;
  }
}
