/*
 * Holds the shared constants for exporting and importing accounting data: XML node names, table
 * and field names, charsets, batch sizes and file names. It also offers three static file helpers.
 * loadPropFile reads a properties file into a map and re-decodes each key and value from ISO8859-1
 * to gb2312. savePropFile writes a map back out as gb2312 key=value lines. getFiles lists the
 * files in one directory that end with a suffix. Read failures are logged and stored in the shared
 * static execMsg, and the method returns whatever map was built so far.
 */
package com.welvitix.hbos.acct.replant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @desc 核算虚拟数据导出、导入 公共类
 * @product HBOS
 */
public class AcctComm {
	// Logger
	private static Logger log = Logger.getLogger(AcctComm.class);

	public static String ACCT_DATA_SUCCESS = "success"; // 操作成功
	public static String ACCT_DATA_FAIL = "fail"; // 操作失败
	public static String ACCT_DATA_OUTPUT = "output"; // 核算数据导出操作标识
	public static String ACCT_DATA_INPUT = "input"; // 核算数据导入操作标识
	public static String ACCT_DATA_ALL = "allData"; // 核算数据导出、导入标识
	public static String ACCT_DATA_CHARSET = "gb2312"; // 核算数据导出、导入文件编码方式
	/**
	 * Properties.load on a byte stream reads each byte as one ISO8859-1 char, so encoding back
	 * with this charset recovers the file's original bytes.
	 */
	public static String ACCT_PROPS_CHARSET = "ISO8859-1"; // 读取properties文件编码方式

	public static String ACCT_DATA_ROOT_NODE = "acctData"; // 核算数据导出、导入xml根节点名称
	public static String ACCT_DATA_HEAD_NODE = "dataHead"; // 核算数据导出、导入xml表头名称
	public static String ACCT_DATA_BODY_NODE = "dataBody"; // 核算数据导出、导入xml表身名称
	public static String ACCT_DATA_ROW_NODE = "dRow"; // 核算数据导出、导入xml行名称
	public static String ACCT_DATA_ROW_PREFIX = "x"; // 核算数据导出、导入具体单元表列名开始字符
	public static int ACCT_DATA_INSERTSQL_PAGESIZE = 700; // 核算数据导出、导入插入具体单元表时批量提交数据记录数
	public static int ACCT_DATA_INSERTXML_PAGESIZE = 100; // 核算数据导出、导入
	// 核算数据导出、导入插入xml-data空间时批量提交数据记录数
	public static int ACCT_DATA_INSERT_DB = 1; // 核算数据导出、导入操作时可以操作表结构
	public static int ACCT_DATA_NO_INSERT_DB = 0; // 核算数据导出、导入操作时不可以操作表结构

	public static String ACCT_DATA_NOBAK_KEY_FLAG = "nobak"; // 核算数据删除掉的表标识
	public static String ACCT_DATA_DESC_FILE_NAME = "dataInfo.properties"; // 核算数据导出描述文件
	public static String ACCT_DATA_CFG_FILE_NAME = "databak_new_cfg.properties"; // 核算数据导出、导入配置文件
	// 核算数据导出xml-data branch名称
	public static String ACCT_DATA_DATA_DESC = "dataDesc";
	// 机构判断
	public static String ACCT_DATA_SYS_COPY = "sys_copy";

	public static String ACCT_DATA_ACCT_SELF_TYPE = "acct_self_type"; // 核算数据导出、导入
	// 核算内容类型定义数据表名称
	public static String ACCT_DATA_ACCT_SELF_ITEM = "acct_self_item"; // 核算数据导出、导入
	// 核算内容类型表名称
	public static String ACCT_DATA_ACCT_SELF_TYPE_FIELD_NAME = "check_type"; // 核算数据导出、导入
	// 核算内容类型定义数据表字段名称
	public static String ACCT_DATA_ACCT_SELF_TYPE_TYPE_ID = "type_id"; // 核算数据导出、导入
	// 核算内容类型定义数据表类型ID
	public static String ACCT_DATA_ACCT_SELF_TYPE_FIELD_PREFIX = "zchecktype"; // 核算数据导出、导入
	// 变长字段表前缀名称

	public static String ACCT_DATA_ACCT_CHECK_ITEMS = "acct_check_items"; // 核算数据导出、导入
	// 核算项目定义表
	public static String ACCT_DATA_ACCT_CHECK_LEDGER = "acct_check_ledger"; // 核算数据导出、导入
	// 核算项目某一时间余额表
	public static String ACCT_DATA_ACCT_TEMPLET_ITEMS = "acct_templet_items"; // 核算数据导出、导入
	// 凭证模板定义表
	public static String ACCT_DATA_ACCT_CHEQUE_BOOK = "acct_cheque_book"; // 核算数据导出、导入
	// 支票簿表
	public static String ACCT_DATA_ACCT_TEMPLET = "acct_templet"; // 核算数据导出、导入
	// 凭证模板表
	public static String ACCT_DATA_ACCT_TEMPLET_DETAIL = "acct_templet_detail"; // 核算数据导出、导入
	// 凭证模板明细表
	public static String ACCT_DATA_ACCT_VOUCH = "acct_vouch"; // 核算数据导出、导入
	// 凭证定义表
	public static String ACCT_DATA_ACCT_TELL = "acct_tell"; // 核算数据导出、导入
	// 分账户凭证定义表
	public static String ACCT_DATA_ACCT_VOUCH_DETAIL = "acct_vouch_detail"; // 核算数据导出、导入
	// 凭证处理明细表

	public static String ACCT_DATA_TYPE_MONEY = "money"; // 核算数据导出、导入
	// 数据类型为money
	public static String ACCT_DATA_TYPE_NUMERIC = "numeric"; // 核算数据导出、导入
	// 数据类型为numeric
	public static String ACCT_DATA_CHAR_SMALL = "<"; // 核算数据导出、导入导出文件具体单元表中"<"字符
	// 替换
	public static String ACCT_DATA_CHAR_BIG = ">"; // 核算数据导出、导入导出文件具体单元表中">"字符
	// 替换
	public static String ACCT_DATA_RENAME_CHAR_SMALL = "char(60)"; // 核算数据导出、导入导出文件具体单元表中"<"字符
	// 替换后字符
	public static String ACCT_DATA_RENAME_CHAR_BIG = "char(62)"; // 核算数据导出、导入导出文件具体单元表中">"字符
	// 替换后字符
	public static String execMsg = "";

	// 核算虚拟数据导出的文件存放路径
	public static String ACCT_DATA_DOWNLOAD_DIR = "hbos" + File.separator

			+ "acct" + File.separator + "acct" + File.separator + "replant"

			+ File.separator + "downloadFile" + File.separator;

	/**
	 * 读取properties文件中的数据
	 * 
	 * @param filePath
	 * @return
	 */
	public static HashMap<String, String> loadPropFile(String filePath) {
		log.debug("---- 提取配置信息  begin----");
		// The map is returned even on failure: a missing file yields an empty map, and an error
		// part-way through yields the entries read so far.
		HashMap<String, String> result = new HashMap<String, String>();
		InputStream in = null;
		try {
			FileInputStream fin = new FileInputStream(filePath);
			in = new BufferedInputStream(fin);
			Properties props = new Properties();
			props.load(in);
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()) {
				// 属性按ISO8859-1读入,查找时需用原始键名
				String rawName = enumer.nextElement().toString();
				// The key's chars are turned back into raw bytes and decoded as gb2312. For
				// example, a Chinese character stored as two bytes arrives as two Latin-1 chars
				// and becomes one char again.
				String strName = new String(rawName
						.getBytes(ACCT_PROPS_CHARSET), ACCT_DATA_CHARSET);
				// The value is fetched with rawName because the Properties object still holds the
				// undecoded key; for non-ASCII keys a lookup by strName would not find it.
				result.put(strName,
						new String(props.getProperty(rawName).getBytes(
								ACCT_PROPS_CHARSET), ACCT_DATA_CHARSET));
			}
			log.debug("---- 提取配置信息  end----");
		} catch (FileNotFoundException ex) {
			// execMsg is static and shared by every caller; each failure overwrites it, and a
			// successful read does not clear it.
			execMsg = "配置文件" + filePath + " 未找到!";
			log.error(execMsg, ex);
		} catch (Exception ex) {
			execMsg = "读取配置文件" + filePath + " 失败!";
			log.error(execMsg, ex);
		} finally {
			// The stream is closed in finally so it is released whether loading succeeded or
			// threw.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					log.error("", ex);
				}
			}
		}
		return result;
	}

	/**
	 * 保存bakDataDesc文件信息
	 * 
	 * @param filePath
	 * @param hashData
	 * @return
	 */
	public static boolean savePropFile(String filePath,
			HashMap<String, String> hashData) {
		log.debug("generate bakDataDesc: " + filePath + "   begin");
		boolean result = true;
		File file = new File(filePath);
		FileOutputStream fos = null;
		try {
			// Any existing file is removed and recreated, so the output holds only this map's
			// entries.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			Object key;
			String val;
			Iterator<Map.Entry<String, String>> iter = hashData.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter
						.next();

				key = entry.getKey().toString();
				// Appending "" turns a null value into the text "null" instead of throwing.
				val = entry.getValue() + "";
				// Each entry becomes one key=value line, and '=' or line breaks inside keys or
				// values are not escaped. Lines follow HashMap iteration order and use gb2312, the
				// same charset loadPropFile decodes with.
				fos.write((key + "=" + val + "\n").getBytes(ACCT_DATA_CHARSET));
			}
			fos.close();
		} catch (Exception ex) {
			log.error("", ex);
			// Any exception during delete, create or write is logged and reported only through the
			// false return value.
			result = false;
		}
		log.debug("generate bakDataDesc: " + filePath + "   end");
		return result;
	}

	/**
	 * 获取目录下满足指定后缀的文件
	 * 
	 * @param fileDir
	 * @param suffix
	 * @return
	 */
	public static List<File> getFiles(String fileDir, String suffix) {
		List<File> lst = new ArrayList<File>();
		// 获取当前目录下所有文件
		File filesDir = new File(fileDir);
		// fileDir must name an existing, readable directory, because listFiles returns null
		// otherwise. Only its direct entries are examined, with no recursion into subdirectories.
		File[] bakFiles = filesDir.listFiles();
		int filesCnt = bakFiles.length;
		// 筛选指定后缀的文件
		for (int i = 0; i < filesCnt; i++) {
			// Only regular files are kept. The name is trimmed and lowercased before the suffix
			// test, so the suffix must be passed in lowercase: "DATA.XML " matches ".xml" but
			// never ".XML".
			if (bakFiles[i].isFile()
					&& bakFiles[i].getName().trim().toLowerCase()
							.endsWith(suffix)) {
				lst.add(bakFiles[i]);
			}
		}
		return lst;
	}
}
