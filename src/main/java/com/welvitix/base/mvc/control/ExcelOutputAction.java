/*
 * Servlet that exports the result of a named query as an .xls workbook. The "paras" parameter is
 * an XML fragment; the text of each child element becomes a query parameter, in order. Operator,
 * unit/copy and account-year values follow when SQLComplex flags them for the sqlid. Rows are
 * split over sheets of pageSize rows, each sheet with a merged title row, a bold header row from
 * "head" and the data below. A parse failure or an empty result returns without writing a body,
 * and the pooled connection is released in finally.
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

/**
 * <p>excel 导出</p>
 *
 */
public class ExcelOutputAction extends HttpServlet {
    private static Logger log = Logger.getLogger(ExcelOutputAction.class);

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Long t1 = System.currentTimeMillis();
        String[][] Rs = null;
        int time = 0;
        String[][] rss = null;
        req.getRequestURI();
        String pars = req.getParameter("paras");

        DOMParser parser = new DOMParser();
        Document doc = null;
        NodeList roots = null;
        String[] names = null;
        String[] values = null;
        try {
            // Wrapping in <root> lets a run of sibling elements parse as one document. For example
            // "<a>1</a><b/>" gives names [a, b] and values ["1", ""].
            parser.parse(new InputSource(new StringReader("<root>" + pars + "</root>")));
            doc = parser.getDocument();
            roots = doc.getChildNodes();
            for (int i = 0; i < roots.getLength(); i++) {
                Node root = roots.item(i);
                NodeList children = root.getChildNodes();
                names = new String[children.getLength()];
                values = new String[children.getLength()];
                for (int j = 0; j < children.getLength(); j++) {
                    Node element = children.item(j);
                    names[j] = element.getNodeName();
                    Node text = element.getFirstChild();
                    if (text != null) {
                        values[j] = text.getNodeValue();
                    } else {
                        values[j] = "";
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        String sqlid = req.getParameter("sqlid");
        String title = req.getParameter("title");
        String heads = req.getParameter("head");
        String formats = req.getParameter("numFormate");
        String pageSize = req.getParameter("pageSize");
        System.out.println(sqlid);
        System.out.println(title);
        System.out.println(heads);
        System.out.println(formats);
        System.out.println(pageSize);

        // By default each sheet takes 65000 rows, below the 65536-row limit of the .xls format; a
        // non-empty pageSize overrides it.
        int pageNum = 65000;
        if (pageSize != null && !"".equals(pageSize)) {
            pageNum = Integer.valueOf(pageSize);
        }

        //预处理参数设置
        String[] head = heads.split(",");
        // format holds 1-based column numbers as strings; "2,5" marks the columns at indexes 1 and
        // 4.
        List format = Arrays.asList(formats.split(","));


        Connection conn = ConnectionPool.get();
        try {
        SQLFetcher sf = new SQLFetcher(conn);

        Vector vt = new Vector();

        // Form values come first, in element order, followed by the session values below, so the
        // query's placeholders must follow that same order.
        for (int i = 0; i < values.length; i++) {
            vt.addElement(values[i]);//设置动态参数值
        }
        //根据类型取参数值
        //----操作员
        if ("true".equals(SQLComplex.fetchOper(sqlid))) {
            vt.addElement(Preference.getEmpCode(req));//设置动态参数值
        }
        //----单位
        if ("true".equals(SQLComplex.fetchUnit(sqlid))) {
            vt.addElement(Preference.getUnitCode(req));
            vt.addElement(Preference.getCopyCode(req));
        }
        //----核算年度
        if ("true".equals(SQLComplex.fetchAcctYear(sqlid))) {
            vt.addElement(Preference.getAcctYear(req));
        }
            // SQLComplex.fetch(sqlid) supplies the SQL text, which is run with the collected
            // parameters.
            sf.init(SQLComplex.fetch(sqlid), vt);
            conn.commit();
            rss = sf.getResultAsArray();

            System.out.println(rss);

            // No rows means no response body and no content type.
            if (rss == null || rss.length == 0) {
                return;
            }

            OutputStream os = resp.getOutputStream();

            HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
            HSSFCellStyle rightStyle = hssfWorkbook.createCellStyle();
            rightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
            HSSFCellStyle headStyle = hssfWorkbook.createCellStyle();
            headStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            headStyle.setFillForegroundColor(HSSFColor.LIGHT_CORNFLOWER_BLUE.index);
            HSSFFont hssfFont = hssfWorkbook.createFont();
            hssfFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            headStyle.setFont(hssfFont);
            HSSFCellStyle titleStyle = hssfWorkbook.createCellStyle();
            titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            HSSFFont titleFont = hssfWorkbook.createFont();
            titleFont.setFontName("宋体");
            titleFont.setFontHeightInPoints((short) 18);
            titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            titleStyle.setFont(titleFont);
            // The first row's width sizes the merged title region. The header row runs to the
            // larger of head.length and colNum, and blank cells fill any columns beyond the given
            // headings.
            int colNum = rss[0].length;
            int totalRows = rss.length;

            // The sheet count is ceil(totalRows / pageNum); for example 130001 rows at 65000 per
            // sheet give 3 sheets. Result row i + pageIndex*pageNum is written to sheet row i+2.
            for (int pageIndex = 0; pageIndex < Math.ceil(Double.valueOf(totalRows) / pageNum); pageIndex++) {
                HSSFSheet hssfSheet = hssfWorkbook.createSheet();
                // Sheets are named by title plus page number, for example title+"第2页" for the
                // second sheet.
                hssfWorkbook.setSheetName(pageIndex, title + "第" + (pageIndex + 1) + "页", HSSFWorkbook.ENCODING_UTF_16);
                HSSFRow r = hssfSheet.createRow(0);
                HSSFCell c = r.createCell((short) 0);
                c.setEncoding(HSSFCell.ENCODING_UTF_16);
                c.setCellStyle(titleStyle);
                c.setCellValue(title);
                // Merges row 0 across columns 0 to colNum-1 so the title spans the table.
                hssfSheet.addMergedRegion(new Region(0, (short) 0, 0, (short) (colNum - 1)));
                HSSFRow hssfRow = hssfSheet.createRow(1);
                for (Short cellIndex = 0; cellIndex < head.length || cellIndex < colNum; cellIndex++) {
                    HSSFCell hssfCell = hssfRow.createCell(cellIndex);
                    hssfCell.setEncoding(HSSFCell.ENCODING_UTF_16);
                    hssfCell.setCellStyle(headStyle);
                    if (cellIndex < head.length) {
                        hssfCell.setCellValue(head[cellIndex]);
                    } else {
                        hssfCell.setCellValue("");
                    }
                }

                for (int i = 0; i + pageIndex * pageNum < totalRows && i < pageNum; i++) {
                    hssfRow = hssfSheet.createRow(i + 2);
                    for (Short j = 0; j < rss[i].length; j++) {
                        HSSFCell hssfCell = hssfRow.createCell(j);
                        hssfCell.setEncoding(HSSFCell.ENCODING_UTF_16);
                        // j+1 turns the 0-based cell index into the 1-based column number used in
                        // numFormate.
                        if (format.contains(String.valueOf(j + 1))) {
                            hssfCell.setCellStyle(rightStyle);
                            // The pattern needs at least two digits, so "12" and "3.5" become
                            // numeric cells while "7" or "-4" stay text.
                            if (rss[i + pageIndex * pageNum][j].matches("\\d+\\.?\\d+")) {
                                hssfCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                                hssfCell.setCellValue(Double.valueOf(rss[i + pageIndex * pageNum][j]));
                            } else {
                                hssfCell.setCellValue(rss[i + pageIndex * pageNum][j]);
                            }
                        } else {
                            hssfCell.setCellValue(rss[i + pageIndex * pageNum][j]);
                        }
                    }
                }
            }
            // The content type is set before the workbook is written, and the stream is flushed
            // and closed afterwards.
            resp.setContentType("application/vnd.ms-excel");
            hssfWorkbook.write(os);
            os.flush();
            os.close();
            Long t2 = System.currentTimeMillis();
            // Elapsed time of the export in whole seconds, measured from t1.
            time = (int) ((t2 - t1) / 1000);

        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ConnectionPool.release(conn);
        }
    }
}
