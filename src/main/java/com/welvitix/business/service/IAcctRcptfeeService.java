/*
 * Service contract: a Map-returning update over a timestamp window, and a String-returning loader.
 */
package com.welvitix.business.service;

import java.sql.Timestamp;
import java.util.Map;

public interface IAcctRcptfeeService {

	Map updateAcctRcptfees(String compCode, String copyCode, String operatorNo, Timestamp startDate, Timestamp endDate);

	String loadRcptfeePersonJson();
}
