/*
 * Declares operations keyed by company code and copy code. They cover cash type code mappings for
 * a year and JSON of AcctSubj lists for a level, either with a month or by category name.
 * Inserting and updating a cash type mapping applies to several months at once, and mapping items
 * can be loaded as JSON.
 */
package com.welvitix.business.service;

import java.util.Map;

public interface IAcctSubjInfoService {
	
	Map getAllCashTypeCodeMappings(String compCode, String copyCode, String acctYear);

	String loadMappingAcctSubjsJsonStr(String compCode, String copyCode, String subjLevelNo, int acctMonth);

	String loadAcctSubjCategoryJsonStr(String compCode, String copyCode, String subjLevelNo, String categoryName);

	void inertCashTypeMapping(String compCode, String copyCode,
			String cashTypeName, String cashTypeNexus,
			String parentSubjCode, String subjLevelNo, String[] months);

	void updateCashTypeMapping(String compCode, String copyCode,
			String cashTypeName, String cashTypeNexus,
			String parentSubjCode, String subjLevelNo, String[] months);

	String loadCashTypeMappingItemsJson(String compCode, String cashTypeCode, String subjLevelNo,
			String acctYear, String acctMonth);

	
}
