/*
 * Saves a pay-grade promotion record and then confirms and recalculates the employee's pay. The
 * request is classed as an insert or an edit by its "pk_" field, and the other submitted fields
 * become a parameterised insert or update. An insert is first checked against the employee's
 * latest hr_slr_change row. One T-SQL batch then runs: the data statement, code-name columns, a
 * copy of the latest change into hr_slr_dutylevel, an optional related-table procedure and a
 * sys_log row. On the same connection confirmSlary runs next, and if it succeeds SalStand
 * recalculates pay. The reply is a small XML string with its msg or error element filled.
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
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 功能描述： 考工晋级调薪。数据直接存入调薪信息表，新增前与该员工最近一条调薪记录校验岗位级别、起薪时间、办理时间，
 * 保存后核定工资并重新计算工资。
 */
public class DyDataReConfirmSalAction extends com.welvitix.base.mvc.control.Action {
	@Override
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		// Reply template: each outcome puts its text into one of the empty msg or error elements.
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String sql = "";
		String tologsql = "";
		String val = "";
		String pk = "";
		String pkvalue = "";
		boolean isUpdate = false;
		String tableid = "";
		// getReqStatus gives 1 when the key part of the pk_ value is empty (insert), 2 when it is
		// present (edit), and -1 when no pk_ field exists.
		int status = getReqStatus(vo);
		switch (status) {
		case 1:// 新增数据的请求
			isUpdate = false;
			break;
		case 2:// 编辑数据的请求
			isUpdate = true;
			break;
		default:
			return xml.replaceAll("<error/>", "<error>" + "本页面提交的数据缺少关键信息，无法进行操作!" + "</error>");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String names[] = vo.getNames();
		String values[] = vo.getAllValues();
		// Bind values, kept in the same order as the "?" placeholders added to sql; in an edit the
		// key value is added last to match the where clause.
		Vector<Object> vt = new Vector<Object>();
		HashMap<String, String> keyValue = new HashMap<String, String>();
		String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
		String empid = "";
		String keyMess[];
		if (!isUpdate) {// 新增
			Date slry_bdate = null;
			Date deal_date = null;
			String duty_level = "";
			for (int i = 0; i < names.length; i++) {
				// The two tests together mean the name starts with "pk_". Only that field sets pk
				// and pkvalue and is left out of the column list; a name holding "pk_" further in
				// becomes an ordinary column.
				if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
					if (names[i].indexOf("pk_") == 0) {
						pk = names[i];
						pkvalue = values[i];
					}
				} else {
					keyValue.put(names[i], values[i]);
					sql += quoteName(names[i]) + ",";
					val += "?,";
					// An empty totalslry is bound as 0 rather than NULL; every other empty field
					// binds as a VARCHAR null.
					if ("".equals(values[i])) {
						if ("totalslry".equals(names[i])) {
							vt.add(0);
						} else {
							vt.add(new NullObject(Types.VARCHAR));
						}
					} else {
						vt.add(values[i]);
					}
					// A parse failure is only printed, so that date stays null and the date check
					// that uses it is skipped.
					try {
						if ("slry_bdate".equals(names[i])) {
							if (values[i] != null && !"".equals(values[i])) {
								slry_bdate = sdf.parse(values[i]);
							} else {
								slry_bdate = null;
							}
						}
						if ("deal_date".equals(names[i])) {
							if (values[i] != null && !"".equals(values[i])) {
								deal_date = sdf.parse(values[i]);
							} else {
								deal_date = null;
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if ("dutylevel".equals(names[i])) {
						duty_level = values[i];
					}
				}
				// empid is picked up whichever branch the field took.
				if ("empid".equals(names[i])) {
					empid = values[i];
				}
			}
			Vector<String> temp = new Vector<String>();
			temp.add(empid);
			temp.add(compCode);
			temp.add(copyCode);
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			// Latest earlier change for this employee within the current unit and copy code,
			// ordered by pay start date.
			String tempsql = "select top 1 slry_bdate,deal_date,dutylevel from hr_slr_change "
					+ "where empid=? and comp_code=? and copy_code=? order by slry_bdate desc";

			try {
				sf.init(tempsql, temp);
				String tt[][] = sf.getResultAsArray();

				if (tt != null && !"null".equals(tt) && !"".equals(tt)) {
					Date sslry_bdate = null;
					Date sdeal_date = null;
					String sduty_level = "";
					try {
						if (tt[0][0] != null && !"".equals(tt[0][0])) {
							sslry_bdate = sdf.parse(tt[0][0]);
						} else {
							sslry_bdate = null;
						}
						if (tt[0][1] != null && !"".equals(tt[0][1])) {
							sdeal_date = sdf.parse(tt[0][1]);
						} else {
							sdeal_date = null;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sduty_level = tt[0][2] == null ? "" : tt[0][2];
					// The first two characters of a level mark its series, e.g. "0305" and "0402"
					// give "03" and "04" and are rejected. This check is skipped when either level
					// is shorter than two characters.
					if (sduty_level.length() >= 2 && duty_level.length() >= 2
							&& !sduty_level.substring(0, 2).equals(duty_level.substring(0, 2))) {
						return xml.replaceAll("<error/>",
								"<error>" + "录入的岗位级别与已有的岗位级别不是同一个系列，请查对后再保存！" + "</error>");
					}
					// 级别前两位98及以上为试用期
					if (!"".equals(duty_level) && Integer.valueOf(duty_level.substring(0, 2)) >= 98) {
						return xml.replaceAll("<error/>",
								"<error>" + "录入的岗位级别不能为试用期，请重新录入后再保存！" + "</error>");
					}
					// Checks run in order and the first failure returns. Dates must be strictly
					// later: an existing start date of 2020-01-01 rejects a new one of 2020-01-01.
					if (!"".equals(sduty_level) && !"".equals(duty_level) && sduty_level.equals(duty_level)) {
						return xml.replaceAll("<error/>",
								"<error>" + "录入的岗位级别与原有岗位级别相同，请重新录入后再保存！" + "</error>");
					} else if (sslry_bdate != null && slry_bdate != null
							&& (sslry_bdate.after(slry_bdate) || sslry_bdate.equals(slry_bdate))) {
						return xml.replaceAll("<error/>",
								"<error>" + "录入的起薪时间应大于已有的起薪时间，请重新录入后再保存！" + "</error>");
					} else if (sdeal_date != null && deal_date != null
							&& (sdeal_date.after(deal_date) || sdeal_date.equals(deal_date))) {
						return xml.replaceAll("<error/>",
								"<error>" + "录入的办理时间应大于已有的办理时间，请重新录入后再保存！" + "</error>");
					}
				}
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				// This lookup connection is released here; the main batch takes its own connection
				// further down.
				ConnectionPool.release(conn);
			}
			// pkvalue has the form "key##tableid"; for an insert the key is empty, so
			// "##hr_slr_change" splits into "" and "hr_slr_change".
			keyMess = pkvalue.split("##");
			if (keyMess.length >= 2) {
				tableid = keyMess[1];
				String fieldHasCodeList[][] = getTableFieldsHasCodeId(tableid);
				String[] inserts = getInsertSqlOfCN(fieldHasCodeList, keyValue);
				// The logged statement leaves out the code-name columns. The executed one puts the
				// variable declarations first and adds the _cn columns and variables after the
				// submitted ones.
				tologsql = " \n insert into " + quoteName(keyMess[1]) + " (" + sql.substring(0, sql.length() - 1) + ") values( "
						+ val.substring(0, val.length() - 1) + ")";
				sql = inserts[0] + " \n insert into " + quoteName(keyMess[1]) + " (" + sql.substring(0, sql.length() - 1)
						+ inserts[1] + ") values( " + val.substring(0, val.length() - 1) + inserts[2] + ")";
			}
		} else {// 编辑
			for (int i = 0; i < names.length; i++) {
				if (names[i].indexOf("pk_") != -1 && names[i].indexOf("pk_") <= 0) {
					if (names[i].indexOf("pk_") == 0) {
						pk = names[i];
						pkvalue = values[i];
					}
				} else {
					keyValue.put(names[i], values[i]);
					// Builds "col=?," pairs; the trailing comma is cut off when the update is
					// built.
					sql += quoteName(names[i]) + "=?,";
					if ("".equals(values[i])) {
						vt.add(new NullObject(Types.VARCHAR));
					} else {
						vt.add(values[i]);
					}
				}
				if ("empid".equals(names[i])) {
					empid = values[i];
				}
			}
			keyMess = pkvalue.split("##");
			if (keyMess.length >= 2) {
				tableid = keyMess[1];
				String fieldHasCodeList[][] = getTableFieldsHasCodeId(tableid);
				// pk.substring(3) removes "pk_" to give the key column name.
				String updates = getUpdataSqlOfCN(fieldHasCodeList, keyValue, tableid, pk.substring(3), keyMess[0]);
				tologsql = "update " + quoteName(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1) + " where "
						+ quoteName(pk.substring(3)) + "=?";
				sql = "update " + quoteName(keyMess[1]) + " set " + sql.substring(0, sql.length() - 1) + " where "
						+ quoteName(pk.substring(3)) + "=? \n" + updates + " \n";
				vt.add(keyMess[0]);
			}
		}

		// Added for both inserts and edits. It runs after the data statement in the same batch, so
		// @rid is the employee's change row with the latest start date, which is then copied into
		// hr_slr_dutylevel.
		String hrslrdutylevel = " \n declare @rid varchar(200)";
		hrslrdutylevel += " \n select top 1 @rid=rid from hr_slr_change where empid='" + escapeLiteral(empid)
				+ "' and comp_code='" + escapeLiteral(compCode) + "' and copy_code='" + escapeLiteral(copyCode)
				+ "' order by slry_bdate desc";

		hrslrdutylevel += " \n insert hr_slr_dutylevel(empid,comp_code,copy_code,"
				+ "duty_date,deal_date,duty_level,file_by,hsc_rid)"
				+ " select empid,comp_code,copy_code,slry_bdate,deal_date,dutylevel,fileby,rid from"
				+ " hr_slr_change where rid=@rid";
		sql += hrslrdutylevel;// 保存岗位级别日志
		// ---------------------------唯一性校验----------------------------//
		String userCode = Preference.getUserCode(request);
		String ccode = Preference.getUnitCode(request);
		// The uniqueness check runs only when a table id was parsed; the key column name is passed
		// only for edits.
		if (!tableid.equals("")) {
			DataUnique unique = new DataUnique(userCode, tableid, ccode, names, values, isUpdate,
					isUpdate ? pk.substring(3) : "", keyMess[0]);
			unique.setCopycode(Preference.getCopyCode(request));
			if (unique.hasUniqueCheck()) {
				try {
					String uniqueMess = unique.doCheck();
					if (!"".equals(uniqueMess)) {
						return xml.replaceAll("<error/>", "<error>" + uniqueMess + "</error>");
					}
				} catch (Exception e) {
					return xml.replaceAll("<error/>", "<error>" + "唯一性校验异常：" + e.getMessage() + "</error>");
				}
			}
		}
		// 设置sys_log日志
		String userid = " \n declare @userid varchar(40) \n select @userid=user_id from sys_user where user_code='"
				+ escapeLiteral(userCode) + "' \n";
		String updateStr = "";
		String mrid = "-1";
		// The related-table procedure runs only for tables whose id contains hr_emp or hr_slr. In
		// an edit, @empid is read from the saved row and mrid is the key; in an insert, the
		// submitted empid and mrid -1 are used.
		if (keyMess[1].indexOf("hr_emp") >= 0 || keyMess[1].indexOf("hr_slr") >= 0) {
			updateStr = "\n declare @empid varchar(40) ";
			if (isUpdate) {
				updateStr += "\n select @empid=empid from " + quoteName(keyMess[1]) + " where rid='"
						+ escapeLiteral(keyMess[0]) + "'";
				mrid = keyMess[0];
			} else {
				updateStr += "\n set @empid='" + escapeLiteral(empid) + "'";
			}
			updateStr += "\n if(@empid!='') \n begin \n exec hr_changetableRelate '" + escapeLiteral(tableid) + "','"
					+ escapeLiteral(ccode) + "',@empid,@userid,'" + escapeLiteral(mrid) + "' \n end \n";
		}

		// The userid block must come before appendLog's insert, because that insert reads @userid.
		// Only the data statement's placeholders stay as "?"; the log text has its values filled
		// in already.
		sql += userid + updateStr + appendLog(tologsql, vt, request);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);// 开启事物、执行事物体
		try {
			sf.init(sql, vt);
			Vector<Object> temp = new Vector<Object>();
			DyDataCheckSalAction dyDataCheckSalAction = new DyDataCheckSalAction();
			String[][] ret = null;
			String[][] user = null;
			String usertemp = "";
			// @userid was declared inside the earlier batch, so it is declared and selected again
			// here to get the user id for confirmSlary.
			user = dyDataCheckSalAction.getResults(conn, sf, userid + " \n select @userid", temp);
			usertemp = user[0][0];
			String tempsql = "DECLARE @returnvalue varchar(8000) \n exec confirmSlary '" + escapeLiteral(usertemp) + "','"
					+ escapeLiteral(compCode) + "','" + escapeLiteral(copyCode) + "','" + escapeLiteral(empid)
					+ "','考工晋级'," + "@retnstr=@returnvalue OUTPUT \n select @returnvalue";
			try {
				ret = dyDataCheckSalAction.getResults(conn, sf, tempsql, temp);
				// The commit happens whatever confirmSlary returns, so the saved record stays even
				// when confirmation reports a different message.
				conn.commit();
				if ("核定工资成功".equals(ret[0][0])) {
					SalStand salStand = new SalStand(usertemp, empid, compCode, copyCode);
					// SalStand gets only the user, employee, unit and copy codes, not this
					// connection; the second commit follows its calculation.
					String tempResult = salStand.calculateAfterUserFormulaValue(); // 调工资
					conn.commit();
					if (tempResult != null && "成功".equals(tempResult)) {
						return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
					} else {
						return xml.replaceAll("<msg/>", "<msg>操作失败</msg>");
					}

				} else {
					// Any other confirmSlary message is shown unchanged as the reply's msg.
					return xml.replaceAll("<msg/>", "<msg>" + ret[0][0] + "</msg>");
				}
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} catch (Exception e) {
				return xml.replaceAll("<error/>", "<error>" + e.getMessage() + "</error>");
			} finally {
				ConnectionPool.release(conn);
			}

		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} catch (Exception e) {
			return xml.replaceAll("<msg/>", "<msg>操作失败</msg>");
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * Builds the sys_log insert. The data statement with its values filled in becomes the
	 * contents, with quotes doubled so it fits in a string literal; the machine name is the
	 * caller's remote address.
	 */
	private String appendLog(String sql, Vector<Object> vt, HttpServletRequest req) {
		String compCode = Preference.getUnitCode(req);
		String copyCode = Preference.getCopyCode(req);
		String machIP = req.getRemoteAddr();
		StringBuffer sb = new StringBuffer();
		String stdsql = setParamToSql(sql, vt);
		stdsql = stdsql.replace("'", "''");
		sb.append(
				" insert into sys_log(user_id,sys_mod,sys_fun,comp_code,copy_code,oper_time,mach_name,contents) ")
				.append(" values (@userid,'人力资源管理','人力资源管理','" + escapeLiteral(compCode) + "','"
						+ escapeLiteral(copyCode) + "',getdate(),'" + escapeLiteral(machIP) + "','" + stdsql + "') ");
		return sb.toString();
	}

	private String escapeLiteral(String value) {
		// String.valueOf turns a null into the text "null" before quotes are doubled, e.g. O'Neil
		// becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	private String quoteName(String name) {
		// Bracket-quotes an identifier and doubles any "]", e.g. a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Replaces each "?" in order with String.valueOf of the next bind value, then moves past the
	 * inserted text so a "?" inside a value is not replaced, e.g. "a=?,b=?" with 1 and x gives
	 * "a=1,b=x".
	 */
	private String setParamToSql(String sql, Vector<Object> vt) {
		int i = 0;
		int j = 0;
		while ((j = sql.indexOf("?", j)) > 0) {
			String param = String.valueOf(vt.get(i++));
			sql = sql.substring(0, j) + param + sql.substring(j + 1, sql.length());
			j += param.length();
		}
		return sql;
	}

	/**
	 * Only the first field starting with "pk_" decides the status.
	 */
	private int getReqStatus(BaseVO vo) {
		String names[] = vo.getNames();
		String values[];
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith("pk_")) {
				values = vo.getAllValues()[i].split("##");
				if ("".equals(values[0])) {
					return 1;
				} else {
					return 2;
				}
			}
		}
		return -1;
	}

	/**
	 * 功能描述：编辑状态下获取编码字段对应的中文sql 新增部分字段： 表中每存在一个编码字段,就需要新增对应的编码sql和中文字段名称. eg:update hr_emp_infom set sal_id_cn=@sal_id_cn
	 * where rid='****';
	 */
	private String getUpdataSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields, String table,
			String pk, String pkValue) {
		// Each row is {field, code id, length}. For each coded field that was submitted, it
		// declares @field_cn nvarchar(length) and fills it through
		// getNameValueByCodeValueOfCodeTable; one update then sets every such _cn column on the
		// row. For example, sal_id with length 50 gives "declare @sal_id_cn nvarchar(50)" and
		// "sal_id_cn=@sal_id_cn". It returns "" when no coded field matches.
		StringBuilder cns = new StringBuilder();
		StringBuilder updates = new StringBuilder("");
		if (fieldHasCodeList != null) {
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if (requiredFields.containsKey(fieldHasCodeList[i][0])) { // 该表存在该编码字段
					cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn" + " nvarchar(" + fieldHasCodeList[i][2]
							+ ")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"
							+ escapeLiteral(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@"
							+ fieldHasCodeList[i][0] + "_cn" + " output \n");
					if ("".equals(updates.toString())) {
						updates.append(fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
					} else {
						updates.append("," + fieldHasCodeList[i][0] + "_cn=@" + fieldHasCodeList[i][0] + "_cn");
					}
				}
			}
			if (updates.length() > 0) {
				return cns.toString() + "\n update " + quoteName(table) + " set " + updates.toString() + " where "
						+ quoteName(pk) + "='" + escapeLiteral(pkValue) + "'";
			}
		}
		return "";
	}

	/**
	 * 功能描述：新增状态下获取编码字段对应的中文sql 新增部分字段： 表中每存在一个编码字段,就需要新增对应的编码sql和中文字段名称.
	 * 返回：变量声明及取值sql、追加的列名、追加的值
	 */
	private String[] getInsertSqlOfCN(String[][] fieldHasCodeList, HashMap<String, String> requiredFields) {
		// Works like the update builder, but returns the declarations, the extra column list and
		// the extra value list. The two lists start with a comma so they can follow the existing
		// ones directly.
		StringBuilder cns = new StringBuilder("");
		StringBuilder columns = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		if (fieldHasCodeList != null) {
			for (int i = 0; i < fieldHasCodeList.length; i++) {
				if (requiredFields.containsKey(fieldHasCodeList[i][0])) { // 该表存在该编码字段
					cns.append(" declare @" + fieldHasCodeList[i][0] + "_cn" + " nvarchar(" + fieldHasCodeList[i][2]
							+ ")\n");
					cns.append(" exec getNameValueByCodeValueOfCodeTable '"
							+ escapeLiteral(requiredFields.get(fieldHasCodeList[i][0])) + "','" + fieldHasCodeList[i][1] + "',@"
							+ fieldHasCodeList[i][0] + "_cn" + " output \n");
					columns.append("," + fieldHasCodeList[i][0] + "_cn");
					values.append(",@" + fieldHasCodeList[i][0] + "_cn");
				}
			}
		}
		return new String[] { cns.toString(), columns.toString(), values.toString() };
	}

	/**
	 * 功能描述：获取表中编码字段的id、编码id、字段长度
	 */
	private String[][] getTableFieldsHasCodeId(String table) {
		// Coded fields of the table apart from comp_code, copy_code, dept_code and duty_code. On a
		// SQL error it returns null, which both builders treat as having no coded fields.
		String sql = "select field_id,code_id,field_length from sys_hr_table_structure where table_id=? "
				+ "and code_id is not null and code_id !='' and field_id !='comp_code' and field_id !='copy_code'"
				+ " and field_id !='dept_code' and field_id !='duty_code'";
		Vector<String> params = new Vector<String>();
		params.add(table);
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			sf.init(sql, params);
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			return null;
		} finally {
			ConnectionPool.release(conn);
		}
	}

}
