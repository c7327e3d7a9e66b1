/*
 * Runs stored salary and HR calculation formulas for one user, company, account set, table, salary
 * kind and accounting period by building SQL Server statements as text and executing them through
 * a connection pool. formulaCalculate loads the formula rows, separates each row's embedded table
 * list from its body, and dispatches on the body's leading keyword to a handler. Each handler
 * widens the row's table list and condition with the user's data-range permission, the salary-kind
 * condition and the local condition. It then builds joins with one of the GetCondJoin variants and
 * finishes the WHERE text with GetEndCond. Table metadata such as field existence and table type
 * comes from database functions, queried again on every check. Handlers report failure by
 * returning a message, and formulaCalculate concatenates these messages into its result.
 */
package com.welvitix.hbos.hr;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HRFunCalculate2 {
	
	private static Logger log = Logger.getLogger(HRFunCalculate2.class);
	
	private String user_id;
	/**
	 * Salary kind; bound into the formula query and used to look up an extra condition and table
	 * list in hr_slr_kind_cont.
	 */
	private int kind_id;
	/**
	 * Table the formulas belong to; several handlers take its first six characters as the
	 * permission key, so a shorter id makes substring throw.
	 */
	private String table_id;
	private String comp_code;
	private String copy_code;
	private String acct_year;
	private String acct_month;
	private String acct_period;	//会计期间
	/**
	 * Extra filter that every handler ANDs onto its condition when it is non-empty; the
	 * constructor stores an empty string when it receives "0".
	 */
	private String localCond;
	/**
	 * Tables referenced by localCond; appended to a handler's join list only when localCond is
	 * non-empty.
	 */
	private String localCondList;
	/**
	 * Read by getTotalPeriod to pick the period filter; it is compared against the same labels the
	 * constructor assigns.
	 */
	private String rptType;		//月报，季报，半年报，年报
	
	
	/**
	 * 构造方法，参数依次是：
	 * 当前用户Id
	 * 薪资的种类，
	 * 表id
	 * 公司编号
	 * 帐套代码
	 * 会计年份
	 * 会计月份
	 * 限制条件
	 * 限制条件涉及的表
	 */
	public HRFunCalculate2(String user_id,int kind_id,String table_id,String comp_code,String copy_code,String acct_year,String acct_month,
						   String localCond,String localCondList)
	{
		this.user_id=user_id;
		this.kind_id=kind_id;
		this.table_id=table_id;
		this.comp_code=comp_code;
		this.copy_code=copy_code;
		this.acct_year=acct_year;
		this.acct_month=acct_month;
		// A literal "0" for either local argument is stored as an empty string, and the handlers
		// test for that before appending anything.
		this.localCond=("0".equals(localCond) ? "" : localCond);	//0表示没有输入
		this.localCondList=("0".equals(localCondList) ? "" : localCondList);	//0表示没有输入
		rptType="";	//表中没有acct_year时为空
		
		//取rptType
		if (getTableHasField(this.table_id,"acct_year"))
		{
			// The first period column found, checked in the order acct_month, acct_season,
			// acct_halfyear, chooses the label; a table with acct_year but none of these gets the
			// fourth label. Each check is a database round trip, so construction runs up to four
			// queries.
			if (getTableHasField(this.table_id,"acct_month"))
				rptType="\u6708\u62a5";
			else if (getTableHasField(this.table_id,"acct_season"))
				rptType="\u5b63\u62a5";
			else if (getTableHasField(this.table_id,"acct_halfyear"))
				rptType="\u534a\u5e74\u62a5";
			else
				rptType="\u5e74\u62a5";
		}
	}
	
	/**
	 * 计算某月工资的公式
	 * 
	 * 返回值：
	 * 执行成功，返回"";
	 * 否则，返回提示信息（错误信息）	
	 */
	public String formulaCalculate()
	{	
		// On a query failure getFormula returns null, and the check below then skips every
		// formula, so the method returns an empty string.
		String[][] formulas=getFormula(this.comp_code,this.copy_code,this.table_id,this.kind_id,this.acct_year);
		String str1="";
		String errorStr="";
		int pos1;
		if (formulas!=null && formulas.length>0)
		{
			// Column positions in each formula row: formula text, description, condition, and
			// condition-table list.
			int nFormula=0;
			int nFormulaDesc=1;
			int nCond=2;
			int nCondList=3;
			for (int i=0;i<formulas.length;i++)
			{
				// Rows whose text equals a fixed marker string are skipped entirely.
				if (!"\u9519\u8bef\u516c\u5f0f".equals(formulas[i][nFormula]))
				{
					// The body starts after the closing "</viewhigh>" tag; text without that tag
					// is ignored.
					pos1=formulas[i][nFormula].indexOf("</viewhigh>");
					if (pos1>=0)
					{						
						str1=formulas[i][nFormula].substring(pos1+"</viewhigh>".length());
						// Skipping the first ten characters, the length of "<viewhigh>", leaves
						// the embedded table list. For example, "<viewhigh>a,b</viewhigh>UPDATE
						// ..." gives "a,b" and the body "UPDATE ...".
						String formulaCondList=formulas[i][nFormula].substring(10,pos1);
						String formulaCond=formulas[i][nCond];
						// The row's own condition-table list is appended after the embedded list,
						// so both feed the joins.
						if (!"".equals(formulas[i][nCondList]))
							formulaCondList=formulaCondList+","+formulas[i][nCondList];
						
						// Keywords are matched case-insensitively against the start of the body,
						// and every failing handler appends its own message. A GETTAXBEFORE body
						// already matches the GETTAX test.
						if (str1.toUpperCase().startsWith("UPDATE"))
						{
							errorStr=errorStr+UpdateSql(str1,formulaCondList,formulaCond);
						}
						if (str1.toUpperCase().startsWith("GETFIELD"))
						{
							errorStr=errorStr+GetFieldRun(str1,formulaCondList,formulaCond);
						}
						if (str1.toUpperCase().startsWith("DATEFUNC"))
						{
							errorStr=errorStr+DateFuncRun(str1,formulaCondList,formulaCond);
						}
						if (str1.toUpperCase().startsWith("HJFUNC"))
						{
							errorStr=errorStr+TotalFuncRun(str1,formulaCondList,formulaCond);
						}
						if (str1.toUpperCase().startsWith("GETTAX") || str1.toUpperCase().startsWith("GETTAXBEFORE"))
						{
							errorStr=errorStr+TaxFuncRun(str1,formulaCondList,formulaCond);
						}
						if (str1.toUpperCase().startsWith("GETPERSONNUMBER"))
						{
							// Headcount goes to the department variant only when the formulas
							// belong to sys_dept.
							if ("sys_dept".equals(table_id))
								errorStr=errorStr+GetBmPerSonNumberFuncRun(str1,formulaCondList,formulaCond);
							else
								errorStr=errorStr+GetGwPerSonNumberFuncRun(str1,formulaCondList,formulaCond);
						}
					}
				}
			}
		}
		// An empty result means that no dispatched handler returned a message.
		return errorStr;
			
	}
	
	
	/**
	 * 按岗位统计人数
	 * 
	 */
	private String GetGwPerSonNumberFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
		//todo GetGwPerSonNumberFuncRun 待实现
		return "\u8be5\u529f\u80fd\u5f85\u5b9e\u73b0";
	}


	/**
	 * 按部门统计人数
	 */
	private String GetBmPerSonNumberFuncRun(String formulaSQL, String formulaCondList, String formulaCond) {
		//todo GetBmPerSonNumberFuncRun 待实现
		return "\u8be5\u529f\u80fd\u5f85\u5b9e\u73b0";
	}



	/**
	 * 调用计税程序
	 * 
	 */
	private String TaxFuncRun(String formulaSQL, String formulaCondList,String formulaCond) {
		//todo 计税待实现
		return "\u8be5\u529f\u80fd\u5f85\u5b9e\u73b0";
	}


	/**
	 * hj前面函数的运行
	 * 
	 */
	private String TotalFuncRun(String formulaSQL, String formulaCondList,String formulaCond) {
		
		//formulaSQL=hj=sum,table,field,table,field[,where_desc,]
		String[] TFun=formulaSQL.split(",");
		// Comma parts of the body: index 1 is the aggregate function name, 2 and 3 are the target
		// table and field, and 4 and 5 are the source table and field. A body with fewer than six
		// parts throws ArrayIndexOutOfBoundsException.
		String tableid1=TFun[2];
		String fieldid1=TFun[3];
		String func1=TFun[1];
		String tableid2=TFun[4];
		String fieldid2=TFun[5];
		Vector<String> sqls=new Vector<String>();
		String tcond;
		String tlist;
		String rangeStr;
		String sql1;
		String sql2;
		String sqlwhere="";
		String sqlgrp=""; 
		String sqlfd="";
		String rangeList;
		String rangeCond;
		boolean flag1=true;	//按部门层级汇总
		// With seven parts, the seventh is either a TRUE/FALSE rollup flag (any case) or a period
		// description. With eight parts, the seventh is the description and the eighth the flag,
		// and anything other than TRUE there turns the rollup off.
		if (TFun.length>6)
		{
			if (TFun.length==7)
			{				
				if ("TRUE".equals(TFun[6].toUpperCase()) || "FALSE".equals(TFun[6].toUpperCase()))
					flag1=("TRUE".equals(TFun[6].toUpperCase()));
				else
					sqlwhere=TFun[6]; 
			}
			else if (TFun.length==8)
			{
				sqlwhere=TFun[6];		
				flag1=("TRUE".equals(TFun[7].toUpperCase()));
			}
		}
		
		//例外情况
		if ("hr_slr_pay".equals(tableid1) && "hr_slr_change".equals(tableid2))
		{
			// Copying from hr_slr_change into hr_slr_pay skips zeroing. Every other pair first
			// sets the target field to 0 over the same scope and returns a fixed message if that
			// update fails.
			;
		}else if (!totalBeforeClear(tableid1,fieldid1))	//汇总前计算，清空字段
			return "\u8ba1\u7b97\u51fa\u9519\uff1a\u6c47\u603b\u524d\u539f\u6570\u636e\u6e05\u96f6\u65f6";
		
		//部门权限的表，如果不是部门数据表，过滤出部门的数据
		rangeStr="";
		// Starts from the formula's own list and condition. The permission, salary-kind and local
		// conditions are ANDed on in that order, each wrapping the earlier text in parentheses.
		tlist=formulaCondList;
		tcond=formulaCond;
		// Every GetTableTypeByTableid call is a separate database query. Department tables use the
		// user's department range; tables of type "dty" get no range filter.
		if ("dpt".equals(GetTableTypeByTableid(table_id)))	//如果字段得到数据仍然控制部门范围
		{
			rangeStr=getUserDeptRange(user_id,comp_code,0,0);
			if (!"".equals(rangeStr))
			{
				tlist=tlist+",sys_dept";
				if (!"".equals(tcond))
					tcond="("+tcond+") and ("+rangeStr+")";
				else
					tcond=rangeStr;
			}
		}else if (!"dty".equals(GetTableTypeByTableid(table_id)))	//除岗位类外，其它权限控制
		{
			// Returns the tables the permission condition needs and the condition itself; an empty
			// condition adds nothing.
			String[] temp_ret=GetDataRangePerm(table_id.substring(0,6),user_id,comp_code,copy_code);
			rangeList=temp_ret[0];	//部门、岗位或者人员的表数组
			rangeCond=temp_ret[1];	//部门、岗位或者人员的过滤条件
			if (!"".equals(rangeCond))
			{
				tlist=tlist+","+rangeList;
				if (!"".equals(tcond))
					tcond="("+tcond+") and ("+rangeCond+")";
				else
					tcond=rangeCond;
			}
		}
		//按工资种类追加条件
		if ("hr_slr_pay".equals(table_id))
		{
			String[] rets1;
			String temp_cond,temp_cond_list;
			
			// The salary-kind condition applies only when the formulas belong to hr_slr_pay.
			rets1=getCondAndListBYKid(kind_id);
			temp_cond=rets1[0];
			temp_cond_list=rets1[1];	
			if (!"".equals(temp_cond))
			{
				tlist=tlist+","+temp_cond_list;
				tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+temp_cond+")";
			}
		}
		
		//localCond
		if (!"".equals(localCond))
		{
			tlist=tlist+","+localCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+localCond+")";
		}
				
		//区分部门列表还是人员列表
		//1，汇总的是部门表，人员表
		//2，被汇总的是部门表，人员表
		sqlgrp="";
		sqlfd="";
		// Turns the optional period description into a month-range filter on the source table, or
		// into a current-period filter when no description was given.
		sqlwhere=getTotalPeriod(sqlwhere,tableid2);
		
		//汇总目标表的期间条件
		sql1="";
		// The target's own period columns are constrained only when the two tables differ. The
		// acct_month value is also compared against acct_season or acct_halfyear, so for those
		// report types it holds the season or half-year number.
		if (!tableid1.equals(tableid2))
		{
			if (getTableHasField(tableid1,"acct_year"))
			{
				sql1=tableid1+".acct_year='"+acct_year+"'";	
				
				if (getTableHasField(tableid1,"acct_month"))
				{
					sql1=sql1+" and "+tableid1+".acct_month='"+acct_month+"'";				
				}else if (getTableHasField(tableid1,"acct_season"))
				{
					sql1=sql1+" and "+tableid1+".acct_season='"+acct_month+"'";
				}else if (getTableHasField(tableid1,"acct_halfyear"))
				{
					sql1=sql1+" and "+tableid1+".acct_halfyear='"+acct_month+"'";
				}
			}
		}		
		if ("".equals(sqlwhere))
			sqlwhere=sql1;
		else if (!"".equals(sql1))
			sqlwhere=sqlwhere+" and "+sql1;
		
		
		// Rollup: when the target is a department table and flag1 is set, each department receives
		// the aggregate over itself and every department whose code starts with its code. For
		// example, rows under code 0102 also count toward 01. Results go into the temp table
		// #tmpsum keyed by deptid.
		if ("dpt".equals(GetTableTypeByTableid(tableid1)) && flag1)
		{
			sqlgrp=" group by t.deptid";
			if ("dpt".equals(GetTableTypeByTableid(tableid2)))
				sql1="select "+fieldid2+",sys_dept.dept_code  as sys_dept_dept_code  "
						+"from "+GetCondJoinTotalDept(tlist, tableid2)+" where sys_dept.dept_code is not null ";
			else
			{
				if (getTableHasField(tableid2,"dept_code") && !"sys_emp".equals(tableid2))	
					sql1="select "+fieldid2+",a.dept_code  as sys_dept_dept_code "
						+"from "+GetCondJoinTotal(tlist, tableid2)+" left join sys_dept a on "+tableid2+".dept_code=a.dept_code "
						+" where a.dept_code is not null ";
				else
					sql1="select "+fieldid2+", sys_dept.dept_code  as sys_dept_dept_code "
						+"from "+GetCondJoinTotal(tlist, tableid2)
						+" where sys_dept.dept_code is not null ";
			}
			
			if (!"".equals(sqlwhere)) 
				sql1=sql1+" and "+sqlwhere;
		
			if (!"".equals(tcond))
				sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tableid2)+")";
			
			// The aggregate column takes fieldid2 without its table prefix, so "hr_slr_pay.amount"
			// becomes "amount", which the final UPDATE reads back from #tmpsum. isnull turns a
			// null aggregate into 0.
			sql1="select t.deptid,isnull("+func1+"(s."+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)+"),0) as "+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)+" into #tmpsum "
				+"from ("+sql1+") as s,( select deptid, dept_code  as sys_dept_dept_code from sys_dept";
			if (!"".equals(rangeStr))
				sql1=sql1+" where "+rangeStr;
			// Joins every source row to every department whose code is a prefix of the row's
			// department code.
			sql1=sql1+") as t where s.sys_dept_dept_code like t.sys_dept_dept_code+'%' group by t.deptid";
		}else{
			// Without rollup, results are grouped by deptid when both tables are department
			// tables, by a dept_code when only one is, and by empid otherwise.
			sql1="select isnull("+func1+"("+fieldid2+"),0) as "+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)+",";
			if ("dpt".equals(GetTableTypeByTableid(tableid1)) || "dpt".equals(GetTableTypeByTableid(tableid2)))
			{
				//汇总表与被汇总表都是部门表
				if ("dpt".equals(GetTableTypeByTableid(tableid1)) && "dpt".equals(GetTableTypeByTableid(tableid2))){
					sqlgrp="group by "+tableid2+".deptid";
					sqlfd=tableid2+".deptid";
					sql1=sql1+sqlfd+" into #tmpsum from "+GetCondJoinTotalDept(tlist, tableid2)
						+" where sys_dept.deptid>0 ";
				}else{
					if (getTableHasField(tableid2,"dept_code") && !"sys_emp".equals(tableid2))
					{
						sqlgrp="group by "+tableid2+".dept_code";
						sqlfd=tableid2+".dept_code";
					}
					else
					{
						sqlgrp="group by sys_emp.dept_code";
						sqlfd="sys_emp.dept_code";
					}
					sql1=sql1+sqlfd+" into #tmpsum from "+GetCondJoinTotal(tlist, tableid2)
							+" where sys_dept.deptid>0 ";
				}
			}
			else
			{
				sqlgrp="group by sys_emp.empid";
				sqlfd="sys_emp.empid";
				
				//slry_time_exchange 从 slry_time_sum 取值时按部门对应
				if ("slry_time_exchange".equals(tableid1) && "slry_time_sum".equals(tableid2))
				{
					sqlgrp=sqlgrp+" ,slry_time_sum.dept_code ";
					sqlfd=" sys_emp.empid,slry_time_sum.dept_code ";
				}				
				// For this pair the join also matches the exchange row's c_dept_code to the sum
				// row's dept_code, giving one result per employee and department.
				sql1=sql1+sqlfd+" into #tmpsum from "+GetCondJoinTotal(tlist, tableid2)
					+("slry_time_exchange".equals(tableid1) && "slry_time_sum".equals(tableid2) ? " and slry_time_exchange.c_dept_code=slry_time_sum.dept_code  " : "")
					+" where sys_emp.empid>0 ";
			}		
			if (!"".equals(sqlwhere)) 
				sql1=sql1+" and "+sqlwhere;
		
			if (!"".equals(tcond))
				sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tableid2)+")";
			sql1=sql1+" "+sqlgrp;
		}
		
		//当获取工号数或者人时数时
		if ("GETPERSONNUMBER".equals(func1) || "GETPERSONTIME".equals(func1))
		{
			// Renamed so the UPDATE below reads #tmpsum.personnumber.
			fieldid2="personnumber";			
			if ("GETPERSONNUMBER".equals(func1))
				sql1="select distinct ";
			else
				sql1="select ";
			if ("dpt".equals(GetTableTypeByTableid(tableid1)) && flag1)
			{
				sqlgrp="group by t.deptid";
				//被汇总表含dept_code时按其部门统计
				if (getTableHasField(tableid2,"dept_code") && !"sys_emp".equals(tableid2))
					sql1=sql1+" sys_emp.empid,a.dept_code as sys_dept_dept_code from "+GetCondJoinTotal(tlist, tableid2)
						+" left join sys_dept a on "+tableid2+".dept_code=a.dept_code "
						+" where a.dept_code is not null ";
				else	
					sql1=sql1+" sys_emp.empid,sys_dept.dept_code as sys_dept_dept_code from "
						+GetCondJoinTotal(tlist, tableid2)
						+" where sys_dept.dept_code is not null ";
				
				if (!"".equals(sqlwhere)) 
					sql1=sql1+" and "+sqlwhere;
				
				if (!isEmpty(tcond))
					sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tableid2)+")";
				
				sql1="select t.deptid,count(*) as personnumber into #tmpsum "
					+"from ("+sql1+") as s,( select deptid, dept_code as sys_dept_dept_code from sys_dept";
				if (!isEmpty(rangeStr))
					sql1=sql1+" where "+rangeStr;
				sql1=sql1+") as t where s. sys_dept_dept_code like t. sys_dept_dept_code+'%' group by t.deptid";
			}else if ("dpt".equals(GetTableTypeByTableid(tableid1)))
			{
				if (getTableHasField(tableid2,"dept_code") && !"sys_emp".equals(tableid2))
				{
					sqlgrp=" group by "+tableid2+".dept_code";
					sql1=sql1+tableid2+".dept_code,sys_emp.empid  from "+GetCondJoinTotal(tlist, tableid2)
						+" left join sys_dept a on "+tableid2+".dept_code=a.dept_code "
						+"where a.dept_code is not null ";
				}
				else{
					sqlgrp=" group by sys_emp.dept_code";
					sql1=sql1+" sys_emp.dept_code,sys_emp.empid  from "
						+GetCondJoinTotal(tlist, tableid2)
						+" where sys_dept.dept_code is not null ";
				}
				if (!isEmpty(sqlwhere)) 
					sql1=sql1+" and "+sqlwhere;

				if (!isEmpty(tcond))
					sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tableid2)+")";
				// sqlgrp here names dept_code, so the UPDATE below joins on dept_code, either
				// directly for sys_dept or through sys_dept.
				sql1="select s.dept_code,count(*) as personnumber into #tmpsum from ("+sql1+") as s group by s.dept_code";
			}
			else
			{
				sqlgrp=" group by sys_emp.empid";
				sql1=sql1+" sys_emp.empid  from "+GetCondJoinTotal(tlist, tableid2)
					+" where sys_dept.deptid>0 ";
				
				if (!isEmpty(sqlwhere)) 
					sql1=sql1+" and "+sqlwhere;
			
				if (!isEmpty(tcond))
					sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tableid2)+")";
				
				sql1="select s.empid,count(*) as personnumber into #tmpsum from ("+sql1+") as s group by s.empid";
			}
		}
			
		// The SELECT INTO that creates #tmpsum must precede the UPDATE that reads it and the DROP,
		// so all three are kept in order and sent as one text.
		sqls.add(sql1);
		sql2="update "+tableid1+" set "+fieldid1+"=#tmpsum."+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)+" from ";
		sql2=sql2+tableid1+" inner join #tmpsum on ";
		// The join key is chosen from the grouping text: deptid first, then empid. Otherwise
		// sys_dept targets match on dept_code, and other targets reach #tmpsum.dept_code through
		// sys_dept from their own deptid.
		if (sqlgrp.indexOf("deptid")>=0)
			sql2=sql2+tableid1+".deptid=#tmpsum.deptid ";
		else if (sqlgrp.indexOf("empid")>0)
			sql2=sql2+tableid1+".empid=#tmpsum.empid ";
		else if ("sys_dept".equals(tableid1))
			sql2="update "+tableid1+" set "+fieldid1+"=#tmpsum."+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)
				+" from "+tableid1+" inner join #tmpsum on sys_dept.dept_code=#tmpsum.dept_code";
		else
			sql2="update "+tableid1+" set "+fieldid1+"=#tmpsum."+(fieldid2.indexOf(".")>0 ? fieldid2.substring(fieldid2.indexOf(".")+1) : fieldid2)
				+" from "+tableid1+" inner join sys_dept on sys_dept.deptid="+tableid1+".deptid inner join #tmpsum on sys_dept.dept_code=#tmpsum.dept_code";
		
		// Keeps the per-department results from the time-sum source on the matching exchange row.
		if ("slry_time_exchange".equals(tableid1) && "slry_time_sum".equals(tableid2))
			sql2=sql2+" and slry_time_exchange.c_dept_code=#tmpsum.dept_code ";	
		
		// Restricts the update to the target's current period, company and account set, where the
		// target has those columns.
		if (getTableHasField(tableid1,"acct_year"))
		{
			sql2=sql2+" where "+tableid1+".acct_year='"+acct_year+"'";	
			
			if (getTableHasField(tableid1,"acct_month"))
				sql2=sql2+" and "+tableid1+".acct_month='"+acct_month+"'";				
			else if (getTableHasField(tableid1,"acct_season"))
				sql2=sql2+" and "+tableid1+".acct_season='"+acct_month+"'";				
			else if (getTableHasField(tableid1,"acct_halfyear"))
				sql2=sql2+" and "+tableid1+".acct_halfyear='"+acct_month+"'";				
		}
		if (getTableHasField(tableid1,"comp_code"))
		{
			// Checks whether a WHERE was already added above to decide between "and" and "where".
			if (sql2.indexOf("where")>0)
				sql2=sql2+" and "+tableid1+".comp_code='"+comp_code+"'";		
			else	
				sql2=sql2+" where "+tableid1+".comp_code='"+comp_code+"'";		
		}
		if (getTableHasField(tableid1,"copy_code"))
		{
			if (sql2.indexOf("where")>=0)
				sql2=sql2+" and "+tableid1+".copy_code='"+copy_code+"'";		
			else	
				sql2=sql2+" where "+tableid1+".copy_code='"+copy_code+"'";					
		}
		sqls.add(sql2);
		sqls.add("drop table #tmpsum");
		StringBuilder sb=new StringBuilder();
		for (String sqlstr : sqls)
			sb.append(sqlstr+" \n");
		// The three statements run in a single exeSql call on one connection; the result is empty
		// on success and a fixed message otherwise.
		if (!executeSql(sb.toString()))
			return "\u6c47\u603b\u8ba1\u7b97\u9519\u8bef\uff01";
		else
			return "";
	}


	
	//取tid1和之前的表组成的连接
	private String GetCondJoinTotal(String condlist,String tid1)
	{
		// Removes tid1 from the list so it is not joined twice. A sys_emp source uses the plain
		// employee join; any other source drives the join through GetCondJoinTotalExt.
		String t1=GetListNoOne(condlist,tid1);
		if ("sys_emp".equals(tid1))
		{			
			return GetCondJoin(t1);
		}else{
			return GetCondJoinTotalExt(t1,tid1);
		}
	}

	private String GetCondJoinTotalExt(String condlist,String p2)
	{
		// Without dept_code in p2, the ordinary employee-based join is used with p2 added as a
		// listed table.
		if (!getTableHasField(p2,"dept_code"))
			return GetCondJoin(condlist+","+p2);
		
		String[] rets1=getListAndCodeList(condlist);
		String list=rets1[0];
		String join="";
		// sys_dept is right-joined to p2 on dept_code and comp_code, then sys_emp is right-joined,
		// so every employee row is kept. The two time tables match employees by emp_code and
		// comp_code, other tables by empid.
		if ("slry_time_detail".equals(p2) || "slry_time_sum".equals(p2))
		{
			join="((sys_dept right join  "+p2+" on sys_dept.dept_code="+p2+".dept_code"+" and sys_dept.comp_code= "+p2+".comp_code) "+
					"right join sys_emp on "+p2+".emp_code=sys_emp.emp_code and "+p2+".comp_code=sys_emp.comp_code) ";

		}else{
			join="((sys_dept right join  "+p2+" on sys_dept.dept_code= "+p2+".dept_code"+" and sys_dept.comp_code= "+p2+".comp_code) "+
					"right join sys_emp on "+p2+".empid=sys_emp.empid)";
		}
		String[] tables=list.split(",");
		for (String tableid : tables)
		{	
			// The remaining listed tables are left-joined to the employee or department by type;
			// tables of any other type are skipped. Code-list entries are not joined here.
			if (!"sys_dept".equals(tableid) && !"sys_emp".equals(tableid) && !tableid.equals(p2))
			{
				if ("slry_time_detail".equals(tableid) || "slry_time_sum".equals(tableid))
				{
					join=join+"  left join "+tableid+
							" on sys_emp.comp_code="+tableid+".comp_code"+
							" and sys_emp.emp_code="+tableid+".emp_code";
					continue;
				}
				if ("dpt".equals(GetTableTypeByTableid(tableid)))
					join=join+"  left join "+tableid+ " on sys_dept.deptid="+tableid+".deptid";
				else if ("emp".equals(GetTableTypeByTableid(tableid)))
					join=join+"  left join "+tableid+ " on sys_emp.empid="+tableid+".empid";
			}
		}
		return join;
	}
	
	
	private String GetListNoOne(String tablelist,String tid1)
	{
		// Padding with commas means only whole items match. For example, removing "t2" from
		// "a,t2,t23" gives "a,t23" and leaves "t23" alone; an empty list gives an empty string.
		String t1= ","+tablelist+",";
		
		t1=t1.replaceAll(","+tid1+",", ",");
		return t1.substring(1,t1.length()-1);
	}
	
	
	//取tid1和之前的表组成的连接
	private String GetCondJoinTotalDept(String condlist,String tid1)
	{
		// Removes tid1 from the list. For sys_dept the department-based join is used as is;
		// otherwise that join is right-joined to tid1 on deptid, keeping every tid1 row.
		String t1=GetListNoOne(condlist,tid1);
		if ("sys_dept".equals(tid1))
		{			
			return GetCondJoinDept(t1);
		}else{
			return "("+GetCondJoinDept(t1)+" right join "+tid1+" on sys_dept.deptid="+tid1+".deptid )";
		}
	}
	
	
	private String getTotalPeriod(String where_desc,String s_tid)
	{
		// These "0" defaults remain when the source lacks acct_year or acct_month, or when no
		// latest period can be read.
		String acct_year1="0";
		String acct_month1="0";
		if (getTableHasField(s_tid,"acct_year") && getTableHasField(s_tid,"acct_month"))
		{
			// With a known report type, the current period is used; otherwise the latest year and
			// month in the source for this company and account set is read.
			if (!isEmpty(rptType))
			{
				acct_year1=acct_year;
				acct_month1=acct_month;
			}else{	//当前表没有期间时，从被汇总表中取期间
				String sql1="select distinct top 1 acct_year,acct_month from "+s_tid;
				if (getTableHasField(s_tid,"comp_code"))
					sql1=sql1+" where comp_code='"+comp_code+"'";
				if (getTableHasField(s_tid,"copy_code"))
				{				
					if (sql1.indexOf("where")>0)
						sql1=sql1+" and copy_code='"+copy_code+"'";
					else
						sql1=sql1+" where copy_code='"+copy_code+"'";
				}
				sql1=sql1+" order by acct_year desc,acct_month desc";
				String[][] res;
				try {
					res = getResults(sql1,null);
				} catch (Exception e) {
					log.error(e);
					res=null;
				}
				// Any row count other than one keeps both values at "0".
				if (res!=null && res.length==1)
				{
					acct_year1=res[0][0];
					acct_month1=res[0][1];
				}else{
					acct_year1="0";
					acct_month1="0";
				}
			}	
		}
		
		if (isEmpty(where_desc))
		{
			// Without a description: the label for tables with only acct_year filters on year; the
			// month label or an empty type filters on year and month; the other two labels get
			// their months from GetPeriodMonth.
			if (getTableHasField(s_tid,"acct_year") && getTableHasField(s_tid,"acct_month"))
			{
				if ("\u5e74\u62a5".equals(rptType))
					return s_tid+".acct_year='"+acct_year1+"'";
				else if ("\u6708\u62a5".equals(rptType) || isEmpty(rptType))
					return "("+s_tid+".acct_year='"+acct_year1+"' and "+s_tid+".acct_month='"+acct_month1+"')";
				else
					return s_tid+".acct_year='"+acct_year1+"' and " +GetPeriodMonth(s_tid,rptType,acct_month);
			}				
			else
				return "";
		}else{
			// The description is read at fixed character offsets. The text after "where" is
			// trimmed, two characters give the start direction, and digits up to a fixed delimiter
			// give the start count; then two characters give the end direction and digits up to
			// the next delimiter the end count. Text in any other layout throws
			// StringIndexOutOfBoundsException or NumberFormatException.
			String str1=where_desc;
			int pos1=str1.indexOf("where");
			str1=str1.substring(pos1+6).trim();
			String tmpbs=str1.substring(10,12);
			str1=str1.substring(12);
			pos1=str1.indexOf("\u6708");
			int tmpbn=Integer.parseInt(str1.substring(0,pos1));
			
			str1=str1.substring(pos1+1);
			String tmpes=str1.substring(15,17);
			str1=str1.substring(17);
			pos1=str1.indexOf("\u6708");
			int tmpen=Integer.parseInt(str1.substring(0,pos1));
			
			// Both period values must be numeric text; the "0" fallback becomes year 0, month 0.
			int cy=Integer.parseInt(acct_year1);
			int cm=Integer.parseInt(acct_month1);
			int sy,sm,ey,em;
			// Start and end are the period shifted by the parsed counts in their parsed
			// directions.
			int[] sret=GetYearMonth(cy,cm,tmpbs,tmpbn);
			sy=sret[0];
			sm=sret[1];
			
			int[] eret=GetYearMonth(cy,cm,tmpes,tmpen);
			ey=eret[0];
			em=eret[1];
			
			//构造acct_year和acct_month的范围
			str1="("+s_tid+".acct_year='"+sy+"' and "+s_tid+".acct_month='"+inttoaddzerostr(sm,2)+"')";
			// Appends one year and month pair for each month after the start up to the end, with
			// months zero-padded. Start (Y,11) and end (Y+1,1) give 11 and 12 of Y and 01 of Y+1.
			// An end before the start yields only the start month.
			while (sy < ey || (sy == ey && sm < em))
			{
				sm++;
				if (sm==13)
				{
					sy++;
					sm=1;
				}
				str1=str1+" or ("+s_tid+".acct_year='"+sy+"' and "+s_tid+".acct_month='"+inttoaddzerostr(sm,2)+"')";				
			}	
			return "("+str1+")";
		}
	}

	//根据季报、半年报，取月份的where子句
	private String GetPeriodMonth(String s_tid,String rType,String mm){
		// Defaults to acct_month='0'. For the season label, mm "1" to "4" selects that quarter's
		// three months; for the half-year label, "1" or "2" selects six months. mm is compared as
		// unpadded text, so "01" keeps the default.
		String str1=s_tid+".acct_month='0'";
		if ("\u5b63\u62a5".equals(rType)){
			if ("1".equals(mm))
				str1="("+s_tid+".acct_month='01' or "+s_tid+".acct_month='02' or "+s_tid+".acct_month='03')";
			else if ("2".equals(mm))
				str1="("+s_tid+".acct_month='04' or "+s_tid+".acct_month='05' or "+s_tid+".acct_month='06')";
			else if ("3".equals(mm))
				str1="("+s_tid+".acct_month='07' or "+s_tid+".acct_month='08' or "+s_tid+".acct_month='09')";
			else if ("4".equals(mm))
				str1="("+s_tid+".acct_month='10' or "+s_tid+".acct_month='11' or "+s_tid+".acct_month='12')";
		}
		if ("\u534a\u5e74\u62a5".equals(rType)){
			if ("1".equals(mm))
				str1="("+s_tid+".acct_month='01' or "+s_tid+".acct_month='02' or "+s_tid+".acct_month='03' or "+
						s_tid+".acct_month='04' or "+s_tid+".acct_month='05' or "+s_tid+".acct_month='06')";
			else if ("2".equals(mm))
				str1="("+s_tid+".acct_month='07' or "+s_tid+".acct_month='08' or "+s_tid+".acct_month='09' or "+
						s_tid+".acct_month='10' or "+s_tid+".acct_month='11' or "+s_tid+".acct_month='12')";
				
		}
		return str1;
	}
	
	private String inttoaddzerostr(int numValue, int len)
	{
		// Left-pads with zeros to len characters, so (3,2) gives "03" and (12,2) gives "12";
		// longer values come back unchanged.
		String str=numValue+"";
		int toAppend = len - str.length();
		if (toAppend > 0) {
			StringBuffer sb = new StringBuffer(toAppend);
			for (int j = 0; j < toAppend; j++) {
				sb.append("0");
			}
			return sb.append(str).toString();
		} else {
			return str;
		}
	}
	private int[] GetYearMonth(int yy,int mm,String bs,int bn)
	{
		// Moves bn months from (yy,mm), wrapping across year ends. It steps backward when bs
		// equals a fixed label and forward otherwise, so (Y,2) moved back 3 gives (Y-1,11). bn of
		// 0 or less returns the input.
		int ry=yy;
		int rm=mm;
		
		for (int ii=0;ii<bn;ii++)
		if ("\u4e4b\u524d".equals(bs))
		{
			rm--;
			if (rm==0)
			{
				ry--;
				rm=12;
			}
		}else{
			rm++;
			if (rm==13)
			{
				ry++;
				rm=1;
			}
		}
		return new int[]{ry,rm};
	}
	
	private boolean totalBeforeClear(String tid1,String fid1)
	{
		String tlist,tcond,rangeStr;
		
		//合计表权限控制
		tlist=tid1;
		tcond="";
		rangeStr="";
		if ("dpt".equals(GetTableTypeByTableid(table_id)))	//如果字段得到数据仍然控制部门范围
		{
			rangeStr=getUserDeptRange(user_id,comp_code,0,0);
			if (!isEmpty(rangeStr))
			{
				tlist=tlist+",sys_dept";
				if (!isEmpty(tcond))
					tcond="("+tcond+") and ("+rangeStr+")";
				else
					tcond=rangeStr;
			}
		}else if (!"dty".equals(GetTableTypeByTableid(table_id)))	//除岗位类外，其它权限控制
		{
			String[] rets=GetDataRangePerm(table_id.substring(0,6),user_id,comp_code,copy_code);
			String rangeList=rets[0];	//部门、岗位或者人员的表数组
			String rangeCond=rets[1];	//部门、岗位或者人员的过滤条件
			if (!isEmpty(rangeCond))
			{
				tlist=tlist+","+rangeList;
				if (!isEmpty(tcond))
					tcond="("+tcond+") and ("+rangeCond+")";
				else
					tcond=rangeCond;
			}
		}
		
		//按工资种类追加条件
		if ("hr_slr_pay".equals(table_id))
		{
			String[] rets1;
			String temp_cond,temp_cond_list;
			
			rets1=getCondAndListBYKid(kind_id);
			temp_cond=rets1[0];
			temp_cond_list=rets1[1];	
			if (!isEmpty(temp_cond))
			{
				tlist=tlist+","+temp_cond_list;
				tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+temp_cond+")";
			}
		}
		
		if (!isEmpty(localCond))
		{
			tlist=tlist+","+localCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+localCond+")";
		}
		
		// Uses T-SQL UPDATE ... FROM; the join is department-based when the formulas' table is a
		// department table.
		String sql1="update "+tid1+" set "+fid1+"=0 from ";		
		if ("dpt".equals(GetTableTypeByTableid(table_id)))
		{
			sql1=sql1+GetCondJoinTotalDept(tlist, tid1);
		}else
			sql1=sql1+GetCondJoinTotal(tlist, tid1);
		
		if (getTableHasField(tid1,"acct_year"))
		{
			sql1=sql1+" where "+tid1+".acct_year='"+acct_year+"'";	
			
			if (getTableHasField(tid1,"acct_month"))
				sql1=sql1+" and "+tid1+".acct_month='"+acct_month+"'";				
			else if (getTableHasField(tid1,"acct_season"))
				sql1=sql1+" and "+tid1+".acct_season='"+acct_month+"'";				
			else if (getTableHasField(tid1,"acct_halfyear"))
				sql1=sql1+" and "+tid1+".acct_halfyear='"+acct_month+"'";				
		}
		if (!isEmpty(tcond))
		{
			// A WHERE exists only when tid1 has acct_year, which decides between "and" and
			// "where".
			if (sql1.indexOf("where")>0)
				sql1=sql1+" and ("+GetEndCond(tcond,tlist+","+tid1)+")";			
			else
				sql1=sql1+" where "+GetEndCond(tcond,tlist+","+tid1);				
		}
		return executeSql(sql1);	
	}
	
	
	private String DateFuncRun(String formulaSQL, String formulaCondList,String formulaCond) {
		// Parts are target table, target field, start expression and end expression.
		// PERIODBEGINDATE() or PERIODENDDATE() in either expression, in any case, becomes a
		// database function call for this company, account set and period.
		String[] ret=getDateFunc(formulaSQL);
		if ("PERIODBEGINDATE()".equals(ret[2].toUpperCase()))
			ret[2]="dbo.getPeriodBeginDate('"+comp_code+"','"+copy_code+"','"+
						acct_year+"','"+acct_month+"')";
		else if ("PERIODENDDATE()".equals(ret[2].toUpperCase()))
			ret[2]="dbo.getPeriodEndDate('"+comp_code+"','"+copy_code+"','"+
						acct_year+"','"+acct_month+"')";
		
		if ("PERIODBEGINDATE()".equals(ret[3].toUpperCase()))
			ret[3]="dbo.getPeriodBeginDate('"+comp_code+"','"+copy_code+"','"+
						acct_year+"','"+acct_month+"')";
		else if ("PERIODENDDATE()".equals(ret[3].toUpperCase()))
			ret[3]="dbo.getPeriodEndDate('"+comp_code+"','"+copy_code+"','"+
						acct_year+"','"+acct_month+"')";
				
		String para1=" "+ret[2]+" ";
		String para2=" "+ret[3]+" ";
		String str1="update "+ret[0]+" set "+ret[1]+"=datediff(yy,"+ret[2]+","+ret[3]+")";
		String tcond,tlist;
		String[] condAndList;

		tcond=formulaCond;
		tlist=formulaCondList;
		//区分部门列表还是人员列表
		if ("dpt".equals(GetTableTypeByTableid(ret[0])))	//如果字段得到数据仍然控制部门范围
		{
			String rangeStr=getUserDeptRange(user_id,comp_code,0,0);
			if (!"".equals(rangeStr))
			{
				tlist=tlist+",sys_dept";
				if (!"".equals(tcond))
					tcond="("+tcond+") and ("+rangeStr+")";
				else
					tcond=rangeStr;
			}
		}else if (!"dty".equals(GetTableTypeByTableid(ret[0])))	//除岗位类外，其它权限控制
		{
			String[] temp_ret=GetDataRangePerm(ret[0].substring(0,6),user_id,comp_code,copy_code);
			String rangeList=temp_ret[0];	//部门、岗位或者人员的表数组
			String rangeCond=temp_ret[1];	//部门、岗位或者人员的过滤条件
			if (!"".equals(rangeCond))
			{
				tlist=tlist+","+rangeList;
				if (!"".equals(tcond))
					tcond="("+tcond+") and ("+rangeCond+")";
				else
					tcond=rangeCond;
			}
		}
		//按工资种类追加条件
		if ("hr_slr_pay".equals(table_id))
		{
			condAndList=getCondAndListBYKid(kind_id);
			if (!"".equals(condAndList[0]))
			{
				tlist=tlist+","+condAndList[1];
				tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+condAndList[0]+")";
			}
		}
		
		if (!"".equals(localCond))
		{
			tlist=tlist+","+localCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+localCond+")";
		}
			
		String str2="";
		// hr_slr_pay uses the salary join filtered to the current year and month. Other tables use
		// a department or employee join over table_id plus the list, with period filters only
		// where those columns exist.
		if ("hr_slr_pay".equals(table_id))
		{
			str2=GetCondJoinSlry(tlist)+" where  hr_slr_pay.acct_year='"+acct_year+"' and hr_slr_pay.acct_month='"+acct_month+"'";
		}else
		{
			if ("dpt".equals(GetTableTypeByTableid(table_id)))
				str2=GetCondJoinDept(table_id+","+tlist)+" where "+table_id+".deptid>0 ";
			else
				str2=GetCondJoin(table_id+","+tlist)+" where "+table_id+".empid>0 ";
			
			if (getTableHasField(table_id,"acct_year"))
				str2=str2+" and "+table_id+".acct_year='"+acct_year+"'";	
			if (getTableHasField(table_id,"acct_month"))
				str2=str2+" and "+table_id+".acct_month='"+acct_month+"'";	
		}
		if (!"".equals(tcond))
			str2=str2+" and "+GetEndCond(tcond,table_id+","+tlist);
		
		Vector<String> sqls=new Vector<String>();
		//按整年计算，未满整年时减1，不足一年为0
		{
			// datediff(yy) counts year boundaries crossed, so when the start shifted by that many
			// years lands after the end, the second statement stores one less. Differences of 0 or
			// less store 0. Example: start in March of Y and end in January of Y+2 give 2, but
			// March of Y+2 is after the end, so 1 is stored.
			sqls.add(str1+" from "+str2+" and datediff(yy,"+para1+","+para2+")>0 and dateadd(yy,datediff(yy,"+para1+","+para2+"),"+para1+")<="+para2);
			sqls.add(str1+"-1 from "+str2+" and datediff(yy,"+para1+","+para2+")>0 and dateadd(yy,datediff(yy,"+para1+","+para2+"),"+para1+")>"+para2);
			sqls.add("update "+ret[0]+" set "+ret[1]+"=0 from "+str2+" and datediff(yy,"+para1+","+para2+")<=0");
		}		
		
		// All three statements go to the database as one batch on a single connection with one
		// commit.
		if (exeSqlBatch(sqls))
			return "";
		else
			return "\u8ba1\u7b97\u51fa\u9519";
	}



	private String[] getDateFunc(String formulaSQL) {
		String[] fun=formulaSQL.split(",");
		String[] ret=new String[4];
		// Only a six-part body is accepted, with parts 2 to 5 copied; any other count yields four
		// empty strings.
		if (fun.length==6)
			System.arraycopy(fun, 2, ret, 0, 4);
		else
			for (int i=0;i<ret.length;i++)
				ret[i]="";
		
		return ret;
	}


	private String GetFieldRun(String formulaSQL, String formulaCondList,String formulaCond) {	
		// Results are always written to hr_slr_pay rows for the current period, account set and
		// company. Permission uses the fixed key "hr_slr", and the salary-kind condition always
		// applies.
		String datesql="hr_slr_pay.acct_year='"+acct_year+"' and hr_slr_pay.acct_month='"+acct_month+"'"+
			" and hr_slr_pay.copy_code='"+copy_code+"' and hr_slr_pay.comp_code='"+comp_code+"'";
		String str1;
		String tlist=formulaCondList;
		String tcond=formulaCond;
		
		String[] ret=GetDataRangePerm("hr_slr",user_id,comp_code,copy_code);
		String rangeList=ret[0];	//部门、岗位或者人员的表数组
		String rangeCond=ret[1];	//部门、岗位或者人员的过滤条件
		if (!"".equals(rangeCond))
		{
			tlist=tlist+","+rangeList;
			if (!"".equals(tcond))
				tcond="("+tcond+") and ("+rangeCond+")";
			else
				tcond=rangeCond;
		}
		//按工资种类追加条件
		String[] condAndList=getCondAndListBYKid(kind_id);
		String tempCond=condAndList[0];
		String tempCondList=condAndList[1];
		if (!"".equals(tempCond))
		{
			tlist=tlist+","+tempCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+tempCond+")";
		}
		
		if (!"".equals(localCond))
		{
			tlist=tlist+","+localCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+localCond+")";
		}
		
		// Parts used below: 1 is the hr_slr_pay column, 2 the source table, 3 the source column, 4
		// the 1-based row position, 5 is "1" to count from the start, and 6 is the value type
		// label.
		String[] fields=getField(formulaSQL);
		
		//排序
		String orderSql=GetTableDefaultOrder(fields[2]);	
				
		if (!"sys_emp".equals(fields[2]))
		{
			// Other source tables are handled per employee: each distinct matching employee's
			// source rows are read in order, one value is picked, and that employee's pay row is
			// updated.
			str1="select distinct sys_emp.empid from "+GetCondJoin(tlist)+" where "+
					GetEndCond((isEmpty(tcond) ? "" : "("+tcond+") and ")+datesql,tlist+",hr_slr_pay");
			
			String[][] empids=executeSqlRes(str1);
			
			for (int i=0;empids!=null && i<empids.length;i++)
			{
				
				str1="select "+fields[2]+"."+fields[3];
				str1=str1+" from "+fields[2]+" where "+fields[2]+".empid="+empids[i][0];
				if (!"".equals(orderSql))
				{
					str1=str1+" order by "+orderSql;
				}

				String[][] fieldValues=executeSqlRes(str1);
				if (fieldValues!=null && fieldValues.length>0)
				{
					// Positions outside 1 to the row count leave the employee unchanged. With 5
					// rows and position 2, ascending picks index 1 and otherwise index 3, the
					// second from the end.
					if (Integer.parseInt(fields[4])>0 && Integer.parseInt(fields[4])<=fieldValues.length)
					{
						String fieldValue="";
						if ("1".equals(fields[5]))	//升序（正序）
							fieldValue=fieldValues[Integer.parseInt(fields[4])-1][0];
						else
							fieldValue=fieldValues[fieldValues.length-Integer.parseInt(fields[4])][0];
							
						str1="update hr_slr_pay set "+fields[1];
						// 取字段数据,请注意字段类型是否为数值型
						if ("\u6570\u503c\u578b".equals(fields[6]))
						{
							if (fieldValue == null || "".equals(fieldValue))
								str1 = str1 + "=0";
							else
								str1 = str1 + "=" + fieldValue;							
						} else {
							if (fieldValue == null || "".equals(fieldValue))
								str1 = str1 + "=NULL";
							else
								str1 = str1 + "='" + fieldValue.replace("'", "''") + "'";
						}						
						str1=str1+" where empid="+empids[i][0]
								+" and "+datesql;
						// Returns on the first failed update; each earlier employee's update was
						// already committed by its own executeSql.
						if (!executeSql(str1))
							return "\u8ba1\u7b97\u51fa\u9519";
					}
				}
			}
		}else{
		
			// A sys_emp source needs no per-row pick, so one set-based update copies the column
			// from the joined employee row.
			str1="update hr_slr_pay set "+fields[1]+"=sys_emp."+fields[3];
			str1=str1+" from "+GetCondJoin(tlist+",hr_slr_pay")+" where "+
					GetEndCond((isEmpty(tcond) ? "" : "("+tcond+") and ")+datesql,tlist+",hr_slr_pay");
			if (!executeSql(str1))
				return "\u8ba1\u7b97\u51fa\u9519";
		}
		return "";
	}
	
	//用于一对多的查询sql
	private String[][] executeSqlRes(String sql) {
    	// A failure gives an empty array, so the caller's employee loop runs zero times.
    	try {
			return getResults(sql,null);
		} catch (Exception e) {
			log.error(e);
			return new String[0][];
		}
		
	}

	
	//getfield=部门主任,XX,dpt,FIELDNAME,1,0,数值型
	private String GetTableDefaultOrder(String table_id) {
		Vector<String> vt=new Vector<String>();
		vt.add(table_id);
		// Any failure, including one raised while reading the first row, yields an empty order.
		try {
			String[][] ret = getResults("select orderby from sys_hr_table_content where table_id=?", vt);
			return ret[0][0];
		} catch (Exception e) {
			log.error(e);
			return "";
		}

	}


	private String[] getField(String formulaSQL) {
		//getfield=部门主任,table1,sys_dept,主任,~,0
		String[] fields=formulaSQL.split(",");
		// Drops everything up to and including the uppercase keyword from part 0 and trims the
		// rest; a lowercase keyword leaves part 0 as it is.
		if (fields[0].indexOf("GETFIELD")>=0)
		{
			fields[0]=fields[0].substring((fields[0].indexOf("GETFIELD")+8)).trim();
		}
		return fields;		
	}


	//UpdateSql 返回值为""，表示正常，以外都是返回的错误信息
	private String UpdateSql(String formulaSQL, String formulaCondList,String formulaCond) {

		String str1=formulaSQL;
		String str2;
		int pos1;
		
		//修改公式中的PERIODBEGINDATE()，PERIODENDDATE()
		while (true)
		{
			// Replaces every PERIODBEGINDATE() and PERIODENDDATE() with database function calls
			// for the current company, account set and period, rescanning after each replacement
			// until neither remains.
			pos1=str1.indexOf("PERIODBEGINDATE()");
			if (pos1>0)
			{
				str2=str1.substring(0,pos1);
				str1=str1.substring(pos1+"PERIODBEGINDATE()".length());
				str2=str2+"dbo.getPeriodBeginDate('"+comp_code+"','"+copy_code+"','"+
								acct_year+"','"+acct_month+"')";
				str1=str2+str1;
				continue;
			}
			pos1=str1.indexOf("PERIODENDDATE()");
			if (pos1>0)
			{
				str2=str1.substring(0,pos1);
				str1=str1.substring(pos1+"PERIODENDDATE()".length());
				str2=str2+"dbo.getPeriodEndDate('"+comp_code+"','"+copy_code+"','"+
								acct_year+"','"+acct_month+"')";
				str1=str2+str1;
				continue;
			}
			break;
		}		
		
		String tlist=formulaCondList;
		String tcond=formulaCond;
		//权限控制
		{
			// Permission is always applied here, without the department or position branches the
			// other handlers use.
			String[] ret=GetDataRangePerm(table_id.substring(0,6),user_id,comp_code,copy_code);
			String rangeList=ret[0];	//部门、岗位或者人员的表数组
			String rangeCond=ret[1];	//部门、岗位或者人员的过滤条件
			if (!"".equals(rangeCond))
			{
				tlist=tlist+","+rangeList;
				if (!"".equals(tcond))
					tcond="("+tcond+") and ("+rangeCond+")";
				else
					tcond=rangeCond;
			}
		}
		
		if (!"".equals(localCond))
		{
			tlist=tlist+","+localCondList;
			tcond=(isEmpty(tcond) ? "" : "("+tcond+") and ")+"("+localCond+")";
		}
		String sql1="";
		sql1=str1;
		// FROM and WHERE are appended only when some condition exists; otherwise the body runs
		// exactly as written.
		if (tcond!=null && !"".equals(tcond))
			sql1=sql1+" from "+GetCondJoin(table_id+","+tlist)+" where "+GetEndCond(tcond,table_id+","+tlist);
		if (executeSql(sql1))
			return "";
		else
			return "\u516c\u5f0f\u8ba1\u7b97\u9519\u8bef\uff01";
		
	}

	
	
	
	private boolean executeSql(String sql)
	{
		return exeSql(sql,null);
	}


	

	private boolean getTableHasField(String table_id, String field) {
		Vector<String> vt=new Vector<String>();
		vt.add(table_id);
		vt.add(field);
		try {
			// Only the text "1" means present, and any error reads as absent.
			String[][] ret = getResults("select dbo.getTableHasField(?,?)", vt);
			if ("1".equals(ret[0][0]))
				return true;
			else
				return false;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
		
	}

	/**
	 * 获取连接sql
	 * @param condList
	 * @return
	 */
	private String GetCondJoin(String condList)
	{
		String[] rets1=getListAndCodeList(condList);
		String list=rets1[0];
		String codeList=rets1[1];
	
		// Every join starts from sys_emp left-joined to sys_dept on company and department code.
		// Listed tables are left-joined by deptid or empid according to their type, and other
		// types are skipped.
		String join=" sys_emp left join sys_dept on sys_emp.comp_code=sys_dept.comp_code and sys_emp.dept_code=sys_dept.dept_code ";
		String[] tables=list.split(",");
		for (String table : tables)
		{
			if (!"sys_dept".equals(table) && !"sys_emp".equals(table))		//sys_emp 不加left，其它都加left
			{
				if ("dpt".equals(GetTableTypeByTableid(table)))
					join=join+"  left join "+table+ " on sys_dept.deptid="+table+".deptid ";	
				if ("emp".equals(GetTableTypeByTableid(table)))			
					join=join+"  left join "+table+ " on sys_emp.empid="+table+".empid ";
			}
		}
		
		// Each code-list entry adds one left join: the entry without its last character is the ON
		// text, and the table is the name before the dot that follows the last "=".
		String[] lists=codeList.split(",");
		for (String clist : lists)
		{
			if (!"".equals(clist))
			{
				String on=clist.substring(0,clist.length()-1);	//去掉最后一个字符
				String listTable=clist.substring(clist.lastIndexOf("=")+1);
				listTable=listTable.substring(0,listTable.indexOf("."));
				join=join+" left join "+listTable+" on "+on+" ";
			}	
		}
		return join;		
	}
	
	//以 sys_dept 为主表的连接
	private String GetCondJoinDept(String condList)
	{
		String[] rets1=getListAndCodeList(condList);
		String list=rets1[0];
		String codeList=rets1[1];
	
		// sys_dept is the base here, and only listed department tables are joined. A code-list
		// entry, used whole as the ON text, is added only when the text before its first dot
		// already appears in the join.
		String join="sys_dept";
		String[] tables=list.split(",");
		for (String table : tables)
		{
			if (!"sys_dept".equals(table))		
			{
				if ("dpt".equals(GetTableTypeByTableid(table)))
					join=join+"  left join "+table+ " on sys_dept.deptid="+table+".deptid ";							
			}
		}
		
		String[] lists=codeList.split(",");
		for (String clist : lists)
		{
			String on=clist;
			if (!"".equals(on.trim()))
			{
				String listTable=clist.substring(clist.lastIndexOf("=")+1);
				listTable=listTable.substring(0,listTable.indexOf("."));
				String table1=clist.substring(0,clist.indexOf("."));
				if (join.indexOf(table1)>=0)
					join=join+" left join "+listTable+" on "+on+" ";
			}
		}
		return join;		
	}
	
		
	
	//在公式条件里的日期转为指定日期
	private String GetEndCond(String cond,String condlist)
	{
		// Two fixed words are turned into " and " and " or ". A database function then rewrites
		// date expressions, and the text is kept unchanged on failure or when the row count is not
		// one.
		cond=cond.replaceAll("\u5e76\u4e14", " and ").replaceAll("\u6216\u8005", " or ");
		try {
			Vector<String> vt=new Vector<String>();
			vt.add(cond);
			vt.add(comp_code);
			vt.add(copy_code);
			String[][] repCond = getResults("select dbo.GetCondReplaceDate(?,?,?)", vt);
			if (repCond!=null && repCond.length==1)
				cond=repCond[0][0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//条件中的字段补全
		String[] rets1=getListAndCodeList(condlist);
		String list=rets1[0];
		
		// For each listed table other than sys_dept and sys_emp, comp_code and copy_code
		// equalities are ANDed on where the table has those columns; that costs two queries per
		// table.
		String[] tables=list.split(",");
		for (String table : tables)
		{
			if (!"sys_dept".equals(table) && !"sys_emp".equals(table))
			{
				if (getTableHasField(table,"comp_code"))
					cond="("+cond+") and "+table+".comp_code='"+comp_code+"'";
				if (getTableHasField(table,"copy_code"))	
					cond="("+cond+") and "+table+".copy_code='"+copy_code+"'";
			}
		}
		return cond;
	}
	
	private String GetCondJoinSlry(String tlist) {
		String[] rets1=getListAndCodeList(tlist);
		String list=rets1[0];
		String codeList=rets1[1];
		
		// The inner joins drop pay rows that have no matching employee or department.
		String join=" ( hr_slr_pay inner join sys_emp on hr_slr_pay.empid= sys_emp.empid"+
			" inner join sys_dept on hr_slr_pay.dept_code=sys_dept.dept_code and hr_slr_pay.comp_code=sys_dept.comp_code ) ";
		String[] tables=list.split(",");
		for (String table : tables)
		{
			if (!"sys_dept".equals(table) && !"sys_emp".equals(table) && !"hr_slr_pay".equals(table) && !"".equals(table))
			{
				// Each extra table is left-joined by type. ON terms are then added for dept_code
				// (non-department tables), acct_year and acct_month; the indexOf test either opens
				// the join or extends its ON with "and".
				String tableType=GetTableTypeByTableid(table);
				if ("dpt".equals(tableType))
					join=join+" left join "+table+ " on sys_dept.deptid="+table+".deptid ";				
				else if ("emp".equals(tableType))	
					join=join+"  left join "+table+ " on sys_emp.empid="+table+".empid ";
				
				//按dept_code字段连接
				if (!"dpt".equals(tableType) && getTableHasField(table,"dept_code"))
					join=join+(join.indexOf(" left join "+table+" ")>=0 ? " and " : " left join "+table+" on ")+"sys_dept.dept_code="+table+".dept_code ";
				
				//按acct_year、acct_month字段连接
				if (getTableHasField(table,"acct_year"))
					join=join+(join.indexOf(" left join "+table+" ")>=0 ? " and " : " left join "+table+" on ")+"hr_slr_pay.acct_year="+table+".acct_year ";
				if (getTableHasField(table,"acct_month"))
					join=join+(join.indexOf(" left join "+table+" ")>=0 ? " and " : " left join "+table+" on ")+"hr_slr_pay.acct_month="+table+".acct_month ";
			}
		}
		
		String[] lists=codeList.split(",");
		for (String clist : lists)
		{
			if (!"".equals(clist))
			{
				String on=clist.substring(0,clist.length()-1);	//去掉最后一个字符
				String listTable=clist.substring(clist.lastIndexOf("=")+1);
				listTable=listTable.substring(0,listTable.indexOf("."));
				join=join+" left join "+listTable+" on "+on+" ";
			}	
		}
		return join;		
	}

	private String[] getListAndCodeList(String condList)
	{
		//condition=<hr_slr_pay<tax_calculate.tax_table1==sys_emp.sex<00
		String fields[]=condList.split(",");
		
		//formula_code=<hr_slr_pay<tax_calculate.tax_table1==sys_emp.sex<00,acct_year&&acct_month==00||12,kind_id==1
		//fields={<hr_slr_pay<tax_calculate.tax_table1==sys_emp.sex<00,acct_year&&acct_month==00||12}

		String field;
		String list="";
		String codeList="";
		// Items containing "<" go to codeList without duplicates; when a second "<" follows the
		// first character, only the text from it up to, not including, the last character is kept.
		// Other items go to list without duplicates.
		for (int i=0;i<fields.length;i++)
		{
			field=fields[i];
			if (field.indexOf("<")>=0)
			{
				if (field.substring(1).indexOf("<")>0)
				{
					if (codeList.indexOf(field.substring(field.substring(1).indexOf("<")+1, field.length()-1)+",")<0)
						codeList=codeList+field.substring(field.substring(1).indexOf("<")+1, field.length()-1)+",";
				}else if (codeList.indexOf(field+",")<0)
				{
					codeList=codeList+field+",";
				}
			}else{
				if (("," + list).indexOf("," + field + ",") < 0)
					list = list + field+",";
			}
		}
		
		// sys_emp and sys_dept are appended when absent. Both outputs end in a comma, and
		// String.split drops the trailing empty item.
		if (("," + list +",").indexOf(",sys_emp,") < 0)
			list = list + "sys_emp,";
		if (("," + list +",").indexOf(",sys_dept,") < 0)
			list = list + "sys_dept,";

		return new String[]{list,codeList};
	}
	
	/**
	 * 取工资种类对应的条件和条件表列表
	 */
	private String[] getCondAndListBYKid(int kind_id)
	{
		String sql="select cond,cond_list from hr_slr_kind_cont where kind_id=?";
		Vector<String> vt=new Vector<String>();
		vt.add(kind_id+"");
        String[][] res;
		try {
			// Returns the first row's cond and cond_list; any failure, including having no row,
			// returns two empty strings.
			res = getResults(sql,vt);
			return res[0];
		} catch (Exception e) {
			log.equals(e);
			return new String[]{"",""};
		}
	}

	private String GetTableTypeByTableid(String table_id) {
		try {
			// Callers compare the result against "dpt", "emp" and "dty"; the empty string on
			// failure matches none of these.
			String[][] ret = getResults("select dbo.GetTableTypeByTableid2('"+table_id+"')",null);
			return ret[0][0];
		} catch (Exception e) {
			log.error(e);
			return "";
		}

	}
	

	private String[] GetDataRangePerm(String table_id, String user_id,String comp_code,String copy_code) {
		
		// The query text is fetched from SQLComplex by key, and its first row gives the tables and
		// the condition. On failure both are empty, which callers read as no range condition.
		String sql=SQLComplex.fetch("hr_GetDataRangePerm2");
		Vector<String> vt=new Vector<String>();
		vt.add(table_id);
		vt.add(user_id);
		vt.add(comp_code);
		vt.add(copy_code);
        String[][] res;
		try {
			res = getResults(sql,vt);
			return res[0];
		} catch (Exception e) {
			log.error(e);
			return new String[]{"",""};
		}
		
	}

	private String getUserDeptRange(String user_id, String comp_code, int i,int j) {
		Vector<String> vt=new Vector<String>();
		vt.add(user_id);
		vt.add(comp_code);
		try {
			// The returned text is used by callers as a filter over sys_dept; an empty string on
			// failure adds no filter.
			String[][] ret = getResults("select dbo.getUserDeptRange(?,?,0,0)", vt);
			return ret[0][0];
		} catch (Exception e) {
			log.error(e);
			return "";
		}

	}
	

	private String[][] getFormula(String comp,String copy,String tid,int kid,String year) {
		// Bound in the order company, account set, table, year, kind; returns null when the query
		// fails.
		String sql=SQLComplex.fetch("hr_salaryFunList_2Caculate");
		Vector<String> vt=new Vector<String>();
		vt.add(comp);
		vt.add(copy);
		vt.add(tid);
		vt.add(year);
		vt.add(kid+"");
         
		String[][] ret=null;
		
		try {
			ret= getResults(sql,vt);
		} catch (Exception e) {
			log.error(e);
		}
		return ret;
	}


	private boolean exeSql(String sql, Vector<String> vt)
    {
		// Each call takes a pooled connection, executes and commits, logs a SQLException and
		// returns false, and releases the connection in finally on every path.
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		try {
			sf.init(sql,vt);
			conn.commit();
			return true;			
		} catch (SQLException ex) {			
			log.error(ex);
			return false;
		}finally
		{
			ConnectionPool.release(conn);
		}
	 
    }
	
	private boolean exeSqlBatch( Vector<String> vt)
    {
		// Every statement is added to one batch on a single connection and committed once; any
		// SQLException returns false.
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		try {
			sf.initBatch();
			for (String sql:vt)
				sf.addBatch(sql, null);
			sf.executeBatch(conn);
			conn.commit();
			return true;			
		} catch (SQLException ex) {			
			log.error(ex);
			return false;
		}finally
		{
			ConnectionPool.release(conn);
		}
	 
    }
	
	private String[][] getResults(String sql, Vector<String> vt) throws Exception
    {
		Connection conn=ConnectionPool.get();
		SQLFetcher sf=new SQLFetcher(conn);
		 try {
			 sf.init(sql,vt);
             return sf.getResultAsArray();
		} catch (SQLException ex) {			
			log.error(ex);
			// Rethrows after logging so each caller chooses its own fallback value.
			throw ex;
		}finally
		{
			ConnectionPool.release(conn);
		}				       
    }

	private boolean isEmpty(String str)
	{
		// Null or whitespace-only text counts as empty; the "".equals checks elsewhere treat
		// spaces as non-empty.
		if (str!=null)
			return "".equals(str.trim());
		return true;
	}
	
	
	
	public static void main(String[] args)
	{
		// Construction with an empty table id still runs the constructor's metadata queries. The
		// calls below print 0 and then the list unchanged, since "t24" is not one of its items.
		HRFunCalculate2 fun=new HRFunCalculate2("",2,"","","","","","","");
		System.out.println((new String[0][]).length);
		
		System.out.println(fun.GetListNoOne("table1,t2,t23,4,5","t24"));
	}
	
}
