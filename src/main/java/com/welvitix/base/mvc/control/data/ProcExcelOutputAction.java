/*
 * Streams the result of a stored procedure as an .xls download built with POI HSSF. The paras
 * fragment supplies positional arguments in element order, sqlid names the procedure and num how
 * many leading columns to hide. A companion procedure named sqlid plus "HD" runs first with the
 * same arguments: its rows form a multi-row header, and mergeEqualCells joins equal neighbouring
 * cells through a DataCell grid under a merged title row. The main procedure's rows follow as
 * plain text cells. Each call is logged with its arguments inlined, and the pooled connection is
 * released at the end.
 */
package com.welvitix.base.mvc.control.data;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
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
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ProcExcelOutputAction
    extends HttpServlet {
  private static Logger log = Logger.getLogger(ProcExcelOutputAction.class);

  protected void service(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
      IOException {
    Long t1 = System.currentTimeMillis();
    response.setContentType("application/vnd.ms-excel");
    response.setHeader("content-disposition", "attachment;filename=table.xls");
    int time = 0; //导出EXCEL执行时间
    //接受paras参数列表
    String[][] rss = null;
    String pars = request.getParameter("paras");

    org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.
        DOMParser();
    String[] names = null;
    String[] values = null;

    try {
      // paras holds sibling elements such as <a>1</a><b></b>; wrapped in <root> they yield values
      // "1" and "". Only the order of the values matters for the call.
      parser.parse(new InputSource(new StringReader("<root>" + pars +
                                                    "</root>"))); //对字符串解析
      Document doc = parser.getDocument(); //解析字符串得到document对象
      org.w3c.dom.NodeList roots = doc.getChildNodes();
      for (int i = 0; i < roots.getLength(); i++) {
        org.w3c.dom.Node root = roots.item(i);
        org.w3c.dom.NodeList children = root.getChildNodes();
        // Arrays are sized from all child nodes of the root, so whitespace text between elements
        // becomes an extra empty argument named #text.
        names = new String[children.getLength()];
        values = new String[children.getLength()];
        for (int j = 0; j < children.getLength(); j++) {
          org.w3c.dom.Node element = children.item(j);
          names[j] = element.getNodeName();
          org.w3c.dom.Node text = element.getFirstChild();
          if (text != null) {
            values[j] = text.getNodeValue();
          }
          else {
            values[j] = "";
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    String sqlid = request.getParameter("sqlid"); //获得sqlid为下面查询做准备
    // sqlid is pasted into the call text, so it is limited to word characters, $, # and dots;
    // anything else, or no sqlid at all, gets a 400 response.
    if (sqlid == null || !sqlid.matches("[\\w$#.]+")) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    String title = request.getParameter("title"); //获得title
    String numStr = request.getParameter("num"); //获得前几列不显示
    short num = 0;
    try {
      // A missing or non-numeric num leaves 0 hidden columns.
      num = Short.parseShort(numStr);
    }
    catch (Exception e) {
    }
    long offset = 1, limit = 18;
    // Builds the call text with one placeholder per value. Example: two values "x" and "y" with
    // sqlid P give "{call P(?,?)}", "{call PHD(?,?)}" and the log line "Call P('x','y')"; with no
    // values the loop is skipped and the block below closes each to "{call P()}".
    String sql = "{call " + sqlid + "(";
    String headSql = "{call " + sqlid + "HD(";
    String logSql = "Call " + sqlid + "(";
    String logHeadSql = "Call " + sqlid + "HD(";
    for (int i = 0; i < values.length; i++) {
      sql += i==values.length-1?"?)}":"?,";
      headSql += i==values.length-1?"?)}":"?,";
      logSql += "'" + values[i] + "'"+(i==values.length-1?")":",");
      logHeadSql += "'" + values[i] + "'"+(i==values.length-1?")":",");
    }
    if (values.length == 0) {
      sql += ")}";
      headSql += ")}";
      logSql += ")";
      logHeadSql += ")";
    }
    Connection conn = ConnectionPool.get();
    long total = 0; //记录总数
    //做查询
    CallableStatement cs = null;
    ResultSet rs = null;
    ResultSetMetaData rsMetaData = null;
    int colCount = 0;

    new SQLFetcher(conn);

    Vector vt = new Vector();
    for (int i = 0; i < values.length; i++) {
      vt.addElement(values[i]);
    }
    try {
      OutputStream out = response.getOutputStream();

      HSSFWorkbook workbook = new HSSFWorkbook();
      //内容单元格样式
      HSSFCellStyle rightStyle = workbook.createCellStyle();
      rightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
      //表头单元格样式
      HSSFCellStyle headStyle = workbook.createCellStyle();
      headStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
      headStyle.setFillForegroundColor(HSSFColor.LIGHT_CORNFLOWER_BLUE.index);
      HSSFFont headFont = workbook.createFont();
      headFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
      headStyle.setFont(headFont);
      headStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
      //标题单元格样式居中，粗体
      HSSFCellStyle titleStyle = workbook.createCellStyle();
      titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
      HSSFFont titleFont = workbook.createFont();
      titleFont.setFontName("\u7039\u5b29\u7d8b");
      titleFont.setFontHeightInPoints( (short) 18);
      titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
      titleStyle.setFont(titleFont);

      HSSFSheet sheet = workbook.createSheet();
      short rownum = 0; //行指示器

      //生成标题行

      cs = conn.prepareCall(headSql);
      for (int i = 0; i < values.length; i++) {
        // Arguments are bound by position, first value to parameter 1, matching the placeholders
        // built above.
        cs.setObject(i + 1, values[i]);
      }

      cs.execute();
      rs = cs.getResultSet();
      // A procedure that returns no result set skips the title and header rows, so the body then
      // starts at row 0.
      if (rs != null) {
        rsMetaData = rs.getMetaData();
        colCount = rsMetaData.getColumnCount();
        HSSFRow titleRow = sheet.createRow(rownum++);
        HSSFCell titleCell = titleRow.createCell( (short) 0);
        titleCell.setEncoding(HSSFCell.ENCODING_UTF_16);
        titleCell.setCellStyle(titleStyle);
        titleCell.setCellValue(title);
        // The title spans row 0 from column 0 to the last shown column, capped at 255. Example: 10
        // columns with num 2 merge columns 0 to 7.
        sheet.addMergedRegion(new Region(
            0, (short) 0, 0
            , (short) ( ( (colCount - num - 1) >= 255) ? 255 : (colCount - num - 1))));
        // Coordinates are 1-based and stored on each DataCell; the list positions, not these
        // fields, decide the Excel columns written later.
        int coordinateX = 1;
        int coordinateY = 1;
        String originalValue = "";
        List<List<DataCell>> dataCells = new ArrayList<List<DataCell>>(1);
        // Every header row is buffered first because merging needs the whole grid before any cell
        // is written.
        while (rs.next()) {
          //num为隐藏列的个数
          coordinateX = 1;
          List<DataCell> cells = new ArrayList<DataCell>(1);
          for (int i = 1 + num; i <= colCount; i++) {
            Object columnValue = rs.getObject(i);
            DataCell cell = this.new DataCell(coordinateX, coordinateY,
                                         columnValue == null ? null : columnValue.toString());
            cells.add(cell);
            coordinateX += 1;
            // Stops a row after 256 cells, the column limit of the .xls format.
            if (coordinateX > 256) { //列数受EXCEL限制
              break;
            }
          }
          dataCells.add(cells);
          coordinateY += 1;
        }
        this.mergeEqualCells(dataCells);
        if (dataCells != null && !dataCells.isEmpty()) {
          for (int i = 0; i < dataCells.size(); i++) {
            List<DataCell> cells = dataCells.get(i);
            if (cells != null && !cells.isEmpty()) {
              // rowFlag keeps the sheet row of this header line so that merged regions start there
              // while rownum moves on.
              int rowFlag = rownum;
              HSSFRow dataRow = sheet.createRow(rownum++);
              for (int j = 0; j < cells.size(); j++) {
                DataCell dataCell = cells.get(j);
                // Cells absorbed by a merge are not created; a surviving cell at list index j is
                // written in column j with its display value and, when merged, covers regionX
                // extra columns to the right and regionY extra rows below. Example: regionX 1 and
                // regionY 0 at j 2 span columns 2 to 3 of one row.
                if (dataCell.getCreateFlag() == true) {
                  HSSFCell cell = dataRow.createCell( (short) j);
                  cell.setEncoding(HSSFCell.ENCODING_UTF_16);
                  cell.setCellStyle(headStyle);

                  cell.setCellValue(dataCell.getValue());

                  if (dataCell.getMergeFlag()) {
                    sheet.addMergedRegion(new Region(
                        rowFlag,
                        (short) j,
                        rowFlag + dataCell.getRegionY(),
                        (short) (j + dataCell.getRegionX())));
                  }
                }
              }
              cells.clear();
            }
          }
        }
        dataCells.clear();
      }
      log.info(logHeadSql);
      if (rs != null) {
        rs.close();
      }
      rs = null;
      cs.close();
      cs = null;

      //生成正文内容
      cs = conn.prepareCall(sql);
      for (int i = 0; i < values.length; i++) {
        cs.setObject(i + 1, values[i]);
      }
      cs.execute();
      rs = cs.getResultSet();
      if (rs != null) {
        rsMetaData = rs.getMetaData();
        colCount = rsMetaData.getColumnCount();
        // Body rows go straight to the sheet below the header, one text cell per shown column,
        // with null written as an empty string.
        while (rs.next()) {
          HSSFRow row = sheet.createRow(rownum++);
          short colnum = 0; //列指示器
          //num为隐藏列的个数
          for (int i = 1 + num; i <= colCount; i++) {
            HSSFCell cell = row.createCell(colnum++);
            cell.setEncoding(HSSFCell.ENCODING_UTF_16);
            Object columnValue = rs.getObject(i);
            String value = columnValue == null ? "" : columnValue.toString();
            cell.setCellValue(value);
            // colnum is checked after it is incremented, so at most 256 cells are written per row.
            if (colnum > 255) { //列数受EXCEL限制
              break;
            }
          }
        }
      }
      log.info(logSql);
      if (rs != null) {
        rs.close();
      }
      rs = null;
      cs.close();
      cs = null;

      // The workbook is written only after both procedures have run; an SQLException skips the
      // write and is only printed.
      workbook.write(out);
      out.flush();
      out.close();
      Long t2 = System.currentTimeMillis();
      time = (int) ( (t2 - t1) / 1000);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      // The connection goes back to the pool on every path out of the try block.
      ConnectionPool.release(conn);
    }

  }

  /**
   * Assumes every row has as many cells as the first row. For each cell still marked for creation
   * it first absorbs equal originalValues to the right, then equal values downward in the column
   * where the horizontal scan stopped; each absorbed cell gets createFlag false and the survivor's
   * regionX or regionY grows by one.
   */
  private void mergeEqualCells(List<List<DataCell>> dataCells) {
    if (dataCells == null || dataCells.isEmpty()) {
      return;
    }
    if (dataCells.get(0) == null || dataCells.get(0).isEmpty()) {
      return;
    }
    //先合并左右相同，再合并上下相同
    int rowNum = dataCells.size();
    int colNum = dataCells.get(0).size();
    for (int i = 0; i < rowNum; i++) {
      for (int j = 0; j < colNum; j++) {
        DataCell cell = dataCells.get(i).get(j);
        if (cell.createFlag == false) {
          continue;
        }
        // This loop advances the outer j, so scanning resumes after the run. Example: row [A, A,
        // B] gives the first cell regionX 1, hides the second and carries on with B.
        for (; j + 1 < colNum; j++) {
          DataCell cell2 = dataCells.get(i).get(j + 1);
          if (!cell.getOriginalValue().equals(cell2.getOriginalValue())) {
            break;
          }
          cell.setMergeFlag(true);
          cell2.setCreateFlag(false);
          cell.setRegionX(cell.getRegionX() + 1);
        }
        // The downward scan checks only column j, which after a horizontal run is that run's last
        // column, and adds one to regionY for each equal cell below.
        for (int z = i + 1; z < rowNum; z++) {
          DataCell cell2 = dataCells.get(z).get(j);

          if (!cell.getOriginalValue().equals(cell2.getOriginalValue())) {
            break;
          }
          cell.setMergeFlag(true);
          cell2.setCreateFlag(false);
          cell.setRegionY(cell.getRegionY() + 1);
        }
      }
    }

  }

  /**
   * One header cell in the merge grid: originalValue drives comparisons, value is what is
   * displayed, regionX and regionY count the extra columns and rows covered, and createFlag false
   * means another cell's merge covers this one.
   */
  private class DataCell {
    private int coordinateX;
    private int coordinateY;
    private int regionX = 0;
    private int regionY = 0;
    private boolean mergeFlag = false;
    private boolean createFlag = true;
    private String originalValue;
    private String value;

    public DataCell() {
    }

    public DataCell(int coordinateX, int coordinateY, String originalValue) {
      this.coordinateX = coordinateX;
      this.coordinateY = coordinateY;
      this.originalValue = originalValue;
      // value is the text after the first '-', unless the dash is the last character. Example:
      // "01-Sales" shows "Sales", "abc-" stays "abc-". Since merging compares originalValue,
      // "01-Sales" and "02-Sales" are not merged even though both show "Sales".
      if (originalValue != null) {
        if (originalValue.indexOf("-") >= 0
            && originalValue.indexOf("-") != originalValue.length() - 1) {
          this.value = originalValue.substring(originalValue.indexOf("-") + 1);
        }
        else {
          this.value = originalValue;
        }
      }
      else {
        // A null column value becomes "" for both fields, so comparisons never meet null and
        // neighbouring empty cells merge.
        this.originalValue = "";
        this.value = "";
      }
    }

    public int getCoordinateX() {
      return this.coordinateX;
    }

    public void setCoordinateX(int coordinateX) {
      this.coordinateX = coordinateX;
    }

    public int getCoordinateY() {
      return this.coordinateY;
    }

    public void setCoordinateY(int coordinateY) {
      this.coordinateY = coordinateY;
    }

    public int getRegionX() {
      return this.regionX;
    }

    public void setRegionX(int regionX) {
      this.regionX = regionX;
    }

    public int getRegionY() {
      return this.regionY;
    }

    public void setRegionY(int regionY) {
      this.regionY = regionY;
    }

    public boolean getMergeFlag() {
      return this.mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
      this.mergeFlag = mergeFlag;
    }

    public boolean getCreateFlag() {
      return this.createFlag;
    }

    public void setCreateFlag(boolean createFlag) {
      this.createFlag = createFlag;
    }

    public String getOriginalValue() {
      return this.originalValue;
    }

    public void setOriginalValue(String originalValue) {
      this.originalValue = originalValue;
    }

    public String getValue() {
      return this.value;
    }

    public void setValue(String value) {
      this.value = value;
    }

  }

}
