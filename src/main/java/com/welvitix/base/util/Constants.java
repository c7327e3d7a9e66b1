/*
 * Holds shared constants: two page URLs and three payment classes (cash, cheque, on-account), each
 * given as a code, a display name and a serial number.
 */
package com.welvitix.base.util;

public class Constants {
    //科目对照
    public final static String ACCTSUBJ_MAPPINGURL="/hbos/acct/his/acctsubj_mapping.jsp";

    //不修改门诊日结单
    public final static String NOUPDATEACCTRCPTFEEURL="/hbos/acct/his/noUpdateAcctRcptfee.jsp";

    // 现金
    public final static String CASHCLASSCODE = "VHXJ";
    public final static String CASHCLASSNAME = "现金";
    /**
     * The serial numbers run 100, 101 and 102, in the same order as the cash, cheque and
     * on-account blocks.
     */
    public final static Integer CASHSERIALNO = 100;
    // 支票
    public final static String BANKCLASSCODE = "VHZP";
    public final static String BANKCLASSNAME = "支票";
    public final static Integer BANKSERIALNO = 101;
    // 记账
    public final static String ACCOUNTCLASSCODE = "VHJZ";
    public final static String ACCOUNTCLASSNAME = "记账";
    public final static Integer ACCOUNTSERIALNO = 102;
}
