/*
 * Builds a zip of nine Excel workbooks from accounting queries and streams it as a download for
 * the company, copy and year named in the request. service checks the target directory, fills the
 * five parallel template lists in initDatas, clears and recreates the directory, and then runs
 * generateExcelFiles. That loop calls generateExcelFile once per query, sharing the conn field,
 * before the directory is zipped and copied to the response. Per-request values live in instance
 * fields, so the steps must run in this order within one service call.
 */
package com.welvitix.base.mvc.control.link;

import com.welvitix.base.mvc.control.ExcelOutputAction;
import com.welvitix.base.sql.ConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelOutputZipAction extends HttpServlet{
	
	private static Logger log = Logger.getLogger(ExcelOutputAction.class);
	
	private String compCode;
	
	private String copyCode;

	private String acctYear;
	
	private String appPath;
	
	private String path = "hbos/acct/sys/combineTools/download/";
	
	private String basePath;
	
	private String zipFileName = "衔接工具工作底稿.zip";
	
	private Connection conn;
	
	private List<String> sqls;
	
	/**
	 * excel文件名称列表
	 */
	private List<String> fileNames;
	
	/**
	 * excel文件表头列表
	 */
	private List<String[]> headNames;

	/**
	 * excel文件单元格宽度列表
	 */
	private List<short[]> widthList;
	
	/**
	 * excel文件单元格格式列表
	 */
	private List<short[]> typeList;

	/**
	 * Request parameters, paths, the query list and the connection are held in instance fields
	 * shared by every request to this servlet instance, so the method is synchronized to run one
	 * export at a time.
	 */
	@Override
	protected synchronized void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("application/zip;charset=gbk");
		// Encoding the GBK bytes of the Chinese file name as ISO-8859-1 characters makes the
		// header carry the raw GBK bytes unchanged.
		response.setHeader("content-disposition", "attachment;filename=" + new String(zipFileName.getBytes("GBK"), "iso-8859-1"));
		
		//获取请求参数
		compCode = request.getParameter("comCode");
		copyCode = request.getParameter("copCode");
		acctYear = request.getParameter("acctYear");
		log.info("comp_code : " + compCode);
		log.info("copy_code : " + copyCode);
		log.info("acct_year : " + acctYear);
		
		// 获取根路径
		appPath = request.getSession().getServletContext().getRealPath("/");
		// A trailing separator is ensured because the relative path is appended directly, with no
		// separator of its own.
		if (!appPath.endsWith(File.separator)) appPath += File.separator;
		// 文件存放的路径
		path = "Data/" + compCode + "/acct/" + copyCode + "/" + acctYear + "/download/";
		// Forward slashes become the platform separator so the combined path is uniform before
		// canonicalisation.
		basePath = appPath + path.replace("/", File.separator);
		// Rejects any target that resolves outside appPath/Data, for example a copCode of "../.."
		// that climbs out of the tree.
		if (!isInsideDirectory(appPath + "Data", basePath)) {
			log.error("文件存放路径无效 : " + basePath);
			// Returns 400 and stops before the recursive delete below can touch anything.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// 初始化模板数据（sql 中含有请求参数，每次重新生成）
		sqls = null;
		// Must come after the parameters are read, since the queries quote compCode, copyCode and
		// acctYear.
		initDatas();
		// 删除zip可能存在的文件
		deleteFile(basePath);
		// 创建文件
		generateFile(basePath);
		//获得连接
		conn = ConnectionPool.get();
		// 生成文件
		try {
			// If a workbook cannot be written, this throws a RuntimeException; the finally block
			// still returns the connection and no zip is produced.
			generateExcelFiles();
		} finally {
			try {
				// Closing here happens whether generation succeeds or fails, and a close failure
				// is only logged.
				conn.close();
			} catch (SQLException e) {
				log.error("释放连接失败！", e);
			}
		}
		// 压缩
		VhZipFile.compress(basePath, basePath, zipFileName, basePath);
		// 将生成的zip和拷贝到response输出目录
		InputStream in = new FileInputStream(basePath + zipFileName);
		// copyFile closes both this stream and the zip input stream when it finishes.
		OutputStream out = response.getOutputStream();
		copyFile(in, out);
	}
	
	/**
	 * 判断目标路径是否位于指定目录之下
	 */
	private static boolean isInsideDirectory(String baseDir, String target) throws IOException {
		// Canonical paths resolve "..", "." and links, so /app/Data/../WEB-INF becomes
		// /app/WEB-INF and fails the test.
		String base = new File(baseDir).getCanonicalPath();
		String dest = new File(target).getCanonicalPath();
		// Appending the separator stops a sibling such as /app/Data2 from matching /app/Data, and
		// it also rejects the Data directory itself.
		return dest.startsWith(base + File.separator);
	}
	
	/**
	 * 单引号转义，用于拼接到 sql 字符串常量中
	 */
	private static String escapeSql(String value) {
		// Doubling single quotes keeps a value inside its quoted SQL literal, so a'b becomes a''b;
		// null stays null and is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 初始化模板数据
	 */
	private void initDatas(){
		// 步骤1.数据源 sql
		// 步骤2.excel文件名称
		// 步骤3.excel文件表头
		// 步骤4.excel文件单元格宽度
		// 步骤5.excel文件单元格类型  0（靠右），1（靠左）

		if (sqls == null) {
			// These locals shadow the fields with escaped copies, so every query below quotes the
			// escaped values.
			String compCode = escapeSql(this.compCode);
			String copyCode = escapeSql(this.copyCode);
			String acctYear = escapeSql(this.acctYear);
			sqls = new ArrayList<String>();
			// Sums the old-ledger balance of each subject plus all subjects whose code starts with
			// its code, including itself, and negates credit-direction subjects. For example,
			// 100101=50 and 100102=30 give 1001 a total of 80, or -80 if 1001 is a credit subject.
			sqls.add("SELECT a.acct_subj_code,a.acct_subj_name,CASE a.direction WHEN 0 THEN '借' ELSE '贷' END as direction,"
					+ "CONVERT(numeric(19,2),SUM(CASE a.direction WHEN 0 THEN ISNULL(b.end_os,0) ELSE ISNULL(b.end_os,0) * -1 END)) AS end_os "
					+ "FROM acct_ledger_old a "
					+ "LEFT JOIN acct_ledger_old b ON a.comp_code = b.comp_code AND a.copy_code = b.copy_code AND a.acct_year = b.acct_year AND a.acct_subj_code = LEFT(b.acct_subj_code,LEN(a.acct_subj_code)) "
					+ "WHERE a.comp_code = '" + compCode + "' AND a.copy_code = '" + copyCode + "' AND a.acct_year = '" + acctYear + "' "
					+ "GROUP BY a.acct_subj_code,a.acct_subj_name,a.direction "
					+ "ORDER BY a.acct_subj_code");
			// A T-SQL batch that first looks up the old company and copy codes in
			// sys_outer_DateBase and then pairs old and new check-type names through the mapping
			// table.
			sqls.add("DECLARE @comp_code_old nvarchar(20) "
					+ "DECLARE @copy_code_old nvarchar(20) "
					+ "DECLARE @acct_year_old nvarchar(20) "
					+ "SELECT @comp_code_old = oldcomp_code,@copy_code_old = oldcopy_code FROM sys_outer_DateBase WHERE comp_code = '" + compCode + "' AND copy_code = '" + copyCode + "' AND acct_year = '" + acctYear + "' "
					+ "SELECT o.check_type,n.check_type FROM acct_check_type_map a "
					+ "LEFT JOIN acct_check_type_old o ON o.comp_code = @comp_code_old AND o.copy_code = @copy_code_old AND a.typeid_old = o.typeid "
					+ "LEFT JOIN acct_check_type_new n ON n.comp_code = '" + compCode + "' AND n.copy_code = '" + copyCode + "' AND a.typeid_new = n.typeid "
					+ "WHERE a.comp_code = '" + compCode + "' AND a.copy_code = '" + copyCode + "'");
			// Old check items are left-joined to the mapping, so an unmapped old item still
			// appears, with empty new code and name columns.
			sqls.add("DECLARE @comp_code_old nvarchar(150) "
					+ "DECLARE @copy_code_old nvarchar(150) "
					+ "DECLARE @acct_year_old nvarchar(150) "
					+ "SELECT @comp_code_old = oldcomp_code,@copy_code_old = oldcopy_code,@acct_year_old = oldacct_year FROM sys_outer_DateBase WHERE comp_code = '" + compCode + "' AND copy_code = '" + copyCode + "' AND acct_year = '" + acctYear + "' "
					+ "SELECT a.item_code_old,a.item_name_old,b.item_code_new,b.item_name_new "
					+ "FROM ("
					+ "SELECT typeid_old,item_code_old,item_name_old FROM acct_check_item_old WHERE comp_code = @comp_code_old AND copy_code = @copy_code_old"
					+ ") AS a "
					+ "LEFT JOIN ("
					+ "SELECT typeid_old,item_code_old,item_name_old,typeid_new,item_code_new,item_name_new FROM acct_check_item_map WHERE comp_code = '" + compCode + "' AND copy_code = '" + copyCode + "'"
					+ ") AS b ON a.typeid_old = b.typeid_old AND a.item_code_old = b.item_code_old "
					+ "ORDER BY a.typeid_old,a.item_code_old");
			// The joins are written in the WHERE clause, so they act as inner joins: a subject
			// with no matching type or nature row is left out. The twenty columns line up with the
			// twenty headers.
			sqls.add("SELECT t.acct_subj_code,t.acct_subj_name,t.acct_subj_name_all,t1.subj_type_name,"
					+ "CASE WHEN t.check_method = 1 THEN '财务会计' WHEN t.check_method = 2 THEN '预算会计' ELSE '' END AS check_method,"
					+ "t2.subj_nature_name,"
					+ "CASE t.contact_type WHEN 1 THEN '合同' WHEN 2 THEN '协议' ELSE '' END AS contact_type,"
					+ "CASE WHEN t.direction = '0' THEN '借' WHEN t.direction = '1' THEN '贷' END AS direction,"
					+ "CASE WHEN t.is_cash = '1' THEN '是' WHEN t.is_cash = '0' THEN '否' END AS is_cash,"
					+ "CASE WHEN t.is_check = '1' THEN '是' WHEN t.is_check = '0' THEN '否' END AS is_check,"
					+ "t.check_type1,t.check_type2,t.check_type3,t.check_type4,t.check_type5,t.check_type6,t.check_type7,t.check_type8,"
					+ "CASE WHEN t.is_budge = '1' THEN '是' WHEN t.is_budge = '0' THEN '否' END AS is_budge,"
					+ "CASE WHEN t.mandatory_id = '1' THEN '是' WHEN t.mandatory_id = '0' THEN '否' END AS mandatory_id "
					+ "FROM acct_subj t,acct_subj_type t1,sys_subj_nature t2 "
					+ "WHERE (t.comp_code = t1.comp_code) "
					+ "AND (t.copy_code = t1.copy_code) "
					+ "AND (t.subj_type_code = t1.subj_type_code) "
					+ "AND (t.subj_nature_code = t2.subj_nature_code) "
					+ "AND\t(t.acct_year = '" + acctYear + "') "
					+ "AND (t.comp_code = '" + compCode + "') "
					+ "AND (t.copy_code = '" + copyCode + "')");
			// Lists financial-method (check_method 1) subject matches with a nonzero old end
			// balance, with each balance's sign set by the direction of its own old or new
			// subject.
			sqls.add("SELECT old_Subj_code,old_Subj_name,CONVERT(numeric(19,2),case b.direction when 0 then t.end_os else t.end_os * -1 end) end_os,"
					+ "new_Subj_code,new_subj_name,CONVERT(numeric(19,2),case e.direction when 0 then t.begin_os else t.begin_os * -1 end) begin_os "
					+ "FROM acct_Subj_Match t "
					+ "LEFT JOIN acct_ledger_old b ON t.old_Subj_code = b.acct_subj_code and t.comp_code = b.comp_code and t.copy_code = b.copy_code and t.acct_year = b.acct_year "
					+ "LEFT JOIN acct_subj e ON t.new_subj_code = e.acct_subj_code and t.comp_code = e.comp_code and t.copy_code = e.copy_code and t.acct_year = e.acct_year "
					+ "WHERE t.comp_code = '" + compCode + "' AND t.copy_code = '" + copyCode + "' AND t.acct_year = '" + acctYear + "' AND t.check_method = '1' AND (t.end_os IS NOT NULL AND t.end_os <> 0) ORDER BY old_Subj_code asc,new_subj_code asc");
			// Same as the previous query but for budget-method (check_method 2) matches.
			sqls.add("SELECT old_Subj_code,old_Subj_name,CONVERT(numeric(19,2),case b.direction when 0 then t.end_os else t.end_os * -1 end) end_os,"
					+ "new_Subj_code,new_subj_name,CONVERT(numeric(19,2),case e.direction when 0 then t.begin_os else t.begin_os * -1 end) begin_os "
					+ "FROM acct_Subj_Match t "
					+ "LEFT JOIN acct_ledger_old b ON t.old_Subj_code = b.acct_subj_code and t.comp_code = b.comp_code and t.copy_code = b.copy_code and t.acct_year = b.acct_year "
					+ "LEFT JOIN acct_subj e ON t.new_subj_code = e.acct_subj_code and t.comp_code = e.comp_code and t.copy_code = e.copy_code and t.acct_year = e.acct_year "
					+ "WHERE t.comp_code = '" + compCode + "' AND t.copy_code = '" + copyCode + "' AND t.acct_year = '" + acctYear + "' AND t.check_method = '2' AND (t.end_os IS NOT NULL AND t.end_os <> 0) ORDER BY old_Subj_code asc,new_subj_code asc");
			// Rolls up new-subject balances from acct_ledger_temp into #temp by code prefix, lists
			// them with their matched old subjects and signed old balances, and drops #temp within
			// the same batch.
			sqls.add("SELECT CONVERT(numeric(19,2),SUM(CASE a.direction WHEN 0 THEN b.end_os ELSE b.end_os * -1 END)) AS end_os,"
					+ "a.acct_subj_code,a.acct_subj_name,CASE a.direction WHEN 0 THEN '借' ELSE '贷' END as direction,b.remark ,a.comp_code,a.copy_code,a.acct_year "
					+ "INTO #temp FROM acct_subj a "
					+ "LEFT JOIN acct_ledger_temp b ON a.comp_code = b.comp_code and a.copy_code = b.copy_code and a.acct_year = b.acct_year and a.acct_subj_code = LEFT(b.acct_subj_code,LEN(a.acct_subj_code)) "
					+ "WHERE a.comp_code = '" + compCode + "' and a.copy_code = '" + copyCode + "' and a.acct_year = '" + acctYear + "' "
					+ "GROUP BY a.acct_subj_code,a.acct_subj_name,a.direction, a.comp_code,a.copy_code,a.acct_year,b.remark "
					+ "ORDER BY a.acct_subj_code "
					+ "SELECT a.acct_subj_code,a.acct_subj_name,a.end_os,a.direction,m.old_Subj_code,m.old_Subj_name,CASE l.direction WHEN 0 THEN m.end_os ELSE m.end_os * -1 END end_osold "
					+ "FROM #temp a "
					+ "LEFT JOIN acct_Subj_Match m ON a.comp_code = m.comp_code AND a.copy_code = m.copy_code AND a.acct_year = m.acct_year AND a.acct_subj_code = m.new_Subj_code "
					+ "LEFT JOIN acct_ledger_old l ON m.comp_code = l.comp_code AND m.copy_code = l.copy_code AND m.acct_year = l.acct_year AND m.old_Subj_code = l.acct_subj_code "
					+ "WHERE a.comp_code = '" + compCode + "' AND a.copy_code = '" + copyCode + "' AND a.acct_year = '" + acctYear + "' "
					+ "ORDER BY a.acct_subj_code "
					+ "DROP TABLE #temp");
			// Lists adjustment voucher lines, prefixing each voucher number with a label and
			// converting debit and credit to two decimals.
			sqls.add("SELECT '调整凭证' + CONVERT(varchar(10),a.Vouch_no) vouchno,ad.summary,ad.Subj_code,ad.Subj_name,"
					+ "CONVERT(numeric(19,2),ad.amt_debit),CONVERT(numeric(19,2),ad.amt_credit) "
					+ "FROM acct_vouch_adjustdetail ad "
					+ "LEFT JOIN acct_vouch_adjust a ON ad.Vouch_id = a.ID "
					+ "LEFT JOIN acct_subj sa ON sa.acct_subj_code = ad.Subj_code AND ad.comp_code = sa.comp_code AND ad.copy_code = sa.copy_code AND ad.acct_year = sa.acct_year "
					+ "WHERE a.comp_code = '" + compCode + "' AND a.copy_code = '" + copyCode + "' AND a.acct_year = '" + acctYear + "'");
			// Rolls up afterend_os (post-adjustment balances) by prefix into #temp; the company,
			// copy and year filter is applied only when reading #temp.
			sqls.add("SELECT CONVERT(numeric(19,2),SUM(CASE a.direction WHEN 0 THEN b.afterend_os ELSE b.afterend_os * -1 END)) AS end_os,a.acct_subj_code,a.acct_subj_name,"
					+ "CASE a.direction WHEN 0 THEN '借' ELSE '贷' END AS direction,b.remark ,a.comp_code,a.copy_code,a.acct_year "
					+ "INTO #temp FROM acct_subj a "
					+ "LEFT JOIN acct_ledger_temp b ON a.acct_subj_code = LEFT(b.acct_subj_code,LEN(a.acct_subj_code)) "
					+ "WHERE a.comp_code = b.comp_code AND a.copy_code = b.copy_code AND a.acct_year = b.acct_year "
					+ "GROUP BY a.acct_subj_code,a.acct_subj_name,a.direction, a.comp_code,a.copy_code,a.acct_year,b.remark "
					+ "ORDER BY a.acct_subj_code "
					+ "SELECT a.acct_subj_code,a.acct_subj_name,a.end_os,a.direction "
					+ "FROM #temp a "
					+ "WHERE a.comp_code = '" + compCode + "' AND a.copy_code = '" + copyCode + "' AND a.acct_year = '" + acctYear + "' "
					+ "ORDER BY a.acct_subj_code "
					+ "DROP TABLE #temp");
		}
		
		// The numeric prefixes keep the zip entries in the same order as the queries; entry i here
		// names the output of query i.
		if (fileNames == null) {
			fileNames = new ArrayList<String>();
			fileNames.add("01_旧会计科目.xls");
			fileNames.add("02_新旧辅助核算类对照.xls");
			fileNames.add("03_新旧辅助核算项对照.xls");
			fileNames.add("04_新会计科目.xls");
			fileNames.add("05_新旧科目对照（财务科目）.xls");
			fileNames.add("06_新旧科目对照（预算科目）.xls");
			fileNames.add("07_新科目余额（调整前）.xls");
			fileNames.add("08_余额调整.xls");
			fileNames.add("09_新科目余额（调整后）.xls");
		}
		
		if (headNames == null) {
			headNames = new ArrayList<String[]>();
			headNames.add(new String[]{"科目编码","科目名称","方向","金额"});
			headNames.add(new String[]{"旧核算类名称","新核算类名称"});
			headNames.add(new String[]{"旧核算项编码","旧核算项名称","新核算项编码","新核算项名称"});
			// Twenty headers, matching the twenty columns selected by query 4.
			headNames.add(new String[]{"编码","名称","全称","类别","会计类别","性质","往来类别","方向","现金流量","是否","核算1","核算2","核算3","核算4","核算5","核算6","核算7","核算8","预算标志","政府指令"});
			headNames.add(new String[]{"旧编码","旧名称","旧期末余额","新编码","新名称","新期初余额"});
			headNames.add(new String[]{"旧编码","旧名称","旧期末余额","新编码","新名称","新期初余额"});
			headNames.add(new String[]{"科目编码","科目名称","科目余额","方向","来源科目编码","来源科目名称","期末余额"});
			headNames.add(new String[]{"调整凭证号","摘要","科目编码","科目名称","借方金额","贷方金额"});
			headNames.add(new String[]{"新科目编码","新科目名称","金额","方向"});
		}
		
		if (widthList == null) {
			widthList = new ArrayList<short[]>();
			// Widths are in POI units of 1/256 of a character, so 6000 is about 23 characters
			// wide.
			widthList.add(new short[]{6000,12000,3000,6000});
			widthList.add(new short[]{12000,12000});
			widthList.add(new short[]{6000,12000,6000,12000});
			widthList.add(new short[]{6000,7500,15000,4500,4500,4500,4500,3000,3000,3000,4500,4500,4500,4500,4500,4500,4500,4500,3000,3000});
			widthList.add(new short[]{6000,15000,6000,6000,16500,6000});
			widthList.add(new short[]{6000,15000,6000,6000,16500,6000});
			widthList.add(new short[]{6000,15000,6000,3000,6000,15000,6000});
			widthList.add(new short[]{6000,12000,6000,12000,6000,6000});
			widthList.add(new short[]{6000,15000,6000,3000});
		}
		
		// Code 0 marks a right-aligned amount column that shows "0.00" when empty; code 1 marks a
		// left-aligned text column.
		if (typeList == null) {
			typeList = new ArrayList<short[]>();
			// 靠左
			short typeStr = 1;
			// 靠右
			short typeNum = 0;
			typeList.add(new short[]{typeStr,typeStr,typeStr,typeNum});
			typeList.add(new short[]{typeStr,typeStr});
			typeList.add(new short[]{typeStr,typeStr,typeStr,typeStr});
			typeList.add(new short[]{typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr,typeStr});
			typeList.add(new short[]{typeStr,typeStr,typeNum,typeStr,typeStr,typeNum});
			typeList.add(new short[]{typeStr,typeStr,typeNum,typeStr,typeStr,typeNum});
			typeList.add(new short[]{typeStr,typeStr,typeNum,typeStr,typeStr,typeStr,typeNum});
			typeList.add(new short[]{typeStr,typeStr,typeStr,typeStr,typeNum,typeNum});
			typeList.add(new short[]{typeStr,typeStr,typeNum,typeStr});
		}
	}
	
	/**
	 * 生成目录
	 */
	private void generateFile(String basePath) {
		// 生成目录
		log.info("生成目录...");
		log.info("存放excel的目录 : " + basePath);
		File file = new File(basePath);
		// mkdirs also creates missing parent directories, and its result is not checked.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 生成文件
	 */
	private void generateExcelFiles() {
		// The loop is bounded by the query count, so each of the other four lists needs at least
		// as many entries, all in the same order.
		for (int i = 0; i < sqls.size(); i++) {
			String sql = sqls.get(i);
			String fileName = fileNames.get(i);
			String[] headName = headNames.get(i);
			short[] widths = widthList.get(i);
			short[] types = typeList.get(i);
			generateExcelFile(conn, sql, headName, basePath, fileName,
					widths, types);
		}
	}

	/**
	 * 生成excel格式文件
	 * 
	 * @param conn
	 * @param sql
	 * @param heads
	 * @param basePath
	 * @param fileName
	 * @param widths
	 * @param types
	 */
	private void generateExcelFile(Connection conn, String sql,
			String[] heads, String basePath, String fileName, short[] widths,
			short[] types) {

		log.info("[开始]生成excel文件...");
		log.info("sql : " + sql);
		Statement stmt = null;
		ResultSet rs = null;
		IOException writeError = null;
		try {
			// If the statement or query fails, rs stays null, no workbook is written, and the
			// method returns normally, so the zip simply lacks that file.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
		} catch (SQLException e) {
			log.error("导出数据失败！", e);
		}

		if (rs != null) {
			// 生成Excel文件
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet();
			// 设定宽度
			for (int i = 0; i < widths.length; i++) {
				// Widths apply by position, so a widths array shorter than the header array leaves
				// the later columns at the default width.
				sheet.setColumnWidth((short) i, widths[i]);
			}

			// Headers go in row 0, which is why data rows start at index 1.
			HSSFRow head = sheet.createRow(0);
			HSSFFont headFont = workbook.createFont();
			headFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			headFont.setFontName("Times New Roman");
			headFont.setFontHeightInPoints((short) 12);
			HSSFCellStyle headStyle = workbook.createCellStyle();
			headStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
			headStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			headStyle.setFont(headFont);
			for (int i = 0; i < heads.length; i++) {
				HSSFCell cell = head.createCell((short) i);
				cell.setCellStyle(headStyle);
				// UTF-16 cell encoding is set so the Chinese text is stored without loss in the
				// HSSF format.
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				log.info(heads[i]);
				cell.setCellValue(heads[i]);
			}

			HSSFFont bodyFont = workbook.createFont();
			bodyFont.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
			bodyFont.setFontName("Times New Roman");
			bodyFont.setFontHeightInPoints((short) 10);
			// 靠左
			HSSFCellStyle leftStyle = workbook.createCellStyle();
			leftStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
			leftStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			leftStyle.setFont(bodyFont);
			// 靠右
			HSSFCellStyle rightStyle = workbook.createCellStyle();
			rightStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
			rightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			rightStyle.setFont(bodyFont);

			int index = 1;

			try {
				while (rs.next()) {
					HSSFRow dataRow = sheet.createRow(index++);
					// Only as many result columns as there are headers are read; a query returning
					// fewer would raise SQLException on getString and leave a partial sheet.
					for (int i = 0; i < heads.length; i++) {
						// Every value is read as a string, so amount cells hold text rather than
						// numbers.
						String val = rs.getString(i + 1);
						HSSFCell dataCell = dataRow.createCell((short) i);
						dataCell.setEncoding(HSSFCell.ENCODING_UTF_16);
						short type = types[i];
						if (0 == type) {
							// 靠右
							dataCell.setCellStyle(rightStyle);
							// A null or empty amount is shown as "0.00", for example when a LEFT
							// JOIN finds no ledger row.
							dataCell.setCellValue(val == null
									|| "".equals(val) ? "0.00" : val);
						} else {
							// 靠左
							dataCell.setCellStyle(leftStyle);
							dataCell.setCellValue(val);
						}
					}
				}
			} catch (SQLException e) {
				log.error("导出数据失败！", e);
			}
			OutputStream out = null;
			try {
				// The workbook is written even when reading rows stopped early, so a partial sheet
				// can still reach the zip.
				out = new FileOutputStream(basePath + fileName);
				workbook.write(out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				log.error("写入excel文件失败！", e);
				// The error is saved rather than thrown so the result set and statement below are
				// closed before the method fails.
				writeError = e;
			} catch (IOException e) {
				log.error("写入excel文件失败！", e);
				writeError = e;
			}
		}

		if (rs != null) {
			try {
				// Close failures for the result set and statement are ignored.
				rs.close();
			} catch (SQLException e) {
			}
		}

		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
		if (writeError != null) {
			// Wraps the saved write error so the caller stops the export; service then releases
			// the connection in its finally block.
			throw new RuntimeException("写入excel文件失败 : " + fileName, writeError);
		}
		log.info("[完成] ： 生成excel文件...");
	}
	
	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	private void deleteFile(File file) {
		if (file != null && file.exists()) {
			// 目录
			if (file.isDirectory()) {
				// Children are deleted first because File.delete only removes a directory that is
				// empty.
				File[] files = file.listFiles();
				for (File f : files) {
					deleteFile(f);
				}
				// 删除文件夹
				file.delete();
			} else {
				// The delete result is ignored, so a file that cannot be removed is left in place
				// without notice.
				file.delete();
			}
		}
	}
	
	/**
	 * 删除文件
	 * 
	 * @param fileName
	 */
	private void deleteFile(String fileName) {
		// Called with the whole download directory, this removes the previous workbooks and zip
		// along with the directory itself.
		log.info("删除文件 : " + fileName);
		File f = new File(fileName);
		deleteFile(f);
	}
	
	/**
	 * 文件拷贝
	 * 
	 * @param fromFileName
	 * @param toFileName
	 */
	private void copyFile(String fromFileName, String toFileName) {
		// Wraps both names in File objects and defers to the File overload.
		File from = new File(fromFileName);
		File to = new File(toFileName);
		copyFile(from, to);
	}

	/**
	 * 文件拷贝
	 * 
	 * @param fromFile
	 * @param toFile
	 */
	private void copyFile(File fromFile, File toFile) {
		// A null, missing or directory argument ends the copy without error and without logging.
		if (fromFile == null) {
			return;
		}

		if (toFile == null) {
			return;
		}
		if (!fromFile.exists() || !fromFile.exists()) {
			return;
		}

		if (fromFile.isDirectory() || toFile.isDirectory()) {
			return;
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(fromFile);
			// Opening the output creates toFile, or truncates it if it already exists.
			out = new FileOutputStream(toFile);
			// The stream overload closes both streams once the copy ends.
			copyFile(in, out);
		} catch (FileNotFoundException e) {
			log.error("拷贝文件失败!",e);
		}
	}
	
	/**
	 * 文件拷贝
	 * 
	 * @param in
	 * @param out
	 */
	private void copyFile(InputStream in, OutputStream out) {
		if (in == null) {
			return;
		}

		if (out == null) {
			return;
		}

		// A 1024-byte buffer is reused; writing only len bytes keeps a short final read from
		// adding stale data.
		byte[] bs = new byte[1024];
		int len = -1;

		try {

			while ((len = in.read(bs)) != -1) {
				out.write(bs, 0, len);
			}

		} catch (IOException e) {
			// The error is logged, not rethrown, so a caller such as service cannot tell a
			// truncated copy from a complete one.
			log.error("IO异常，拷贝文件失败！",e);
		} finally {
			if (out != null) {
				try {
					// Flush and close errors are swallowed, and the input is closed here only when
					// out is non-null.
					out.flush();
					out.close();
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
