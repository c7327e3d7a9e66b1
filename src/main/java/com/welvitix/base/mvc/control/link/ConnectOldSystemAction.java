/*
 * Reads six connection values from the request, opens a direct JDBC link to a SQL Server database
 * and reads the distinct company, copy and year rows together with their names. That first
 * connection is fully closed before the pooled connection is taken. The pooled table
 * comp_copy_yearold is then emptied and refilled with those rows, and BaseRO.exec runs with the
 * request data. The template XML comes back with a success message or an error.
 */
package com.welvitix.base.mvc.control.link;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 连接原系统程序。
 * 
 */
public class ConnectOldSystemAction extends Action {
	private static Logger log = Logger.getLogger(ConnectOldSystemAction.class);

	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
	
	@Override
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		// Positional order is mode code, host, port, database name, user, password; fewer than six
		// values make the indexing below throw, and that is answered with the parameter error.
		String[] paras = vo.getAllValues();

		Connection conn = null;
		SQLFetcher sf = null;
		Connection oldConn = null;
		String sql = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<List<String>> results = new ArrayList<List<String>>();
		List<String> result = new ArrayList<String>();

		String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		String modeCode = "";
		String ip = "";
		String port = "";
		String databaseName = "";
		String user = "";
		String password = "";
		String url = "";

		// 加载数据库驱动
		try {
			// Loading the driver class by name makes it available to DriverManager; if the class
			// is absent, nothing else runs.
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			log.error("连接旧系统，加载数据库驱动失败：", e);
			return xml.replace("<error/>", "<error>数据库驱动异常！</error>");
		}
		
		// 连接参数
		try {
			modeCode = paras[0];
			ip = paras[1];
			port = paras[2];
			databaseName = paras[3];
			user = paras[4];
			password = paras[5];
		} catch (Exception e) {
			log.error("获取旧系统连接参数异常：", e);
			return xml.replace("<error/>", "<error>请核查连接参数！</error>");
		}
		
		// 连接URL
		url = "jdbc:sqlserver://" + ip + ":" + port + ";databaseName=" + databaseName;

		try {
			// 连接旧系统
			try {
				oldConn = DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				log.error("连接旧系统，连接失败：", e);
				return xml.replace("<error/>", "<error>连接数据库失败，请检查网络或连接参数！</error>");
			}

			// 查询原系统中单位、账套、年数据
			try {
				// The left joins keep a year row even when its company or copy has no name row, so
				// the name columns may be null.
				sql = "SELECT DISTINCT a.comp_code,b.comp_name,a.copy_code,c.copy_name,a.acct_year FROM acct_year a LEFT JOIN sys_company b ON a.comp_code = b.comp_code LEFT JOIN sys_copy c ON a.comp_code = c.comp_code AND a.copy_code = c.copy_code";
				log.info("[原系统 comp_code、copy_code、acct_year 查询] sql : " + sql);
				ps = oldConn.prepareStatement(sql);
				rs = ps.executeQuery();
				while (rs.next()) {
					// A new list per row, so each stored entry keeps its own five values in the
					// same column order the insert below uses.
					result = new ArrayList<String>();
					result.add(rs.getString(1));
					result.add(rs.getString(2));
					result.add(rs.getString(3));
					result.add(rs.getString(4));
					result.add(rs.getString(5));
					results.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			} catch (SQLException e) {
				log.error("获取原系统 单位、账套、年数据失败：", e);
				return xml.replace("<error/>", "<error>数据库异常！</error>");
			}
		} finally {
			// Runs on the early returns too, closing whatever the old-system query left open and
			// ignoring close errors.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				} catch (SQLException e) {
				}
			}
			if (oldConn != null) {
				try {
					oldConn.close();
					oldConn = null;
				} catch (SQLException e) {
				}
			}
		}

		conn = ConnectionPool.get();
		try {
			// comp_copy_yearold
			sql = "delete from comp_copy_yearold";
			log.info("[新系统 comp_copy_yearold 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;

			sql = "insert into comp_copy_yearold (comp_code,comp_name,copy_code,copy_name,acct_year) values(?,?,?,?,?)";
			log.info("[新系统 comp_copy_yearold 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			// All rows go in one batch and one commit; with no rows read, the batch is empty and
			// the table stays empty.
			for (int i = 0; i < results.size(); i++) {
				List<String> val = results.get(i);
				ps.setString(1, val.get(0));
				ps.setString(2, val.get(1));
				ps.setString(3, val.get(2));
				ps.setString(4, val.get(3));
				ps.setString(5, val.get(4));
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
			ps = null;

			// Runs after both commits, on the same pooled connection, with the same request data.
			BaseRO.exec(vo, conn);
		} catch (SQLException e) {
			log.error("保存数据库参数，保存失败：", e);
			return xml.replace("<error/>", "<error>数据库异常！</error>");
		} finally {
			ConnectionPool.release(conn);
		}

		return xml.replace("<msg/>", "<msg>连接成功！</msg>");
	}

}
