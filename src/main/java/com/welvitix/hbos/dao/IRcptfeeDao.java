/*
 * Contract for reading fee dictionary entries, either as a set or as a list.
 */
package com.welvitix.hbos.dao;

import java.util.List;
import java.util.Set;

public interface IRcptfeeDao {
  Set getRcptfees();
  List getRcptfeesForLocal();
}
