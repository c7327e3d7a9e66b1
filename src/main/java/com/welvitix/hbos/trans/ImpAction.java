/*
 * Imports data in stages keyed by the request's ID: request parameters are sorted by name prefix,
 * an optional "_predeal" statement runs, rows from the "_query" statement are copied into the
 * "_insert_tmp" table tagged with a random serial, and the "_insert" statement then runs with that
 * serial first. SQL text comes from SQLComplex by the ID plus these fixed suffixes. Every outcome
 * returns the same XML skeleton, with the error element filled on failure or the msg element on
 * success. If the final insert fails, the "_clean" statement is run for that serial.
 */
package com.welvitix.hbos.trans;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.DBOper;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.util.Preference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>Description: 数据导入Action：查询数据写入中间表后再插入本地数据库</p>
 *
 */
public class ImpAction extends Action {
	private static Logger LOG = Logger.getLogger(ImpAction.class);

	private static final String TRUE_STRING = "true";

	private static final String PARAM_QUEREY_PREFIX = "q_";

	private static final String PARAM_PRE_DEAL_PREFIX = "p_";

	private static final String PARAM_INSERT_PREFIX = "i_";

	@Override
	public String execute(HttpServletRequest request) {
		BaseVO value = new BaseVO(request);//这里获取value里的是前台页的参数
		String[] names = value.getNames();
		String[] paras = value.getAllValues();
		
		Vector vt1 = new Vector();
		Vector vt2 = new Vector();
		Vector vt3 = new Vector();
		
		// Indexes names by the length of paras, so both arrays must line up. Names without a known
		// prefix are dropped, and each vector keeps request order, which becomes the positional
		// binding order in the SQL.
		for(int i=0; i<paras.length; i++) {
			String pName = names[i];
			if(pName == null) continue;
			if(pName.startsWith(PARAM_PRE_DEAL_PREFIX)) {    //数据库预处理参数
				vt1.addElement(paras[i]);
			}
			else if(pName.startsWith(PARAM_QUEREY_PREFIX)) { //数据库查询参数
				vt2.addElement(paras[i]);
			}
			else if(pName.startsWith(PARAM_INSERT_PREFIX)) { //数据库插入参数
				vt3.addElement(paras[i]);
			}
		}
		
		String sqlId = value.getID();

		//根据pre-deal的参数，预处理本地数据库
		String preDealSqlId = sqlId + "_predeal";
		String preDealSql = null;
		// A RuntimeException from fetch is taken to mean no pre-deal statement exists, so
		// preDealSql stays null and the step is skipped.
		try {
			preDealSql = SQLComplex.fetch(preDealSqlId);
		} catch(RuntimeException e) {
			LOG.info("不存在数据库预处理操作");
		}
		if(preDealSql != null) {
			// Session values are appended after the request values, so the SQL must place their
			// placeholders last, in the order operator, unit, copy code, account year.
			addSessionParam(preDealSqlId, vt1, request);
			boolean succeed =  new DBOper().exec(ConnectionPool.get(), preDealSql, vt1);
			LOG.debug("执行预处理操作" + (succeed ? "成功" : "失败"));
			if(!succeed) {
				// Stops before the query stage, so no temporary rows are written when pre-deal
				// fails.
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>", "<error>执行预处理操作失败</error>");
			}
		}
		
		//远程数据库操作
		String querySqlId = sqlId + "_query";
		String querySql = SQLComplex.fetch(querySqlId);     //id 为 SQLId + “_query”
		Connection remoteConn = null;
		PreparedStatement remotePstat = null;
		ResultSet rs = null;
		
		String serial = newRandomSerial();		//获得下一个序列
		
		String insertTmpSqlId = sqlId + "_insert_tmp";
		
		String insertTmpSql = SQLComplex.fetch(insertTmpSqlId);   //数据库插入 id 为 SQLId + “_insert_tmp”
		
		Connection localConn = null;
		PreparedStatement localPstat = null;
		
		int batchSize = 0;		//批量执行次数统计
		try {
			remoteConn = ConnectionPool.get();			//从数据库连接池取得数据库Connection对象
			remotePstat = remoteConn.prepareStatement(querySql);		//这是远程数据库
			LOG.debug("远程库查询SQL：\r\n" + querySql);
			DBOper.setSQLParam(remotePstat, vt2);
			LOG.debug("远程库查询SQL参数：\r\n" + vt2);	//查询方案的提交参数
			
			//connection  and  statement  about   local  database
			localConn = ConnectionPool.get();			//从数据库连接池取得数据库Connection对象
			localPstat = localConn.prepareStatement(insertTmpSql);		//这是本地数据库 _insert_tmp 的插入语句
			LOG.debug("本地库插入中间表SQL：\r\n" + insertTmpSql);		//存放生成的sql语句
			rs = remotePstat.executeQuery();			//远程查询后得到本地更新
			
			ResultSetMetaData rsmd = rs.getMetaData();	//获取结果集的ResultSet metaData
			int totalColumn = rsmd.getColumnCount();	//特指远程得到的数据列数(这里已经把查询中的变量都当作常量处理，因为返回字段是可以确定的)
			
			while(rs.next()) {
				int idx = 1;
				// The serial always takes placeholder 1 and each query column follows as a string,
				// so the temporary insert needs one more placeholder than the query has columns,
				// for example 6 for a 5-column result.
				localPstat.setString(idx++, serial);			//设置序列，下面批量加入将会有用
				for(int j=0; j<totalColumn; j++) {				//根据返回列数把所得数据逐列存入本地的_tmp表，这里是批量提交
					localPstat.setString(idx++, rs.getString(j+1));
				}			
				localPstat.addBatch();		//加入批处理
				// Flushes and commits every 100 rows; for 250 rows that is two flushes of 100 in
				// the loop and the last 50 in the block below.
				if(++ batchSize >= 100) {	//自定义每100次提交一次,最后在后面会有一次批量提交
					localPstat.executeBatch();			//执行批处理
					DBOper.commit(localConn);			//提交
					batchSize = 0;						//归零
				}
			}
			if(batchSize > 0) {			//是否还有批处理残余没提交
				localPstat.executeBatch();			//最后的批处理
				DBOper.commit(localConn);
			}
			LOG.debug("成功执行数据库中间表插入操作");
		} catch(SQLException e) {
			LOG.error("执行数据库中间表插入操作失败", e);
			DBOper.rollback(localConn);		//回滚
			// Returns before the final insert, so no "_insert" or "_clean" statement runs after
			// this failure.
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>", "<error>执行数据库中间表插入操作失败</error>");
		} finally {
			DBOper.close(localConn, localPstat);	//关闭对象
			DBOper.close(remoteConn, remotePstat);
		}

		//根据Insert的参数，插入数据库
		DBOper local = new DBOper();
		String insertSqlId = sqlId + "_insert";
		String insertSql = SQLComplex.fetch(insertSqlId);
		addSessionParam(insertSqlId, vt3, request);
		// Inserted at index 0 after the session values are added, so the first placeholder of the
		// insert statement receives the serial that tagged this run's temporary rows.
		vt3.add(0, serial);
		boolean succeed =  local.exec(ConnectionPool.get(), insertSql, vt3);	//执行插入操作
		LOG.debug("执行数据库插入操作" + (succeed ? "成功" : "失败"));
		if(!succeed) {
			// Runs the "_clean" statement with only the serial as its parameter.
			clean(sqlId, serial);
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>", "<error>执行数据库插入操作失败</error>");
		}
		
		return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>", "<msg>操作成功</msg>");
	}

	private static void addSessionParam(String sqlId, Vector vt, HttpServletRequest request) {
		// The constant is compared first, so a null flag counts as false and adds nothing.
		if(TRUE_STRING.equals(SQLComplex.fetchOper(sqlId))) {	//是否加入制表人
			vt.addElement(Preference.getEmpCode(request));
		}
		if(TRUE_STRING.equals(SQLComplex.fetchUnit(sqlId))) {	//是否加入单位和单位所属账户编码
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if(TRUE_STRING.equals(SQLComplex.fetchAcctYear(sqlId))) {
			vt.addElement(Preference.getAcctYear(request));
		}
	}

	private static String newRandomSerial(){
		Random random = new Random();
		// Long.toHexString gives the unsigned form, so a negative value yields 16 hex digits,
		// while a small positive value yields fewer.
		long lRandom = random.nextLong();
		return Long.toHexString(lRandom);
	}
	
	private static void  clean(String sqlId, String serial) {
		DBOper local = new DBOper();
		String cleanSqlId = sqlId + "_clean";
		String cleanSql = SQLComplex.fetch(cleanSqlId);
		Vector param = new Vector(1);
		param.add(serial);
		boolean succeed =  local.exec(ConnectionPool.get(), cleanSql, param);	//从本地数据库连接池中取出一个数据库连接
		LOG.debug("执行数据库清理操作" + (succeed ? "成功" : "失败"));
	}
}
