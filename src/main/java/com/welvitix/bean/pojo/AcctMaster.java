/*
 * Serializable bean for one outpatient settlement header: who settled and when, the receipt range
 * and counts, the refund and total amounts, and the tally, voucher, comp and copy fields. The
 * accessors only store and return values, with no validation and no derived fields, so callers
 * fill the bean column by column. Counts and amounts default to 0 and the other fields to null.
 */
package com.welvitix.bean.pojo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 门诊收费结账主表: one row of the HIS view V_OUTP_ACCT_MASTER or of outp_acct_master.
 */
public class AcctMaster implements Serializable {
    private String acctNo; // ACCT_NO
    private String operatorNo; // OPERATOR_NO
    /**
     * This field is set independently of operatorNo, so a caller must set both for them to match.
     */
    private String operatorName; // OPERATOR_Name, from the HIS staff view XM
    /**
     * Both Timestamp fields are held and returned by reference, so changing a returned Timestamp
     * changes this bean as well.
     */
    private Timestamp acctDate; // ACCT_DATE
    /**
     * The receipt range is kept as text, and this bean does not check that minRcptNo comes before
     * maxRcptNo.
     */
    private String minRcptNo; // MIN_RCPT_NO
    private String maxRcptNo; // MAX_RCPT_NO
    /**
     * The three counts are plain ints, and nothing here ties them to the receipt range or to each
     * other.
     */
    private int rcptsNum; // RCPTS_NUM
    private int freeNum; // FREE_NUM
    private int refundNum; // REFUND_NUM
    /**
     * The refundCharges, totalCosts and totalCharges fields are stored independently, and no total
     * is computed from the others.
     */
    private double refundCharges; // REFUND_CHARGES
    private double totalCosts; // TOTAL_COSTS
    private double totalCharges; // TOTAL_CHARGES
    private Timestamp tallyDate; // TALLY_DATE
    private String vouchNo; // vouch_no
    private String compCode; // comp_code
    private String copyCode; // copy_code

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public Timestamp getAcctDate() {
        return acctDate;
    }

    public void setAcctDate(Timestamp acctDate) {
        this.acctDate = acctDate;
    }

    public String getMinRcptNo() {
        return minRcptNo;
    }

    public void setMinRcptNo(String minRcptNo) {
        this.minRcptNo = minRcptNo;
    }

    public String getMaxRcptNo() {
        return maxRcptNo;
    }

    public void setMaxRcptNo(String maxRcptNo) {
        this.maxRcptNo = maxRcptNo;
    }

    public int getRcptsNum() {
        return rcptsNum;
    }

    public void setRcptsNum(int rcptsNum) {
        this.rcptsNum = rcptsNum;
    }

    public int getFreeNum() {
        return freeNum;
    }

    public void setFreeNum(int freeNum) {
        this.freeNum = freeNum;
    }

    public int getRefundNum() {
        return refundNum;
    }

    public void setRefundNum(int refundNum) {
        this.refundNum = refundNum;
    }

    public double getRefundCharges() {
        return refundCharges;
    }

    public void setRefundCharges(double refundCharges) {
        this.refundCharges = refundCharges;
    }

    public double getTotalCosts() {
        return totalCosts;
    }

    public void setTotalCosts(double totalCosts) {
        this.totalCosts = totalCosts;
    }

    public double getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(double totalCharges) {
        this.totalCharges = totalCharges;
    }

    public Timestamp getTallyDate() {
        return tallyDate;
    }

    public void setTallyDate(Timestamp tallyDate) {
        this.tallyDate = tallyDate;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public String getCompCode() {
        return compCode;
    }

    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    public String getCopyCode() {
        return copyCode;
    }

    public void setCopyCode(String copyCode) {
        this.copyCode = copyCode;
    }
}
