/*
 * Saves one dynamic HR form record and then recalculates pay for an employee who moves from the
 * apprentice period to the skilled period. The execute method classifies the request as insert or
 * update from its "pk_" parameter, whose value holds "rid##tableid". For inserts, it first checks
 * the new duty level and dates against the employee's latest hr_slr_dutylevel row. It builds a
 * single T-SQL batch from several parts: the data statement, statements filling code-dictionary
 * name columns, a user-id lookup, an optional related-table procedure and a sys_log insert. The
 * batch runs on one pooled connection, and the salary confirmation and SalStand calculation follow
 * on that same connection, each step committed in turn.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.NullObject;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.DataUnique;
import com.welvitix.hbos.hr.SalStand;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DyDataLearnToSkilledAction extends Action {
	@Override
	public String execute(HttpServletRequest request)
	{
        BaseVO vo = new BaseVO(request);
        // Response template; each outcome fills exactly one of the msg or error placeholders with
        // replaceAll and returns the result.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        // 首先判断参数合法性
        int status = getReqStatus(vo);
        // Status 1 means the pk_ value has an empty rid, so a new row is inserted; status 2 means
        // a rid was given, so that row is updated.
        boolean isUpdate;
        switch (status) {
            case 1:
                // 数据新增
                // insert into 表名 （字段名1，字段名2）  value(字段值1,字段值2)
                isUpdate = false;
                break;
            case 2:
                // 数据修改
                // update 表名 set 字段名=字段值 where ....
                isUpdate = true;
                break;
            default:
                // 本页面提交的数据缺少关键信息，无法进行操作!
                return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        // The names and values arrays are index-aligned; every loop below reads values[i] together
        // with names[i].
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        for (int i = 0; i < names.length; i++) {
            // Each request parameter name is later spliced into SQL as a column name, so a name
            // with any character outside word characters and dots rejects the whole request.
            if (!isSafeName(names[i])) {
                return xml.replaceAll("<error/>", "<error>本页面提交的字段名不合法，无法进行操作!</error>");
            }
        }
        String empid = "";
        String sql = "";
        String tologsql = "";
        String val = "";
        String pk = "";
        String pkvalue = "";
        String tableid = "";
        
        // Bind parameters, in the order their "?" markers appear in the built statement; the same
        // vector also feeds the log text.
        Vector<Object> vt = new Vector<Object>();
        // Column name to submitted value, used later to find which code-dictionary columns need
        // their display name filled in.
        HashMap<String, String> keyValue = new HashMap<String, String>(); // 需要进行编码带名称查询的键值对
		
        String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
        String[] keyMess;
		if(!isUpdate){
			Date duty_date = null;
			Date deal_date = null;
			String duty_level = "";
			
			for(int i=0;i<names.length;i++){
				// Names that do not start with "pk_" are data columns; a name that only contains
				// "pk_" further in also counts as one.
				if ((names[i].indexOf("pk_") == -1) ||(names[i].indexOf("pk_") > 0)) {
					keyValue.put(names[i], values[i]);
					sql += names[i] + ",";
					val += "?,";
					// An empty form value is bound as a typed VARCHAR null instead of an empty
					// string.
					if("".equals(values[i])){
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					}else{
						vt.add(values[i]);
					}
					
					// A date that fails to parse is only printed and stays null, which turns off
					// the matching date check below.
					try {
						if ("duty_date".equals(names[i])) {
							if((values[i] != null)&&(!"".equals(values[i]))){
								duty_date = sdf.parse(values[i]);
							}else{
								duty_date = null;
							}
					    }
						if ("deal_date".equals(names[i])) {
							if(values[i] != null && !"".equals(values[i])){
								deal_date = sdf.parse(values[i]);
							}else{
								deal_date = null;
							}
					    }
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if("duty_level".equals(names[i])){
						duty_level = values[i];
	            	}
                }
				if ("empid".equals(names[i])) {
					empid = values[i];
				}else if(names[i].startsWith("pk_")){
					pk = names[i];
                    pkvalue = values[i];
				}
			}
			
			Vector<String> temp=new Vector<String>();
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			// Only the newest duty record, by duty_date, is compared with the submitted values.
			String tempsql="select top 1 duty_date,deal_date,duty_level from hr_slr_dutylevel where empid=? and comp_code=? and copy_code=? order by duty_date desc";
			temp.add(empid);
			temp.add(compCode);
			temp.add(copyCode);
			try {
				sf.init(tempsql, temp);
				String[][] tt = sf.getResultAsArray();
	            // Only a null result is treated as the employee having no earlier duty record.
	            if(tt==null||"null".equals(tt)||"".equals(tt)){
	            	// 该人员以前没有任职信息，无法对当前录入信息进行有效性判断，请使用【变动维护】进行操作！
		        	return xml.replaceAll("<error/>", "<error>该人员以前没有任职信息，无法对当前录入信息进行有效性判断，请使用【变动维护】进行操作！</error>"); 
				}else{
					Date sduty_date = null;
					Date sdeal_date = null;
					String sduty_level = "";
					try {
						if(tt[0][0] != null && !"".equals(tt[0][0])){
							sduty_date = sdf.parse(tt[0][0]);
						}else{
							sduty_date = null;
						}
						if(tt[0][1] != null && !"".equals(tt[0][1])){
							sdeal_date = sdf.parse(tt[0][1]);
						}else{
							sdeal_date = null;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sduty_level = tt[0][2];
					// The first two characters of a duty level name its series, so "0305" can
					// follow "0301" but "0405" cannot.
					if (!"".equals(sduty_level) && !"".equals(duty_level) && !sduty_level.substring(0,2).equals(duty_level.substring(0,2))) {
						//录入的岗位级别与已有的岗位级别不是同一个系列，请查对后再保存！
						return xml.replaceAll("<error/>", "<error>录入的岗位级别与已有的岗位级别不是同一个系列，请查对后再保存！</error>"); 
					}
					// A series number of 98 or above is refused, so "9801" is rejected while
					// "9701" passes this check.
					if (!"".equals(duty_level) && Integer.valueOf(duty_level.substring(0,2)) >= 98) {
						//录入的岗位级别不能为试用期，请重新录入后再保存！
						return xml.replaceAll("<error/>", "<error>录入的岗位级别不能为试用期，请重新录入后再保存！</error>");
					}
					if(!"".equals(sduty_level) && !"".equals(duty_level) && sduty_level.equals(duty_level)){
						//录入的岗位级别与原有岗位级别相同，请重新录入后再保存！
						return xml.replaceAll("<error/>", "<error>录入的岗位级别与原有岗位级别相同，请重新录入后再保存！</error>"); 
					}
					// The new dates must be strictly later: an existing duty_date equal to the
					// submitted one is rejected just as an earlier submitted one is.
					if((sduty_date != null)&&(duty_date != null) && (sduty_date.after(duty_date)||sduty_date.equals(duty_date))){
						//录入的任职时间应大于已有的任职时间，请重新录入后再保存！
						return xml.replaceAll("<error/>", "<error>录入的任职时间应大于已有的任职时间，请重新录入后再保存！</error>"); 
					}
					if((sdeal_date != null)&&(deal_date != null) && (sdeal_date.after(deal_date)||sdeal_date.equals(deal_date))){
						//录入的办理时间应大于已有的办理时间，请重新录入后再保存！
						return xml.replaceAll("<error/>", "<error>录入的办理时间应大于已有的办理时间，请重新录入后再保存！</error>"); 
					}
				}
			} catch (SQLException ex) {
	            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
	        } finally{
	            ConnectionPool.release(conn);
	        }
	        
	        // keyMess[0] is the rid and keyMess[1] the table id; for an insert the rid part is
	        // empty.
	        keyMess = pkvalue.split("##");
	        if (keyMess.length >= 2) {
	            tableid = keyMess[1];
	            String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
	            String[] inserts = getInsertSqlOfCN(fieldHasCodeList, keyValue); // 得到需要添加的编码字典带名称字段
	            // The logged form leaves out the code-name columns. For example, sql
	            // "empid,duty_level," and val "?,?," become "(empid,duty_level) values( ?,?)".
	            tologsql = " \n insert into " + keyMess[1] + " (" + sql.substring(0, (sql.length() - 1)) + ") values( " + val.substring(0, (val.length()) - 1) + ")";
	            // inserts[1] and inserts[2] begin with commas, so they append after the last real
	            // column and marker, and their declare statements come before the insert.
	            sql = inserts[0] + " \n insert into " + keyMess[1] + " (" + sql.substring(0, (sql.length() - 1)) + inserts[1] + ") values( " + val.substring(0, (val.length()) - 1) + inserts[2] + ")";
	        }
		}
		else{
			for(int i=0;i<names.length;i++){
				if ((names[i].indexOf("pk_") == -1) ||(names[i].indexOf("pk_") > 0)) {
					keyValue.put(names[i], values[i]);
					sql += names[i] + "=?,";
					if("".equals(values[i])){
						vt.add(new NullObject(java.sql.Types.VARCHAR));
					}else{
						vt.add(values[i]);
					}
				}
				if("empid".equals(names[i])){
					empid = values[i];
				}else if(names[i].startsWith("pk_")){
					pk = names[i];
                    pkvalue = values[i];
				}
			}
			keyMess = pkvalue.split("##");
	        if (keyMess.length >= 2) {
	            tableid = keyMess[1];
	            String[][] fieldHasCodeList = getTableFieldsHasCodeId(tableid);
	            String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid, pk.substring(3), keyMess[0]);
	            // For a key named "pk_rid" the WHERE column is "rid". The rid is added to vt last
	            // because its "?" follows all the SET markers.
	            tologsql = "update " + keyMess[1] + " set " + sql.substring(0, (sql.length() - 1)) + " where " + pk.substring(3) + "=?";
				// The code-name UPDATE runs after the main update, as a separate statement keyed
				// by the literal rid.
				sql = "update " + keyMess[1] + " set " + sql.substring(0, (sql.length() - 1)) + " where " + pk.substring(3) + "=? \n" + updates + " \n";
				vt.add(keyMess[0]);
	        }
		}
		
		// The table id is spliced into the batch as a table name, so it must pass the same
		// character rule as the column names.
		if (keyMess.length >= 2 && !isSafeName(keyMess[1])) {
			return xml.replaceAll("<error/>", "<error>本页面提交的表名不合法，无法进行操作!</error>");
		}
		////////////////////////唯一性校验////////////////////////
		String userCode = Preference.getUserCode(request);
		String ccode = Preference.getUnitCode(request);
		if (!tableid.equals("")) {
			// For an update, the key column and rid are passed so that the row being edited can be
			// excluded from the uniqueness check.
			DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values, isUpdate, isUpdate ? pk.substring(3) : "", keyMess[0]);
			unique.setCopycode(Preference.getCopyCode(request));
			if (unique.hasUniqueCheck()) {
				try {
					String uniqueMess = unique.doCheck();
					if (!"".equals(uniqueMess)) {
						return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
					}
				} catch (Exception e) {
					return xml.replaceAll("<error/>","<error>唯一性校验异常：" + e.getMessage() + "</error>");
				}
			}
		}

		// Declares @userid inside the batch; the following sys_log insert and the related-table
		// procedure read it.
		String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"+ userCode + "' \n";
        String updateStr = "";
        String mrid = "-1";
        // Employee and salary tables also call a procedure for related tables; on insert the
        // record id is passed as "-1", and on update the empid is read back from the row.
        if (keyMess[1].indexOf("hr_emp") >= 0 || keyMess[1].indexOf("hr_slr") >= 0) {
        	updateStr = "\n declare @empid varchar(40) ";
            if (isUpdate) {
                updateStr += "\n select @empid=empid from " + keyMess[1] + " where rid='" + esc(keyMess[0]) + "'";
                mrid = keyMess[0];
            } else {
            	updateStr += "\n set @empid='" + esc(empid) + "'";
            }
            updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate '" + tableid + "','" + ccode + "',@empid,@userid,'" + esc(mrid) + "' \n end \n";
        }
		// Final batch order: data statements, user-id lookup, optional related-table call, then
		// the log insert.
		sql += userid + updateStr + appendLog(tologsql, vt, request);
		
		
	        Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			
			try {
				// The whole batch and its bind parameters are handed to SQLFetcher on this
				// connection; the calls below reuse the same connection and fetcher.
				sf.init(sql, vt);
				Vector<Object> temp=new Vector<Object>();
				DyDataCheckSalAction dyDataCheckSalAction=new DyDataCheckSalAction();
				String[][] ret = null;
				String[][] user = null;
				
				String usertemp="";

				// The user id is declared and selected again in a separate call, because the
				// variable from the earlier batch is not visible here.
				user = dyDataCheckSalAction.getResults(conn,sf,userid + " \n select @userid",temp);
				usertemp = user[0][0];
				// Runs the salary confirmation procedure with a fixed change-type label and reads
				// its OUTPUT string back through a final select.
				String tempsql="DECLARE @returnvalue varchar(8000) \n exec confirmSlary '"+usertemp+"','"+compCode+"','"+copyCode+"','"+esc(empid)+"','学徒期转熟练期',@retnstr=@returnvalue OUTPUT \n select @returnvalue";
				
				try {
					ret= dyDataCheckSalAction.getResults(conn,sf,tempsql, temp);
					// The commit covers the saved record and the confirmation before the
					// standard-salary formulas are recalculated.
					conn.commit();
					// Only the procedure's exact success text leads on to the SalStand
					// calculation; any other text is returned to the page as the message.
					if("核定工资成功".equals(ret[0][0])){
						SalStand salStand = new SalStand(usertemp,empid,compCode,copyCode);
			            String tempResult = salStand.calculateAfterUserFormulaValue();
			            conn.commit();
						if(tempResult != null && "成功".equals(tempResult)){
							return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
						}else{
							return xml.replaceAll("<msg/>","<msg>操作失败</msg>");
						}
					}else{
						return xml.replaceAll("<msg/>","<msg>"+ret[0][0]+"</msg>");
					}
				} catch (SQLException ex) {
		            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		        } catch (Exception e) {
		        	return xml.replaceAll("<error/>", "<error>"+e.getMessage()+"</error>");
				} finally{
		            ConnectionPool.release(conn);
		        }
			} catch (SQLException ex) {
	            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
	        } catch (Exception e) {
	        	// Unlike the inner handler, a non-SQL failure here is reported as a failure
	        	// message, not as an error.
	        	return xml.replaceAll("<msg/>","<msg>操作失败</msg>");
			} finally{
	            ConnectionPool.release(conn);
	        }
	}
	
	/**
     * 添加sys_log操作日志语句
     */
    private String appendLog(String sql, Vector<Object> vt, HttpServletRequest req) {
        // Company, account set and client address are written straight into the log row as
        // literals, next to @userid from the batch.
        String compCode = Preference.getUnitCode(req);
        String copyCode = Preference.getCopyCode(req);
        String machIP = req.getRemoteAddr();
        StringBuffer sb = new StringBuffer();
        // 替换带？的sql语句为有参数的sql，并转义单引号以便放入字符串常量
        sql = setParamToSql(sql, vt).replace("'", "''");
        sb.append(" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
                .append(" values (@userid,'人力资源管理','人力资源管理','" + compCode + "','" + copyCode + "',getdate(),'" + machIP + "','" + sql + "') ");
        return sb.toString();
    }

    /**
     * 将带?的sql语句转化为有参数的sql
     */
    private String setParamToSql(String sql, Vector<Object> vt) {
        // i walks vt in step with each "?" found; from keeps the search past the value just
        // inserted.
        int i = 0;
        int j;
        int from = 0;
        // 从已替换的参数之后继续查找，避免参数值中的?被再次替换
        while ((j = sql.indexOf("?", from)) > 0) {
            String param = String.valueOf(vt.get(i));
            sql = sql.substring(0, j) + param + sql.substring(j + 1, sql.length());
            // For example, replacing the first "?" in "a=?,b=?" with "x?" gives "a=x?,b=?"; the
            // search then restarts after "x?", so the next replacement hits b's marker.
            from = j + param.length();
            i++;
        }
        return sql;
    }
	
    /**
     * 转义字符串常量中的单引号
     */
    private String esc(String s) {
        // A null input is returned as null.
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * 判断表名或字段名是否只含合法字符
     */
    private boolean isSafeName(String s) {
        // Word characters are letters, digits and underscore; dots are also allowed, and null or
        // empty names fail.
        return s != null && s.matches("[\\w.]+");
    }

	/**
     * 根据主键参数判断请求类型
     *
     * @param vo 存储的请求参数
     * @return 1 新增，2 修改，-1 无法识别
     */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames(); // 参数key值
        for (int i = 0; i < names.length; i++) {
            // Only the first "pk_" parameter decides the type. An empty value splits to a single
            // empty string, so it also counts as an insert.
            if (names[i].startsWith("pk_")) {
                String[] values = vo.getAllValues()[i].split("##");
                if ("".equals(values[0])) {
                    return 1; // 新增
                } else {
                    return 2; // 修改
                }
            }
        }
        return -1; //无法识别操作类型
    }
    
    /**
     * 获取编码字典带名称格式化的SQL语句
     */
    private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table, String pk, String pkValue) {
        // cns gathers one declare and one lookup call per code-dictionary column; updates gathers
        // the matching SET pairs.
        StringBuilder cns = new StringBuilder();
        StringBuilder updates = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                // Only code-dictionary columns that were actually submitted get a name lookup; the
                // others keep their stored names.
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    // Each code column field gets a variable named field_cn, sized by the
                    // field_length column, which the lookup procedure fills with the name for the
                    // submitted code.
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + esc(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    if ("".equals(updates.toString())) {
                        updates.append(fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    } else {
                        updates.append("," + fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
                    }
                }
            }
        } else {
            return "";
        }
        if (updates.length() == 0) {
            return "";
        }
        // All name columns are set by one update on the key. For example, a submitted code field
        // sex gives "update T set sex_cn=@sex_cn where rid='...'".
        return cns.toString() + "\n update " + table + " set " + updates.toString() + " where " + pk + "='" + esc(pkValue) + "'";
    }
    

    private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields) {
        StringBuilder cns = new StringBuilder("");
        StringBuilder columns = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        if (fieldHasCodeList != null) {
            for (int i = 0; i < fieldHasCodeList.length; i++) {
                if (requiredFields.containsKey(fieldHasCodeList[i][0])) {
                    cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn nvarchar(" + fieldHasCodeList[i][2] + ")\n");
                    cns.append(" exec getNameValueByCodeValueOfCodeTable '" + esc(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@" + fieldHasCodeList[i][0] + "_cn output \n");
                    columns.append("," + fieldHasCodeList[i][0] + "_cn");
                    values.append(",@" + fieldHasCodeList[i][0] + "_cn");
                }
            }
        }
        return new String[]{cns.toString(), columns.toString(), values.toString()};
    }
    
    /**
     * 获取 指定表里面带编码字典的字段
     */
    private String[][] getTableFieldsHasCodeId(String table) {
        // Returns rows of field_id, code_id and field_length for the table's code-dictionary
        // columns, skipping the company, account set, department and duty code columns.
        String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'";
        Vector<Object> params = new Vector<Object>();
        params.add(table);
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
            sf.init(sql, params);
            return sf.getResultAsArray();
        } catch (SQLException ex) {
            // A query failure gives null, which both SQL builders treat as a table with no
            // code-dictionary columns.
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }
}
