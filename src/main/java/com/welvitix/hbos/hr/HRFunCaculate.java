/*
 * Runs the stored calculation formulas of one HR table for a given user, company, copy set and
 * accounting period, by turning each formula into T-SQL and executing it. The constructor fixes
 * that context and probes the table's period columns to classify it as a monthly, quarterly,
 * half-yearly or yearly report. formulaCalculate loads the formula rows, dispatches each by the
 * keyword that starts its statement, and concatenates the error strings the runners return. Each
 * runner ANDs the formula's condition with the user's data-range permission, the salary kind's
 * condition and the local condition, builds joins from a comma-separated table list, and executes
 * on pooled connections. Table metadata (column presence, table type) is fetched from database
 * functions on every call rather than kept.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * One instance carries a single calculation context; every field is set in the constructor and
 * read by the runners, so a new context needs a new instance.
 */
public class HRFunCaculate {
    private static Logger log = Logger.getLogger(HRFunCaculate.class);
    private String user_id;
    private int kind_id;
    private String table_id;
    private String comp_code;
    private String copy_code;
    private String acct_year;
    private String acct_month;
    /**
     * Assigned nowhere in the class; period values come from acct_year and acct_month.
     */
    private String acct_period;
    /**
     * Extra condition ANDed into every runner's filter last; empty means none.
     */
    private String localCond;
    /**
     * Comma-separated tables that localCond refers to, appended to the join list together with
     * localCond.
     */
    private String localCondList;
    /**
     * Report kind of table_id: 月报, 季报, 半年报 or 年报, or empty when the table has no acct_year column;
     * getTotalPeriod uses it to choose the period filter.
     */
    private String rptType;


    /**
     * a_cond and a_cond_list may be "0" to mean no local condition; a_acct_month also carries the
     * quarter or half-year number for tables keyed that way.
     */
    public HRFunCaculate(String a_user_id, int a_kind_id, String a_table_id, String a_comp_code,
                         String a_copy_code, String a_acct_year, String a_acct_month,
                         String a_cond, String a_cond_list) {
        user_id = a_user_id;
        kind_id = a_kind_id;
        table_id = a_table_id;
        comp_code = a_comp_code;
        copy_code = a_copy_code;
        acct_year = a_acct_year;
        acct_month = a_acct_month;
        // Mapping "0" to "" lets every later check treat the local condition as absent with a
        // plain emptiness test.
        localCond = ("0".equals(a_cond) ? "" : a_cond);
        localCondList = ("0".equals(a_cond_list) ? "" : a_cond_list);
        rptType = "";
        // The first present column in the order month, season, half-year decides the kind, and
        // yearly is the fallback; for example a table with acct_year and acct_season but no
        // acct_month becomes 季报. Each test is a separate database query.
        if (getTableHasField(table_id, "acct_year"))
            if (getTableHasField(table_id, "acct_month"))
                rptType = "月报";
            else if (getTableHasField(table_id, "acct_season"))
                rptType = "季报";
            else
            if (getTableHasField(table_id, "acct_halfyear"))
                rptType = "半年报";
            else
                rptType = "年报";
    }

    //计算公式
    public String formulaCalculate() {
        // getFormula returns null when the query fails, which the next check turns into an empty
        // result with no error text.
        String[][] formulas = getFormula(comp_code, copy_code, table_id, kind_id, acct_year);
        String errorStr = "";
        if (formulas != null && formulas.length > 0) {
            // Column positions within each formula row: statement text, description, condition,
            // and the condition's table list.
            int nFormula = 0;
            int nFormulaDesc = 1;
            int nCond = 2;
            int nCondList = 3;
            for (int i = 0; i < formulas.length; i++) {
                // Rows whose statement equals this marker are skipped.
                if (!("错误公式".equals(formulas[i][nFormula]))) {
                    // The statement text has the form <viewhigh>tables</viewhigh>SQL: the opening
                    // tag is 10 characters and the closing tag 11, so
                    // "<viewhigh>sys_emp</viewhigh>UPDATE t ..." yields the list "sys_emp" and the
                    // SQL "UPDATE t ...". Rows without the closing tag are skipped.
                    int pos1 = formulas[i][nFormula].indexOf("</viewhigh>");
                    if (pos1 >= 0) {
                        String formulaSQL = formulas[i][nFormula].substring(pos1 + 11);
                        String formulaCondList = formulas[i][nFormula].substring(10, pos1);
                        // The row's own table list is appended after the one embedded in the
                        // statement.
                        if (!("".equals(formulas[i][nCondList])))
                            formulaCondList += "," + formulas[i][nCondList];
                        // These are independent ifs, not else-if, so a statement matching several
                        // prefixes would run several times. The substring prefix tests need the
                        // statement to be at least eight characters long.
                        if ("UPDATE".equals(formulaSQL.substring(0, 6).toUpperCase()))
                            errorStr += UpdateSql(formulaSQL, formulaCondList, formulas[i][nCond]);
                        if ("GETFIELD".equals(formulaSQL.substring(0, 8).toUpperCase()))
                            errorStr += GetFieldRun(formulaSQL, formulaCondList, formulas[i][nCond]);
                        if ("DATEFUNC".equals(formulaSQL.substring(0, 8).toUpperCase()))
                            errorStr += DateFuncRun(formulaSQL, formulaCondList, formulas[i][nCond]);
                        if ("HJFUNC".equals(formulaSQL.substring(0, 6).toUpperCase()))
                            errorStr += TotalFuncRun(formulaSQL, formulaCondList, formulas[i][nCond]);
                        // Tax formulas are recognised by the GETTAX prefix.
                        if ((formulaSQL.toUpperCase().startsWith("GETTAX"))
                                || (formulaSQL.toUpperCase().startsWith("GETTAXBEFORE")))
                            errorStr += TaxFuncRun(formulaSQL, formulaCondList,
                                    formulas[i][nCond]);
                        // Person-number formulas use the department variant when the calculated
                        // table is sys_dept and the other variant otherwise.
                        if (formulaSQL.toUpperCase().startsWith("GETPERSONNUMBER"))
                            if ("sys_dept".equals(table_id))
                                errorStr += GetBmPerSonNumberFuncRun(formulaSQL, formulaCondList,
                                        formulas[i][nCond]);
                            else
                                errorStr += GetGwPerSonNumberFuncRun(formulaSQL, formulaCondList,
                                        formulas[i][nCond]);
                    }
                }
            }
        }
        // An empty string means every dispatched runner reported success; otherwise it holds their
        // messages back to back.
        return errorStr;
    }

    //个人的人数
    private String GetGwPerSonNumberFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
        return "该功能待实现";
    }

    //部门的人数
    private String GetBmPerSonNumberFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {

        return "该功能待实现";
    }

    //计算税费
    private String TaxFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
        return "该功能待实现";
    }

    //汇总功能
    private String TotalFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
        // Formula layout: keyword, aggregate function, target table, target field, source table,
        // source field, then an optional WHERE spec and/or TRUE/FALSE flag. For example
        // "HJFUNC,SUM,sys_dept,f1,hr_slr_pay,hr_slr_pay.amt" sums hr_slr_pay.amt into sys_dept.f1.
        // Fewer than six parts makes the indexing throw.
        String[] fields = formulaSQL.split(",");
        String tableid1 = fields[2];//汇总表
        String fieldid1 = fields[3];//目标字段
        String func1 = fields[1];   //汇总函数(如SUM()等)
        String tableid2 = fields[4];//被汇总表
        String fieldid2 = fields[5];//被汇总字段
        Vector<String> sqls = new Vector<String>();//存储要执行的sql语句
        // When true and the target is a department table, totals roll up through the department
        // hierarchy; it can only be switched off by an explicit FALSE.
        boolean flag1 = true;
        String sqlwhere = "";
        // With seven parts the seventh is the flag if it reads TRUE or FALSE, otherwise it is the
        // WHERE spec; with eight parts it is spec then flag; other lengths keep the defaults.
        if (fields.length > 6) {
            if (fields.length == 7)
            {
                if (("TRUE".equals(fields[6].toUpperCase())) || ("FALSE".equals(fields[6].toUpperCase())))
                    flag1 = "TRUE".equals(fields[6].toUpperCase());
                else
                {
                    sqlwhere = fields[6]; //被汇总表之WHERE子句
                }
            } else if (fields.length == 8) {
                // With eight parts, sqlwhere is the seventh field and flag1 follows the eighth.
                sqlwhere = fields[6];
                flag1 = "TRUE".equals(fields[7].toUpperCase());
            }
        }
        // && binds tighter than ||, so for the hr_slr_pay/hr_slr_change pair totalBeforeClear is
        // not even called; in every other case it runs first, and a failed clear returns the error
        // below without any summing.
        if ("hr_slr_pay".equals(tableid1) && "hr_slr_change".equals(tableid2) ||
                (totalBeforeClear(tableid1, fieldid1))) { //被汇总表为hr_slr_change时不清零，否则先将汇总字段清零
            String rangeStr = "";
            String tlist = formulaCondList;//条件涉及的表名
            String tcond = formulaCond;   //条件
            // Permission is chosen by the type of the calculated table, not of the target: a 'dpt'
            // table gets the user's department range, a 'dty' table gets none, and any other type
            // gets the data-range permission.
            if ("dpt".equals(GetTableTypeByTableid(table_id))) {  //获得部门数据权限条件
                rangeStr = getUserDeptRange(user_id, comp_code, 0, 0);
                if (!("".equals(rangeStr))) {
                    tlist += ",sys_dept";
                    if (!("".equals(tcond)))
                        tcond = "(" + tcond + ") and (" + rangeStr + ")";
                    else
                        tcond = rangeStr;
                }
            } else if (!("dty".equals(GetTableTypeByTableid(table_id)))) {  //获取人员数据权限条件
                // The permission key is the first six characters of table_id, so the table id must
                // be at least six characters long; the result is [table list, condition].
                String[] temp_ret = GetDataRangePerm((table_id.substring(0, 6)),
                        user_id, comp_code, copy_code);
                String rangeList = temp_ret[0];
                String rangeCond = temp_ret[1];
                if (!("".equals(rangeCond))) {
                    tlist = tlist + ',' + rangeList;
                    if (!("".equals(tcond)))
                        tcond = "(" + tcond + ") and (" + rangeCond + ")";
                    else
                        tcond = rangeCond;
                }
            }
            // The salary kind's own condition applies only when the calculated table is
            // hr_slr_pay.
            if ("hr_slr_pay".equals(table_id)) {
                String[] rets = getCondAndListBYKid(kind_id);
                String temp_cond = rets[0];
                String temp_cond_list = rets[1];
                if (!("".equals(temp_cond))) {
                    tlist += "," + temp_cond_list;
                    tcond = isEmpty(tcond) ? temp_cond : "(" + tcond + ") and (" + temp_cond + ")";
                }
            }
            // The local condition is ANDed last, wrapping what was built so far in parentheses.
            if (!("".equals(localCond))) {
                tlist += "," + localCondList;
                tcond = isEmpty(tcond) ? localCond : "(" + tcond + ") and (" + localCond + ")";
            }
            //以上是获取用户数据权限和上层条件
            String sqlgrp = "";//分组子句
            String sqlfd = "";//分组查询字段

            // Turns the formula's WHERE spec into an acct_year/acct_month filter on the source
            // table, or builds the default period filter when the spec is empty.
            sqlwhere = getTotalPeriod(sqlwhere, tableid2); //被汇总表的期间条件
            String sql1 = ""; //最终要执行的sql语句；
            // The nested if has no else, so sql1 stays empty when the target lacks acct_year; the
            // acct_month value is reused for season and half-year columns.
            if (!tableid1.equals(tableid2))//当汇总表和被汇总表不同时，必须同时保证时间段周期一致
                if (getTableHasField(tableid1, "acct_year")) //汇总表存在会计年度acct_year
                {
                    sql1 = tableid1 + ".acct_year='" + acct_year + "'";
                    if (getTableHasField(tableid1, "acct_month"))
                        sql1 += " and " + tableid1 + ".acct_month='" + acct_month + "'";
                    else if (getTableHasField(tableid1, "acct_season"))
                        sql1 += " and " + tableid1 + ".acct_season='" + acct_month + "'";
                    else if (getTableHasField(tableid1, "acct_halfyear"))
                        sql1 += " and " + tableid1 + ".acct_halfyear='" + acct_month + "'";
                }
            // The period filter and the target's period condition are joined with AND, skipping
            // whichever is empty.
            if ("".equals(sqlwhere))
                sqlwhere = sql1;
            else if (!("".equals(sql1))) sqlwhere = sqlwhere + " and " + sql1;
            // The hierarchy branch pairs each source row with every sys_dept row whose dept_code
            // is a prefix of the row's department code (LIKE code+'%'). A row in department "0102"
            // therefore counts towards both "01" and "0102", provided codes nest by prefix.
            if (("dpt".equals(GetTableTypeByTableid(tableid1))) && (flag1)) { //对单位汇总再汇总到单位汇总表中
                // A group-by text containing "deptid" later makes the update join #tmpsum on
                // deptid.
                sqlgrp = " group by t.deptid";
                // Three ways to give each source row a department code: the source is a department
                // table, it carries its own dept_code (except sys_emp), or it takes the employee's
                // department.
                if ("dpt".equals(GetTableTypeByTableid(tableid2)))
                    sql1 = "select " + fieldid2 + ",sys_dept.dept_code  as sys_dept_dept_code  from " +
                            GetCondJoinTotalDept(tlist, tableid2) + " where sys_dept.dept_code is not null ";
                else if (getTableHasField(tableid2, "dept_code") && (!("sys_emp".equals(tableid2)))) {
                    sql1 = "select " + fieldid2 + ",a.dept_code  as sys_dept_dept_code from " +
                            GetCondJoinTotal(tlist, tableid2) + " left join sys_dept a on " + tableid2 +
                            ".dept_code=a.dept_code  where a.dept_code is not null ";
                } else {
                    sql1 = "select " + fieldid2 + ", sys_dept.dept_code  as sys_dept_dept_code from " +
                            GetCondJoinTotal(tlist, tableid2) + " where sys_dept.dept_code is not null ";
                }
                // The source period filter and the merged condition narrow the inner query before
                // any summing.
                if (!("".equals(sqlwhere)))
                    sql1 += " and " + sqlwhere;
                if (!("".equals(tcond)))
                    sql1 += " and (" + GetEndCond(tcond, tlist + ',' + tableid2) + ")";
                //将数据汇总到#tmpsum 表中
                sql1 = "select t.deptid,isnull(" + func1 +
                        "(s." + (fieldid2.indexOf(".") > 0 ?
                        fieldid2.substring(fieldid2.indexOf(".") + 1) : fieldid2) + "),0)" +
                        " as " + (fieldid2.indexOf(".") > 0 ? fieldid2.substring(fieldid2.indexOf(".") + 1) :
                        fieldid2) + " into #tmpsum from " +
                        "(" + sql1 + ") as s,( select deptid, dept_code  as sys_dept_dept_code from sys_dept";
                // The department range also limits which ancestor departments receive totals.
                if (!("".equals(rangeStr)))
                    sql1 += " where " + rangeStr;
                // Ancestors are matched by code prefix, so each department's total includes all
                // its descendants.
                sql1 = sql1 + ") as t where s.sys_dept_dept_code like t.sys_dept_dept_code+'%' group by t.deptid";
            } else { //对人员或者单位层级汇总至非层级汇总表

                // The alias drops any table prefix, so "hr_slr_pay.amt" becomes the column "amt"
                // in #tmpsum, matching the name the update reads back.
                sql1 = "select isnull(" + func1 + "(" + fieldid2 + "),0)" + " as " +
                        (fieldid2.indexOf(".") > 0 ? fieldid2.substring(fieldid2.indexOf(".") + 1) : fieldid2) + ",";
                // Neither side is a department table: totals are grouped per employee.
                if ((!("dpt".equals(GetTableTypeByTableid(tableid1)))) && (!("dpt".equals(GetTableTypeByTableid(tableid2))))) {
                    sqlgrp = "group by sys_emp.empid";
                    sqlfd = "sys_emp.empid";
                    // For this pair the grouping adds the source's dept_code, and the join below
                    // gains a matching department condition.
                    if (("slry_time_exchange".equals(tableid1)) && ("slry_time_sum".equals(tableid2))) {
                        sqlgrp += " ,slry_time_sum.dept_code ";
                        sqlfd = " sys_emp.empid,slry_time_sum.dept_code ";
                    }
                    // The extra " and ..." text is appended right after the join text, so it
                    // extends the last ON clause.
                    sql1 = sql1 + sqlfd + " into #tmpsum from " + GetCondJoinTotal(tlist, tableid2) +
                            (("slry_time_exchange".equals(tableid1)) && ("slry_time_sum".equals(tableid2)) ?
                                    " and slry_time_exchange.c_dept_code=slry_time_sum.dept_code  " : "");
                    // "where sys_emp.empid>0" opens a WHERE so the filters that follow can all
                    // start with "and".
                    sql1 += " where sys_emp.empid>0 ";
                } else if (("dpt".equals(GetTableTypeByTableid(tableid1))) && ("dpt".equals(GetTableTypeByTableid(tableid2)))) {
                    // Both sides are department tables: totals are grouped by the source's deptid,
                    // joined directly without the prefix roll-up.
                    sqlgrp = "group by " + tableid2 + ".deptid";
                    sqlfd = tableid2 + ".deptid";
                    sql1 = sql1 + sqlfd + " into #tmpsum from " + GetCondJoinTotalDept(tlist, tableid2) + " where sys_dept.deptid>0 ";
                } else {
                    // Mixed case without roll-up: group by the source's dept_code when it has one,
                    // else by the employee's dept_code, and the update then matches on dept_code.
                    if (getTableHasField(tableid2, "dept_code") && (!"sys_emp".equals(tableid2))) { //设置汇总表的分组字段并更新字段
                        sqlgrp = "group by " + tableid2 + ".dept_code";
                        sqlfd = tableid2 + ".dept_code";
                    } else {
                        sqlgrp = "group by sys_emp.dept_code";
                        sqlfd = "sys_emp.dept_code";
                    }
                    sql1 = sql1 + sqlfd + " into #tmpsum from " + GetCondJoinTotal(tlist, tableid2) + " where sys_dept.deptid>0 ";
                }
                // The source period filter, merged condition and grouping are added after the FROM
                // part chosen above.
                if (!("".equals(sqlwhere)))
                    sql1 += " and " + sqlwhere;
                if (!("".equals(tcond)))
                    sql1 += " and (" + GetEndCond(tcond, tlist + ',' + tableid2) + ")";
                sql1 += " " + sqlgrp;
            }
            // Person-number or person-time replaces whatever statement was built above with a row
            // count written to #tmpsum.personnumber; fieldid2 is reset so the update reads that
            // column.
            if (("GETPERSONNUMBER".equals(func1)) || ("GETPERSONTIME".equals(func1))) {
                fieldid2 = "personnumber";

                //将员工人数或者员工时间累加和一聚合的方式汇总到临时sum表中；
                if ("GETPERSONNUMBER".equals(func1))
                    sql1 = "select distinct ";
                else
                    sql1 = "select ";
                // Same prefix roll-up as above, but counting rows per ancestor department instead
                // of applying the aggregate function.
                if (("dpt".equals(GetTableTypeByTableid(tableid1))) && (flag1)) {
                    sqlgrp = "group by t.deptid";
                    if (getTableHasField(tableid2, "dept_code") && (!"sys_emp".equals(tableid2)))
                        sql1 = sql1 + " sys_emp.empid,a.dept_code as sys_dept_dept_code from " + GetCondJoinTotal(tlist, tableid2) +
                                " left join sys_dept a on " + tableid2 + ".dept_code=a.dept_code  where a.dept_code is not null ";
                    else
                        sql1 = sql1 + " sys_emp.empid,sys_dept.dept_code as sys_dept_dept_code from " + GetCondJoinTotal(tlist, tableid2) +
                                " where sys_dept.dept_code is not null ";
                    if (!("".equals(sqlwhere)))
                        sql1 += " and " + sqlwhere;
                    // With DISTINCT each employee/department pair is counted once; without it
                    // every joined row counts.
                    if (!isEmpty(tcond))
                        sql1 += " and (" + GetEndCond(tcond, tlist + ',' + tableid2) + ")";
                    sql1 = "select t.deptid,count(*) as personnumber into #tmpsum from (" + sql1 +
                            ") as s,( select deptid, dept_code as sys_dept_dept_code from sys_dept";
                    if (!(isEmpty(rangeStr)))
                        sql1 += " where " + rangeStr;
                    sql1 += ") as t where s. sys_dept_dept_code like t. sys_dept_dept_code+'%' group by t.deptid";
                } else if ("dpt".equals(GetTableTypeByTableid(tableid1))) {
                    if (getTableHasField(tableid2, "dept_code") && (!"sys_emp".equals(tableid2))) { //将人员按部门分组
                        sqlgrp = " group by " + tableid2 + ".dept_code";
                        sql1 = sql1 + tableid2 + ".dept_code,sys_emp.empid  from " + GetCondJoinTotal(tlist, tableid2) +
                                " left join sys_dept a on " + tableid2 + ".dept_code=a.dept_code where a.dept_code is not null ";
                    } else {
                        sqlgrp = " group by sys_emp.dept_code";
                        sql1 = sql1 + " sys_emp.dept_code,sys_emp.empid  from " +
                                GetCondJoinTotal(tlist, tableid2) + " where sys_dept.dept_code is not null ";
                    }
                    if (!isEmpty(sqlwhere))
                        sql1 += " and " + sqlwhere;
                    if (!isEmpty(tcond))
                        sql1 += " and (" + GetEndCond(tcond, tlist + ',' + tableid2) + ")";
                    sql1 = "select s.dept_code,count(*) as personnumber into #tmpsum from (" + sql1 +
                            ") as s group by s.dept_code";
                } else {
                    // Otherwise rows are counted per employee.
                    sqlgrp = " group by sys_emp.empid";
                    sql1 = sql1 + " sys_emp.empid  from " + GetCondJoinTotal(tlist, tableid2) +
                            " where sys_dept.deptid>0 ";
                    if (!isEmpty(sqlwhere))
                        sql1 += " and " + sqlwhere;
                    if (!isEmpty(tcond))
                        sql1 += " and (" + GetEndCond(tcond, tlist + ',' + tableid2) + ")";
                    sql1 = "select s.empid,count(*) as personnumber into #tmpsum from (" + sql1 +
                            ") as s group by s.empid";
                }
            }
            // The first statement fills the temporary table #tmpsum.
            sqls.add(sql1);
            //将#tmpsum表中的数据更新至汇总表
            String sql2 = "update " + tableid1 + " set " + fieldid1 + "=#tmpsum." +
                    (fieldid2.indexOf(".") > 0 ? fieldid2.substring(fieldid2.indexOf(".") + 1) : fieldid2) +
                    " from ";
            // The update joins #tmpsum on deptid or empid as the grouping implies; otherwise it
            // matches on dept_code, going through sys_dept when the target is not sys_dept itself.
            // The empid test uses > 0, which holds because the group-by text never starts with
            // "empid".
            sql2 = sql2 + tableid1 + " inner join #tmpsum on ";
            if (sqlgrp.indexOf("deptid") >= 0)
                sql2 += tableid1 + ".deptid=#tmpsum.deptid ";
            else if (sqlgrp.indexOf("empid") > 0)
                sql2 += tableid1 + ".empid=#tmpsum.empid ";
            else if ("sys_dept".equals(tableid1))
                sql2 = "update " + tableid1 + " set " + fieldid1 + "=#tmpsum." + (fieldid2.indexOf(".") > 0 ? fieldid2.substring(fieldid2.indexOf(".") + 1) : fieldid2) +
                        " from " + tableid1 + " inner join #tmpsum on sys_dept.dept_code=#tmpsum.dept_code";
            else
                sql2 = "update " + tableid1 + " set " + fieldid1 + "=#tmpsum." + (fieldid2.indexOf(".") > 0 ? fieldid2.substring(fieldid2.indexOf(".") + 1) : fieldid2) +
                        " from " + tableid1 + " inner join sys_dept on sys_dept.deptid=" + tableid1 + ".deptid" +
                        " inner join #tmpsum on sys_dept.dept_code=#tmpsum.dept_code";
            // This text follows the last join, so it adds the department condition to that ON
            // clause.
            if (("slry_time_exchange".equals(tableid1)) && ("slry_time_sum".equals(tableid2)))
                sql2 += " and slry_time_exchange.c_dept_code=#tmpsum.dept_code ";
            // Only target rows of the current period are updated, with acct_month standing in for
            // season or half-year.
            if (getTableHasField(tableid1, "acct_year")) {
                sql2 += " where " + tableid1 + ".acct_year='" + acct_year + "'";
                if (getTableHasField(tableid1, "acct_month"))
                    sql2 += " and " + tableid1 + ".acct_month='" + acct_month + "'";
                else if (getTableHasField(tableid1, "acct_season"))
                    sql2 += " and " + tableid1 + ".acct_season='" + acct_month + "'";
                else if (getTableHasField(tableid1, "acct_halfyear"))
                    sql2 += " and " + tableid1 + ".acct_halfyear='" + acct_month + "'";
            }
            // Company and copy-set filters start a WHERE clause or extend an existing one.
            if (getTableHasField(tableid1, "comp_code"))
                if (sql2.indexOf("where") > 0)
                    sql2 += " and " + tableid1 + ".comp_code='" + comp_code + "'";
                else
                    sql2 += " where " + tableid1 + ".comp_code='" + comp_code + "'";
            if (getTableHasField(tableid1, "copy_code"))
                if (sql2.indexOf("where") >= 0)
                    sql2 += " and " + tableid1 + ".copy_code='" + copy_code + "'";
                else
                    sql2 += " where " + tableid1 + ".copy_code='" + copy_code + "'";
            sqls.add(sql2);
            // All three statements are sent as one text because #tmpsum is a session temporary
            // table, and executeSql runs each call on its own connection; split calls would lose
            // it.
            sqls.add("drop table #tmpsum");
            //执行以上所有sql语句
            StringBuilder sb = new StringBuilder();
            for (String sqlstr : sqls)
                sb.append(sqlstr + " \n");
            // When the calculated table is hr_slr_pay, executeSql's column rewriting touches only
            // the text after the last "where" in this batch.
            if (!(executeSql(sb.toString())))
                return "汇总计算错误！";
            return "";
        } else
            return "计算出错：汇总前原数据清零时";
    }

    //获取SQL表关联语句
    private String GetCondJoinTotal(String condlist, String tid1) {
        // The source table is removed from the list so it is not joined twice; a sys_emp source
        // uses the standard employee join.
        String t1 = GetListNoOne(condlist, tid1);
        if ("sys_emp".equals(tid1))
            return GetCondJoin(t1);
        else
            return GetCondJoinTotalExt(t1, tid1);
    }

    /**
     * A source without dept_code is just added to the list and joined by type through GetCondJoin.
     */
    private String GetCondJoinTotalExt(String condlist, String p2) {
        if (!getTableHasField(p2, "dept_code"))
            return GetCondJoin(condlist + ',' + p2);
        else {
            String[] rets = getListAndCodeList(condlist);
            String list = rets[0];
            String join = "";
            // The right joins keep every sys_emp row even when no source or department row
            // matches. slry_time_detail and slry_time_sum link to employees by comp_code and
            // emp_code, other sources by empid.
            if (("slry_time_detail".equals(p2)) || ("slry_time_sum".equals(p2)))
                join = "((sys_dept right join  " + p2 + " on sys_dept.dept_code=" + p2 + ".dept_code and sys_dept.comp_code="
                        + p2 + ".comp_code) right join sys_emp on " + p2 + ".emp_code=sys_emp.emp_code and " +
                        p2 + ".comp_code=sys_emp.comp_code) ";
            else
                join = "((sys_dept right join  " + p2 +
                        " on sys_dept.dept_code= " + p2 +
                        ".dept_code and sys_dept.comp_code= " + p2 + ".comp_code) right join sys_emp on " +
                        p2 + ".empid=sys_emp.empid)";
            // The remaining tables are left-joined by type; tables that are neither 'dpt' nor
            // 'emp' and not one of the two slry_time tables are not joined.
            String[] tables = list.split(",");
            for (String tableid : tables)
                if (!("sys_dept".equals(tableid)) && (!"sys_emp".equals(tableid)) && (!tableid.equals(p2))) {
                    if ("slry_time_detail".equals(tableid) || ("slry_time_sum".equals(tableid)))
                        join += "  left join " + tableid + " on sys_emp.comp_code=" + tableid +
                                ".comp_code and sys_emp.emp_code=" + tableid + ".emp_code";
                    else if ("dpt".equals(GetTableTypeByTableid(tableid))) {
                        join += "  left join " + tableid + " on sys_dept.deptid=" + tableid + ".deptid";
                    } else if ("emp".equals(GetTableTypeByTableid(tableid))) {
                        join = join + "  left join " + tableid + " on sys_emp.empid=" + tableid + ".empid";
                    }
                }
            return join;
        }
    }

    //获取sql语句关联表列表
    private String GetListNoOne(String tablelist, String tid1) {
        // Wrapping the list in commas makes only whole names match: removing "b" from "a,b,c"
        // gives ",a,c," and then "a,c". replaceAll treats tid1 as a regular expression, and of two
        // adjacent copies of tid1 one survives because the matches share a comma.
        String t1 = "," + tablelist + ",";
        t1 = t1.replaceAll("," + tid1 + ",", ",");
        return t1.substring(1, t1.length() - 1);
    }

    //获取sql语句中的部门表列表
    private String GetCondJoinTotalDept(String condlist, String tid1) {
        // A sys_dept source uses the department join as is; any other source is right-joined on
        // deptid, so all of its rows are kept.
        String t1 = GetListNoOne(condlist, tid1);//去掉列表中的tid1
        if ("sys_dept".equals(tid1))
            return GetCondJoinDept(t1);
        else
            return "(" + GetCondJoinDept(t1) + " right join " + tid1 +
                    " on sys_dept.deptid=" + tid1 + ".deptid )";
    }

    //获取条件sql语句
    private String getTotalPeriod(String where_desc, String s_tid) //获取WHERE子句中的月份范围
    {
        // "0" is the period used when the source lacks acct_year/acct_month or the lookup below
        // finds nothing.
        String acct_year1 = "0";
        String acct_month1 = "0";
        // If the calculated table has a report kind, the context period is used; otherwise the
        // latest year and month present in the source table for this company and copy set.
        if (getTableHasField(s_tid, "acct_year") && (getTableHasField(s_tid, "acct_month")))
            if (!(isEmpty(rptType))) {
                acct_year1 = acct_year;
                acct_month1 = acct_month;
            } else {
                String sql1 = "select distinct top 1 acct_year,acct_month from " + s_tid;
                if (getTableHasField(s_tid, "comp_code"))
                    sql1 = sql1 + " where comp_code='" + comp_code + "'";
                if (getTableHasField(s_tid, "copy_code"))
                    if (sql1.indexOf("where") > 0)
                        sql1 = sql1 + " and copy_code='" + copy_code + "'";
                    else
                        sql1 = sql1 + " where copy_code='" + copy_code + "'";
                sql1 = sql1 + " order by acct_year desc,acct_month desc";
                String[][] res = null;
                try {
                    res = getResults(sql1, null);
                } catch (Exception e) {
                    log.error(e);
                }
                // top 1 gives at most one row; anything else falls back to "0".
                if ((res != null) && (res.length == 1)) {
                    acct_year1 = res[0][0];
                    acct_month1 = res[0][1];
                } else {
                    acct_year1 = "0";
                    acct_month1 = "0";
                }
            }
        // With no spec, the filter follows the calculated table's report kind: yearly filters the
        // year only, monthly or no kind filters year and month, quarterly or half-yearly filter
        // the year plus the months of the quarter or half given by acct_month.
        if (isEmpty(where_desc)) //若条件为空时的处理
            if (getTableHasField(s_tid, "acct_year") && (getTableHasField(s_tid,
                    "acct_month")))
                if ("年报".equals(rptType))
                    return s_tid + ".acct_year='" + acct_year1 + "'";
                else if (("月报".equals(rptType)) || (isEmpty(rptType)))
                    return "(" + s_tid + ".acct_year='" + acct_year1 +
                            "' and " + s_tid + ".acct_month='" + acct_month1 + "')";
                else
                    return s_tid + ".acct_year='" + acct_year1 + "' and " + GetPeriodMonth(s_tid, rptType, acct_month);
            else
                return "";
        else {

            //解析WHERE子句中的前后月数，生成对应的年月条件
            String str1 = where_desc;
            // The spec is parsed by fixed positions after "where": a start direction word and
            // month count ending at 月, then an end direction word and count ending at 月. Both
            // offsets are relative to the current or looked-up period.
            int pos1 = str1.indexOf("where");
            str1 = str1.substring(pos1 + 6).trim();
            String tmpbs = str1.substring(10, 12);
            str1 = str1.substring(12);
            pos1 = str1.indexOf("月");
            int tmpbn = Integer.parseInt(str1.substring(0, pos1));
            str1 = str1.substring(pos1 + 1);
            String tmpes = str1.substring(15, 17);
            str1 = str1.substring(17);
            pos1 = str1.indexOf("月");
            int tmpen = Integer.parseInt(str1.substring(0, pos1));
            // When the period fell back to "0", the offsets are applied to year 0, month 0.
            int cy = Integer.parseInt(acct_year1);
            int cm = Integer.parseInt(acct_month1);
            // For example, from year Y month 2, stepping three months back gives year Y-1 month
            // 11.
            int[] sret = GetYearMonth(cy, cm, tmpbs, tmpbn);
            int sy = sret[0];
            int sm = sret[1];
            int[] eret = GetYearMonth(cy, cm, tmpes, tmpen);
            int ey = eret[0];
            int em = eret[1];
            str1 = "(" + s_tid + ".acct_year='" + sy + "' and " + s_tid + ".acct_month='" +
                    inttoaddzerostr(sm, 2) + "')";
            // Every month from start to end is added as an OR term: start Y-1/11 and end Y/1 give
            // months 11, 12 and 01. An end before the start leaves only the start term.
            while (sy < ey || (sy == ey && sm < em)) {
                sm++;
                if (sm == 13) {
                    sy++;
                    sm = 1;
                }
                str1 = str1 + " or (" + s_tid + ".acct_year='" + sy + "' and " + s_tid + ".acct_month='" +
                        inttoaddzerostr(sm, 2) + "')";
            }
            return "(" + str1 + ")";
        }
    }

    /**
     * mm is the quarter or half-year number written without a leading zero; for 季报, "2" gives
     * months 04 to 06. Any other kind or number yields acct_month='0'.
     */
    private String GetPeriodMonth(String s_tid, String rType, String mm) {
        String str1 = s_tid + ".acct_month='0'";
        if ("季报".equals(rType)) {
            if ("1".equals(mm))
                str1 = "(" + s_tid + ".acct_month='01' or " + s_tid + ".acct_month='02' or " + s_tid + ".acct_month='03')";
            else if ("2".equals(mm))
                str1 = "(" + s_tid + ".acct_month='04' or " + s_tid + ".acct_month='05' or " + s_tid + ".acct_month='06')";
            else if ("3".equals(mm))
                str1 = "(" + s_tid + ".acct_month='07' or " + s_tid + ".acct_month='08' or " + s_tid + ".acct_month='09')";
            else if ("4".equals(mm))
                str1 = "(" + s_tid + ".acct_month='10' or " + s_tid + ".acct_month='11' or " + s_tid + ".acct_month='12')";
        }
        if ("半年报".equals(rType)) {
            if ("1".equals(mm))
                str1 = "(" + s_tid + ".acct_month='01' or " + s_tid + ".acct_month='02' or " + s_tid + ".acct_month='03'" +
                        " or " + s_tid + ".acct_month='04' or " + s_tid + ".acct_month='05' or " + s_tid + ".acct_month='06')";
            else if ("2".equals(mm)) {
                str1 = "(" + s_tid + ".acct_month='07' or " + s_tid + ".acct_month='08' or " + s_tid + ".acct_month='09'" +
                        " or " + s_tid + ".acct_month='10' or " + s_tid + ".acct_month='11' or " + s_tid + ".acct_month='12')";
            }
        }
        return str1;
    }

    /**
     * Left-pads with zeros to len characters: 5 with len 2 gives "05", 12 stays "12", and longer
     * values are not cut.
     */
    private String inttoaddzerostr(int numValue, int len) {
        String str = numValue + "";
        int toAppend = len - str.length();
        if (toAppend > 0) {
            StringBuffer sb = new StringBuffer(toAppend);
            for (int j = 0; j < toAppend; j++)
                sb.append("0");
            return sb.append(str).toString();
        }
        return str;
    }

    /**
     * Steps bn months backward when bs is 之前 and forward for any other word, carrying across
     * years; for example year Y month 1 stepped two months back gives Y-1 and 11. bn of zero or
     * less returns the input.
     */
    private int[] GetYearMonth(int yy, int mm, String bs, int bn) {
        int ry = yy;
        int rm = mm;
        int ii = 0;
        while (ii < bn) {
            if ("之前".equals(bs)) {
                rm--;
                if (rm == 0) {
                    ry--;
                    rm = 12;
                }
            } else {
                rm++;
                if (rm == 13) {
                    ry++;
                    rm = 1;
                }
            }
            ii++;
        }
        return new int[]{ry, rm};
    }

    //被汇总前原数据清零的方法，SQL语句为update 表名 set 汇总字段=0 from ...
    private boolean totalBeforeClear(String tid1, String fid1) {
        // The filters match TotalFuncRun's, but the list starts from the target table, so the rows
        // that will receive totals are first set to 0. Rows missing from the new totals then end
        // at 0 instead of keeping old values.
        String tlist = tid1;
        String tcond = "";
        String rangeStr = "";
        if ("dpt".equals(GetTableTypeByTableid(table_id))) {
            rangeStr = getUserDeptRange(user_id, comp_code, 0, 0);
            if (!(isEmpty(rangeStr))) {
                tlist += ",sys_dept";
                if (!(isEmpty(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeStr + ")";
                else
                    tcond = rangeStr;
            }
        } else if (!("dty".equals(GetTableTypeByTableid(table_id)))) {
            String[] rets = GetDataRangePerm(table_id.substring(0, 6), user_id, comp_code,
                    copy_code);
            String rangeList = rets[0];
            String rangeCond = rets[1];
            if (!(isEmpty(rangeCond))) {
                tlist = tlist + ',' + rangeList;
                if (!(isEmpty(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeCond + ")";
                else
                    tcond = rangeCond;
            }
        }
        if ("hr_slr_pay".equals(table_id)) {
            String[] rets = getCondAndListBYKid(kind_id);
            String temp_cond = rets[0];
            String temp_cond_list = rets[1];
            if (!(isEmpty(temp_cond))) {
                tlist += "," + temp_cond_list;
                // Unlike TotalFuncRun, the kind condition is wrapped in its own parentheses here.
                tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + temp_cond + ")";
            }
        }
        if (!(isEmpty(localCond))) {
            tlist += "," + localCondList;
            tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + localCond + ")";
        }
        //以上获取了数据权限条件列表和条件
        String sql1 = "update " + tid1 + " set " + fid1 + "=0 from ";
        // The join style follows the calculated table's type, not the target's.
        if ("dpt".equals(GetTableTypeByTableid(table_id)))
            sql1 += GetCondJoinTotalDept(tlist, tid1);
        else
            sql1 += GetCondJoinTotal(tlist, tid1);
        if (getTableHasField(tid1, "acct_year")) {
            sql1 = sql1 + " where " + tid1 + ".acct_year='" + acct_year + "'";
            if (getTableHasField(tid1, "acct_month"))
                sql1 = sql1 + " and " + tid1 + ".acct_month='" + acct_month + "'";
            else if (getTableHasField(tid1, "acct_season"))
                sql1 = sql1 + " and " + tid1 + ".acct_season='" + acct_month + "'";
            else if (getTableHasField(tid1, "acct_halfyear"))
                sql1 = sql1 + " and " + tid1 + ".acct_halfyear='" + acct_month + "'";
        }
        // The else pairs with the inner if: with a condition, it is ANDed to an existing WHERE or
        // starts one; with no condition nothing is added.
        if (!(isEmpty(tcond))) if (sql1.indexOf("where") > 0)
            sql1 = sql1 + " and (" + GetEndCond(tcond, tlist + ',' + tid1) + ")";
        else sql1 = sql1 + " where " + GetEndCond(tcond, tlist + "," + tid1);
        // A false result makes TotalFuncRun return its clearing error without summing.
        return executeSql(sql1);
    }

    //计算公式中的日期函数
    private String DateFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
        // ret holds target table, target field, start expression and end expression from a
        // six-part formula.
        String[] ret = getDateFunc(formulaSQL);
        // PERIODBEGINDATE() and PERIODENDDATE(), in any letter case, become database function
        // calls bound to this company, copy set and period; any other text is used as a SQL
        // expression.
        if ("PERIODBEGINDATE()".equals(ret[2].toUpperCase()))
            ret[2] = "dbo.getPeriodBeginDate('" + comp_code + "','" + copy_code + "','" +
                    acct_year + "','" + acct_month + "')";
        else if ("PERIODENDDATE()".equals(ret[2].toUpperCase()))
            ret[2] = "dbo.getPeriodEndDate('" + comp_code + "','" + copy_code + "','" + acct_year + "','"
                    + acct_month + "')";
        if ("PERIODBEGINDATE()".equals(ret[3].toUpperCase()))
            ret[3] = "dbo.getPeriodBeginDate('" + comp_code + "','" + copy_code + "','" +
                    acct_year + "','" + acct_month + "')";
        else if ("PERIODENDDATE()".equals(ret[3].toUpperCase()))
            ret[3] = "dbo.getPeriodEndDate('" + comp_code + "','" + copy_code + "','" + acct_year + "','" +
                    acct_month + "')";
        String para1 = " " + ret[2] + " ";
        String para2 = " " + ret[3] + " ";
        // datediff(yy,...) counts year boundaries crossed rather than full years, which the three
        // statements below correct.
        String str1 = "update " + ret[0] + " set " + ret[1] + "=datediff(yy," + ret[2] + "," + ret[3] + ")";
        String tlist = formulaCondList;
        String tcond = formulaCond;
        // The permission here follows the target table from the formula, while the join below
        // follows the calculated table.
        if ("dpt".equals(GetTableTypeByTableid(ret[0]))) {
            String rangeStr = getUserDeptRange(user_id, comp_code, 0, 0);
            if (!("".equals(rangeStr))) {
                tlist += ",sys_dept";
                if (!("".equals(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeStr + ")";
                else
                    tcond = rangeStr;
            }
        } else if (!("dty".equals(GetTableTypeByTableid(ret[0])))) {
            String[] temp_ret = GetDataRangePerm((ret[0].substring(0, 6)),
                    user_id, comp_code, copy_code);
            String rangeList = temp_ret[0];
            String rangeCond = temp_ret[1];
            if (!("".equals(rangeCond))) {
                tlist = tlist + ',' + rangeList;
                if (!("".equals(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeCond + ")";
                else
                    tcond = rangeCond;
            }
        }
        if ("hr_slr_pay".equals(table_id)) {
            String[] condAndList = getCondAndListBYKid(kind_id);
            if (!("".equals(condAndList[0]))) {
                tlist += "," + condAndList[1];
                tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + condAndList[0] + ")";
            }
        }
        if (!("".equals(localCond))) {
            tlist += "," + localCondList;
            tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + localCond + ")";
        }
        String str2 = "";
        // hr_slr_pay gets the salary join with its period; other tables are joined by type, and
        // the empid>0 or deptid>0 clause opens a WHERE for the "and" conditions that follow.
        if ("hr_slr_pay".equals(table_id))
            str2 = GetCondJoinSlry(tlist) + " where  hr_slr_pay.acct_year='" +
                    acct_year + "' and hr_slr_pay.acct_month='" + acct_month + "'";
        else {
            if ("dpt".equals(GetTableTypeByTableid(table_id)))
                str2 = GetCondJoinDept(table_id + ',' + tlist) + " where " +
                        table_id + ".deptid>0 ";
            else
                str2 = GetCondJoin(table_id + ',' + tlist) + " where " +
                        table_id + ".empid>0 ";
            if (getTableHasField(table_id, "acct_year"))
                str2 = str2 + " and " + table_id + ".acct_year='" + acct_year + "'";
            if (getTableHasField(table_id, "acct_month"))
                str2 = str2 + " and " + table_id + ".acct_month='" + acct_month + "'";
        }
        if (!("".equals(tcond)))
            str2 = str2 + " and " + GetEndCond(tcond, table_id + "," + tlist);
        Vector<String> sqls = new Vector<String>();
        // Three updates give whole years: the boundary count when the anniversary in the end year
        // is on or before the end date, one less when it falls after, and 0 when no boundary is
        // crossed. For example, start in month 6 and end in month 3 thirty years later: datediff
        // is 30, the anniversary is after the end, so 29.
        sqls.add(str1 + " from " + str2 + " and datediff(yy," + para1 + "," + para2 +
                ")>0 and dateadd(yy,datediff(yy," + para1 + "," + para2 + ")," +
                para1 + ")<=" + para2);
        sqls.add(str1 + "-1 from " + str2 + " and datediff(yy," + para1 + "," + para2 +
                ")>0 and dateadd(yy,datediff(yy," + para1 + "," + para2 + ")," +
                para1 + ")>" + para2);
        sqls.add("update " + ret[0] + " set " + ret[1] + "=0 from " + str2 + " and datediff(yy," + para1 + "," + para2 +
                ")<=0");
        // The three updates go in one batch with a single commit.
        if (exeSqlBatch(sqls)) return "";
        else return "计算出错";
    }

    private String[] getDateFunc(String formulaSQL) {
        String[] fun = formulaSQL.split(",");
        String[] ret = new String[4];
        // Any length other than six yields four empty strings.
        if (fun.length == 6)
            System.arraycopy(fun, 2, ret, 0, 4);
        else
            for (int i = 0; i < ret.length; i++) {
                ret[i] = "";
            }
        return ret;
    }

    /**
     * Copies a value from another table into a hr_slr_pay column for the current period, for the
     * employees that the merged condition selects. The formula's parts give: 1 the target column,
     * 2 the source table, 3 the source column, 4 a 1-based row position, 5 "1" to count from the
     * first row (otherwise from the last), 6 the data type.
     */
    private String GetFieldRun(String formulaSQL, String formulaCondList, String formulaCond) {
        String datesql = "hr_slr_pay.acct_year='" + acct_year + "' and hr_slr_pay.acct_month='" +
                acct_month + "' and hr_slr_pay.copy_code='" + copy_code +
                "' and hr_slr_pay.comp_code='" + comp_code + "'";
        String tlist = formulaCondList;
        String tcond = formulaCond;
        // The permission key is fixed to "hr_slr", and the kind condition below applies whatever
        // the calculated table is.
        String[] ret = GetDataRangePerm("hr_slr", user_id, comp_code, copy_code);
        String rangeList = ret[0];
        String rangeCond = ret[1];
        if (!("".equals(rangeCond))) {
            tlist = tlist + ',' + rangeList;
            if (!("".equals(tcond)))
                tcond = "(" + tcond + ") and (" + rangeCond + ")";
            else
                tcond = rangeCond;
        }
        String[] condAndList = getCondAndListBYKid(kind_id);
        String tempCond = condAndList[0];
        String tempCondList = condAndList[1];
        if (!("".equals(tempCond))) {
            tlist += "," + tempCondList;
            tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + tempCond + ")";
        }
        if (!("".equals(localCond))) {
            tlist += "," + localCondList;
            tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + localCond + ")";
        }
        String[] fields = getField(formulaSQL);
        // An empty default order leaves the per-employee rows in database order.
        String orderSql = GetTableDefaultOrder(fields[2]);
        // Non-sys_emp sources are handled one employee at a time, because the value comes from an
        // ordered list of that employee's rows.
        if (!("sys_emp".equals(fields[2]))) {
            String sql1 = "select distinct sys_emp.empid from " + GetCondJoin(tlist) +
                    " where " + GetEndCond((isEmpty(tcond) ? "" : "(" + tcond + ") and ") + datesql, tlist + ",hr_slr_pay");
            String[][] empids;
            try {
                empids = getResults(sql1, null);
            } catch (Exception e) {
                log.error(e);
                return "计算出错";
            }
            for (int i = 0; (empids != null) && (i < empids.length); i++) {
                sql1 = "select " + fields[2] + "." + fields[3];
                sql1 += " from " + fields[2] + " where " + fields[2] + ".empid=" +
                        empids[i][0];
                if (!("".equals(orderSql)))
                    sql1 += " order by " + orderSql;
                // Query failures yield an empty array, so that employee is skipped.
                String[][] fieldValues = executeSqlRes(sql1);
                // Positions outside 1 to the row count leave the employee unchanged. With position
                // 2, direction "0" and 5 rows, index 5-2=3 gives the second-to-last row.
                if ((fieldValues != null) && (fieldValues.length > 0))
                    if ((Integer.parseInt(fields[4]) > 0) &&
                            (Integer.parseInt(fields[4]) <= fieldValues.length)) {
                        String fieldValue = "";
                        if ("1".equals(fields[5]))
                            fieldValue = fieldValues[Integer.parseInt(fields[4]) - 1][0];
                        else
                            fieldValue = fieldValues[fieldValues.length -
                                    Integer.parseInt(fields[4])][0];
                        sql1 = "update hr_slr_pay set " + fields[1];
                        // For 数值型 the value is written unquoted and empty becomes 0; otherwise it
                        // is quoted with single quotes doubled, and empty becomes NULL.
                        if ("数值型".equals(fields[6])) {
                            if ((fieldValue != null) && (!("".equals(fieldValue))))
                                sql1 = sql1 + "=" + fieldValue;
                            else
                                sql1 = sql1 + "=0";
                        } else if ((fieldValue != null) && (!("".equals(fieldValue))))
                            sql1 = sql1 + "='" + fieldValue.replace("'", "''") + "'";
                        else
                            sql1 += "=NULL";
                        sql1 = sql1 + " where empid=" + empids[i][0] + " and " + datesql;
                        // Each update commits separately, so stopping at the first failure keeps
                        // the updates made for earlier employees.
                        if (!(executeSql(sql1))) return "计算出错";
                    }
            }
        } else {
            // A sys_emp source needs no ordering, so one set-based update joins hr_slr_pay to
            // sys_emp.
            String sql1 = "update hr_slr_pay set " + fields[1] + "=sys_emp." + fields[3];
            sql1 = sql1 + " from " + GetCondJoin(tlist +
                    ",hr_slr_pay") + " where " + GetEndCond((isEmpty(tcond) ? "" : "(" + tcond + ") and ") +
                    datesql, tlist + ",hr_slr_pay");
            if (!(executeSql(sql1))) return "计算出错";
        }
        return "";
    }

    /**
     * Returns an empty array instead of throwing, so callers only check the length.
     */
    private String[][] executeSqlRes(String sql) {
        try {
            return getResults(sql, null);
        } catch (Exception e) {
            log.error(e);
            return new String[0][];
        }
    }

    /**
     * The parameter hides the field of the same name. No configured row or a failed query gives
     * "", meaning no ordering.
     */
    private String GetTableDefaultOrder(String table_id) {
        Vector<String> vt = new Vector<String>();
        vt.add(table_id);
        try {
            String[][] ret = getResults("select orderby from sys_hr_table_content where table_id=?", vt);
            return ret[0][0];
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    /**
     * Only the first part is cut after GETFIELD and trimmed; the other parts are returned
     * untrimmed.
     */
    private String[] getField(String formulaSQL) {
        String[] fields = formulaSQL.split(",");
        if (fields[0].indexOf("GETFIELD") >= 0)
            fields[0] = fields[0].substring(fields[0].indexOf("GETFIELD") + 8).trim();
        return fields;
    }

    private String UpdateSql(String formulaSQL, String formulaCondList, String formulaCond) {
        String str1 = formulaSQL;
        String str2;
        int pos1;
        // Each pass replaces one PERIODBEGINDATE() occurrence, or one PERIODENDDATE() when no
        // begin marker is left, until neither remains. A marker at position 0 is not replaced,
        // which cannot happen here because the statement starts with UPDATE.
        while (true) {
            // 替换公式中的日期函数
            pos1 = str1.indexOf("PERIODBEGINDATE()");
            if (pos1 > 0) {
                str2 = str1.substring(0, pos1);
                str1 = str1.substring(pos1 + 17);
                str2 = str2 + "dbo.getPeriodBeginDate('" + comp_code + "','" + copy_code + "','" + acct_year + "','" + acct_month + "')";
                str1 = str2 + str1;
            } else {
                pos1 = str1.indexOf("PERIODENDDATE()");
                if (pos1 > 0) {
                    str2 = str1.substring(0, pos1);
                    str1 = str1.substring(pos1 + 15);
                    str2 = str2 + "dbo.getPeriodEndDate('" + comp_code + "','" + copy_code + "','" + acct_year + "','" + acct_month + "')";
                    str1 = str2 + str1;
                } else break;
            }
        }

        String tlist = formulaCondList;
        String tcond = formulaCond;
        if ("dpt".equals(GetTableTypeByTableid(table_id))) {
            String rangeStr = getUserDeptRange(user_id, comp_code, 0, 0);
            if (!("".equals(rangeStr))) {
                tlist += ",sys_dept";
                if (!("".equals(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeStr + ")";
                else
                    tcond = rangeStr;
            }
        }
        else if (!("dty".equals(GetTableTypeByTableid(table_id)))) {
            String[] ret = GetDataRangePerm(table_id.substring(0, 6), user_id, comp_code, copy_code);
            String rangeList = ret[0];
            String rangeCond = ret[1];
            if (!("".equals(rangeCond))) {
                tlist = tlist + ',' + rangeList;
                if (!("".equals(tcond)))
                    tcond = "(" + tcond + ") and (" + rangeCond + ")";
                else
                    tcond = rangeCond;
            }
        }
        if ("hr_slr_pay".equals(table_id)) {
            String[] condAndList = getCondAndListBYKid(kind_id);
            String tempCond = condAndList[0];
            String tempCondList = condAndList[1];
            if (!("".equals(tempCond))) {
                tlist += "," + tempCondList;
                tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + tempCond + ")";
            }
        }
        if (!("".equals(localCond))) {
            tlist += "," + localCondList;
            tcond = (isEmpty(tcond) ? "" : "(" + tcond + ") and ") + "(" + localCond + ")";
        }
        String sql1 = "";
        // A non-empty key makes the statement stored under that key run with kind, year, month,
        // company and copy set before the formula's update; its result is ignored.
        String sqlId_other = "";
        if ("hr_slr_pay".equals(table_id)) {
            sqlId_other = "hr_slrSalPersonnelWageInput_SalClear";
            // hr_slr_pay uses the salary join and is filtered to the context year and month.
            sql1 = str1 + " from " + GetCondJoinSlry(tlist) + " where hr_slr_pay.acct_year='";
            sql1 = sql1 + acct_year + "' and hr_slr_pay.acct_month='" + acct_month + "'";
            if (!("".equals(tcond)))
                sql1 = sql1 + " and " + GetEndCond(tcond, table_id + "," + tlist);
        } else {
            sql1 = str1;
            if ("dpt".equals(GetTableTypeByTableid(table_id)))
                sql1 = sql1 + " from " + GetCondJoinDept(table_id + "," + tlist);
            else sql1 = sql1 + " from " + GetCondJoin(table_id + "," + tlist);
            // "1=1" stands in when there is no condition; GetEndCond still adds the company and
            // copy-set filters of the listed tables.
            sql1 = sql1 + " where " + GetEndCond(isEmpty(tcond) ? "1=1" : tcond, table_id + "," + tlist);
            // Each period column present adds its own filter, with acct_month also used for season
            // and half-year.
            if (getTableHasField(table_id, "acct_year")) {
                sql1 += " and " + table_id + ".acct_year='" + acct_year + "'";
            }
            if (getTableHasField(table_id, "acct_month")) {
                sql1 += " and " + table_id + ".acct_month='" + acct_month + "'";
            }
            if (getTableHasField(table_id, "acct_season")) {
                sql1 += " and " + table_id + ".acct_season='" + acct_month + "'";
            }
            if (getTableHasField(table_id, "acct_halfyear")) {
                sql1 += " and " + table_id + ".acct_halfyear='" + acct_month + "'";
            }
        }
        // sqlId_other is either the "" literal it started as or the key literal, so this reference
        // comparison separates the hr_slr_pay case.
        if (sqlId_other != "") {
            Vector vt = new Vector();
            vt.addElement(kind_id);
            vt.addElement(acct_year);
            vt.addElement(acct_month);
            vt.addElement(comp_code);
            vt.addElement(copy_code);
            exeSql(SQLComplex.fetch(sqlId_other), vt);
        }
        if (!executeSql(sql1)) {
            return "公式计算错误！";
        }
        return "";
    }

    /**
     * For hr_slr_pay, references to the employee's type and department code after the last "where"
     * are redirected to the same columns on the pay row, so the filter tests the pay row's values.
     * Text before that "where" is left unchanged.
     */
    private boolean executeSql(String sql) {
        if ("hr_slr_pay".equals(table_id))

        {
            int i = sql.lastIndexOf("where");
            if (i > 0) {
                String sql1 = sql.substring(0, i);
                String sql2 = sql.substring(i, sql.length());
                sql2 = sql2.replace("sys_emp.emp_type_code", "hr_slr_pay.emp_type_code").
                        replace("sys_emp.dept_code", "hr_slr_pay.dept_code");
                sql = sql1 + sql2;
            }
        }
        log.debug(sql);

        return exeSql(sql, null);
    }

    /**
     * The parameter hides the field of the same name. The database function's "1" means present;
     * any other value or an error counts as absent.
     */
    private boolean getTableHasField(String table_id, String field) {
        Vector<String> vt = new Vector<String>();
        vt.add(table_id);
        vt.add(field);
        try {
            String[][] ret = getResults("select dbo.getTableHasField(?,?)", vt);
            if (!("1".equals(ret[0][0])))
                return false;
            return true;
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    /**
     * Employees are the base rows, with their department by company and code. Other tables are
     * left-joined by type: 'dpt' on deptid, 'emp' on empid; other types are not joined.
     */
    private String GetCondJoin(String condList) {
        String[] fields = getListAndCodeList(condList);
        String list = fields[0];
        String codeList = fields[1];
        String join = " sys_emp left join sys_dept on " +
                "sys_emp.comp_code=sys_dept.comp_code and sys_emp.dept_code=sys_dept.dept_code ";

        String[] tables = list.split(",");
        for (String table : tables) {
            if ((!"sys_dept".equals(table)) && (!"sys_emp".equals(table))) {
                if ("dpt".equals(GetTableTypeByTableid(table)))
                    join = join + "  left join " + table + " on sys_dept.deptid=" + table + ".deptid ";
                if ("emp".equals(GetTableTypeByTableid(table)))
                    join = join + "  left join " + table + " on sys_emp.empid=" + table + ".empid ";
            }
        }
        // Each code-list entry is an ON condition ending in an extra character that is dropped;
        // the table named after "=" is left-joined with it.
        String[] lists = codeList.split(",");
        for (String clist : lists) {
            if (!("".equals(clist))) {
                String on = clist.substring(0, clist.length() - 1);
                String listTable = clist.substring(clist.indexOf("=") + 1);
                listTable = listTable.substring(0, listTable.indexOf("."));
                join = join + " left join " + listTable + " on " + on + " ";
            }
        }
        return join;
    }

    /**
     * Only department-type tables are joined to sys_dept.
     */
    private String GetCondJoinDept(String condList) {
        String[] fields = getListAndCodeList(condList);
        String list = fields[0];
        String codeList = fields[1];
        String join = "sys_dept";
        String[] tables = list.split(",");
        for (String table : tables) {
            if ((!("sys_dept".equals(table))) && ("dpt".equals(GetTableTypeByTableid(table)))) {
                join = join + "  left join " + table + " on sys_dept.deptid=" + table + ".deptid ";
            }
        }
        // A code entry is joined only when the table before its first "." already appears in the
        // join text; here the whole entry is used as the ON condition.
        String[] lists = codeList.split(",");
        for (String clist : lists) {
            String on = clist;
            if (!("".equals(on.trim()))) {
                String listTable = clist.substring(clist.indexOf("=") + 1);
                listTable = listTable.substring(0, listTable.indexOf("."));
                String table1 = clist.substring(0, clist.indexOf("."));
                if (join.indexOf(table1) >= 0)
                    join = join + " left join " + listTable + " on " + on + " ";
            }
        }
        return join;
    }

    /**
     * The words 并且 and 或者 become SQL and/or, then a database function resolves date expressions;
     * if that fails the condition is kept as it was.
     */
    private String GetEndCond(String cond, String condlist) {
        cond = cond.replaceAll("并且", " and ").replaceAll("或者", " or ");
        try { //由数据库函数替换条件中的日期
            Vector<String> vt = new Vector<String>();
            vt.add(cond);
            vt.add(comp_code);
            vt.add(copy_code);
            String[][] repCond = getResults("select dbo.GetCondReplaceDate(?,?,?)", vt);
            if ((repCond != null) && (repCond.length == 1)) cond = repCond[0][0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] fields = getListAndCodeList(condlist);
        String list = fields[0];
        String codeList = fields[1];
        // Every listed table except sys_emp and sys_dept that has comp_code or copy_code adds an
        // equality filter. For condition x>1 and a table t1 with both columns the result is ((x>1)
        // and t1.comp_code='C') and t1.copy_code='K'. Each table costs two metadata queries.
        String[] tables = list.split(",");
        for (String table : tables) {
            if ((!("sys_dept".equals(table))) && (!("sys_emp".equals(table)))) {
                if (getTableHasField(table, "comp_code"))
                    cond = "(" + cond + ") and " + table + ".comp_code='" + comp_code + "'";
                if (getTableHasField(table, "copy_code"))
                    cond = "(" + cond + ") and " + table + ".copy_code='" + copy_code + "'";
            }
        }
        return cond;
    }

    private String GetCondJoinSlry(String tlist) {
        String[] fields = getListAndCodeList(tlist);
        String list = fields[0];
        String codeList = fields[1];
        // The inner joins keep only pay rows that have a matching employee and a department in the
        // same company.
        String join = " ( hr_slr_pay inner join sys_emp on hr_slr_pay.empid= sys_emp.empid " +
                "inner join sys_dept on hr_slr_pay.dept_code=sys_dept.dept_code and " +
                "hr_slr_pay.comp_code=sys_dept.comp_code ) ";

        String[] tables = list.split(",");
        for (String table : tables) {
            if ((!("sys_dept".equals(table))) && (!("sys_emp".equals(table))) &&
                    (!("hr_slr_pay".equals(table))) && (!("".equals(table)))) {
                String tableType = GetTableTypeByTableid(table);
                if ("dpt".equals(tableType))
                    join = join + " left join " + table + " on sys_dept.deptid=" + table + ".deptid ";
                else if ("emp".equals(tableType))
                    join = join + "  left join " + table + " on sys_emp.empid=" + table + ".empid ";
                else if (getTableHasField(table, "dept_code"))
                    join = join + " left join " + table + " on sys_dept.dept_code=" + table + ".dept_code ";
                // Period equality is added to the table's existing ON clause, found by searching
                // the join text; a table not joined by type starts its own left join with these
                // conditions.
                if (getTableHasField(table, "acct_year"))
                    join += (join.indexOf(" join " + table + " on ") >= 0 ? " and " : " left join " + table + " on ") + "hr_slr_pay.acct_year=" + table + ".acct_year ";
                if (getTableHasField(table, "acct_month"))
                    join += (join.indexOf(" join " + table + " on ") >= 0 ? " and " : " left join " + table + " on ") + "hr_slr_pay.acct_month=" + table + ".acct_month ";
            }
        }
        // Code-list entries are joined as in GetCondJoin, dropping each entry's last character to
        // form the ON condition.
        String[] codeLists = codeList.split(",");//关联代码表
        for (String clist : codeLists) {
            if (!("".equals(clist))) {
                String on = clist.substring(0, clist.length() - 1);//去掉末尾字符
                String listTable = clist.substring(clist.indexOf("=") + 1);
                listTable = listTable.substring(0, listTable.indexOf("."));
                join = join + " left join " + listTable + " on " + on + " ";
            }
        }
        return join;
    }

    /**
     * Splits the list into plain table names and entries containing "<", removing duplicates from
     * both. Each kept item ends with a comma, and sys_emp and sys_dept are added when absent, so
     * "a,b,a" gives "a,b,sys_emp,sys_dept,".
     */
    private String[] getListAndCodeList(String condList) {
        String[] fields = condList.split(","); //排除重复前返回的列表为key,key<value1>,key<value2>,key,......
        String list = "";
        String codeList = "";
        for (String field : fields)
            if (field.indexOf("<") >= 0) { //如果包含key<value>键值形式
                // When "<" is past the second character, the kept text runs from "<" up to but not
                // including the last character: "ab<cd>" gives "<cd". Otherwise the whole entry is
                // kept.
                if (field.substring(1).indexOf("<") > 0) {
                    if (codeList.indexOf(field.substring(field.substring(1).indexOf("<") + 1,
                            field.length() - 1) + ",") < 0) {
                        codeList += field.substring(field.substring(1).indexOf("<") + 1,
                                field.length() - 1) + ",";
                    }
                } else {
                    if (codeList.indexOf(field + ",") < 0) {
                        codeList += field + ",";
                    }
                }
            } else if (("," + list).indexOf("," + field + ",") < 0)
                list += field + ",";
        if (("," + list + ",").indexOf(",sys_emp,") < 0) list += "sys_emp,";
        if (("," + list + ",").indexOf(",sys_dept,") < 0) list += "sys_dept,";
        return new String[]{list, codeList};
    }

    /**
     * Returns the first row as [condition, table list]; a missing row or a failed query gives two
     * empty strings.
     */
    private String[] getCondAndListBYKid(int kind_id) {
        String sql = "select cond,cond_list from hr_slr_kind_cont where kind_id=?";
        Vector<String> vt = new Vector<String>();
        vt.add(kind_id + "");
        try {
            String[][] res = getResults(sql, vt);
            return res[0];
        } catch (Exception e) {
            log.error(e);
        }
        return new String[]{"", ""};
    }

    /**
     * Returns the table type code this class compares with 'dpt', 'emp' and 'dty'; a failed query
     * gives "", which every caller treats as an employee-side type.
     */
    private String GetTableTypeByTableid(String table_id) {
        Vector<String> vt = new Vector<String>();
        vt.add(table_id);
        try {
            String[][] ret = getResults("select dbo.GetTableTypeByTableid(?)", vt);
            return ret[0][0];
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    /**
     * Callers read index 0 as the extra table list and index 1 as the permission condition; on
     * failure both are empty.
     */
    private String[] GetDataRangePerm(String table_id,
                                      String user_id, String comp_code,
                                      String copy_code) {
        String sql = SQLComplex.fetch("hr_GetDataRangePerm");
        Vector<String> vt = new Vector<String>();
        vt.add(table_id);
        vt.add(user_id);
        vt.add(comp_code);
        vt.add(copy_code);
        try {
            String[][] res = getResults(sql, vt);
            return res[0];
        } catch (Exception e) {
            log.error(e);
        }
        return new String[]{"", ""};
    }

    /**
     * Only user and company are bound; the SQL fixes the last two arguments at 0. Returns a
     * condition on sys_dept, or "" when there is none or the query fails.
     */
    private String getUserDeptRange(String user_id, String comp_code, int i, int j) {
        Vector<String> vt = new Vector<String>();
        vt.add(user_id);
        vt.add(comp_code);
        try {
            String[][] ret = getResults("select dbo.getUserDeptRange(?,?,0,0)", vt);
            return ret[0][0];
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    /**
     * The parameters are bound in the order company, copy set, table, year, kind, which differs
     * from the method's own parameter order.
     */
    private String[][] getFormula(String comp, String copy, String tid, int kid, String year)
    {
        String sql = SQLComplex.fetch("hr_salaryFunList_2Caculate");
        Vector<String> vt = new Vector<String>();
        vt.add(comp);
        vt.add(copy);
        vt.add(tid);
        vt.add(year);
        vt.add(kid + "");
        String[][] ret = null;
        try {
            ret = getResults(sql, vt);
        } catch (Exception e) {
            log.error(e);
        }
        return ret;
    }

    /**
     * Each call takes its own pooled connection, commits, and releases the connection in finally.
     * A SQLException is logged and reported as false.
     */
    private boolean exeSql(String sql, Vector<String> vt) {
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, vt);
            conn.commit();
        } catch (SQLException ex) {
            log.error(ex);
            return false;
        } finally {
            ConnectionPool.release(conn);
        }
        return true;
    }

    /**
     * All statements are added to one batch and committed once.
     */
    private boolean exeSqlBatch(Vector<String> vt) {
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.initBatch();
            for (String sql : vt) {
                sf.addBatch(sql, null);
            }
            sf.executeBatch(conn);
            conn.commit();
        } catch (SQLException ex) {
            log.error(ex);
            return false;
        } finally {
            ConnectionPool.release(conn);
        }
        return true;
    }

    /**
     * Logs and rethrows SQL errors; the connection is released in every case.
     */
    private String[][] getResults(String sql, Vector<String> vt) throws Exception {
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, vt);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            log.error(ex);
            throw ex;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * null and whitespace-only strings both count as empty.
     */
    private boolean isEmpty(String str) {
        if (str != null) return "".equals(str.trim());
        else return true;
    }

    public static void main(String[] args) {
        // The constructor already queries the database for the period columns of the empty table
        // id.
        HRFunCaculate fun = new HRFunCaculate("", 2, "", "", "", "", "", "", "");
        System.out.println(new String[0][].length);
        // "t24" matches no whole entry, so the list prints unchanged.
        System.out.println(fun.GetListNoOne("table1,t2,t23,4,5", "t24"));

    }
}
