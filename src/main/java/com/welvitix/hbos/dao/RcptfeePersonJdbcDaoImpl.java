/*
 * Loads every row of YYGL.v_dw_gg_ry into a list of RcptfeePerson objects, mapping RYBM and XM
 * onto the person's rybm and name. The empty setter binds nothing because the query has no
 * placeholders.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.RcptfeePerson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RcptfeePersonJdbcDaoImpl extends JdbcDaoSupport implements IRcptfeePersonDao {
  private static final String getPersonsFromHISSql = "select RYBM,XM from YYGL.v_dw_gg_ry order by RYBM";
  
  public List getPersonsFromHIS() {
    final List persons = new ArrayList();
    this.getJdbcTemplate().query(getPersonsFromHISSql,new PreparedStatementSetter(){
    public void setValues(PreparedStatement ps) throws SQLException { }},new RowCallbackHandler(){      
      // The handler runs once per row in cursor order, so the list keeps the ORDER BY on RYBM.
      public void processRow(ResultSet rs) throws SQLException {
        RcptfeePerson rcptfeePerson = new RcptfeePerson();
        rcptfeePerson.setRybm(rs.getString("RYBM"));
        rcptfeePerson.setName(rs.getString("XM"));
        persons.add(rcptfeePerson);
      }} );
    return persons;
  }
}
