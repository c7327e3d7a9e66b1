/*
 * Holds a fixed table, filled once when the class loads, that maps two-digit system codes to short
 * system names. It offers lookup by code, enumeration of all codes and a check on names.
 */
package com.welvitix.hbos.sys.privs;

import java.util.Enumeration;
import java.util.Properties;

public class SysMap {

	private static Properties PROP = new Properties();

	static {
		PROP.put("00", "sys");
		PROP.put("01", "uinfo");
		PROP.put("02", "acct");
		PROP.put("03", "rep");
		PROP.put("04", "mate");
		PROP.put("05", "equi");
		PROP.put("06", "drug");
		PROP.put("07", "pote");
		PROP.put("08", "wage");
		PROP.put("09", "budg");
		PROP.put("10", "payctl");
		PROP.put("11", "ven");
		PROP.put("12", "cbcs");
		PROP.put("13", "perf");
		PROP.put("14", "bonus");
		PROP.put("15", "hisc");
		PROP.put("16", "dev");
		PROP.put("17", "imma");
		PROP.put("18", "fund");
		PROP.put("20", "stat");
		PROP.put("21", "hr");
		PROP.put("25", "pact");
		PROP.put("26", "work");
		PROP.put("27", "bdgt");

	}

	/**
	 * Returns null for a null code or one absent from the table, such as "19".
	 */
	public static String getSysName(String sysCode) {
		if (sysCode == null) {
			return null;
		}
		return PROP.getProperty(sysCode);
	}

	public static Enumeration getAllSys() {
		return PROP.keys();
	}

	/**
	 * Checks names, not codes: isContain("acct") is true while isContain("02") is false.
	 */
	public static boolean isContain(String sysName) {
		return PROP.containsValue(sysName);
	}
}
