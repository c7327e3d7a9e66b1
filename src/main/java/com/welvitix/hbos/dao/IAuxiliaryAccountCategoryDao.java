/*
 * Contract returning the item set for a category within a company and copy.
 */
package com.welvitix.hbos.dao;

import java.util.Set;

public interface IAuxiliaryAccountCategoryDao {
  Set getAuxiliaryAccountItemsByCategoryName(String comp_code,String copy_code,String categoryName);
}
