/*
 * Resolves a category name into the set of code/name items offered for it, reading one of several
 * lookup tables through Spring's JdbcTemplate. The public method compares the name, ignoring case,
 * against a fixed chain of literals and calls the matching private loader. A name that matches
 * none is treated as a custom category and used as the check type in a join query. Every loader
 * follows the same pattern: a PreparedStatementSetter binds the filter values, a
 * RowCallbackHandler turns each row into an AuxiliaryAccountItem, and the items are gathered into
 * a TreeSet that is returned once the query finishes. A DataSource or JdbcTemplate must be set on
 * the JdbcDaoSupport base before any call, because getJdbcTemplate() supplies the template used by
 * every loader.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AuxiliaryAccountItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AuxiliaryAccountCategoryJdbcDaoImpl extends JdbcDaoSupport implements IAuxiliaryAccountCategoryDao {
  /**
   * Only department rows with is_last = 1 for the given company are returned; the two selected
   * column names must match the labels read in getDeptAuxiliaryAccountItemsByCompcode.
   */
  private static final String deptAuxiliaryAccountItemsByCompcodeSql = "select dept_code,dept_name from sys_dept where comp_code = ? and is_last = 1";
  private static final String vendorAuxiliaryAccountItemsByCompcodeSql = "select ven_code,ven_name from sys_vendor_dict where comp_code = ?";
  private static final String empAuxiliaryAccountItemsByCompcodeSql = "select emp_code,emp_name from sys_emp where comp_code = ?";
  /**
   * The title, type and fund-source queries have no placeholders and read the whole table whatever
   * the company, so their loaders bind nothing.
   */
  private static final String empTitleAuxiliaryAccountItemsSql = "select title_code,title_name from sys_emp_title";  
  private static final String empTypeAuxiliaryAccountItemsSql = "select emp_type_code,emp_type_name from sys_emp_type";    
  private static final String moneyResourceAuxiliaryAccountItemsSql = "select fund_source_code,fund_source_name from sys_money_resource";
  private static final String payCondAuxiliaryAccountItemsByCompcodeSql = "select pay_code,pay_name from sys_pay_cond where comp_code = ?";
  private static final String storeDictAuxiliaryAccountItemsByCompcodeSql = "select store_code,store_name from sys_store_dict where comp_code = ?"; 
  /**
   * Joins items to their type on company, copy and type id, then filters on company, copy and
   * check type in that order, which is the binding order used in
   * getCustomAuxiliaryAccountItemsByCCC; the aliases item_id and item_name are the labels its row
   * handler reads.
   */
  private static final String customAuxiliaryAccountItemsSql = "select i.item_code as item_id,i.item_name as item_name from acct_self_type s inner join acct_self_item i on s.comp_code = i.comp_code and s.copy_code = i.copy_code and s.type_id = i.type_id" +
                                                        " where s.comp_code = ? and s.copy_code = ? and s.check_type = ?";
  /* (non-Javadoc)
   * @see com.welvitix.hbos.dao.IAuxiliaryAccountCategoryDao#getAuxiliaryAccountItemsByCategoryName(java.lang.String, java.lang.String, java.lang.String)
   */
  public Set getAuxiliaryAccountItemsByCategoryName(String comp_code, String copy_code, String categoryName) {
    // Every branch below replaces this null with a newly built set, so the caller gets a set,
    // empty when no rows match; a null categoryName throws NullPointerException at the first
    // comparison.
    Set resultsSet = null;
    // Branches are tested in order and the first case-insensitive match wins; comp_code goes only
    // to the company-scoped loaders, and copy_code is used only by the custom branch.
    if(categoryName.equalsIgnoreCase("\u95ae\u3129\u68ec")){//dept
      resultsSet = getDeptAuxiliaryAccountItemsByCompcode(comp_code);
    }else if(categoryName.equalsIgnoreCase("\u6e1a\u6d98\u7c32\u935f\ufffd")){//ven
      resultsSet = getVendorAuxiliaryAccountItemsByCompcode(comp_code);
    }else if(categoryName.equalsIgnoreCase("\u9471\u5c7d\u4f10")){//emp
      resultsSet = getEmpAuxiliaryAccountItemsByCompcode(comp_code);
    }else if(categoryName.equalsIgnoreCase("\u9471\u5c80\u041e")){//emp_title
      resultsSet = getEmpTitleAuxiliaryAccountItems();
    }else if(categoryName.equalsIgnoreCase("\u9471\u5c7d\u4f10\u7eeb\u8bf2\u57c6")){//emp_type_code
      resultsSet = getEmpTypeAuxiliaryAccountItems();      
    }else if(categoryName.equalsIgnoreCase("\u74a7\u52ef\u567e\u93c9\u30e6\u7c2e")){//fund_source_code
      resultsSet = getMoneyResourceAuxiliaryAccountItems();      
    }else if(categoryName.equalsIgnoreCase("\u6d60\u6a3b\ue0d9\u93c9\u2032\u6b22")){//pay_cond
      resultsSet = getPayCondAuxiliaryAccountItemsByCompcode(comp_code);      
    }else if(categoryName.equalsIgnoreCase("\u6d60\u64b3\u7c31")){//store_dict
      resultsSet = getStoreDictAuxiliaryAccountItemsByCompcode(comp_code);
    }else{//自定义类别
      // Any name not matched above is passed as the check type, so a name that differs from a
      // fixed literal by more than case returns whatever the custom join finds for that check
      // type.
      resultsSet = getCustomAuxiliaryAccountItemsByCCC(comp_code,copy_code,categoryName);
    }
    return resultsSet;
  }
  
  //dept
  private Set getDeptAuxiliaryAccountItemsByCompcode(String comp_code) {
    // TreeSet keeps items in their natural ordering and stores only one of any that compare as
    // equal, so the set can be smaller than the row count; AuxiliaryAccountItem must be comparable
    // for add to succeed.
    final Set resultSet = new TreeSet();
    // query runs the statement after setValues binds comp_code to the single placeholder, then
    // calls processRow once per result row; Spring advances the cursor, so the handler must not
    // call rs.next().
    this.getJdbcTemplate().query(deptAuxiliaryAccountItemsByCompcodeSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, comp_code);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          // getString returns null for a SQL NULL column, and that null is handed to the setter
          // unchanged.
          item.setItemId(rs.getString("dept_code"));
          item.setItemName(rs.getString("dept_name"));
          // The set is final so the anonymous handler can add to it; rows are collected as a side
          // effect rather than returned by query.
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //ven
  private Set getVendorAuxiliaryAccountItemsByCompcode(String comp_code) {
    // Same pattern as the department loader, with vendor columns and company code as the only
    // filter.
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(vendorAuxiliaryAccountItemsByCompcodeSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, comp_code);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("ven_code"));
          item.setItemName(rs.getString("ven_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //emp
  private Set getEmpAuxiliaryAccountItemsByCompcode(String comp_code) {
    // Same pattern, reading employee code and name for the given company.
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(empAuxiliaryAccountItemsByCompcodeSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, comp_code);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("emp_code"));
          item.setItemName(rs.getString("emp_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //emp_title
  private Set getEmpTitleAuxiliaryAccountItems() {
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(empTitleAuxiliaryAccountItemsSql,new PreparedStatementSetter(){
      // The empty setter exists only to use the same query overload as the company-scoped loaders;
      // the SQL has no placeholders, so nothing is bound.
      public void setValues(PreparedStatement ps) throws SQLException { }},new RowCallbackHandler() {

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("title_code"));
          item.setItemName(rs.getString("title_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }

  //emp_type_code
  private Set getEmpTypeAuxiliaryAccountItems() {
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(empTypeAuxiliaryAccountItemsSql,new PreparedStatementSetter(){
      // Same parameterless pattern as the title loader, reading type code and name.
      public void setValues(PreparedStatement ps) throws SQLException { }},new RowCallbackHandler() {

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("emp_type_code"));
          item.setItemName(rs.getString("emp_type_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //fund_source_code
  private Set getMoneyResourceAuxiliaryAccountItems() {
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(moneyResourceAuxiliaryAccountItemsSql,new PreparedStatementSetter(){
      // Same parameterless pattern, reading fund source code and name from the whole table.
      public void setValues(PreparedStatement ps) throws SQLException { }},new RowCallbackHandler() {

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("fund_source_code"));
          item.setItemName(rs.getString("fund_source_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //pay_cond
  private Set getPayCondAuxiliaryAccountItemsByCompcode(String comp_code) {
    // Company-scoped like the department loader, reading pay code and name.
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(payCondAuxiliaryAccountItemsByCompcodeSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, comp_code);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("pay_code"));
          item.setItemName(rs.getString("pay_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  
  //store_dict
  private Set getStoreDictAuxiliaryAccountItemsByCompcode(String comp_code) {
    // Company-scoped like the department loader, reading store code and name.
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(storeDictAuxiliaryAccountItemsByCompcodeSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, comp_code);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          item.setItemId(rs.getString("store_code"));
          item.setItemName(rs.getString("store_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }
  //自定义类别
  private Set getCustomAuxiliaryAccountItemsByCCC(String comp_code,String copy_code,String check_type) {
    final Set resultSet = new TreeSet();
    this.getJdbcTemplate().query(customAuxiliaryAccountItemsSql,new PreparedStatementSetter(){
      public void setValues(PreparedStatement ps) throws SQLException {
        // Positions 1 to 3 follow the where clause order of company, copy and check type; binding
        // them in a different order would filter on the wrong columns.
        ps.setString(1, comp_code);
        ps.setString(2, copy_code);        
        ps.setString(3, check_type);        
      }},new RowCallbackHandler(){

        public void processRow(ResultSet rs) throws SQLException {
          AuxiliaryAccountItem item = new AuxiliaryAccountItem();
          // Reads the aliases from the select list, not the underlying item_code and item_name
          // columns of acct_self_item.
          item.setItemId(rs.getString("item_id"));
          item.setItemName(rs.getString("item_name"));
          resultSet.add(item);
        }});     
    return resultSet;
  }  
}
