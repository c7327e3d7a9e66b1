/*
 * Declares three account master operations, each scoped by the same company code, copy code,
 * operator and start-to-end timestamp parameters.
 */
package com.welvitix.hbos.dao;

import java.sql.Timestamp;
import java.util.List;

public interface IAcctMasterLocalDao {
  void deleteAcctMastersByCCOD(String comp_code,String copy_code,String operatorNo,Timestamp startDate,Timestamp endDate);
  
  /**
   * The list carries the records to apply and the method returns an int.
   */
  int updateAcctMasters(List acctMasters,String comp_code,String copy_code,String operatorNo,Timestamp startDate,Timestamp endDate);

  List getVouchedAcctMastersByCCOD(String comp_code,String copy_code,String operatorNo,Timestamp startDate,Timestamp endDate);
}
