/*
 * Models an HTML table header as rows of cells with row and column spans and resolves them onto a
 * grid. The column count comes from the first row's total colspan. getDataTr places each cell in
 * the first free slot of its row, finds which cells reach the last row (these define the data
 * columns) and numbers them left to right. getTHArray does the same placement but returns the grid
 * itself, with placeholder Th objects in covered slots.
 */
package com.welvitix.base.mvc.control.print.html;

import java.util.ArrayList;
import java.util.List;

public class Table {
	
	private List trs = null;
	
	public Table() {
		init(10);
	}
	public Table(int initSize) {
		init(initSize);
	}
	
	private void init(int size)
	{
		// Non-positive sizes fall back to a capacity of 10.
		trs = new ArrayList(size>0?size:10);
	}
	
	public void add(Tr tr)
	{
		trs.add(tr);
	}
	public int getRowCount()
	{
		return trs.size();
	}
	public Tr getTr(int index)
	{
		return (Tr)trs.get(index);
	}
	
	/**
	 * 获取数据行定义信息
	 */
	public Tr getDataTr()
	{
		int totalRows = getRowCount();
		int totalCols = getTr(0).getColCount();
		//标记
		int[][] cell = new int[totalRows][totalCols];
		Td[] tds = new Td[totalCols];
		
		for (int i = 0; i < totalRows; i++) {
			Tr tr = getTr(i);
			int tdSize = tr.getTdCount();
			
			int[] row = cell[i];
			for (int j = 0; j < tdSize; j++) {
				Td td = tr.getTd(j);
				// Each cell takes the leftmost unmarked slot of its row, then marks rowSpan by
				// colSpan slots. Spans must fit inside the grid.
				for (int k = 0; k < row.length; k++) {
					if(row[k]!=0)
						continue;
					int rowSpan = td.getRowSpan();
					int colSpan = td.getColSpan();
					for (int m = 0; m < rowSpan; m++) {
						for (int n = 0; n < colSpan; n++) {
							cell[i+m][k+n] = 1;
						}
					}
					// A cell whose span ends on the last row is the lowest cell of column k and
					// becomes that column's data cell. Example: a cell with rowSpan 3 placed on
					// row 0 of a 3-row table.
					if((i+td.getRowSpan())==totalRows)
						tds[k] = td;
					break;
				}//end k
			}//end j
		}//end i
		
        Tr dataRow = new Tr(totalCols);
		int idx = 1;
		// Numbering counts only filled slots, so columns covered by a wider cell leave no gap:
		// data cells at columns 0, 2 and 4 get idx 1, 2 and 3. A cell that already has an idx
		// keeps it and does not use up a number.
		for (int i = 0; i < tds.length; i++) {
			if(tds[i]!=null)
			{
				if(tds[i].getIdx()==-1)
					tds[i].setIdx(idx++);
				dataRow.add(tds[i]);
			}
		}
		return dataRow;
	}
	
	public Td[][] getTHArray()
	{
		Th th = new Th();
		
		int totalRows = getRowCount();
		int totalCols = getTr(0).getColCount();
		// Each slot holds the cell anchored there, the shared Th if another cell's span covers it,
		// or null if nothing covers it.
		Td[][] cell = new Td[totalRows][totalCols];
		for (int i = 0; i < totalRows; i++) {
			Tr tr = getTr(i);
			int tdSize = tr.getTdCount();
			for (int j = 0; j < tdSize; j++) {
				Td[] row = cell[i];
				Td td = tr.getTd(j);
				
				for (int k = 0; k < row.length; k++) {
					if(row[k]!=null)
						continue;
					int rowSpan = td.getRowSpan();
					int colSpan = td.getColSpan();
					for (int m = 0; m < rowSpan; m++) {
						for (int n = 0; n < colSpan; n++) {
							if(m==0&&n==0)
								cell[i][k] = td;
							else
								cell[i+m][k+n] = th;
						}
					}
					break;
				}//end k
			}//end j
		}//end i
		
		return cell;
	}
	
	/**
	 * Debug helper that prints each row of a string grid on one line.
	 */
	public static void output(String [][] array)
	{
		if(array==null)
		{
			System.out.println("null array!");
			return;
		}
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				System.out.print("    ");
				System.out.print(array[i][j]);
			}
			System.out.println();
		}	
		System.out.println();
	}
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(300);
		for (int i = 0; i < getRowCount(); i++) {
			buf.append(getTr(i)).append("\r\n");
		}
		return buf.toString();
	}
}
