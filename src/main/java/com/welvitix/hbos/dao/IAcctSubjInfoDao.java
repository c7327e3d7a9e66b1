/*
 * Contract for subject info lookups: a set of basic entries for a company, copy, year and level;
 * single entries by code or by cash type; a subject code by cash type; and writing a cash-type
 * mapping to an array of subject codes through updateCashTypeMapping or inertCashTypeMapping.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctSubjInfo;

import java.util.Set;

public interface IAcctSubjInfoDao {
  Set getBasicAcctSubjInfos(String comp_code,String copy_code, String acct_year, int ungroup_level);
  AcctSubjInfo getAcctSubjInfoByCCAA(String comp_code, String copy_code, String acct_code, String acct_year);
  
  AcctSubjInfo getAcctSubjInfoByCashTypeCode(String comp_code, String copy_code, String acctYear, String cashTypeCode,String cashTypeName);
  
  String getAcctSubjCodeByCashTypeCode(String comp_code, String copy_code, String mon_yr, String cashTypeCode);
  
  void updateCashTypeMapping(String compCode,String copyCode, String monYr,String cashTypeCode,String cashTypeName,String oper_code,String[] acctSubjCodes);
  
  void inertCashTypeMapping(String compCode,String copyCode, String monYr,String cashTypeCode,String cashTypeName,String oper_code,String[] acctSubjCodes);
}
