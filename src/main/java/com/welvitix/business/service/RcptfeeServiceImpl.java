/*
 * Refreshes local Rcptfee data for one company and copy. The local rows for that pair are deleted
 * first, then the list from the remote DAO is handed to the local insert, whose result is
 * returned. Both DAOs are injected through setters.
 */
package com.welvitix.business.service;

import com.welvitix.hbos.dao.IRcptfeeDao;
import com.welvitix.hbos.dao.IRcptfeeLocalDao;

import java.util.List;

public class RcptfeeServiceImpl implements IRcptfeeService {

	private IRcptfeeDao rcptfeeDao;
	private IRcptfeeLocalDao rcptfeeLocalDao;

	public RcptfeeServiceImpl() {
	}

	@Override
	public int insertRcptfeesToLocal(String compCode, String copyCode) {
		int status = 0;
		// Deleting first means a rerun for the same company and copy replaces the earlier rows
		// instead of adding to them.
		rcptfeeLocalDao.deleteRcptfeesByCC(compCode, copyCode);
		List rcptfeesFromRemote = rcptfeeDao.getRcptfeesForLocal();
		status = rcptfeeLocalDao.insertRcptfeesToLocal(rcptfeesFromRemote, compCode, copyCode);
		return status;
	}

	public IRcptfeeDao getRcptfeeDao() {
		return rcptfeeDao;
	}

	public void setRcptfeeDao(IRcptfeeDao rcptfeeDao) {
		this.rcptfeeDao = rcptfeeDao;
	}

	public IRcptfeeLocalDao getRcptfeeLocalDao() {
		return rcptfeeLocalDao;
	}

	public void setRcptfeeLocalDao(IRcptfeeLocalDao rcptfeeLocalDao) {
		this.rcptfeeLocalDao = rcptfeeLocalDao;
	}
}
