/*
 * Declares copying Rcptfee records locally for one company and copy, returning an int.
 */
package com.welvitix.business.service;

public interface IRcptfeeService {
	int insertRcptfeesToLocal(String compCode, String copyCode);
}
