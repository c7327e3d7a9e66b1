/*
 * Maintains a local outp_acct_master table scoped by company code and copy code. One method
 * deletes rows with an empty voucher number, one reads rows with a non-empty voucher number, and
 * one batch-inserts AcctMaster objects. Delete and read use opposite vouch_no tests, so a delete
 * with the same arguments never removes the rows the read returns. The insert statement lists no
 * vouch_no column.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctMaster;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctMasterLocalJdbcDaoImpl extends JdbcDaoSupport implements IAcctMasterLocalDao {
	/**
	 * Only rows whose vouch_no is the empty string are removed; the window is begin inclusive, end
	 * exclusive, and operator number is matched as a substring.
	 */
	private static final String deleteAcctMastersByCCODSql = 
		"delete from outp_acct_master"
		+" where comp_code = ? and copy_code = ?"
		+" and vouch_no = '' and operator_no like ? and (acct_date >= ? and acct_date < ?)";
	private static final String getVouchedAcctMastersByCCODSql = "select * from outp_acct_master m"
		+" where comp_code = ? and copy_code = ?" 
		+" and vouch_no <> '' and operator_no like ? and (acct_date >= ? and acct_date < ?)" 
		+" order by m.acct_no";
	private static final String updateAcctMastersSql = 
		"insert into outp_acct_master (ACCT_NO,OPERATOR_NO,OPERATOR_Name,ACCT_DATE,MIN_RCPT_NO,MAX_RCPT_NO,RCPTS_NUM,FREE_NUM,REFUND_NUM,REFUND_CHARGES,TOTAL_COSTS,TOTAL_CHARGES,comp_code,copy_code)"
		+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	@Override
	public void deleteAcctMastersByCCOD(final String compCode,
			final String copyCode, final String operatorNo,
			final Timestamp beginDate, final Timestamp endDate) {
		// The operator number is wrapped in % on both sides, e.g. "12" becomes "%12%"; a null
		// operatorNo becomes "%null%" by string concatenation.
		String operatorNoPattern = "%" + operatorNo + "%";
		// The array binds in order to the five placeholders; the deleted-row count that update
		// returns is discarded.
		getJdbcTemplate().update(
				deleteAcctMastersByCCODSql,
				new Object[] { compCode, copyCode,operatorNoPattern, beginDate, endDate });
	}
	@Override
	public List getVouchedAcctMastersByCCOD(final String compCode,
			final String copyCode, final String operatorNo,
			final Timestamp beginDate, final Timestamp endDate) {
		final List vouchedAcctMasters = new ArrayList();
		getJdbcTemplate().query(
				getVouchedAcctMastersByCCODSql,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {
						String operatorNoPattern = "%" + operatorNo + "%";
						ps.setString(1, compCode);
						ps.setString(2, copyCode);
						ps.setString(3, operatorNoPattern);
						ps.setTimestamp(4, beginDate);
						ps.setTimestamp(5, endDate);
					}
				}, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						AcctMaster vouchedAcctMaster = new AcctMaster();
						// Company and copy codes come from the arguments, not the columns; the
						// WHERE clause makes them equal anyway.
						vouchedAcctMaster.setCompCode(compCode);
						vouchedAcctMaster.setCopyCode(copyCode);
					    vouchedAcctMaster.setAcctNo(rs.getString("ACCT_NO"));
						vouchedAcctMaster.setOperatorNo(rs.getString("OPERATOR_NO"));
					    vouchedAcctMaster.setOperatorName(rs.getString("OPERATOR_Name"));
					    vouchedAcctMaster.setAcctDate(rs.getTimestamp("ACCT_DATE"));
					    vouchedAcctMaster.setMinRcptNo(rs.getString("MIN_RCPT_NO"));
					    vouchedAcctMaster.setMaxRcptNo(rs.getString("MAX_RCPT_NO"));
					    vouchedAcctMaster.setRcptsNum(rs.getInt("RCPTS_NUM"));
					    vouchedAcctMaster.setFreeNum(rs.getInt("FREE_NUM"));
					    vouchedAcctMaster.setRefundNum(rs.getInt("REFUND_NUM"));
					    vouchedAcctMaster.setRefundCharges(rs.getDouble("REFUND_CHARGES"));
					    vouchedAcctMaster.setTotalCosts(rs.getDouble("TOTAL_COSTS"));
					    vouchedAcctMaster.setTotalCharges(rs.getDouble("TOTAL_CHARGES"));
					    // vouch_no is read back so callers can see which voucher each returned row
					    // belongs to.
					    vouchedAcctMaster.setVouchNo(rs.getString("vouch_no"));
						vouchedAcctMasters.add(vouchedAcctMaster);
					}
				});
		return vouchedAcctMasters;
	}

	/**
	 * Inserts every element of acctMastersFromHis as a new row stamped with compCode and copyCode,
	 * then returns the sum of the per-statement counts.
	 */
	@Override
	public int updateAcctMasters(final List acctMastersFromHis,
			final String compCode, final String copyCode,
			final String operatorNo, final Timestamp beginDate,
			final Timestamp endDate) {
		// 获取jdbcTemplate对象并执行批量插入
		int[] affectRowsNumberPerStmt = getJdbcTemplate().batchUpdate(updateAcctMastersSql, new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				// The batch size equals the list size, so an empty list sends no statements and
				// the method returns 0.
				return acctMastersFromHis.size();
			}

			public void setValues(PreparedStatement ps, int index)
					throws SQLException {
				// Each element must be an AcctMaster; any other type fails here with
				// ClassCastException.
				AcctMaster acctMaster = (AcctMaster)acctMastersFromHis.get(index);
				// 拼接更新参数
				ps.setString(1, acctMaster.getAcctNo());
				ps.setString(2, acctMaster.getOperatorNo());
				ps.setString(3, acctMaster.getOperatorName());
				ps.setTimestamp(4, acctMaster.getAcctDate());
				ps.setString(5, acctMaster.getMinRcptNo());
				ps.setString(6, acctMaster.getMaxRcptNo());
				ps.setInt(7, acctMaster.getRcptsNum());
				ps.setInt(8, acctMaster.getFreeNum());
				ps.setInt(9, acctMaster.getRefundNum());
				ps.setDouble(10, acctMaster.getRefundCharges());
				ps.setDouble(11, acctMaster.getTotalCosts());
				ps.setDouble(12, acctMaster.getTotalCharges());
				ps.setString(13, compCode);
				ps.setString(14, copyCode);
			}
		});
		// 统计更新条数
		int affectTotal = 0;
		// Adds up the driver-reported counts, e.g. three inserts each reporting 1 give 3.
		for (int i = 0, loop = affectRowsNumberPerStmt.length; i < loop; i++) {
			affectTotal += affectRowsNumberPerStmt[i];
		}
		return affectTotal;
	}
}
