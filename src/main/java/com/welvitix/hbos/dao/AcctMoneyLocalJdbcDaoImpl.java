/*
 * Writes and removes rows of outp_acct_money with Spring JDBC batch statements, running one
 * statement per element of the given list. Each element must be an AcctMoney. The company and copy
 * codes passed in are shared by every row in the batch. updateAcctMoneys only inserts and never
 * changes existing rows. deleteAcctMoneys removes rows by account number, so running it with the
 * same list first clears the accounts before they are inserted again.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctMoney;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AcctMoneyLocalJdbcDaoImpl extends JdbcDaoSupport implements IAcctMoneyLocalDao{
    private static final String updateAcctMoneysSql = "insert into outp_acct_money (ACCT_NO,MONEY_TYPE,INCOME_AMOUNT,comp_code,copy_code) values (?,?,?,?,?)";
    private static final String deleteAcctMoneysSql = "delete from outp_acct_money where acct_no = ? and comp_code = ? and copy_code = ?";


    /**
     * Batch size is the list size, so an empty list sends an empty batch. Each element supplies
     * the account number, money type and income amount, and compCode and copyCode are stamped on
     * every row.
     */
    public void updateAcctMoneys(final List acctMoneysFromHis, final String compCode,
            final String copyCode) {
        this.getJdbcTemplate().batchUpdate(updateAcctMoneysSql, new BatchPreparedStatementSetter(){
            public int getBatchSize() {
                return acctMoneysFromHis.size();
            }

            public void setValues(PreparedStatement ps, int index) throws SQLException {
                AcctMoney acctMoney = (AcctMoney)acctMoneysFromHis.get(index);
                ps.setString(1, acctMoney.getAcctNo());
                ps.setString(2, acctMoney.getMoneyType());
                ps.setDouble(3, acctMoney.getIncomeAmount());
                ps.setString(4, compCode);
                ps.setString(5, copyCode);
            }
        });
    }
    
    
    /**
     * Only the account number is read from each element, so every money type for that account
     * under the company and copy codes is deleted. A repeated account in the list just deletes
     * nothing the second time.
     */
    public void deleteAcctMoneys(final List acctMoneysFromHis, final String compCode,
            final String copyCode) {
        this.getJdbcTemplate().batchUpdate(deleteAcctMoneysSql, new BatchPreparedStatementSetter(){
            public int getBatchSize() {
                return acctMoneysFromHis.size();
            }

            public void setValues(PreparedStatement ps, int index) throws SQLException {
                AcctMoney acctMoneyHis = (AcctMoney)acctMoneysFromHis.get(index);
                ps.setString(1, acctMoneyHis.getAcctNo());
                ps.setString(2, compCode);
                ps.setString(3, copyCode);
            }
        });
    }

}
