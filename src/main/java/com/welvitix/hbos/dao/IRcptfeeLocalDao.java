/*
 * Contract for batch-inserting fee entries under company and copy codes, and deleting by them.
 */
package com.welvitix.hbos.dao;

import java.util.List;

public interface IRcptfeeLocalDao {
  int insertRcptfeesToLocal(List rcptfees,String comp_code,String copy_code);
  
  void deleteRcptfeesByCC(String comp_code,String copy_code);
}
