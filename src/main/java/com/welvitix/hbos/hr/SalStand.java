/*
 * Recalculates the salary amounts for one employee after manual adjustments, in two change tables.
 * It handles retirement changes first and then salary changes, and finally runs a stored procedure
 * on the salary change table. For each table it looks up the salary kind and checks that unlocked
 * rows exist. It then walks those rows by start date and writes into each allowance column the
 * latest allowance change on or before that date. For salary changes it also fills duty and level
 * pay from the standard tables. Then it runs the kind's formulas on that row alone. Every
 * statement goes through getResults, which commits separately, so partial results stay when a
 * later step fails.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SalStand {

    private static Logger log = Logger.getLogger(SalStand.class);

    private String user_id; //用户Id
    private String empid; //员工Id
    private  String comp_code;
    private String copy_code;

    public SalStand(String user_id, String empid, String comp_code,
                    String copy_code) {
        this.user_id = user_id;
        this.empid = empid;
        this.comp_code = comp_code;
        this.copy_code = copy_code;
    }

    /**
     * 计算手工调资形成的各项金额指
     * @throws Exception
     * @return String
     */
    public String calculateAfterUserFormulaValue() throws Exception {
            //计算离退休变动子集的各项薪资
            calculateRetireChange();

            //计算工资变动子集的各项薪资
            calculateSlrChange();

            // Both recalculations have already committed their updates by now, so a failure in
            // this procedure call does not undo them.
            Connection conn = ConnectionPool.get();
            Vector vt2 = new Vector();
            vt2.add(comp_code);
            vt2.add(empid);
            vt2.add(user_id);
            // The placeholders take comp_code, empid and user_id, in the order they were added;
            // the last argument is fixed.
            String tempsql2 = " exec hr_changetableRelate 'hr_slr_change',?,?,?,'-1'";
            SQLFetcher sf2 = new SQLFetcher(conn);
            try {
                sf2.init(tempsql2, vt2);
                conn.commit();
            } catch (Exception e) {
               throw e;
            } finally {
                ConnectionPool.release(conn);
            }
            // Reached only when nothing threw, since all failures propagate to the caller.
            return "成功";
    }

    /**
     * 计算离退休变动子集的各项薪资
     * @return String
     */
    private String calculateRetireChange() throws Exception{
        // kind_id stays 0 when no kind row is configured for the retirement change table.
        int kind_id = 0;
        String rid = "";
        String slry_bdate = "";
        String slry_year = "";
        String allowance_money = "";
        String allowance_type = "";
        String isExistsRetire = "";
        String tempkindid ="";
        tempkindid = getHrSalRetireChangeKindid(comp_code,copy_code);
        if(tempkindid == null || "".equals(tempkindid)){
        }else{
            kind_id = Integer.valueOf(tempkindid);
        }
        // Used only as an existence test: an empty result skips all retirement processing.
        isExistsRetire = isExistsHrSalRetireChange(empid,comp_code,copy_code);
        if("".equals(isExistsRetire) || isExistsRetire.length()<=0){
        }else{
            // Rows come ordered by start date, so rows of the same year are adjacent and the
            // allowance field list is fetched once per year.
            String[][] list = getHrSalRetireChangeRidSlrybdate(empid,comp_code,copy_code);
            String[][] allowanceFieldidlist = null;
            for(int i=0;i<list.length;i++){
                String[] innerlist = list[i];
                rid = innerlist[0];
                slry_bdate = innerlist[1];
                String yearSlryBdate = "";
                if(slry_bdate == null || "".equals(slry_bdate)){
                }else{
                    yearSlryBdate = slry_bdate.substring(0,4);
                }
                // The year starts as "", so a first row without a start date fetches nothing. Its
                // allowance loop is then skipped and only the formula runs.
                if(!yearSlryBdate.equals(slry_year)){
                    slry_year = yearSlryBdate;
                    allowanceFieldidlist = getHrSalRetireChangeAllowanceFieldid(comp_code,copy_code,slry_year);
                }
                if(allowanceFieldidlist != null){
                    for(int j=0;j<allowanceFieldidlist.length;j++){
                        String fieldid = allowanceFieldidlist[j][0];
                        // The defaults mean a field with no allowance change row gets 0. A found
                        // row (300,"01") writes 300, while (300,"02") writes 0.
                        allowance_money = "0";
                        allowance_type = "02";
                        String[][] tempMoneyType = null;
                        tempMoneyType = getHrSalRetireChangeAllowanceMoneyType(empid,comp_code,copy_code,fieldid,slry_bdate);
                        if(tempMoneyType !=null){
                            allowance_money = tempMoneyType[0][0];
                            allowance_type = tempMoneyType[0][1];
                        }
                        if(!("".equals(allowance_type)) && allowance_type.equals("02")){
                            allowance_money = "0";
                        }
                        // Each field is updated and committed on its own before the formulas run.
                        updateHrSalRetireChange(fieldid,allowance_money,rid);
                    }
                }
                // The filter string names this row's rid, and the year comes from the row's start
                // date.
                HRFunCaculate hrFun = new HRFunCaculate(
                                user_id,
                                kind_id,
                                "hr_slr_retire_change",
                                comp_code,
                                copy_code,
                                slry_year,
                               "",
                               "hr_slr_retire_change.rid="+rid,
                                "hr_slr_retire_change");
                     hrFun.formulaCalculate();
            }

        }
        // Always returns null; callers use this method only for its updates.
        return null;
    }

    /**
     * 计算工资变动子集的各项薪资
     * @return String
     */
    private String calculateSlrChange() throws Exception{
        // Follows the flow of calculateRetireChange on hr_slr_change. It adds a duty code check
        // and the duty and level pay lookups.
        int kind_id = 0;
        String rid = "";
        String slry_bdate = "";
        String slry_year = "";
        String allowance_money = "";
        String allowance_type = "";
        String isExistsRetire = "";
        String duty_level = "";
        String temp_duty = "";
        String empstation = "";
        String pid = "";
        String tempkindid ="";
        tempkindid = getHrSalChangeKindid(comp_code,copy_code);
        if(tempkindid == null || "".equals(tempkindid)){
        }else{
            kind_id = Integer.valueOf(tempkindid);
        }
        isExistsRetire = isExistsHrSalChange(empid,comp_code,copy_code);
        if("".equals(isExistsRetire) || isExistsRetire.length()<=0){
        }else{
            // Each row holds rid, dutylevel and slry_bdate, in that order.
            String[][] list = getHrSalChangeRidSlrybdate(empid,comp_code,copy_code);
            String[][] allowanceFieldidlist = null;
            for(int i=0;i<list.length;i++){
                String[] innerlist = list[i];
                rid = innerlist[0];
                duty_level = innerlist[1];
                slry_bdate = innerlist[2];
                String yearSlryBdate = "";
                if(slry_bdate == null || "".equals(slry_bdate)){
                }else{
                    yearSlryBdate = slry_bdate.substring(0,4);
                }
                if(!yearSlryBdate.equals(slry_year)){
                    slry_year = yearSlryBdate;
                    allowanceFieldidlist = getHrSalChangeAllowanceFieldid(comp_code,copy_code,slry_year);
                }
                temp_duty = "";
                empstation = "";
                if(duty_level != null && !"".equals(duty_level)){
                    // A non-empty dutylevel must have at least four characters. "0305" gives
                    // empstation "03" and duty code "05".
                    temp_duty = duty_level.substring(2,4);
                    empstation = duty_level.substring(0,2);
                }
                // Duty codes 98 and 99 skip the allowance and standard pay updates, but the
                // formulas still run for the row.
                if(!("98").equals(temp_duty) && !("99").equals(temp_duty)){
                    if(allowanceFieldidlist != null){
                        for(int j=0;j<allowanceFieldidlist.length;j++){
                            String fieldid = allowanceFieldidlist[j][0];
                            allowance_money = "0";
                            allowance_type = "02";
                            String[][] tempMoneyType = null;
                            tempMoneyType = getHrSalChangeAllowanceMoneyType(empid,comp_code,copy_code,fieldid,slry_bdate);
                            if(tempMoneyType !=null){
                                allowance_money = tempMoneyType[0][0];
                                allowance_type = tempMoneyType[0][1];
                            }
                            if(!("".equals(allowance_type)) && allowance_type.equals("02")){
                                allowance_money = "0";
                            }
                            updateHrSalChange(fieldid,allowance_money,rid);
                        }
                    }
                   //工资变动档案汇总指标“dutyslry 职务工资 ”根据hr_slr_paydutylevel到hr_slr_std1检索出std_money
                    pid = getSlrStdPeriod(1,slry_bdate);
                    // If the period is "" or no standard row matches, the update touches nothing
                    // and dutyslry keeps its old value.
                    updateHrSalChangeDutyLevel(pid,rid);
                  //工资变动档案汇总指标“levelslry 级别工资 ”根据hr_slr_payslrylevel、单位员工的职务（sys_emp.empstation）到hr_slr_std2检索出std_money
                    pid = getSlrStdPeriod(2,slry_bdate);
                    // Level pay also needs a match on the station taken from the first two
                    // characters of dutylevel.
                    updateHrSalChangeSlryLevel(pid,empstation,rid);
                }
                HRFunCaculate hrFun = new HRFunCaculate(
                            user_id,
                            kind_id,
                            "hr_slr_change",
                            comp_code,
                            copy_code,
                            slry_year,
                            "",
                           "hr_slr_change.rid="+rid,
                            "hr_slr_change");
                 hrFun.formulaCalculate();
            }
        }
        return null;
    }

    /**
     * Returns the first kind_id, or "" when there is no row or a lookup error, which is logged.
     */
    private String getHrSalRetireChangeKindid(String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        try {
            sql = "select kind_id from hr_slr_kind_cont where table_id='hr_slr_retire_change' and comp_code=? and copy_code=?";
            String[][] ret = getResults(sql,vt);
            if(ret == null){
                return "";
            }else{
                return ret[0][0];
            }
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    private String isExistsHrSalRetireChange(String empid, String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        try {
            // Retirement rows count as unlocked only when is_lock is exactly 0.
            sql = "select empid from hr_slr_retire_change where empid=? and comp_code=? and copy_code=? and is_lock=0";
            String[][] ret = getResults(sql,vt);
            if(ret == null){
                return "";
            }else{
                return ret[0][0];
            }
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

  private String[][] getHrSalRetireChangeRidSlrybdate(String empid, String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        String[][] ret = null;
        try {
            sql = "select rid,slry_bdate from hr_slr_retire_change where empid=? and comp_code=? and copy_code=? and is_lock=0 order by slry_bdate";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

    private String[][] getHrSalRetireChangeAllowanceFieldid(String comp_code,String copy_code,String slry_year){
        Vector<String> vt = new Vector<String>();
        vt.add(comp_code);
        vt.add(copy_code);
        vt.add(slry_year);
        String sql;
        String[][] ret = null;
        try {
            // Lists the allowance fields, those of set type 'e', in the salary structure of this
            // table's kind for the given year.
            sql = "select b.field_id from hr_slr_kind_cont a,hr_slr_stru b where a.kind_id=b.kind_id and a.table_id='hr_slr_retire_change' and a.comp_code=? and a.copy_code=? and b.acct_year=? and b.set_type='e'";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

    private String[][] getHrSalRetireChangeAllowanceMoneyType(String empid,String comp_code,String copy_code,String allowance,String slry_bdate){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        vt.add(allowance);
        vt.add(slry_bdate);
        String sql;
        String[][] ret = null;
        try {
            // top 1 with a descending date sort picks the latest allowance change on or before the
            // row's start date.
            sql = "select top 1 allowance_money,change_type from hr_slr_allowance_change where empid=? and comp_code=? and copy_code=? and table_id='hr_slr_retire_change' and field_id=? and slry_bdate<=? order by slry_bdate desc";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

    /**
     * The field id is placed in the SQL as the column name. Unlike the lookups, a failure here is
     * logged and rethrown.
     */
    private String[][] updateHrSalRetireChange(String allowance,String allowance_money,String rid) throws Exception{
        Vector<String> vt = new Vector<String>();
        vt.add(allowance_money);
        vt.add(rid);
        String sql;
        String[][] ret = null;
        try {
            sql = "update hr_slr_retire_change set "+allowance+"=? where rid=?";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
           throw e;
        }
        return ret;
    }

    private String getHrSalChangeKindid(String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        try {
            sql = "select kind_id from hr_slr_kind_cont where table_id='hr_slr_change' and comp_code=? and copy_code=?";
            String[][] ret = getResults(sql,vt);
            if(ret == null){
                return "";
            }else{
                return ret[0][0];
            }
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    private String isExistsHrSalChange(String empid, String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        try {
            // A null is_lock counts as unlocked here, and change reasons starting with '4' are
            // left out.
            sql = "select empid from hr_slr_change where empid=? and comp_code=? and copy_code=? and isnull(is_lock,0)=0 and change_reason not like '4%'";
            String[][] ret = getResults(sql,vt);
            if(ret == null){
                return "";
            }else{
                return ret[0][0];
            }
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    private String[][] getHrSalChangeRidSlrybdate(String empid, String comp_code,String copy_code){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        String sql;
        String[][] ret = null;
        try {
            sql = "select rid,dutylevel,slry_bdate from hr_slr_change where empid=? and comp_code=? and copy_code=? and isnull(is_lock,0)=0 and change_reason not like '4%' order by slry_bdate";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

    private String[][] getHrSalChangeAllowanceFieldid(String comp_code,String copy_code,String slry_year){
        Vector<String> vt = new Vector<String>();
        vt.add(comp_code);
        vt.add(copy_code);
        vt.add(slry_year);
        String sql;
        String[][] ret = null;
        try {
            sql = "select b.field_id from hr_slr_kind_cont a,hr_slr_stru b where a.kind_id=b.kind_id  and a.table_id='hr_slr_change' and a.comp_code=? and a.copy_code=? and b.acct_year=? and b.set_type='e'";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

     private String[][] getHrSalChangeAllowanceMoneyType(String empid,String comp_code,String copy_code,String allowance,String slry_bdate){
        Vector<String> vt = new Vector<String>();
        vt.add(empid);
        vt.add(comp_code);
        vt.add(copy_code);
        vt.add(allowance);
        vt.add(slry_bdate);
        String sql;
        String[][] ret = null;
        try {
            sql = "select top 1 allowance_money,change_type from hr_slr_allowance_change where empid=? and comp_code=? and copy_code=? and table_id='hr_slr_change' and field_id=? and slry_bdate<=? order by slry_bdate desc";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
        }
        return ret;
    }

    private String[][] updateHrSalChange(String allowance,String allowance_money,String rid) throws Exception{
        Vector<String> vt = new Vector<String>();
        vt.add(allowance_money);
        vt.add(rid);
        String sql;
        String[][] ret = null;
        try {
            sql = "update hr_slr_change set "+allowance+"=? where rid=?";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
           throw e;
        }
        return ret;
    }

    /**
     * Calls the database function with selector 1 (duty standard) or 2 (level standard) and the
     * start date. It returns the first cell, or "".
     */
    private String getSlrStdPeriod(int count,String slry_bdate){
        String sql;
        Vector<String> vt = new Vector<String>();
        vt.add(slry_bdate);
        try {
            sql = "select dbo.getSlrStdPeriod("+count+",?)";
            String[][] ret = getResults(sql,vt);
            if(ret == null){
                return "";
            }else{
                return ret[0][0];
            }
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    private String[][] updateHrSalChangeDutyLevel(String pid,String rid) throws Exception{
        Vector<String> vt = new Vector<String>();
        vt.add(pid);
        vt.add(rid);
        String sql;
        String[][] ret = null;
        try {
             // Copies std_money from the duty standard row whose pay duty level and period match
             // this row.
             sql = "update hr_slr_change set dutyslry=std_money "
                    + "from hr_slr_change,hr_slr_std1 a "
                    + "where hr_slr_change.dutylevel=a.hr_slr_paydutylevel and a.period=? and hr_slr_change.rid=?";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
           throw e;
        }
        return ret;
    }


    private String[][] updateHrSalChangeSlryLevel(String pid,String empstation,String rid) throws Exception{
        Vector<String> vt = new Vector<String>();
        vt.add(pid);
        vt.add(empstation);
        vt.add(rid);
        String sql;
        String[][] ret = null;
        try {
            // Copies std_money from the level standard row that matches slrylevel, period and
            // station.
            sql ="update hr_slr_change set levelslry=std_money "
                    + "from  hr_slr_change,hr_slr_std2 a "
                    + "where hr_slr_change.slrylevel=a.hr_slr_payslrylevel and a.period=? and a.sys_empempstation=? and hr_slr_change.rid=?";
            ret = getResults(sql,vt);
        } catch (Exception e) {
           log.error(e);
           throw e;
        }
        return ret;
    }

    /**
	 * 根据sql及参数取得结果以二维数组形式返回
	 * @param sql String
	 * @param vt Vector
	 * @return String[][]
	 * @throws Exception
	 */
	private String[][] getResults(String sql, Vector<String> vt)
			throws Exception {
        // Each call takes its own pooled connection and commits after every statement, reads
        // included. Only SQLException is logged before it is rethrown, and the connection is
        // always released.
        Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, vt);
            conn.commit();
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			log.error(ex);
			throw ex;
		}finally{
            ConnectionPool.release(conn);
        }
	}

}
