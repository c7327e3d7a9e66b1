/*
 * Serializable bean for one detail row of an outpatient settlement, with plain getters and setters
 * and no checks. Until they are set, the amounts read 0.0 and the strings read null.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;

/**
 * 门诊收费结账明细: one row of V_OUTP_ACCT_DETAIL or of outp_acct_detail.
 */
public class AcctDetail implements Serializable {
    /**
     * This is the same ACCT_NO column that AcctMaster and AcctMoney carry.
     */
    private String acctNo; // ACCT_NO
    private String feeClass; // FEE_CLASS
    private double costs; // COSTS
    /**
     * The costs and charges fields are stored independently, and nothing here relates one to the
     * other.
     */
    private double charges; // CHARGES

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getFeeClass() {
        return feeClass;
    }

    public void setFeeClass(String feeClass) {
        this.feeClass = feeClass;
    }

    public double getCosts() {
        return costs;
    }

    public void setCosts(double costs) {
        this.costs = costs;
    }

    public double getCharges() {
        return charges;
    }

    public void setCharges(double charges) {
        this.charges = charges;
    }
}
