package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctSubjInfo;

import java.util.Set;

/**
 * Account subject lookups, plus the mapping from cash type codes to account subjects.
 */
public interface IAcctSubjInfoDao {
  Set getBasicAcctSubjInfos(String comp_code,String copy_code, String acct_year, int type);
  AcctSubjInfo getAcctSubjInfoByCCAA(String comp_code, String copy_code, String acct_year, String acctSubjCode);
  
  AcctSubjInfo getAcctSubjInfoByCashTypeCode(String comp_code, String copy_code, String acctYear, String acctSubjCode,String cashTypeCode);
  
  String getAcctSubjCodeByCashTypeCode(String comp_code, String copy_code, String acct_year, String cashTypeCode);
  
  /**
   * Both mapping methods take the same arguments, and items holds the eight auxiliary items of
   * the mapping. They differ only in update versus insert.
   */
  void updateCashTypeMapping(String compCode,String copyCode, String acctYear,String acctSubjCode,String cashTypeCode,String summary,String[] items);
  
  void inertCashTypeMapping(String compCode,String copyCode, String acctYear,String acctSubjCode,String cashTypeCode,String summary,String[] items);
}
