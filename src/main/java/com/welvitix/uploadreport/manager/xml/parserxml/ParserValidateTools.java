/*
 * Maps null, empty or any-case "null" text to the string "0" and returns all other input
 * unchanged; for example, "NULL" gives "0".
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

public class ParserValidateTools {
	
	public static String safeValue(String strValue) {
		String strSafeValue = "0";
		if (strValue == null)
			return strSafeValue;
		if (strValue.equalsIgnoreCase("null"))
			return strSafeValue;
		if (strValue.equalsIgnoreCase(""))
			return strSafeValue;
		return strValue;
	}

}
