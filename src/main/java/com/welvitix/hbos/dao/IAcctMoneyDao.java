package com.welvitix.hbos.dao;

import java.sql.Timestamp;
import java.util.List;

/**
 * Reads source voucher money rows in a date range for one operator.
 */
public interface IAcctMoneyDao {
  /**
   * 取原始凭证记录数，即原始取数
   * @param startDate
   * @param endDate
   * @param operatorNo
   * @return
   */
  List getAcctMoneysByAcctDateAndOperatorNo(Timestamp startDate,Timestamp endDate,String operatorNo);
}
