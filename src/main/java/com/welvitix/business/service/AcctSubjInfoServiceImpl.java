/*
 * Serves the screens that map fee and payment classes to accounting subjects. It reads fee
 * classes, subjects and auxiliary categories through three DAOs and returns maps or hand-built
 * JSON strings. getAllCashTypeCodeMappings adds three fixed payment classes to the fee classes and
 * looks up each class's mapped subject. It fills auxiliary item names by searching the category's
 * full item list. The load methods render subjects, category names or mapped items for the page,
 * and the insert and update methods pass straight to the subject DAO.
 */
package com.welvitix.business.service;

import com.welvitix.base.util.Constants;
import com.welvitix.bean.pojo.AcctSubjInfo;
import com.welvitix.bean.pojo.AuxiliaryAccountCategory;
import com.welvitix.bean.pojo.AuxiliaryAccountItem;
import com.welvitix.bean.pojo.Rcptfee;
import com.welvitix.hbos.dao.IAcctSubjInfoDao;
import com.welvitix.hbos.dao.IAuxiliaryAccountCategoryDao;
import com.welvitix.hbos.dao.IRcptfeeDao;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>Description: 科目相关</p>
 */
public class AcctSubjInfoServiceImpl implements IAcctSubjInfoService {
    private IRcptfeeDao rcptfeeDao;

    private IAcctSubjInfoDao acctSubjInfoDao;

    private IAuxiliaryAccountCategoryDao categoryDao;

    @Override
    public Map getAllCashTypeCodeMappings(String comp_code, String copy_code, String acct_year) {
        // Keys are Rcptfee objects sorted by serial_no through Rcptfee.compareTo. Two classes with
        // the same serial_no share one key, so the later put wins. A null serial_no throws.
        Map acctSubjInfos = new TreeMap();
        Set rcptfees = rcptfeeDao.getRcptfees();

        Rcptfee rcptfee = null;
        rcptfee = new Rcptfee();
        rcptfee.setSerial_no(Constants.CASHSERIALNO);
        rcptfee.setFee_class_name("现金");
        rcptfee.setFee_class_code("VHXJ");
        // The three fixed classes are added into the set returned by the DAO, so that set must
        // accept additions. Their serial numbers come from Constants.
        rcptfees.add(rcptfee);

        rcptfee = new Rcptfee();
        rcptfee.setSerial_no(Constants.BANKSERIALNO);
        rcptfee.setFee_class_name("支票");
        rcptfee.setFee_class_code("VHZP");
        rcptfees.add(rcptfee);

        rcptfee = new Rcptfee();
        rcptfee.setSerial_no(Constants.ACCOUNTSERIALNO);
        rcptfee.setFee_class_name("记账");
        rcptfee.setFee_class_code("VHJZ");
        rcptfees.add(rcptfee);

        Iterator rcpIterator = rcptfees.iterator();
        Rcptfee tmpRcptfee = null;
        String mappingCode = null;

        while (rcpIterator.hasNext()) {
            tmpRcptfee = (Rcptfee) rcpIterator.next();
            //获取映射科目的科目编码
            mappingCode = acctSubjInfoDao.getAcctSubjCodeByCashTypeCode(comp_code, copy_code, acct_year, tmpRcptfee.getFee_class_code());
            if (null != mappingCode) {//存在映射, 获取科目详细数据和辅助核算数据
                AcctSubjInfo subjInfo = acctSubjInfoDao.getAcctSubjInfoByCashTypeCode(comp_code, copy_code, acct_year, mappingCode, tmpRcptfee.getFee_class_code());
                if (0 == subjInfo.getIs_check()) {//如果没有进行辅助核算, 那么直接放入映射数据
                    acctSubjInfos.put(tmpRcptfee, subjInfo);
                } else {//如果存在辅助核算项目，则查找相关项目并予以封装
                    List categorys = subjInfo.getAuxiliaryAccountCategorys();
                    List items = subjInfo.getAuxiliaryAccountItems();
                    Iterator cateIterator = categorys.iterator();
                    Iterator itemIterator = items.iterator();
                    AuxiliaryAccountCategory tmpCategory = null;
                    AuxiliaryAccountItem tmpItem = null;
                    Set itemList = null;
                    while (cateIterator.hasNext()) {
                        tmpCategory = (AuxiliaryAccountCategory) cateIterator.next();
                        // Categories and items advance together: the item at position i is the
                        // mapped item for the category at position i. An item list shorter than
                        // the category list makes next() throw NoSuchElementException.
                        tmpItem = (AuxiliaryAccountItem) itemIterator.next();
                        //获取辅助核算下类别详细信息, 由于仅封装映射时辅助核算部分没有封装项目的名称，所以获取全部的辅助核算项目，然后找出映射放入
                        itemList = categoryDao.getAuxiliaryAccountItemsByCategoryName(comp_code
                                , copy_code, tmpCategory.getCategoryName());
                        Iterator itemListIterator = itemList.iterator();
                        AuxiliaryAccountItem item = null;
                        while (itemListIterator.hasNext()) {
                            item = (AuxiliaryAccountItem) itemListIterator.next();
                            // IDs match ignoring case. The first match supplies the name and stops
                            // the search. If nothing matches, the mapped item keeps its existing
                            // name.
                            if (tmpItem.getItemId().equalsIgnoreCase(item.getItemId())) {
                                tmpItem.setItemName(item.getItemName());
                                break;
                            }
                        }
                    }
                    // The subject whose items were renamed in place is the object stored. Callers
                    // therefore get the filled names.
                    acctSubjInfos.put(tmpRcptfee, subjInfo);
                }
            } else {
                // A class with no mapped subject is still kept, with a null value, so the map
                // holds one entry per distinct serial_no.
                acctSubjInfos.put(tmpRcptfee, null);
            }
        }
        return acctSubjInfos;
    }

    @Override
    public String loadMappingAcctSubjsJsonStr(String compCode,
                                              String copyCode, String acctYear, int type) {
        // type is passed unchanged to the DAO. Entries come out in the iteration order of the
        // returned Set. An empty set gives {"data":[]}.
        Set acctSubjs = acctSubjInfoDao.getBasicAcctSubjInfos(compCode, copyCode, acctYear, type);
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{\"data\":[");
        Object[] acctSubjsArray = acctSubjs.toArray();
        AcctSubjInfo acctSubjInfo = null;
        int loop = acctSubjsArray.length;
        for (int i = 0; i < loop; i++) {
            acctSubjInfo = (AcctSubjInfo) acctSubjsArray[i];
            jsonBuffer.append(acctSubjInfo.toMappingAcctSubjsJson());
            if (i != loop - 1) {
                //除了最后一个元素其他的都需要逗号来分隔
                jsonBuffer.append(",");
            }
        }
        jsonBuffer.append("]}");
        return jsonBuffer.toString();
    }

    @Override
    public String loadAcctSubjCategoryJsonStr(String comp_code, String copy_code, String acct_year, String acctSubjCode) {
        //获取科目详细信息
        AcctSubjInfo subjInfo = acctSubjInfoDao.getAcctSubjInfoByCCAA(comp_code, copy_code, acct_year, acctSubjCode);
        //拿到辅助核算分类信息
        List categorys = subjInfo.getAuxiliaryAccountCategorys();
        //组装JSON文本
        StringBuffer jsonBuffer = new StringBuffer();
        // Returns a bare JSON array such as ["Dept","Staff"], not the {"data":...} form the other
        // loaders use. A subject with no categories gives [].
        jsonBuffer.append("[");
        AuxiliaryAccountCategory category = null;
        int loop = categorys.size();
        for (int i = 0; i < loop; i++) {
            category = (AuxiliaryAccountCategory) categorys.get(i);
            jsonBuffer.append("\"");
            jsonBuffer.append(category.getCategoryName());
            jsonBuffer.append("\"");
            if (i != loop - 1) {
                //除了最后一个元素其他的都需要逗号来分隔
                jsonBuffer.append(",");
            }
        }
        jsonBuffer.append("]");
        return jsonBuffer.toString();
    }

    @Override
    public void inertCashTypeMapping(String compCode,
                                     String copyCode, String acctYear, String acctSubjCode,
                                     String cashTypeCode, String summary, String[] items) {
        // Pure delegation: the items array reaches the DAO unchanged.
        acctSubjInfoDao.inertCashTypeMapping(compCode,
                copyCode, acctYear, acctSubjCode,
                cashTypeCode, summary, items);
    }

    @Override
    public void updateCashTypeMapping(String compCode,
                                      String copyCode, String acctYear, String acctSubjCode,
                                      String cashTypeCode, String summary, String[] items) {
        // Pure delegation, with the same arguments and order as the insert call.
        acctSubjInfoDao.updateCashTypeMapping(compCode,
                copyCode, acctYear, acctSubjCode,
                cashTypeCode, summary, items);
    }

    @Override
    public String loadCashTypeMappingItemsJson(String compCode,
                                               String copyCode, String acctYear, String acctSubjCode,
                                               String cashTypeCode) {
        // A null subject skips the loop and yields {"data":[]}.
        AcctSubjInfo subjInfo = acctSubjInfoDao.getAcctSubjInfoByCashTypeCode(compCode, copyCode, acctYear, acctSubjCode, cashTypeCode);
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{\"data\":[");
        if (null != subjInfo) {
            List categorys = subjInfo.getAuxiliaryAccountCategorys();
            List items = subjInfo.getAuxiliaryAccountItems();
            Iterator cateIterator = categorys.iterator();
            Iterator itemIterator = items.iterator();
            AuxiliaryAccountCategory tmpCategory = null;
            AuxiliaryAccountItem tmpItem = null;
            Set itemList = null;
            while (cateIterator.hasNext()) {
                tmpCategory = (AuxiliaryAccountCategory) cateIterator.next();
                tmpItem = (AuxiliaryAccountItem) itemIterator.next();
                //获取辅助核算下类别详细信息
                itemList = categoryDao.getAuxiliaryAccountItemsByCategoryName(compCode
                        , copyCode, tmpCategory.getCategoryName());
                Iterator itemListIterator = itemList.iterator();
                AuxiliaryAccountItem item = null;
                while (itemListIterator.hasNext()) {
                    item = (AuxiliaryAccountItem) itemListIterator.next();
                    if (tmpItem.getItemId().equalsIgnoreCase(item.getItemId())) {
                        tmpItem.setItemName(item.getItemName());
                        break;
                    }
                }
                jsonBuffer.append("{\"itemId\":\"");
                jsonBuffer.append(tmpItem.getItemId());
                jsonBuffer.append("\",\"itemName\":\"");
                jsonBuffer.append(tmpItem.getItemName());
                // Every entry ends with a comma. The trailing one is trimmed after the closing
                // brackets are appended.
                jsonBuffer.append("\"},");
            }
        }
        jsonBuffer.append("]}");
        // The character three places from the end sits just before "]}". For ...},]} that
        // character is the stray comma and is removed. For the empty {"data":[]} it is '[' and the
        // string is left as it is.
        int lastCommaIndex = jsonBuffer.length() - 3;
        if (',' == jsonBuffer.charAt(lastCommaIndex)) {
            jsonBuffer.deleteCharAt(lastCommaIndex);
        }
        return jsonBuffer.toString();
    }

    public IRcptfeeDao getRcptfeeDao() {
        return rcptfeeDao;
    }

    public void setRcptfeeDao(IRcptfeeDao rcptfeeDao) {
        this.rcptfeeDao = rcptfeeDao;
    }

    public IAcctSubjInfoDao getAcctSubjInfoDao() {
        return acctSubjInfoDao;
    }

    public void setAcctSubjInfoDao(IAcctSubjInfoDao acctSubjInfoDao) {
        this.acctSubjInfoDao = acctSubjInfoDao;
    }

    public IAuxiliaryAccountCategoryDao getCategoryDao() {
        return categoryDao;
    }

    public void setCategoryDao(IAuxiliaryAccountCategoryDao categoryDao) {
        this.categoryDao = categoryDao;
    }
}
