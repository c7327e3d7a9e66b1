/*
 * String constants naming the wage upload key, the wage_n_data table and its key columns, for use
 * by other classes.
 */
package com.welvitix.uploadreport.manager.model;

public class ReportConst {

    /**
     * 工资
     */
    public static final String KEY_WAGE = "upload_wage";
    public static final String TABLE_wage_n_data = "wage_n_data";
    /**
     * 主键
     */
    public static final String PK_wage_n_data = "wage_id";
    /**
     * Further column names kept alongside the primary-key constant.
     */
    public static final String PK_emp_code = "emp_code";
    public static final String PK_acct_year = "acct_year";
    public static final String PK_acct_month = "acct_month";
    public static final String PK_dept_code = "dept_code";
}
