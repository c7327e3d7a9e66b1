/*
 * Contract for updating or deleting a list of records by company and copy codes.
 */
package com.welvitix.hbos.dao;

import java.util.List;

public interface IAcctMoneyLocalDao {
  void updateAcctMoneys(List acctMoneys,String comp_code,String copy_code);
  
  void deleteAcctMoneys(List acctMoneys,String comp_code,String copy_code);
}
