/*
 * Writes fee detail rows into outp_acct_detail and deletes them again, tagging each with the given
 * company and copy codes. Both methods send one JDBC batch whose size is the list length. Spring
 * calls setValues once per index to bind that list element, so every element must be an
 * AcctDetail.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctDetail;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctDetailLocalJdbcDaoImpl extends JdbcDaoSupport implements IAcctDetailLocalDao {
	private static final String updateAcctDetailsSql = 
		"insert into outp_acct_detail (ACCT_NO,FEE_CLASS,COSTS,CHARGES,comp_code,copy_code)"
		+" values (?,?,?,?,?,?)";
	private static final String deleteAcctDetailsSql= 
		"delete from outp_acct_detail"
		+" where acct_no = ? and comp_code = ? and copy_code = ?";
	/**
	 * Each element becomes one new row. Rows already in the table are not touched, so calling this
	 * twice with the same list stores every detail twice.
	 */
	@Override
	public void updateAcctDetails(final List acctDetailsFromHis,
			final String compCode, final String copyCode) {
		// 获取jdbcTemplate对象并执行批量插入
		getJdbcTemplate().batchUpdate(updateAcctDetailsSql, new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return acctDetailsFromHis.size();
			}

			public void setValues(PreparedStatement ps, int index) throws SQLException {
				AcctDetail acctDetail = (AcctDetail)acctDetailsFromHis.get(index);
				// 拼接更新参数
				ps.setString(1, acctDetail.getAcctNo());
				ps.setString(2, acctDetail.getFeeClass());
				ps.setDouble(3, acctDetail.getCosts());
				ps.setDouble(4, acctDetail.getCharges());
				ps.setString(5, compCode);
				ps.setString(6, copyCode);
			}
		});
	}

	/**
	 * One delete runs per element, and each removes every row with that element's acct_no under
	 * the given codes. When several details share an acct_no, the first delete removes them all
	 * and the rest affect 0 rows.
	 */
	@Override
	public void deleteAcctDetails(final List acctDetailsFromHis,final String compCode, final String copyCode) {
		getJdbcTemplate().batchUpdate(deleteAcctDetailsSql, new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return acctDetailsFromHis.size();
			}
			public void setValues(PreparedStatement ps, int index) throws SQLException {
				AcctDetail acctDetail = (AcctDetail)acctDetailsFromHis.get(index);
				// 拼接删除参数
				ps.setString(1, acctDetail.getAcctNo());
				ps.setString(2, compCode);
				ps.setString(3, copyCode);
			}
		});
	}
}
