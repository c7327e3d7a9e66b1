/*
 * Builds the selectable-item JSON for one auxiliary account category. The DAO fetches the items by
 * company code, copy code and category name, and they are set on a fresh AuxiliaryAccountCategory.
 * Its toSelectJson then renders them. categoryDao is injected through its setter and must be set
 * before any call.
 */
package com.welvitix.business.service;

import com.welvitix.bean.pojo.AuxiliaryAccountCategory;
import com.welvitix.hbos.dao.IAuxiliaryAccountCategoryDao;

public class AuxiliaryAccountCategoryServiceImpl implements
		IAuxiliaryAccountCategoryService {
	
	private IAuxiliaryAccountCategoryDao categoryDao;

	public AuxiliaryAccountCategoryServiceImpl() {
	}

	public String loadItemsJsonByCategoryName(String compCode, String copyCode,
			String categoryName) {
		AuxiliaryAccountCategory category = new AuxiliaryAccountCategory();
		category.setAuxiliaryAccountItems(categoryDao.getAuxiliaryAccountItemsByCategoryName(compCode, copyCode, categoryName));
		return category.toSelectJson();
	}


public IAuxiliaryAccountCategoryDao getCategoryDao() {
	return categoryDao;
}

public void setCategoryDao(IAuxiliaryAccountCategoryDao categoryDao) {
	this.categoryDao = categoryDao;
}
}
