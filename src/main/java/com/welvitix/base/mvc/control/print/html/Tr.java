/*
 * Holds one table row as an ordered list of Td cells.
 */
package com.welvitix.base.mvc.control.print.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tr {
	
	private List tds = null;
	
	public Tr() {
		init(10);
	}
	public Tr(int initSize) {
		init(initSize);
	}
	
	private void init(int size)
	{
		tds = new ArrayList(size>0?size:10);
	}
	
	public void add(Td td)
	{
		tds.add(td);
	}
	
	/**
	 * Width in grid columns, the sum of colspans. Td keeps each span at least 1, so a row with
	 * spans 2, 2, 2 and 1 counts 7, while getTdCount gives 4.
	 */
	public int getColCount()
	{
        int colCount = 0;
    	int count = tds.size();
    	for (int i = 0; i < count; i++) {
			Td td = getTd(i);
			colCount += td.getColSpan();
		}
		return colCount;
	}
	
	public int getTdCount() 
	{
		return tds.size();
	}
	public Td getTd(int index)
	{
		return (Td)tds.get(index);
	}
	
	@Override
	public String toString()
	{
        StringBuffer buf = new StringBuffer(100);
		buf.append("--tr--\r\n");
        // Each cell's toString ends with a line break, so cells print one per line.
        Iterator iter = tds.iterator();
        while(iter.hasNext())
        	buf.append((Td)iter.next());
        return buf.toString();
	}
}
