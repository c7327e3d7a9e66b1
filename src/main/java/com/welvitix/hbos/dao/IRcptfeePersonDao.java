/*
 * Contract returning the list of persons, implemented by RcptfeePersonJdbcDaoImpl.
 */
package com.welvitix.hbos.dao;

import java.util.List;

public interface IRcptfeePersonDao {
  List getPersonsFromHIS();
}
