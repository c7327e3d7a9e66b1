/*
 * Writes fee dictionary entries into the local OUTP_RCPT_FEE_DICT table and deletes them by
 * company and copy code. The insert sends the whole list as one JDBC batch, tags every row with
 * the given company and copy codes, and sums the per-statement counts into one total. The delete
 * removes every row that carries that pair, including rows written by the insert.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.Rcptfee;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RcptfeeLocalJdbcDaoImpl extends JdbcDaoSupport implements IRcptfeeLocalDao {
  private static final String insertRcptfeesToLocalSql = "insert into OUTP_RCPT_FEE_DICT (SERIAL_NO,FEE_CLASS_CODE,FEE_CLASS_NAME,INPUT_CODE,INPUT_CODE_wb,comp_code,copy_code) values (?,?,?,?,?,?,?)";
  private static final String deleteRcptfeesByCCSql = "delete from OUTP_RCPT_FEE_DICT where comp_code = ? and copy_code = ?";

  public int insertRcptfeesToLocal(final List rcptfeesFromRemote,final String compCode,final String copyCode) {

    int[] affectRowsNumberPerStmt = this.getJdbcTemplate().batchUpdate(insertRcptfeesToLocalSql,new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        // The batch size fixes how many times setValues runs, with indices 0 to size-1, so the
        // list must not change during the call.
        return rcptfeesFromRemote.size();
      }
      public void setValues(PreparedStatement ps, int index) throws SQLException {
        // Each element must be a Rcptfee, or the cast throws ClassCastException.
        Rcptfee tmpRcptfee = (Rcptfee)rcptfeesFromRemote.get(index);
        ps.setInt(1, tmpRcptfee.getSerial_no());
        ps.setString(2, tmpRcptfee.getFee_class_code());
        ps.setString(3, tmpRcptfee.getFee_class_name());
        ps.setString(4, tmpRcptfee.getInputCode());
        ps.setString(5, tmpRcptfee.getInputCode_wb());
        ps.setString(6, compCode);
        ps.setString(7, copyCode);
      }
    });
    // Example: three inserted rows each reported as 1 give a total of 3.
    int affectTotal = 0;
    for (int i = 0,loop = affectRowsNumberPerStmt.length; i < loop; i++) {
      affectTotal += affectRowsNumberPerStmt[i];
    }

    return affectTotal;
  }
  
  public void deleteRcptfeesByCC(String compCode, String copyCode){
    this.getJdbcTemplate().update(deleteRcptfeesByCCSql,new Object[]{compCode,copyCode});
  }
}
