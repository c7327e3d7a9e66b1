/*
 * Copies receipt-fee vouchers for one operator and date range from the remote DAOs into the local
 * ones, and builds the operator select list as JSON. updateAcctRcptfees reads remote master,
 * detail and money rows. It drops each remote master whose voucher number is already among the
 * local vouched masters, along with the detail and money rows at the same positions. It then runs
 * the local delete and update calls on what is left. Every DAO is injected through a setter and
 * must be set before either method runs.
 */
package com.welvitix.business.service;

import com.welvitix.bean.pojo.AcctMaster;
import com.welvitix.bean.pojo.RcptfeePerson;
import com.welvitix.hbos.dao.IAcctDetailDao;
import com.welvitix.hbos.dao.IAcctDetailLocalDao;
import com.welvitix.hbos.dao.IAcctMasterDao;
import com.welvitix.hbos.dao.IAcctMasterLocalDao;
import com.welvitix.hbos.dao.IAcctMoneyDao;
import com.welvitix.hbos.dao.IAcctMoneyLocalDao;
import com.welvitix.hbos.dao.IRcptfeePersonDao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcctRcptfeeServiceImpl implements IAcctRcptfeeService {
    private IAcctMasterDao acctMasterDao;

    private IAcctMasterLocalDao acctMasterLocalDao;

    private IAcctDetailDao acctDetailDao;

    private IAcctDetailLocalDao acctDetailLocalDao;

    private IAcctMoneyDao acctMoneyDao;

    private IAcctMoneyLocalDao acctMoneyLocalDao;

    private IRcptfeePersonDao rcptfeePersonDao;

    @Override
    public Map updateAcctRcptfees(String compCode, String copyCode,
                                  String operatorNo, Timestamp beginDate, Timestamp endDate) {
        // The result has exactly one entry. Its key is the update count as a string, and its value
        // is a two-element list: the filtered remote masters, then the local vouched masters.
        Map resultMap = new HashMap();
        //返回已更新的与存在的凭证列表
        List vouchedUpdated = new ArrayList();

        //获取远程数据库对应的经济类型费用凭证数据
        List remoteAcctMasters = acctMasterDao.getAcctMasterByAcctDateAndOperatorNo(beginDate, endDate, operatorNo);
        // The three remote lists use the same range and operator. The loop below treats them as
        // aligned by position.
        List remoteAcctDetails = acctDetailDao.getAcctDetailsByAcctDateAndOperatorNo(beginDate, endDate, operatorNo);
        List remoteAcctMoneys = acctMoneyDao.getAcctMoneysByAcctDateAndOperatorNo(beginDate, endDate, operatorNo);

        //获取对应的存在于系统数据库的相关凭证数据
        List vouchedAcctMasters = acctMasterLocalDao.getVouchedAcctMastersByCCOD(compCode, copyCode, operatorNo, beginDate, endDate);

        // Voucher numbers of the local vouched masters. A remote master with any of these numbers
        // is left out of the rewrite, and contains scans this list once per remote master.
        List noUpdateAcctNos = new ArrayList();
        AcctMaster tmpMaster = null;
        Iterator vouchedAcctMastersiIterator = vouchedAcctMasters.iterator();

        while (vouchedAcctMastersiIterator.hasNext()) {
            tmpMaster = (AcctMaster) vouchedAcctMastersiIterator.next();
            noUpdateAcctNos.add(tmpMaster.getAcctNo());
        }

        Iterator remoteAcctMastersiIterator = remoteAcctMasters.iterator();
        Iterator remoteAcctDetailsiIterator = remoteAcctDetails.iterator();
        Iterator remoteAcctMoneysiIterator = remoteAcctMoneys.iterator();
        AcctMaster updateMaster = null;
        while (remoteAcctMastersiIterator.hasNext()) {
            updateMaster = (AcctMaster) remoteAcctMastersiIterator.next();
            //明细与金额列表与主表逐条对应, 需同步前进
            boolean hasDetail = remoteAcctDetailsiIterator.hasNext();
            // If details or moneys run out before masters do, these guards stop next() from
            // throwing. The later masters are then filtered without touching the shorter list.
            if (hasDetail) {
                remoteAcctDetailsiIterator.next();
            }
            boolean hasMoney = remoteAcctMoneysiIterator.hasNext();
            if (hasMoney) {
                remoteAcctMoneysiIterator.next();
            }
            // remove() deletes from the lists returned by the DAOs, so those lists must allow
            // removal. Example: remote masters A, B and C, with B already vouched, leave A and C,
            // and the second detail and money rows are dropped as well.
            if (noUpdateAcctNos.contains(updateMaster.getAcctNo())) {
                remoteAcctMastersiIterator.remove();
                if (hasDetail) {
                    remoteAcctDetailsiIterator.remove();
                }
                if (hasMoney) {
                    remoteAcctMoneysiIterator.remove();
                }
            }
        }

        //更新本地数据库中的数据
        //删除已更新的与本地数据存在冲突的数据
        acctMasterLocalDao.deleteAcctMastersByCCOD(compCode, copyCode, operatorNo, beginDate, endDate);
        //更新本地数据库中已被删除的数据
        int updateNum = acctMasterLocalDao.updateAcctMasters(remoteAcctMasters, compCode, copyCode, operatorNo, beginDate, endDate);
        //更新本地数据库中已被删除的数据

        acctDetailLocalDao.deleteAcctDetails(remoteAcctDetails, compCode, copyCode);
        // Each detail or money list is first passed to its delete call and then to its update
        // call. Both calls see the same filtered list.
        acctDetailLocalDao.updateAcctDetails(remoteAcctDetails, compCode, copyCode);
        acctMoneyLocalDao.deleteAcctMoneys(remoteAcctMoneys, compCode, copyCode);
        acctMoneyLocalDao.updateAcctMoneys(remoteAcctMoneys, compCode, copyCode);
        // The order matters to callers: index 0 holds the masters that were written, and index 1
        // holds the ones that were kept as vouched.
        vouchedUpdated.add(remoteAcctMasters);
        vouchedUpdated.add(vouchedAcctMasters);
        resultMap.put(String.valueOf(updateNum), vouchedUpdated);
        return resultMap;
    }

    /* (non-Javadoc)
     * @see com.welvitix.business.service.IAcctRcptfeeService#loadRcptfeePersonJson()
     */
    @Override
    public String loadRcptfeePersonJson() {
        // Always starts with an "all" entry whose value is empty. A comma follows it only when the
        // DAO returns persons. Example: two persons give {"data":[all,p1,p2]}, and none gives
        // {"data":[all]}.
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{\"data\":[");
        jsonBuffer.append("{\"text\":\"全部\",\"value\":\"\"}");
        List rcptfeePersons = rcptfeePersonDao.getPersonsFromHIS();
        int length = rcptfeePersons.size();
        if (0 != length) {
            jsonBuffer.append(",");
        }
        RcptfeePerson person = null;
        for (int i = 0; i < length; i++) {
            person = (RcptfeePerson) rcptfeePersons.get(i);
            jsonBuffer.append(person.toSelectJsonString());
            if (i != length - 1) {
                jsonBuffer.append(",");
            }
        }
        jsonBuffer.append("]}");
        return jsonBuffer.toString();
    }

    /**
     * @return Returns the acctMasterDao.
     */
    public IAcctMasterDao getAcctMasterDao() {
        return acctMasterDao;
    }

    /**
     * @param acctMasterDao The acctMasterDao to set.
     */
    public void setAcctMasterDao(IAcctMasterDao acctMasterDao) {
        this.acctMasterDao = acctMasterDao;
    }

    /**
     * @return Returns the acctMasterLocalDao.
     */
    public IAcctMasterLocalDao getAcctMasterLocalDao() {
        return acctMasterLocalDao;
    }

    /**
     * @param acctMasterLocalDao The acctMasterLocalDao to set.
     */
    public void setAcctMasterLocalDao(IAcctMasterLocalDao acctMasterLocalDao) {
        this.acctMasterLocalDao = acctMasterLocalDao;
    }

    /**
     * @return Returns the acctDetailDao.
     */
    public IAcctDetailDao getAcctDetailDao() {
        return acctDetailDao;
    }

    /**
     * @param acctDetailDao The acctDetailDao to set.
     */
    public void setAcctDetailDao(IAcctDetailDao acctDetailDao) {
        this.acctDetailDao = acctDetailDao;
    }

    /**
     * @return Returns the acctDetailLocalDao.
     */
    public IAcctDetailLocalDao getAcctDetailLocalDao() {
        return acctDetailLocalDao;
    }

    /**
     * @param acctDetailLocalDao The acctDetailLocalDao to set.
     */
    public void setAcctDetailLocalDao(IAcctDetailLocalDao acctDetailLocalDao) {
        this.acctDetailLocalDao = acctDetailLocalDao;
    }

    /**
     * @return Returns the acctMoneyDao.
     */
    public IAcctMoneyDao getAcctMoneyDao() {
        return acctMoneyDao;
    }

    /**
     * @param acctMoneyDao The acctMoneyDao to set.
     */
    public void setAcctMoneyDao(IAcctMoneyDao acctMoneyDao) {
        this.acctMoneyDao = acctMoneyDao;
    }

    /**
     * @return Returns the acctMoneyLocalDao.
     */
    public IAcctMoneyLocalDao getAcctMoneyLocalDao() {
        return acctMoneyLocalDao;
    }

    /**
     * @param acctMoneyLocalDao The acctMoneyLocalDao to set.
     */
    public void setAcctMoneyLocalDao(IAcctMoneyLocalDao acctMoneyLocalDao) {
        this.acctMoneyLocalDao = acctMoneyLocalDao;
    }

    public IRcptfeePersonDao getRcptfeePersonDao() {
        return rcptfeePersonDao;
    }

    public void setRcptfeePersonDao(IRcptfeePersonDao rcptfeePersonDao) {
        this.rcptfeePersonDao = rcptfeePersonDao;
    }
}
