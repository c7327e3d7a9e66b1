/*
 * Reads payment rows, one per account and money type with its income amount, for accounts whose
 * master record has an operator number containing the given text and an account date in a
 * half-open range. The statement setter binds the pattern and both dates. The row handler maps
 * each row to an AcctMoney and appends it to a local list, which is returned in account-number
 * order after the query finishes.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctMoney;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctMoneyJdbcDaoImpl extends JdbcDaoSupport implements
		IAcctMoneyDao {
	/**
	 * Payment rows are kept only when a master row matches, because the WHERE clause tests master
	 * columns.
	 */
	private static final String getAcctMoneysByAcctDateAndOperatorNoSql = "select money.ACCT_NO,money.MONEY_TYPE,money.INCOME_AMOUNT"
		+ " from YYGL.V_OUTP_ACCT_MONEY money"  
		+ " left join YYGL.V_OUTP_ACCT_MASTER m on money.ACCT_NO = m.ACCT_NO"
		+ " where m.OPERATOR_NO like ? and (m.ACCT_DATE >= ? and m.ACCT_DATE < ?)" 
		+ " order by money.acct_no";

	@Override
	public List getAcctMoneysByAcctDateAndOperatorNo(final Timestamp beginDate,
			final Timestamp endDate, final String operatorNo) {
		final List acctMoneys = new ArrayList();
		// 获取jdbcTemplate对象并执行查询
		getJdbcTemplate().query(
				getAcctMoneysByAcctDateAndOperatorNoSql,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {
						// 拼接his查询条件
						String operatorNoPattern = "%" + operatorNo + "%";
						// e.g. operator "5" binds "%5%"; beginDate is inclusive and endDate
						// exclusive.
						ps.setString(1, operatorNoPattern);
						ps.setTimestamp(2, beginDate);
						ps.setTimestamp(3, endDate);
					}
				}, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						// 结果集转化成AcctMoney对象
						AcctMoney acctMoney = new AcctMoney();
						acctMoney.setAcctNo(rs.getString("ACCT_NO"));
						acctMoney.setMoneyType(rs.getString("MONEY_TYPE"));
						// A NULL INCOME_AMOUNT is read as 0.0 by getDouble.
						acctMoney.setIncomeAmount(rs.getDouble("INCOME_AMOUNT"));
						acctMoneys.add(acctMoney);
					}
				});
		return acctMoneys;
	}
}
