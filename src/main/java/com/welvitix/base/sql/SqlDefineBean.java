/*
 * Holds a named SQL text and a map of string attributes read back by name; the constructor
 * replaces the default empty map.
 */
package com.welvitix.base.sql;

import java.util.HashMap;
import java.util.Map;

public class SqlDefineBean {
	String name;
	String sql;
	Map attribute = new HashMap();

	public SqlDefineBean(String name, String sql, Map attribute) {
		this.name = name;
		this.sql = sql;
		this.attribute = attribute;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return sql;
	}

	public String getAttribute(String name) {
		return (String) attribute.get(name);
	}

}
