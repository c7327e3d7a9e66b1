/*
 * Declares loading the items of a category, found by name, as a JSON string.
 */
package com.welvitix.business.service;

public interface IAuxiliaryAccountCategoryService {

	String loadItemsJsonByCategoryName(String compCode, String copyCode,
			String categoryName);
}
