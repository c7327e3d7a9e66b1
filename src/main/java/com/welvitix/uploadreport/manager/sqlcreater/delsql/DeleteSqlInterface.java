/*
 * Strategy for appending a module's delete statements to the shared SQL list; implementations
 * return the list to use next.
 */
package com.welvitix.uploadreport.manager.sqlcreater.delsql;

import com.welvitix.uploadreport.common.model.xml.CommonApp;
import com.welvitix.uploadreport.manager.xml.parserxml.ReportFileInfoMgr;

import java.util.List;

/**
 * 删除数据表接口
 *
 */
public interface DeleteSqlInterface {

	public List<String> genDelSql(List<String> listSql, CommonApp commonApp, ReportFileInfoMgr reportFileInfoMgr);
}
