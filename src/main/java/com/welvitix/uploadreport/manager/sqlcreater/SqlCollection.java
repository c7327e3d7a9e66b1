/*
 * Holds the ordered SQL statements that ReportDao runs in one transaction for a report.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import java.util.List;

/**
 * 一个报表上传到数据库时需执行的sql语句，按执行顺序排列
 */
public class SqlCollection {

	private List<String> listSql;

	public List<String> getListSql() {
		return listSql;
	}

	public void setListSql(List<String> listSql) {
		this.listSql = listSql;
	}
}
