package com.welvitix.hbos.dao;

import java.sql.Timestamp;
import java.util.List;

/**
 * Reads source voucher detail rows in a date range for one operator.
 */
public interface IAcctDetailDao {
  /**
   * 取原始凭证记录数，即原始取数
   * @param startDate
   * @param endDate
   * @param operatorNo
   * @return
   */
  List getAcctDetailsByAcctDateAndOperatorNo(Timestamp startDate,Timestamp endDate,String operatorNo);
}
