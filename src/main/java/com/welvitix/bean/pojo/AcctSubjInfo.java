/*
 * Holds one accounting subject row, keyed by company, account set, year and subject code, together
 * with its cash-flow mapping code, summary and two flags. When is_check is nonzero, the service
 * reads auxiliaryAccountCategorys and auxiliaryAccountItems side by side, one item per category.
 * It then fills each item's name in place. toMappingAcctSubjsJson renders the subject as a
 * text/value pair for a select list, and compareTo orders subjects by subject code.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 科目相关</p>
 */
public class AcctSubjInfo implements Serializable, Comparable {
    private String comp_code;// varchar comp_code PK 否 单位编码 30
    private String copy_code;// varchar copy_code PK 否 账套编码 30
    private String acct_year;// varchar acct_year PK 否 会计年度 30
    private String acct_subj_code;// varchar acct_subj_code PK 否 会计科目代码 30
    private String acct_subj_name;// varchar acct_subj_name 否 会计科目名称 60
    private String cash_type_code;// varchar cash_type_code 否 现金流量代码 30
    private String summary;// varchar summary 否 摘要 120
    private byte is_check;// smallint is_check 是 是否辅助核算, 0 否

    /**
     * A byte flag that is only stored and returned here. Nothing in this class reads it.
     */
    private byte is_special;

    /**
     * Holds AuxiliaryAccountCategory elements. The service pairs index i of this list with index i
     * of auxiliaryAccountItems, so the two lists must keep the same order.
     */
    private List auxiliaryAccountCategorys = new ArrayList();

    /**
     * Holds AuxiliaryAccountItem elements, one mapped item per category. The service overwrites
     * each item's name in place using the category's full item set.
     */
    private List auxiliaryAccountItems = new ArrayList();

    public String getComp_code() {
        return comp_code;
    }

    public void setComp_code(String comp_code) {
        this.comp_code = comp_code;
    }

    public String getCopy_code() {
        return copy_code;
    }

    public void setCopy_code(String copy_code) {
        this.copy_code = copy_code;
    }

    public String getAcct_year() {
        return acct_year;
    }

    public void setAcct_year(String acct_year) {
        this.acct_year = acct_year;
    }

    public String getAcct_subj_code() {
        return acct_subj_code;
    }

    public void setAcct_subj_code(String acct_subj_code) {
        this.acct_subj_code = acct_subj_code;
    }

    public String getAcct_subj_name() {
        return acct_subj_name;
    }

    public void setAcct_subj_name(String acct_subj_name) {
        this.acct_subj_name = acct_subj_name;
    }

    public String getCash_type_code() {
        return cash_type_code;
    }

    public void setCash_type_code(String cash_type_code) {
        this.cash_type_code = cash_type_code;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public byte getIs_check() {
        return is_check;
    }

    public void setIs_check(byte is_check) {
        this.is_check = is_check;
    }

    public List getAuxiliaryAccountCategorys() {
        return auxiliaryAccountCategorys;
    }

    public void setAuxiliaryAccountCategorys(List auxiliaryAccountCategorys) {
        this.auxiliaryAccountCategorys = auxiliaryAccountCategorys;
    }

    public List getAuxiliaryAccountItems() {
        return auxiliaryAccountItems;
    }

    public void setAuxiliaryAccountItems(List auxiliaryAccountItems) {
        this.auxiliaryAccountItems = auxiliaryAccountItems;
    }

    public byte getIs_special() {
        return is_special;
    }

    public void setIs_special(byte is_special) {
        this.is_special = is_special;
    }

    //组装科目显示内容为反显使用
    public String toMappingAcctSubjsJson() {
        // Example: code 1001 and name Cash give {"text":"1001 Cash","value":"1001"}. A null field
        // prints as the word null, and quotes inside the name are not escaped.
        StringBuffer jsonString = new StringBuffer();
        jsonString.append("{\"text\":\"");
        jsonString.append(this.getAcct_subj_code());
        jsonString.append(" ");
        jsonString.append(this.getAcct_subj_name());
        jsonString.append("\",\"value\":\"");
        jsonString.append(this.getAcct_subj_code());
        jsonString.append("\"}");
        return jsonString.toString();
    }

    @Override
    public int compareTo(Object acctSubjInfo) {
        AcctSubjInfo subjInfo = (AcctSubjInfo) acctSubjInfo;
        // Compares subject codes as strings, so "10" sorts before "2". A null code, or an argument
        // that is not an AcctSubjInfo, throws.
        return this.acct_subj_code.compareTo(subjInfo.acct_subj_code);
    }
}
