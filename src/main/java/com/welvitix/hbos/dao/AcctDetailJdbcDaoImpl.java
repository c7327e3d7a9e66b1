/*
 * Reads fee-class detail rows for accounts whose master record has an operator number containing
 * the given text and an account date in a half-open range. The rows come back as AcctDetail
 * objects in account-number order. JdbcTemplate drives the query: the statement setter binds the
 * three parameters, then the row handler runs once per row and appends to a local list, which is
 * returned after the query ends.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctDetail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctDetailJdbcDaoImpl extends JdbcDaoSupport implements
		IAcctDetailDao {
	/**
	 * Detail rows survive only when a master row matches, because the WHERE clause tests master
	 * columns that would otherwise be null.
	 */
	private static final String getAcctDetailsByAcctDateAndOperatorNoSql = "select d.ACCT_NO,d.FEE_CLASS,d.COSTS,d.CHARGES"
		+ " from YYGL.V_OUTP_ACCT_DETAIL d"  
		+ " left join YYGL.V_OUTP_ACCT_MASTER m on d.ACCT_NO = m.ACCT_NO"
		+ " where m.OPERATOR_NO like ? and (m.ACCT_DATE >= ? and m.ACCT_DATE < ?)" 
		+ " order by d.acct_no";

	@Override
	public List getAcctDetailsByAcctDateAndOperatorNo(
			final Timestamp beginDate, final Timestamp endDate,
			final String operatorNo) {
		final List acctDetails = new ArrayList();
		// 获取jdbcTemplate对象并执行查询
		getJdbcTemplate().query(
				getAcctDetailsByAcctDateAndOperatorNoSql,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {
						// 拼接his查询条件
						String operatorNoPattern = "%" + operatorNo + "%";
						// Operator number matches anywhere inside OPERATOR_NO, e.g. "012" binds
						// "%012%" and matches "A0123"; beginDate is inclusive and endDate
						// exclusive.
						ps.setString(1, operatorNoPattern);
						ps.setTimestamp(2, beginDate);
						ps.setTimestamp(3, endDate);
					}
				}, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						// 结果集转化成AcctDetail对象
						AcctDetail acctDetail = new AcctDetail();
						acctDetail.setAcctNo(rs.getString("ACCT_NO"));
						acctDetail.setFeeClass(rs.getString("FEE_CLASS"));
						acctDetail.setCosts(rs.getDouble("COSTS"));
						acctDetail.setCharges(rs.getDouble("CHARGES"));
						acctDetails.add(acctDetail);
					}
				});
		return acctDetails;
	}
}
