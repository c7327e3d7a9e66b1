/*
 * Contract for cash-type mappings scoped by company code, copy code and accounting year; lookups
 * return a Map or JSON strings, while insert and update both take a subject code, cash-type code,
 * summary and items array.
 */
package com.welvitix.business.service;

import java.util.Map;

public interface IAcctSubjInfoService {
	
	Map getAllCashTypeCodeMappings(String compCode, String copyCode, String acctYear);

	String loadMappingAcctSubjsJsonStr(String compCode, String copyCode, String acctYear, int type);

	String loadAcctSubjCategoryJsonStr(String compCode, String copyCode, String acctYear, String acctSubjCode);

	void inertCashTypeMapping(String compCode, String copyCode,
			String acctYear, String acctSubjCode,
			String cashTypeCode, String summary, String[] items);

	void updateCashTypeMapping(String compCode, String copyCode,
			String acctYear, String acctSubjCode,
			String cashTypeCode, String summary, String[] items);

	String loadCashTypeMappingItemsJson(String compCode, String copyCode, String acctYear,
			String acctSubjCode, String cashTypeCode);

	
}
