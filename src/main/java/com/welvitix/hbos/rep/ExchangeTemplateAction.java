/*
 * Moves report templates and report data files between organization units, and records each move
 * in the database. execute picks a handler by the request ID, borrows one pooled connection, and
 * wraps the handler's message or error in a fixed GBK XML response. Each handler gathers keys from
 * the session and request, calls copyCellTemplate, copyCellData or deleteCellData once per item,
 * and commits once at the end. File names come from getCellTemplateFileName and
 * getCellDataFileName. Both build paths under the Data directory of the web-inf path through
 * genCellFileDirName, and requireInDataDir rejects any path that resolves outside that directory.
 */
package com.welvitix.hbos.rep;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Description: 用于内部机构之间的模板数据交换
 * </p>
 */
public class ExchangeTemplateAction extends Action {
	/**
	 * Separator placed between each level of the directory path built in genCellFileDirName.
	 */
	private static String PATH_SEP = File.separator;

	/**
	 * Separator between entries of report_compes. String.split treats it as a regular expression,
	 * but none of its three characters is special, so it splits on the literal sequence.
	 */
	private static String FIELD_SEP = "`~'";

	/**
	 * Dispatches on vo.getID(); an ID that matches none of the six branches leaves result empty
	 * and returns an empty msg element. A SQLException is turned into an error element by
	 * SQLUtils, and any other exception puts its localized message into the error element; in both
	 * cases msg stays empty.
	 */
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		String result = "";
		Connection conn = ConnectionPool.get();
		try {
			if ("repExchangeTemplate_send".equals(vo.getID())) {
				result = doTemplateSend(request, conn, vo);
			} else if ("repExchangeTemplate_receive".equals(vo.getID())) {
				result = doTemplateReceive(request, conn, vo);
			} else if ("repExchangeOfficeReport_upreport".equals(vo.getID())) {
				result = doOfficeUpReport(request, conn, vo);
			} else if ("repExchangeOfficeReport_receive".equals(vo.getID())) {
				result = doOfficeReceive(request, conn, vo);
			} else if ("repExchangeOfficeReport_receive_del".equals(vo.getID())) {
				result = doOfficeDelete(request, conn, vo);
			} else if ("repExchangeOfficeReport_receive_delall".equals(vo
					.getID())) {
				result = doOfficeDeleteAll(request, conn, vo);
			}
		} catch (SQLException e) {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", SQLUtils.convertSQLException(e));
		} catch (Exception e) {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
					.replaceAll("<error/>", "<error>"
							+ e.getLocalizedMessage() + "</error>");
		} finally {
			// Runs after every return above, so the pooled connection is handed back whether the
			// handler succeeded or threw.
			ConnectionPool.release(conn);
		}
		return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
				.replaceAll("<msg/>", "<msg>" + result + "</msg>");
	}

	/**
	 * 模板发送
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws SQLException
	 */
	protected String doTemplateSend(HttpServletRequest request,
			Connection conn, BaseVO vo) throws IllegalArgumentException,
			IllegalStateException, SQLException {
		// Bind values, in order: the session's company, copy and year, then the requested report
		// codes and report companies. The query named by the ID plus _dest_rep lists one row per
		// template to copy.
		Vector rvt = new Vector();
		rvt.addElement((String) request.getSession().getAttribute("CompCode"));
		rvt.addElement((String) request.getSession().getAttribute("CopyCode"));
		rvt.addElement((String) request.getSession().getAttribute("acct_year"));

		rvt.addElement(vo.get("report_codes"));
		rvt.addElement(vo.get("report_compes"));

		SQLFetcher rsf = new SQLFetcher(conn);
		rsf.init(SQLComplex.fetch(vo.getID() + "_dest_rep"), rvt);
		String[][] result = rsf.getResultAsArray();
		int len = 0;
		// A null result means nothing to copy. An empty array instead falls through, commits, and
		// reports 0 templates.
		if (result == null) {
			return "没有需要操作的数据!";
		}
		len = result.length;
		for (int i = 0; i < result.length; i++) {
			try {
				// Row columns: 0 and 1 are the source company and copy, 2 and 3 the destination
				// company and copy, 4 the year, 5 the mode directory, 6 the mode code, 7 the
				// report code.
				copyCellTemplate(conn, result[i][0], result[i][1],
						result[i][4], result[i][6], result[i][5],
						result[i][7], result[i][2], result[i][3]);
			} catch (Exception e) {
				// Stops on the first failure and rolls back the rows written by earlier iterations;
				// execute turns the exception into its error response.
				conn.rollback();
				// Wraps the cause so that execute's generic handler reports its localized message.
				throw new IllegalStateException(e.getLocalizedMessage(), e);
			}
		}
		// A single commit after all rows, so the database updates for every copied template land
		// together.
		conn.commit();
		return "成功复制" + String.valueOf(len) + "张报表模板!";
	}

	/**
	 * 模板接收
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 * @throws Exception
	 */
	protected String doTemplateReceive(HttpServletRequest request,
			Connection conn, BaseVO vo) throws IllegalArgumentException,
			SQLException, Exception {
		// The session's company and copy are the destination; each record element in the posted
		// XML names a source template through its child elements.
		String destComp = (String) request.getSession().getAttribute(
				"CompCode");
		String destCopy = (String) request.getSession()
				.getAttribute("CopyCode");
		NodeList res = vo.getDocument().getElementsByTagName("record");

		int len = res.getLength();
		// There is no per-item rollback here, unlike doTemplateSend; an exception leaves the loop
		// and goes straight to execute.
		for (int i = 0; i < len; i++) {
			copyCellTemplate(conn, getParaText(res.item(i), "comp_code"),
					getParaText(res.item(i), "copy_code"), getParaText(res
							.item(i), "acct_year"), getParaText(res.item(i),
							"mod_code"),
					getParaText(res.item(i), "report_path"), getParaText(res
							.item(i), "report_code"), destComp, destCopy);
		}
		// Reached only after every record was copied.
		conn.commit();
		return "成功复制" + String.valueOf(len) + "张报表模板!";
	}

	/**
	 * 上报报表
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws SQLException
	 * @throws Exception
	 */
	protected String doOfficeUpReport(HttpServletRequest request,
			Connection conn, BaseVO vo) throws SQLException, Exception {
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		/**
		 * 0 period_type 1 report_code 2 data_period 3 mode_code 4 report_compes
		 * 5 comp_code 6 copy_code 7 acct_year
		 */
		vt.add(vo.get("period_type"));
		vt.add(vo.get("report_code"));
		vt.add(vo.get("data_period"));
		vt.add(vo.get("mode_code"));
		vt.add(vo.get("report_compes"));
		vt.add((String) request.getSession().getAttribute("CompCode"));
		vt.add((String) request.getSession().getAttribute("CopyCode"));
		vt.add((String) request.getSession().getAttribute("acct_year"));

		int len = 0;
		String sqlId = vo.getID() + "_sel_report";
		// Joining five separators gives the report_compes value with six empty entries; that case
		// switches to the _sel_report2 query, e.g. ID repExchangeOfficeReport_upreport uses
		// repExchangeOfficeReport_upreport_sel_report2.
		if ((FIELD_SEP + FIELD_SEP + FIELD_SEP + FIELD_SEP + FIELD_SEP).equals(vo
				.get("report_compes"))) {
			sqlId = vo.getID() + "_sel_report2";
		}
		sf.init(SQLComplex.fetch(sqlId), vt);
		String[][] result = sf.getResultAsArray();
		len = result.length;
		for (int i = 0; i < result.length; i++) {
			// Copies each data file from the ReportData folder to the Receive folder. Columns: 0
			// and 1 source company and copy; 2 and 3 destination; 4 sub company; 5 mode code; 6
			// year; 7 report code; 8 period type; 9 data period; 10 mode directory.
			copyCellData(conn, result[i][0], result[i][1], result[i][6],
					result[i][5], result[i][10], result[i][8], result[i][9],
					result[i][7], result[i][2], result[i][3], result[i][4],
					"ReportData", "Receive",
					"repExchangeOfficeReport_upreport_dest_tab");
		}
		conn.commit();
		return "成功上报" + String.valueOf(len) + "张报表数据!";
	}

	/**
	 * 本级报表接收
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws SQLException
	 * @throws Exception
	 */
	protected String doOfficeReceive(HttpServletRequest request,
			Connection conn, BaseVO vo) throws SQLException, Exception {
		// The session's unit is both source and destination. Only the folder changes, from Receive
		// to ReportData, for each sub company listed in report_compes.
		String srcComp = (String) request.getSession().getAttribute("CompCode");
		String srcCopy = (String) request.getSession().getAttribute("CopyCode");
		String srcYear = (String) request.getSession().getAttribute("acct_year");
		String srcMode = vo.get("mode_code");
		String srcReport = vo.get("report_code");
		String periType = vo.get("period_type");
		String periData = vo.get("data_period");
		String subComs = vo.get("report_compes");
		// Resolved once for all sub companies; getReportPathByMod returns an empty string for a
		// mode it cannot resolve.
		String dir = getReportPathByMod(conn, srcMode);

		String[] subArray = subComs.split(FIELD_SEP);
		int len = 0;
		// split never returns null, and the array is empty only when report_compes consists solely
		// of separators. For example, two separators give length 0, while an empty string gives
		// one empty entry.
		if (subArray == null || subArray.length == 0) {
			return "没有需要操作的数据!";
		}
		len = subArray.length;
		for (int i = 0; i < subArray.length; i++) {
			copyCellData(conn, srcComp, srcCopy, srcYear, srcMode, dir,
					periType, periData, srcReport, srcComp, srcCopy,
					subArray[i], "Receive", "ReportData",
					"repExchangeOfficeReport_receive_dest_tab");
		}
		conn.commit();
		return "成功接收" + String.valueOf(len) + "张报表数据!";
	}

	/**
	 * 删除
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws SQLException
	 */
	protected String doOfficeDelete(HttpServletRequest request,
			Connection conn, BaseVO vo) throws IllegalArgumentException,
			IllegalStateException, SQLException {
		String srcComp = (String) request.getSession().getAttribute("CompCode");
		String srcCopy = (String) request.getSession().getAttribute("CopyCode");
		String srcYear = (String) request.getSession().getAttribute("acct_year");
		String srcMode = vo.get("mode_code");
		String srcReport = vo.get("report_code");
		String periType = vo.get("period_type");
		String periData = vo.get("data_period");
		String subComs = vo.get("report_compes");

		String[] subArray = subComs.split(FIELD_SEP);
		int len = 0;
		if (subArray == null || subArray.length == 0) {
			return "没有需要操作的数据!";
		}
		len = subArray.length;
		// For each listed sub company, removes its Receive-folder data file and database row under
		// the session's company, copy and year.
		for (int i = 0; i < subArray.length; i++) {
			deleteCellData(request, conn, srcComp, srcCopy, srcYear, srcMode,
					srcReport, periType, periData, subArray[i], "Receive",
					"repExchangeOfficeReport_receive_del");
		}
		conn.commit();
		return "成功删除" + String.valueOf(len) + "张报表数据!";
	}

	/**
	 * 清除
	 * 
	 * @param request
	 * @param conn
	 * @param vo
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws SQLException
	 */

	protected String doOfficeDeleteAll(HttpServletRequest request,
			Connection conn, BaseVO vo) throws IllegalArgumentException,
			IllegalStateException, SQLException {
		String srcComp = (String) request.getSession().getAttribute("CompCode");
		String srcCopy = (String) request.getSession().getAttribute("CopyCode");
		String srcYear = (String) request.getSession().getAttribute("acct_year");
		String srcMode = vo.get("mode_code");
		String periType = vo.get("period_type");
		// Lists every received entry for this mode under the session unit. Row columns are 0
		// report code, 1 sub company and 2 data period, while the period type from the request
		// applies to every row.
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		vt.add(srcMode);
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(srcYear);
		sf.init(SQLComplex.fetch("repExchangeOfficeReport_receive_delall"), vt);
		String[][] result = sf.getResultAsArray();
		if (result == null || result.length == 0) {
			return "没有需要操作的数据!";
		}
		int len = result.length;
		for (int i = 0; i < result.length; i++) {
			deleteCellData(request, conn, srcComp, srcCopy, srcYear, srcMode,
					result[i][0], periType, result[i][2], result[i][1],
					"Receive", "repExchangeOfficeReport_receive_del");
		}
		String subComs = vo.get("report_compes");
		subComs.split(FIELD_SEP);

		conn.commit();
		return "成功清除" + String.valueOf(len) + "张报表数据!";

	}

	/**
	 * Runs the delete statement sqlId first, with binds mode, company, copy, sub company, year,
	 * report and data period, and then removes the file. periType only affects the file name, not
	 * the statement.
	 */
	private void deleteCellData(HttpServletRequest request, Connection conn,
			String srcComp, String srcCopy, String srcYear, String modCode,
			String srcReport, String periType, String periData,
			String subComp, String subDir, String sqlId)
			throws IllegalArgumentException, IllegalStateException,
			SQLException {
		// 找出目录名
		String pathDir = getReportPathByMod(conn, modCode);
		// 删除数据库记录
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		vt.add(modCode);
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(subComp);
		vt.add(srcYear);
		vt.add(srcReport);
		vt.add(periData);
		sf.init(SQLComplex.fetch(sqlId), vt);
		// 物理删除
		String fileName = getCellDataFileName(srcComp, srcCopy, srcYear,
				pathDir, srcReport, periType, periData, subComp, subDir);
		File file = new File(fileName);
		// The boolean result of delete is ignored, so a file that is already gone does not stop
		// the caller's loop.
		file.delete();
	}

	/**
	 * 复制模板
	 * 
	 * @param conn
	 * @param srcComp
	 * @param srcCopy
	 * @param srcReport
	 * @param destComp
	 * @param destCopy
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 * @throws Exception
	 */
	private void copyCellTemplate(Connection conn, String srcComp,
			String srcCopy, String srcYear, String srcMode, String modeDir,
			String srcReport, String destComp, String destCopy)
			throws IllegalArgumentException, SQLException, Exception {
		// 复制文件
		RepDefineResumeAction.copyFile(getCellTemplateFileName(srcComp,
				srcCopy, srcYear, modeDir, srcReport),
				getCellTemplateFileName(destComp, destCopy, srcYear, modeDir,
						srcReport));
		// 更新数据库
		SQLFetcher sf = new SQLFetcher(conn);
		// The file copy runs before this statement, so if copying throws, no row is written for
		// that template. The source year also names the destination file.
		Vector vt = new Vector();
		/**
		 * 0 src_comp 1 src_copy 2 dest_comp 3 dest_copy 4 acct_year 5 mod_code
		 * 6 report_code
		 */
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(destComp);
		vt.add(destCopy);
		vt.add(srcYear);
		vt.add(srcMode);
		vt.add(srcReport);
		sf.init(SQLComplex.fetch("repExchangeTemplate_send_dest_tab"), vt);
	}

	/**
	 * @param srcComp
	 * @param srcCopy
	 * @param srcYear
	 * @param srcMode
	 * @param srcReport
	 * @param destComp
	 * @param destCopy
	 * @param srcDir
	 * @param destDir
	 * @throws Exception
	 */
	private void copyCellData(Connection conn, String srcComp,
			String srcCopy, String srcYear, String srcMode, String modeDir,
			String periodType, String repPeriod, String srcReport,
			String destComp, String destCopy, String subComp, String srcDir,
			String destDir, String sqlId) throws SQLException, Exception {
		// 复制数据文件
		RepDefineResumeAction.copyFile(getCellDataFileName(srcComp, srcCopy,
				srcYear, modeDir, srcReport, periodType, repPeriod, subComp,
				srcDir),
				getCellDataFileName(destComp, destCopy, srcYear, modeDir,
						srcReport, periodType, repPeriod, subComp, destDir));
		// 更新数据库
		SQLFetcher sf = new SQLFetcher(conn);
		// Reached only after the file copy succeeded. sqlId selects the statement that records the
		// copy; the two callers pass the upreport and receive _dest_tab IDs.
		Vector vt = new Vector();
		/**
		 * 0 src_comp 1 src_copy 2 dest_comp 3 dest_copy 4 sub_comp 5 acct_year 6
		 * mod_code 7 report_code 8 data_period
		 */
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(destComp);
		vt.add(destCopy);
		vt.add(subComp);
		vt.add(srcYear);
		vt.add(srcMode);
		vt.add(srcReport);
		vt.add(repPeriod);
		sf.init(SQLComplex.fetch(sqlId), vt);
	}

	/**
	 * Matches child element names case-insensitively and returns the value of the first match's
	 * first child node. A missing tag yields an empty string.
	 */
	private String getParaText(Node node, String tag) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (tag.equalsIgnoreCase(list.item(i).getNodeName()))
				return list.item(i).getFirstChild().getNodeValue();
		}
		return "";
	}

	/**
	 * 生成模板文件名
	 * 
	 * @param compCode
	 * @param copyCode
	 * @param acctYear
	 * @param reportCode
	 * @return
	 */
	public static String getCellTemplateFileName(String compCode,
			String copyCode, String acctYear, String modPath, String reportCode) {
		/**
		 * @path webinf/Data/comp_code/mod_path/copy_code/acct_year/Mod/
		 *           acct_year_reportCode.cll
		 */
		return requireInDataDir(genCellFileDirName(compCode, copyCode,
				acctYear, modPath, reportCode, "Mod")
				+ acctYear + "_" + reportCode + ".cll");
	}

	/**
	 * 生成报表数据文件名
	 * 
	 * @param compCode
	 * @param copyCode
	 * @param acctYear
	 * @param reportCode
	 * @param periodType
	 * @param reportPeriod
	 * @param subComp
	 * @param dir
	 * @return
	 */
	public static String getCellDataFileName(String compCode, String copyCode,
			String acctYear, String modPath, String reportCode,
			String periodType, String reportPeriod, String subComp, String dir) {
		/**
		 * @path webinf/Data/comp_code/mod_path/copy_code/acct_year/dir/
		 *       <p>
		 *       报表类型为4：report_code_sub_acct_year.cll<br>
		 *       其他：report_code_sub_acct_year_period.cll<br>
		 *       </p>
		 */
		String path = genCellFileDirName(compCode, copyCode, acctYear, modPath,
				reportCode, dir);
		// Period type 4 drops the period from the name. Report R1, sub company S2, year Y3 and
		// period P4 give R1_S2_Y3.cll; any other type gives R1_S2_Y3_P4.cll.
		if ("4".equals(periodType)) {
			return requireInDataDir(path + reportCode + "_" + subComp + "_"
					+ acctYear + ".cll");
		} else
			return requireInDataDir(path + reportCode + "_" + subComp + "_"
					+ acctYear + "_" + reportPeriod + ".cll");
	}

	/**
	 * Compares canonical paths, so .. segments are resolved before the check. The target must
	 * equal the Data directory or lie below it across a separator, so a sibling such as Data2 is
	 * rejected. Returns the input unchanged, not its canonical form, and reports an IOException as
	 * the same illegal-path error.
	 */
	private static String requireInDataDir(String fileName) {
		try {
			String base = new File(ActionServlet.getWebInfPath() + "Data")
					.getCanonicalPath();
			String target = new File(fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IllegalArgumentException("非法路径！");
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("非法路径！");
		}
		return fileName;
	}

	private static String genCellFileDirName(String compCode, String copyCode,
			String acctYear, String modPath, String reportCode, String dir) {
		/**
		 * path webinf/Data/comp_code/mod_path/copy_code/acct_year/dir/
		 */
		StringBuffer sb = new StringBuffer();
		sb.append(ActionServlet.getWebInfPath() + "Data");

		// 创建机构目录
		sb.append(PATH_SEP + compCode + PATH_SEP + modPath + PATH_SEP
				+ copyCode + PATH_SEP + acctYear);
		// Checked before any directory is created, so a rejected path creates nothing.
		requireInDataDir(sb.toString());
		(new File(sb.toString() + PATH_SEP + "Mod")).mkdirs();
		(new File(sb.toString() + PATH_SEP + "ModBak")).mkdirs();
		(new File(sb.toString() + PATH_SEP + "ReportData")).mkdirs();
		(new File(sb.toString() + PATH_SEP + "ReportSum")).mkdirs();
		(new File(sb.toString() + PATH_SEP + "Receive")).mkdirs();
		(new File(sb.toString() + PATH_SEP + "Temp")).mkdirs();
		// The six standard folders are made on every call. dir is appended after them, so only
		// those six are sure to exist, and the result ends with a separator, ready for a file
		// name.
		sb.append(PATH_SEP + dir + PATH_SEP);
		return sb.toString();
	}

	/**
	 * Returns the first column of the first row of the report-path query for the mode. Any
	 * exception while querying or reading that row yields an empty string instead.
	 */
	public static String getReportPathByMod(Connection conn, String mod) {
		try {
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			vt.add(mod);
			sf.init(SQLComplex
					.fetch("repExchangeOfficeReport_get_report_path"), vt);
			String[][] result = sf.getResultAsArray();
			return result[0][0];
		} catch (Exception e) {
		}
		return "";
	}
}
