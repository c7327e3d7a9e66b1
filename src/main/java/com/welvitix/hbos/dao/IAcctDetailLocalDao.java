/*
 * Contract for updating or deleting a list of records scoped by company and copy codes.
 */
package com.welvitix.hbos.dao;

import java.util.List;

public interface IAcctDetailLocalDao {
  void updateAcctDetails(List acctDetails,String comp_code,String copy_code);
  
  void deleteAcctDetails(List acctDetails,String comp_code,String copy_code);  
}
