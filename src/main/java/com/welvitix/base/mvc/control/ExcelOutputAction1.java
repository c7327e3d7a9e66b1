/*
 * Streams a query result to the browser as an .xls workbook built with POI HSSF. The service
 * method reads query values from an XML fragment in the "paras" parameter and adds the session
 * values that the statement registered under "sqlid" asks for. It runs the statement through
 * SQLFetcher and spreads the rows over sheets of at most pageSize rows each. Every sheet has a
 * merged title row and a header row. Once the pooled connection is taken, the finally block gives
 * it back on every exit.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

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
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExcelOutputAction1 extends HttpServlet{
	private static Logger log = Logger.getLogger(ExcelOutputAction1.class);
	public ExcelOutputAction1() {
	}
	/**
	 * Writes nothing to the response when parsing fails, when the result is null or empty, or when
	 * a SQL or I/O error is caught; those errors are only printed.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Long t1 = System.currentTimeMillis();
		String[][] Rs= null;
		int time = 0;
		String[][] rss= null;
		String pars = request.getParameter("paras");
		DOMParser parser = new DOMParser();
		String[] names = null;
		String[] values = null;
		Document doc = null;
		try {
			// The fragment is wrapped in a root element so that sibling elements such as
			// <a>1</a><b>2</b> parse as one document; each child's first text node becomes a
			// value, in document order.
			parser.parse(new InputSource(new StringReader("<root>"+pars+"</root>")));
			doc = parser.getDocument();
			NodeList roots = doc.getChildNodes();
			// The parsed document has a single root element, so this loop fills names and values
			// once. Every DOM child counts, so whitespace text between elements also adds an
			// entry, with an empty value, because a text node has no child.
			for (int i=0;i<roots.getLength();i++){
				Node root = roots.item(i);
				NodeList children = root.getChildNodes();
				names = new String[children.getLength()];
				values = new String[children.getLength()];
				for (int j =0;j<children.getLength();j++){
					Node element = children.item(j);
					names[j] = element.getNodeName();
					Node text = element.getFirstChild();
					if (text != null) {
						values[j] = text.getNodeValue();
					}else{
						values[j] = "";
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// Only the values are used; they lead the parameter vector handed to SQLFetcher.
		String[] paras = values;
		String sqlid = request.getParameter("sqlid");
		String title = request.getParameter("title");
		String heads = request.getParameter("head");
		String formats = request.getParameter("numFormate");
		String pageSize = request.getParameter("pageSize");
		// This is the rows-per-sheet count when pageSize is absent or empty; 65000 plus the two
		// top rows stays under the 65536-row limit of an .xls sheet.
		int pageNum = 65000;
		if(pageSize != null && !"".equals(pageSize)) {
			pageNum = Integer.valueOf(pageSize);
		}

		String[] head = heads.split(",");
		// numFormate lists 1-based column numbers as strings, e.g. "2,5" makes the second and
		// fifth result columns numeric.
		List format = Arrays.asList(formats.split(","));

		Connection conn = ConnectionPool.get();
		try{
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		for(int i =0;i<paras.length;i++){
			vt.addElement(paras[i]);
		}
		// Session values follow the request values in a fixed order: employee code, then unit and
		// copy codes, then accounting year, each only when SQLComplex returns "true" for that flag
		// of the statement.
		if ("true".equals(SQLComplex.fetchOper(sqlid)))
			vt.addElement(Preference.getEmpCode(request));
		if ("true".equals(SQLComplex.fetchUnit(sqlid))){
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if ("true".equals(SQLComplex.fetchAcctYear(sqlid))) {
			vt.addElement(Preference.getAcctYear(request));
		}
			sf.init(SQLComplex.fetch(sqlid),vt);
			conn.commit();

			rss= sf.getResultAsArray();
			if(rss==null){
				return;
			}
			if(rss.length==0){
				return;
			}
			// The output stream is taken only after the empty-result checks, so an empty query
			// sends no workbook.
			OutputStream out = response.getOutputStream();
			HSSFWorkbook workbook = new HSSFWorkbook();
			// 单元格内容右对齐，用于数字
			HSSFCellStyle rightStyle = workbook.createCellStyle();
			rightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			// 表头样式，填充背景色
			HSSFCellStyle headStyle = workbook.createCellStyle();
			headStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			headStyle.setFillForegroundColor(HSSFColor.LIGHT_CORNFLOWER_BLUE.index);
			HSSFFont headFont = workbook.createFont();
			headFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);//表头加粗
			headStyle.setFont(headFont);
			// 标题居中，18号宋体，加粗
			HSSFCellStyle titleStyle = workbook.createCellStyle();
			titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			HSSFFont titleFont = workbook.createFont();
			titleFont.setFontName("宋体");
			titleFont.setFontHeightInPoints((short) 18);
			titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			titleStyle.setFont(titleFont);
			// The column count comes from the first result row; it sets the width of the merged
			// title and the minimum number of header cells.
			int colNum = rss[0].length;//导出列数为结果集列数
			// Sheet count is (rows - 1) / pageNum + 1: with 130001 rows and pageNum 65000, pages
			// 0, 1 and 2 hold 65000, 65000 and 1 rows.
			for (int page = 0; page <= (rss.length - 1) / pageNum; page++) {
				//循环导出每一页
				HSSFSheet sheet = workbook.createSheet();
				// The sheet index equals page because sheets are created in page order; the name
				// is the title, a page label and the 1-based page number.
				workbook.setSheetName(page, 
						title + "第" + (page + 1) + "页",
						HSSFWorkbook.ENCODING_UTF_16);//页标题：标题+页码
				/**** 导出标题头 ****/
				HSSFRow t = sheet.createRow(0);
				HSSFCell tc = t.createCell((short) 0);
				tc.setEncoding(HSSFCell.ENCODING_UTF_16);
				tc.setCellStyle(titleStyle);
				tc.setCellValue(title);//第一行为标题头
				sheet.addMergedRegion(new Region(0, (short) 0, 
						0, (short) (colNum - 1)));//合并单元格
				/**** 导出表头 ****/
				HSSFRow h = sheet.createRow(1);
				// Runs up to the larger of the header count and the column count, so missing
				// header names become blank styled cells and extra names still get a cell.
				for (Short i = 0; i < head.length || i < colNum; i++) {
					HSSFCell cell = h.createCell(i);
					cell.setEncoding(HSSFCell.ENCODING_UTF_16);
					cell.setCellStyle(headStyle);
					if (i < head.length){
						cell.setCellValue(head[i]);
					}else{
						cell.setCellValue("");
					}
				}
				/**** 导出数据 ****/
				for (int i = 0;i+ page*pageNum < rss.length && i < pageNum ; i++) {
					HSSFRow row = sheet.createRow(i + 2);
					for (Short j = 0; j < rss[i].length; j++) {
						HSSFCell cell = row.createCell(j);
						cell.setEncoding(HSSFCell.ENCODING_UTF_16);
						// j + 1 turns the 0-based cell index into the 1-based column number used
						// in numFormate.
						if (format.contains(String.valueOf(j + 1))) {
							//若为数字列，则右对齐，转为数字型
							cell.setCellStyle(rightStyle);
							cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
							String v = rss[i + page*pageNum][j];
							// A null or blank value leaves the numeric cell without a value; any
							// other text is parsed with Double.valueOf.
							if (v != null && !"".equals(v.trim()))
								cell.setCellValue(Double.valueOf(v));
						}else						
							//设置数据行
							cell.setCellValue(rss[i+page*pageNum][j]);
					}
				}
			}
			System.out.println(234223423);
			response.setContentType("application/vnd.ms-excel");
			workbook.write(out);
			out.flush();
			out.close();
			Long t2 = System.currentTimeMillis();
			time = (int)((t2-t1)/1000);
		} catch (SQLException ex) {
			ex.printStackTrace();
			return;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}  finally {
			ConnectionPool.release(conn);
		}
	}
}
