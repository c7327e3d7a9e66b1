/*
 * Holds the SQL statements taken from the sql node of a declaration XML, as a plain list.
 */
package com.welvitix.uploadreport.manager.model.xml;

import java.util.List;

/**
 * 申报 xml 中sql节点给出的sql语句
 */
public class ReportImportSqlSentence {
	/**
	 * 没有sql节点时为null
	 */
	private List<String> listSql;

	public List<String> getListSql() {
		return listSql;
	}

	public void setListSql(List<String> listSql) {
		this.listSql = listSql;
	}
}
