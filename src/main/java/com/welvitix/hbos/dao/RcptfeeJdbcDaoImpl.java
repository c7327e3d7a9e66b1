/*
 * Reads fee dictionary rows from the YYGL.V_OUTP_RCPT_FEE_DICT view through JdbcTemplate, in two
 * shapes. getRcptfees loads serial number, class code and class name into a TreeSet, whose order
 * and duplicate handling depend on how Rcptfee compares. getRcptfeesForLocal also loads both input
 * codes into an ArrayList kept in serial-number order, filling every field that
 * RcptfeeLocalJdbcDaoImpl inserts.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.Rcptfee;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RcptfeeJdbcDaoImpl extends JdbcDaoSupport implements IRcptfeeDao {
  private static final String getRcptfeesSql = "select serial_no,fee_class_code,fee_class_name from YYGL.V_OUTP_RCPT_FEE_DICT";
  private static final String getRcptfeesForLocalSql = "select serial_no,fee_class_code,fee_class_name,input_code,input_code_wb from YYGL.V_OUTP_RCPT_FEE_DICT order by serial_no";

  public Set getRcptfees() {
    final Set rcptfees = new TreeSet();
    // An empty argument array runs the SQL with no bound values; processRow is called once per
    // row, and the handler must not advance the cursor itself.
    this.getJdbcTemplate().query(getRcptfeesSql,new Object[0],new RowCallbackHandler(){
      public void processRow(ResultSet rs) throws SQLException {
        Rcptfee rcptfee = new Rcptfee();
        // getInt returns 0 when serial_no is SQL NULL, so a null serial becomes 0 here.
        rcptfee.setSerial_no(rs.getInt("serial_no"));
        rcptfee.setFee_class_code(rs.getString("fee_class_code"));
        rcptfee.setFee_class_name(rs.getString("fee_class_name"));
        rcptfees.add(rcptfee);
      }} );
    return rcptfees;
  }

  public List getRcptfeesForLocal() {
    final List rcptfees = new ArrayList();
    // Same view as above, but the order by clause plus an ArrayList keep rows in serial-number
    // order and keep rows that would compare as equal.
    this.getJdbcTemplate().query(getRcptfeesForLocalSql,new Object[0],new RowCallbackHandler(){
      public void processRow(ResultSet rs) throws SQLException {
        Rcptfee rcptfee = new Rcptfee();
        rcptfee.setSerial_no(rs.getInt("serial_no"));
        rcptfee.setFee_class_code(rs.getString("fee_class_code"));
        rcptfee.setFee_class_name(rs.getString("fee_class_name"));
        rcptfee.setInputCode(rs.getString("input_code"));
        rcptfee.setInputCode_wb(rs.getString("input_code_wb"));
        rcptfees.add(rcptfee);
      }} );
    return rcptfees;
  }  
}
