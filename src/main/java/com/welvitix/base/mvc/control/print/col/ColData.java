/*
 * Holds one print column's name, position index and width, with equality decided by index alone.
 */
package com.welvitix.base.mvc.control.print.col;

public class ColData {
	
	private String name		 = null;
	private int idx			 = 0;
	private int width		 = 0;
	
	public ColData(String name,int idx,int width) {
		this.name = name;
		this.idx  = idx;
		this.width = width;
	}
	/**
	 * @return Returns the idx.
	 */
	public int getIdx() {
		return idx;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		// A missing name is reported as an empty string, while toString still shows null.
		if(name==null) return "";
		return name;
	}
	/**
	 * @return Returns the width.
	 */
	public int getWidth() {
		return width;
	}
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(50);
		buf.append("idx=").append(idx);
		buf.append(";name=").append(name);
		buf.append(";width=").append(width).append("\r\n");
		return buf.toString();
	}
	@Override
	public boolean equals(Object obj) {
		// Two columns with the same idx are equal even if name or width differ. ColDefine.add
		// relies on this to drop duplicates.
		if(obj instanceof ColData)
		{
			ColData col = (ColData)obj;
			return idx==col.getIdx();
		}
		return false;
	}
	
}
