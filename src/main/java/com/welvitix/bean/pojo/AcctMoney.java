/*
 * Serializable bean for one money-type amount of an outpatient settlement, with plain accessors
 * and no checks. Until set, incomeAmount reads 0.0 and the strings read null.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;

/**
 * 门诊收费结账金额: one row of V_OUTP_ACCT_MONEY or of outp_acct_money.
 */
public class AcctMoney implements Serializable {
    /**
     * This is the same ACCT_NO column that AcctMaster and AcctDetail carry.
     */
    private String acctNo; // ACCT_NO
    private String moneyType; // MONEY_TYPE
    private double incomeAmount; // INCOME_AMOUNT

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getMoneyType() {
        return moneyType;
    }

    public void setMoneyType(String moneyType) {
        this.moneyType = moneyType;
    }

    public double getIncomeAmount() {
        return incomeAmount;
    }

    public void setIncomeAmount(double incomeAmount) {
        this.incomeAmount = incomeAmount;
    }
}
