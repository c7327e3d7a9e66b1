/*
 * Pairs each collection module key with its Chinese display label. The six keys and labels match
 * the module entries in ReportCommonConst.
 */
package com.welvitix.uploadreport.common.report;

public class CommonReportConst {
    /**
     * Lower-case keys used to name modules in code and configuration.
     */
    public static final String MODULE_WAGE                  = "wage";
    public static final String MODULE_EQUI                  = "equi";
    public static final String MODULE_BUDGET                = "budget";
    public static final String MODULE_LEECHDOM              = "leechdom";
    public static final String MODULE_MATERIAL              = "material";
    public static final String MODULE_ACCT                  = "acct";

    /**
     * Display labels, in the same order as the keys above, so each label lines up with the key six
     * lines earlier.
     */
    public static final String MODULE_WAGE_C                = "工资";
    public static final String MODULE_EQUI_C                = "固定资产";
    public static final String MODULE_BUDGET_C              = "预算";
    public static final String MODULE_LEECHDOM_C            = "药品";
    public static final String MODULE_MATERIAL_C            = "物资";
    public static final String MODULE_ACCT_C                = "会计";
}
