/*
 * Placeholder for grid slots covered by another cell's span; it has no text and renders as a
 * hidden th.
 */
package com.welvitix.base.mvc.control.print.html;

public class Th extends Td {
	private static String XSLT_STRING = "<th style='display:none'/>";
	
	public Th() {
		super(null);
	}
	
	/**
	 * 转换为XSLT tr中 th元素字符串
	 * @return
	 */
	@Override
	public String toXSLTTHString()
	{
		return XSLT_STRING;
	}
}
