package com.welvitix.hbos.trans;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExeclAction {
	
	private HSSFWorkbook bookObj = null;
	private HSSFSheet sheetObj = null;
	private HSSFRow[] rowObj = null;
	private HSSFCell cellObj = null;
	/**
	 * Never set in the code shown; row counts come from getRowLength.
	 */
	private int rowLength;		//xls文件中的实有行数
	private String sheetName;
	private String[] headerName;		//头行内容
	
	ExeclAction(){
		
	}
	
	public ExeclAction(String filePath){
		try {
			POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(filePath));
			bookObj = new HSSFWorkbook(fs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化得到我们所必须的XLS的书、表、行、列、单元格
	 */
	public void init(){
		if(bookObj != null){
			sheetName = bookObj.getSheetName(0);		//得到sheetName
			sheetObj = bookObj.getSheetAt(0);			//获得第一个sheet页
			// getLastRowNum is the last row index starting at 0, so one is added to take in the
			// final row. Rows missing from the sheet come back as null entries.
			int rowNum = sheetObj.getLastRowNum() + 1;		//得到sheet页对应的行的总数
			rowObj = new HSSFRow[rowNum];
			for(int i = 0; i < rowNum; i ++){			//得到每一行
				rowObj[i] = sheetObj.getRow(i);
			}
		}else{
			throw new IllegalStateException("初始化失败!");
		}
	}
	
	/**
	 * 获取工作列的头行
	 * @return String[]
	 */
	public String[] getHeaderName(){
		if (rowObj == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		
		// Row 0 is taken as the header; the header ends at the first cell whose text is
		// "________".
		HSSFRow rowObjTemp = rowObj[0];
		int cellNum = rowObjTemp.getLastCellNum();		//原则上不是所有的xls都是那么的理想(工作列间有时候会有空列出现)
		int realCount = 0;		//工作列的个数
		for (int i = 0; i < cellNum; i ++) {
			// The end check compares untrimmed text, while getRowLength trims first. A null cell
			// reaches the catch in getCellStringValue and counts as a column.
			if (getCellStringValue(rowObj[0].getCell((short) i)).equals("________")) {
				break;
			} else {
				realCount ++;
			}
			if (rowObjTemp.getCell((short) i) == null) {
				continue;
			}
		}
		headerName = new String[realCount];
		for (int i = 0; i < cellNum; i ++) {
			if (getCellStringValue(rowObj[0].getCell((short) i)).equals("________")) {
				break;
			} else {
				if (rowObjTemp.getCell((short) i) == null) {
					// headerName has length realCount, and every index here is below the marker,
					// so it stays within bounds.
					headerName[i] = "";
				} else {
					headerName[i] = getCellStringValue(rowObjTemp.getCell((short) i));	//获取单元格的值
				}
			}
		}
		
		return headerName;
	}
	
	/**
	 * 取得实有行数
	 * @return int
	 */
	public int getRowLength() {
		if (rowObj == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		int realCount = 0;
		for (int i = 0; i < rowObj.length; i ++) {
			// Counts rows up to the first one whose first cell reads "________" after trimming. A
			// null row is counted like a row with an empty first cell.
			if (rowObj[i] == null) {
				realCount ++;
				continue;
			}
			if (getCellStringValue(rowObj[i].getCell((short) 0)).trim().equals("________"))	//判断第一列是否为结束标记“________”
				break;
			else
				realCount ++;
			if (rowObj[i].getCell((short) 0) == null) {
				continue;
			}
		}

		return realCount;
	}
	
	/**取得列数
	 * @return int
	 */
	public int getColNum() {
		
		return getHeaderName().length;
	}
	
	/**
	 * 取得sheet的 名称
	 * @return String
	 */
	public String getSheetName() {
		if (sheetName == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		return sheetName;
	}
	
	/**
	 * 得到某行的值
	 * @param index 行索引
	 * @return HSSFRow
	 */
	public HSSFRow getRowObj(int index) {
		if (rowObj == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		if (index > rowObj.length - 1) {
			throw new IllegalStateException("参数index越界!");
		}
		return rowObj[index];
	}
	
	
	/**
	 * 得到某个格子
	 * @param rowIndex 行索引
	 * @param colIndex 列索引
	 * @return HSSFCell
	 */
	public HSSFCell getHSSFCell(int rowIndex, int colIndex) {
		if (rowObj == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		// rowIndex may equal getRowLength(); only rows before the end marker hold data.
		if (rowIndex > getRowLength()) {
			throw new IllegalStateException("参数rowIndex越界!");
		}
		if (colIndex > getColNum() - 1) {
			throw new IllegalStateException("参数colIndex越界!");
		}
		cellObj = rowObj[rowIndex] == null ? null : rowObj[rowIndex].getCell((short) colIndex);
		return cellObj;
	}
	
	/**
	 * 得到某个数据格子的值
	 * @param cell 要寻找的cell
	 * @return String
	 */
	public String getCellStringValue(HSSFCell cell) {
		if (rowObj == null) {
			throw new IllegalStateException("在第一次调用get**方法之前必须先调用init()方法");
		}
		String cellValue = "";
		try {
			// A null cell or any exception gives " ". Blank and empty text also give " ", and
			// unhandled types give "". Numbers are formatted as doubles, so 5 becomes "5.0".
			switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_NUMERIC:
					cellValue = String.valueOf(cell.getNumericCellValue());
					break;
				case HSSFCell.CELL_TYPE_STRING:
					cellValue = cell.getStringCellValue();
					if (cellValue.trim().equals("") || cellValue.trim().length() <= 0 || cellValue == null) {
						cellValue = " ";
					}
					break;
				case HSSFCell.CELL_TYPE_FORMULA:
					// Changing the type alters the cell in the workbook held in memory.
					cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					cellValue = String.valueOf(cell.getNumericCellValue());
					break;
				case HSSFCell.CELL_TYPE_BLANK:
					cellValue = " ";
					break;
				default:
					break;
			}
		return cellValue;
		} catch (Exception e) {
			return " ";
		}
	}

	/**
	 * @return Returns the bookObj.
	 */
	public HSSFWorkbook getBookObj() {
		return bookObj;
	}
	/**
	 * @param bookObj The bookObj to set.
	 */
	public void setBookObj(HSSFWorkbook bookObj) {
		this.bookObj = bookObj;
	}
	/**
	 * @return Returns the sheetObj.
	 */
	public HSSFSheet getSheetObj() {
		return sheetObj;
	}
	/**
	 * @param sheetObj The sheetObj to set.
	 */
	public void setSheetObj(HSSFSheet sheetObj) {
		this.sheetObj = sheetObj;
	}
	/**
	 * @param sheetName The sheetName to set.
	 */
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
