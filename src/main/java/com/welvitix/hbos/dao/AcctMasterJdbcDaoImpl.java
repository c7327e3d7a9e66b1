/*
 * Reads account master rows for operators whose number contains the given text and whose account
 * date falls in a half-open range. Each row is joined with the personnel view for the operator's
 * name and mapped to an AcctMaster, in account-number order. The statement setter binds the
 * pattern and both dates, then the row handler builds one object per row and appends it to a local
 * list returned after the query.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctMaster;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctMasterJdbcDaoImpl extends JdbcDaoSupport implements
		IAcctMasterDao {
	/**
	 * The personnel view is left-joined on operator number, so a master row with no personnel
	 * match is still returned and its name column is null.
	 */
	private static final String getAcctMasterByAcctDateAndOperatorNoSql = "select r.xm as name,m.*"
		+ " from YYGL.V_OUTP_ACCT_MASTER m"  
		+ " left join YYGL.V_DW_GG_RY r on m.OPERATOR_NO = r.RYBM"
		+ " where m.operator_no like ? and (m.acct_date >= ? and m.acct_date < ?)" 
		+ " order by m.acct_no";

	@Override
	public List getAcctMasterByAcctDateAndOperatorNo(final Timestamp beginDate,
			final Timestamp endDate, final String operatorNo) {
		final List acctMasters = new ArrayList();
		// 获取jdbcTemplate对象并执行查询
		
		getJdbcTemplate().query(
				getAcctMasterByAcctDateAndOperatorNoSql,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {
						// 拼接his查询条件
						String operatorNoPattern = "%" + operatorNo + "%";
						// e.g. operator "07" binds "%07%"; a null operatorNo becomes "%null%" by
						// string concatenation, and an empty one gives "%%", which matches any
						// non-null operator number.
						ps.setString(1, operatorNoPattern);
						ps.setTimestamp(2, beginDate);
						ps.setTimestamp(3, endDate);
					}
				}, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						// 结果集转化成AcctMaster对象
						AcctMaster acctMaster = new AcctMaster();
						acctMaster.setOperatorName(rs.getString("name"));
						acctMaster.setAcctNo(rs.getString("ACCT_NO"));
						acctMaster.setOperatorNo(
						rs.getString("OPERATOR_NO"));
						acctMaster.setAcctDate(rs.getTimestamp("ACCT_DATE"));
						acctMaster.setMinRcptNo(
						rs.getString("MIN_RCPT_NO"));
						acctMaster.setMaxRcptNo(
						rs.getString("MAX_RCPT_NO"));
						// getInt and getDouble return 0 for SQL NULL, so missing counts and
						// amounts read as zero rather than failing.
						acctMaster.setRcptsNum(rs.getInt("RCPTS_NUM"));
						acctMaster.setFreeNum(rs.getInt("FREE_NUM"));
						acctMaster.setRefundNum(rs
								.getInt("REFUND_NUM"));
						acctMaster.setRefundCharges(
								rs.getDouble("REFUND_CHARGES")
								);
						acctMaster.setTotalCosts(
								rs.getDouble("TOTAL_COSTS")
								);
						acctMaster.setTotalCharges(
								rs.getDouble("TOTAL_CHARGES")
								);
						acctMaster.setTallyDate(
						rs.getTimestamp("TALLY_DATE"));
						acctMasters.add(acctMaster);
					}
				});
		return acctMasters;
	}
}
