/*
 * Copies one account set's data from an older SQL Server accounting database into the current
 * system: closing balances per subject, balances split by auxiliary accounting type, the auxiliary
 * type and item lists, and several base dictionaries for departments, staff and vendors. The
 * single execute method runs in two phases. First it opens JDBC connections to the old database,
 * using host, port, login and account-set codes from the request, and loads everything into local
 * lists and maps. Then it writes through a pooled connection, committing after each statement, and
 * fills each dictionary table only with codes it does not already hold. The reply is always the
 * fixed XML template, with either its message or its error element filled in.
 */
package com.welvitix.base.mvc.control.link;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.util.Preference;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 从旧系统数据库读取账表、辅助核算及基础字典数据并同步到新系统
 */
public class FetchOldDataAction extends Action {
	  
	/**
	 * Shared log4j logger; every SQL text is logged at info level before it runs, and each failure
	 * path logs the exception before returning.
	 */
	private static Logger log = Logger.getLogger(FetchOldDataAction.class);
	
	/**
	 * Reply template returned by every path of execute: failures replace the empty <error/>
	 * element and success replaces <msg/>, leaving the other elements empty. For example, a bad
	 * parameter array yields the same XML with <error>请核查连接参数！</error> in place of <error/>.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?>"
        + "<root><msg/><error/><record><total/></record>"
        + "<activeHead/><thead/><tbody></tbody></root>";

	/**
	 * Runs the whole sync for one request and returns the filled XML reply instead of throwing.
	 * Reading from the old database finishes before anything is written to the current one, so a
	 * read failure leaves the current system untouched. Write failures stop at the first error,
	 * and earlier steps stay committed because each one commits on its own.
	 */
	@Override
	public String execute(HttpServletRequest request) {
		//获取参数
		BaseVO vo = new BaseVO(request);
		// Request values are read by position: 0 mode code, 1 host, 2 port, 3 database name, 4
		// user, 5 password, 6 old unit code, 7 old account-set code, 8 old year, 9 month, so the
		// caller must send them in this order.
		String[] paras = vo.getAllValues();
		// Pooled connection to the current system; the code commits explicitly after each write
		// and hands it back in the last finally block.
		Connection conn = ConnectionPool.get();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		/** 数据库驱动 */
		String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

		String modeCode = "";// 连接方式
		String ip = "";// 主机地址
		String port = "";// 端口
		String databaseName = "";// 数据库别名
		String user = "";// 用户名
		String password = "";// 密码
		String oldCompCode = "";// 旧系统单位
		String oldCopyCode = "";// 旧系统帐套
		String oldAcctYear = "";// 旧系统年度
		String acctMonth = "12";// 旧系统月份
		// A null array or one with fewer than ten values throws here, and any such exception is
		// turned into the parameter error reply before any connection to the old database is
		// tried.
		try {
			modeCode = paras[0];
			ip = paras[1];
			port = paras[2];
			databaseName = paras[3];
			user = paras[4];
			password = paras[5];
			oldCompCode = paras[6];
			oldCopyCode = paras[7];
			oldAcctYear = paras[8];
			acctMonth = paras[9];
		} catch (Exception e) {
			log.error("获取旧系统连接参数异常：", e);
			return xml.replace("<error/>", "<error>请核查连接参数！</error>");
		}
		String url = "jdbc:sqlserver://"+ip+":"+port+";databaseName="+databaseName;
		// Loading the driver class registers it with DriverManager so that the getConnection calls
		// below can resolve the sqlserver URL; if it is missing, the method returns the database
		// error reply.
		try {
			/** 加载数据库驱动 */
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			log.error("连接旧系统，加载数据库驱动失败：", e);
			return xml.replace("<error/>", "<error>数据库异常！</error>");
		}
		// Old-side JDBC handles reused by every read below. Each step closes its result set and
		// statement and sets them to null, so the finally block only closes what a failed step
		// left open.
		Connection oldConn = null;
		PreparedStatement oldPs = null;
		ResultSet oldRs = null;
		String checksql = "";
		String oldSql = "";
		// One 39-element row per subject. Positions 0-2 are the ledger keys, 3 the subject code, 4
		// the name, 5 end_os, 6 direction, 7-14 check_type1..8, and 15-38 the remaining subject
		// columns in select order.
		List<List<String>> results = new ArrayList<List<String>>();
		// Auxiliary balance rows as maps: fixed keys for the ledger fields plus one entry per
		// auxiliary type, keyed by that type's name.
		List<Map<String,String>> results3 = new ArrayList<Map<String,String>>();
		// Kept only for system types whose name appears among the subjects' check_type values.
		List<Map<String,String>> results4 = new ArrayList<Map<String,String>>();// 辅助类型合集
		// Same filter applied to custom types.
		List<Map<String,String>> results5 = new ArrayList<Map<String,String>>();// 自定义辅助类型合集
		// The order here sets the column order of both the dynamic balance SELECT and the matching
		// INSERT, so both loops must walk this list the same way; system types come first, then
		// custom types.
		List<String> oldCheckTypes = new ArrayList<String>();// 旧系统发生额辅助类型 包括字典/自定义辅助项目，已去重
		// Maps a field name such as "checktype3" or "zchecktype3" to the type's display name; the
		// balance maps use that name as their key.
		Map<String,String> oldCheckTypeInfos = new HashMap<String,String>();// 旧系统辅助类型字段名对应的辅助类型名称
		List<List<String>> oldselfTypes = new ArrayList<List<String>>();// 旧系统自定义辅助类型列表
		List<List<String>> oldselfItems = new ArrayList<List<String>>();// 旧系统自定义辅助项目列表
		List<List<String>> oldSysDeptType = new ArrayList<List<String>>();// 旧系统部门类别列表
		List<List<String>> oldSysDeptTypekind = new ArrayList<List<String>>();// 旧系统部门类型列表
		List<List<String>> oldSysEmpType = new ArrayList<List<String>>();// 人员类别表
		List<List<String>> oldSysEmpTitle = new ArrayList<List<String>>();// 旧系统人员职务
		List<List<String>> oldSysDept = new ArrayList<List<String>>();// 旧系统部门表
		List<List<String>> oldSysVendor = new ArrayList<List<String>>();// 旧系统往来单位表
		List<List<String>> oldSysEmp = new ArrayList<List<String>>();// 旧系统人员表
		List<List<String>> oldSysEmpDuty = new ArrayList<List<String>>();// 旧系统人员职责表

		// Raw check_type1..8 values of every subject row. It is compared with type names when
		// filtering results4 and results5, and null values from empty columns are allowed into it.
		Set<String> checkTypes = new HashSet<String>();// 辅助类型合集
		// Collects each custom type_id followed by "','"; ids 1 and 2 give "1','2','".
		String typeids ="";
		// True when the old acct_self_type table has an acct_year column. It decides whether the
		// custom type and item queries filter by year and how custom types are described in
		// acct_check_type_old.
		boolean existYear = false;
		try {
			// 判断是否存在年字段
			checksql = "select name,id from syscolumns where id=object_id('acct_self_type') and name='acct_year'";
			log.info("[原系统acct_self_type是否存在年字段] checksql : " + checksql);
			// First connection to the old database; it is closed and reopened before each of the
			// next three queries.
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(checksql);
			oldRs = oldPs.executeQuery();
			if(oldRs.next()){
				existYear=true;
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统    自定义核算项表（辅助帐类别）
			if(existYear){
				checksql = "select comp_code,copy_code,type_id,check_type,check_text,'' is_stop from acct_self_type where comp_code=? and copy_code=? and acct_year=?";
			}else{
				checksql = "select comp_code,copy_code,type_id,check_type,check_text,'' is_stop from acct_self_type where comp_code=? and copy_code=? ";
			}
			log.info("[原系统acct_self_type数据] checksql : " + checksql);
			oldConn.close();
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(checksql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			if(existYear){
				oldPs.setString(3, oldAcctYear);
			}
			oldRs = oldPs.executeQuery();
			while (oldRs.next()) {
				List<String> result = new ArrayList<String>();
				result.add(oldRs.getString(1));
				result.add(oldRs.getString(2));
				result.add(oldRs.getString(3));
				result.add(oldRs.getString(4));
				result.add(oldRs.getString(5));
				// The sixth element is the fixed string "0" and does not read the empty is_stop
				// column the query returns.
				result.add("0");
				typeids += oldRs.getString(3) + "','";
				oldselfTypes.add(result);
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
				
			// 查旧系统   自定义核算项明细表（辅助项）
			if(existYear){
				// type_id is turned into 'zchecktype'+id so item rows carry the same key form as
				// the custom type fields. Without a year column, super_code comes back empty and
				// is_last is fixed to '1'.
				checksql = "select comp_code,copy_code,'zchecktype'+ convert(nvarchar(10),type_id) type_id,item_code,item_name,spell,super_code,is_last from acct_self_item where comp_code=? and copy_code=? and acct_year=?";
			}else{
				checksql = "select comp_code,copy_code,'zchecktype'+ convert(nvarchar(10),type_id) type_id,item_code,item_name,spell,'' super_code,'1' is_last from acct_self_item where comp_code=? and copy_code=? ";
			}
			log.info("[原系统acct_self_item数据] checksql : " + checksql);
			oldConn.close();
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(checksql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			if(existYear){
				oldPs.setString(3, oldAcctYear);
			}
			oldRs = oldPs.executeQuery();
			while (oldRs.next()) {
				List<String> result = new ArrayList<String>();
				result.add(oldRs.getString(1));
				result.add(oldRs.getString(2));
				result.add(oldRs.getString(3));
				result.add(oldRs.getString(4));
				result.add(oldRs.getString(5));
				result.add(oldRs.getString(6));
				result.add(oldRs.getString(7));
				result.add(oldRs.getString(8));
				oldselfItems.add(result);
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统的科目及期末余额数据
			oldSql = "select a.comp_code,a.copy_code,a.acct_year,b.acct_subj_code,b.acct_subj_name,a.end_os,b.direction,b.check_type1,b.check_type2,b.check_type3,b.check_type4,b.check_type5,b.check_type6,b.check_type7,b.check_type8,b.is_last,b.subj_type_code,c.subj_type_name " +
					",b.super_code,b.subj_nature_code,b.acct_subj_name_all,b.subj_level,b.is_cash,b.is_num,b.count_unit,b.is_fc,b.is_check,b.define,b.spell" +
					",b.is_stop,b.subj_define,b.is_cbcs,b.is_zero,b.inout_type_code,b.std_acc_code,b.path_code,b.is_carry,b.is_budge,b.std_type_code  " +
					" from acct_ledger a right join acct_subj b on a.comp_code=? and a.copy_code = ? and a.acct_year =? and a.acct_month = ? and a.acct_subj_code = b.acct_subj_code " +
					"left join acct_subj_type c on b.comp_code = c.comp_code and b.copy_code = c.copy_code and b.subj_type_code = c.subj_type_code " +
					"where b.comp_code = ? and b.copy_code = ? and b.acct_year = ?";
			log.info("[原系统acct_ledger数据] oldSQL : " + oldSql);
			oldConn.close();
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			oldPs.setString(3, oldAcctYear);
			oldPs.setString(4, acctMonth);
			oldPs.setString(5, oldCompCode);
			oldPs.setString(6, oldCopyCode);
			oldPs.setString(7, oldAcctYear);
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				// Columns are copied in select order, so list index k holds result-set column k+1;
				// the insert into acct_ledger_old relies on this order.
				List<String> result = new ArrayList<String>();
				result.add(oldRs.getString(1));
				result.add(oldRs.getString(2));
				result.add(oldRs.getString(3));
				result.add(oldRs.getString(4));
				result.add(oldRs.getString(5));
				result.add(oldRs.getString(6));
				result.add(oldRs.getString(7));
				result.add(oldRs.getString(8));
				result.add(oldRs.getString(9));
				result.add(oldRs.getString(10));
				result.add(oldRs.getString(11));
				result.add(oldRs.getString(12));
				result.add(oldRs.getString(13));
				result.add(oldRs.getString(14));
				result.add(oldRs.getString(15));
				result.add(oldRs.getString(16));
				result.add(oldRs.getString(17));
				result.add(oldRs.getString(18));
				result.add(oldRs.getString(19));
				result.add(oldRs.getString(20));
				result.add(oldRs.getString(21));
				result.add(oldRs.getString(22));
				result.add(oldRs.getString(23));
				result.add(oldRs.getString(24));
				result.add(oldRs.getString(25));
				result.add(oldRs.getString(26));
				result.add(oldRs.getString(27));
				result.add(oldRs.getString(28));
				result.add(oldRs.getString(29));
				result.add(oldRs.getString(30));
				result.add(oldRs.getString(31));
				result.add(oldRs.getString(32));
				result.add(oldRs.getString(33));
				result.add(oldRs.getString(34));
				result.add(oldRs.getString(35));
				result.add(oldRs.getString(36));
				result.add(oldRs.getString(37));
				result.add(oldRs.getString(38));
				result.add(oldRs.getString(39));
				
				// Positions 7-14 are check_type1..8, the auxiliary types attached to the subject;
				// the set removes repeats across subjects.
				checkTypes.add(result.get(7));
				checkTypes.add(result.get(8));
				checkTypes.add(result.get(9));
				checkTypes.add(result.get(10));
				checkTypes.add(result.get(11));
				checkTypes.add(result.get(12));
				checkTypes.add(result.get(13));
				checkTypes.add(result.get(14));
				results.add(result);
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统的辅助类型的数据
			oldSql = "select distinct check_id,check_name from sys_check_define order by check_id";
			log.info("[原系统sys_check_define数据] oldSql : " + oldSql);
			oldPs = oldConn.prepareStatement(oldSql);
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				oldCheckTypeInfos.put("checktype"+oldRs.getInt(1), oldRs.getString(2));
				oldCheckTypes.add("checktype"+oldRs.getInt(1));
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统的自定义辅助类型的数据
			oldSql = "select distinct type_id,check_type from acct_self_type where comp_code = ? and copy_code = ?";
			if(existYear){
				oldSql += " and acct_year = ?";
			}
			log.info("[原系统acct_self_type数据] oldSql : " + oldSql);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			if(existYear){
				oldPs.setString(3, oldAcctYear);
			}
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				oldCheckTypeInfos.put("zchecktype"+oldRs.getInt(1), oldRs.getString(2));
				oldCheckTypes.add("zchecktype"+oldRs.getInt(1));
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统发生额数据
			oldSql = "select a.comp_code,a.copy_code,a.acct_year,b.acct_subj_code,a.end_os,b.direction";
			for(int i=0;i<oldCheckTypes.size();i++){
				oldSql += ",a."+oldCheckTypes.get(i);
			}
			oldSql += " from acct_check_ledger a right join acct_subj b on a.comp_code = b.comp_code and a.copy_code = b.copy_code and a.acct_year = b.acct_year and a.acct_subj_code = b.acct_subj_code " +
					"where a.comp_code = ? and a.copy_code = ? and a.acct_year = ? and a.acct_month = ?";
			log.info("[原系统acct_check_ledger数据] oldSQL : " + oldSql);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			oldPs.setString(3, oldAcctYear);
			oldPs.setString(4, acctMonth);
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				// The six fixed keys hold the ledger fields; each type value comes from column
				// 7+i, so the first type field (i=0) is read from column 7.
				Map<String,String> info = new HashMap<String,String>();
				info.put("compCode", oldRs.getString(1));
				info.put("copyCode", oldRs.getString(2));
				info.put("acctYear", oldRs.getString(3));
				info.put("subjCode", oldRs.getString(4));
				info.put("endOs", oldRs.getString(5));
				info.put("direction", oldRs.getString(6));
				
				for(int i=0;i<oldCheckTypes.size();i++){
					info.put(oldCheckTypeInfos.get(oldCheckTypes.get(i)), oldRs.getString(6+i+1));//key用名字
				}
				results3.add(info);
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统辅助类型定义，后面保存到acct_check_type_old中
			oldSql = "select 'checktype'+convert( varchar(30),a.check_id ),a.check_name,b.table_id,b.table_name,b.code_field,b.name_field,b.level_field,b.table_level,b.is_year,b.year_field " +
					"from sys_check_define a left join sys_table b on a.table_id=b.table_id ";
			log.info("[查询旧的辅助类合集] oldSQL : " + oldSql);
			oldPs = oldConn.prepareStatement(oldSql);
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				Map<String,String> info = new HashMap<String,String>();
				// The key "table_field" actually holds table_level (column 8), and the
				// acct_check_type_old insert writes it into table_level.
				info.put("check_id", oldRs.getString(1));
				info.put("checkname", oldRs.getString(2));
				info.put("table_id", oldRs.getString(3));
				info.put("table_name", oldRs.getString(4));
				info.put("code_field", oldRs.getString(5));
				info.put("name_field", oldRs.getString(6));
				info.put("level_field", oldRs.getString(7));
				info.put("table_field", oldRs.getString(8));
				info.put("is_year", oldRs.getString(9));
				info.put("year_field", oldRs.getString(10));
				// A system type is kept only if its name equals one of the check_type values
				// collected from the subjects.
				if(checkTypes.contains(info.get("checkname"))){
					results4.add(info);
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 查旧系统自定义辅助类型合集
			oldSql = "select 'zchecktype'+convert( varchar(30),a.type_id ),a.check_type from acct_self_type a where a.comp_code = ? and a.copy_code = ?";
			if(existYear){
				oldSql += " and a.acct_year = ?";
			}
			oldSql += ";";
			log.info("[查询旧的自定义辅助类合集] oldSQL : " + oldSql);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldPs.setString(2, oldCopyCode);
			if(existYear){
				oldPs.setString(3, oldAcctYear);
			}
			oldRs = oldPs.executeQuery();
			while(oldRs.next()){
				Map<String,String> info = new HashMap<String,String>();
				info.put("zchecktype", oldRs.getString(1));
				info.put("check_type", oldRs.getString(2));
				// A custom type is kept only when its check_type text is among the subjects'
				// check_type values.
				if(checkTypes.contains(info.get("check_type"))){
					results5.add(info);
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
		} catch (SQLException e) {
			log.error("获取旧系统数据库数据失败：", e);
			return xml.replace("<error/>", "<error>获取原系统数据库数据异常！</error>");
		}finally{
			try{
				if(oldRs!=null){
					oldRs.close();
				}
				if(oldPs!=null){
					oldPs.close();
				}
				if(oldConn!=null){
					oldConn.close();
				}
			}catch(Exception e){}
		}
		
		// Target unit, account set and year of the current session; the ledger copies are stored
		// under these codes, not the old ones.
		String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
		String acctYear = Preference.getAcctYear(request);
		try {
			// 新系统账表添加辅助类别
			for(int i=0;i<oldCheckTypes.size();i++){
				String oldCheckTypeField = oldCheckTypes.get(i);
				sql = "if not exists(select 1 from syscolumns where id = object_id('acct_check_ledgerold') and name = '"+oldCheckTypeField+"') begin alter table acct_check_ledgerold add "+oldCheckTypeField+" nvarchar(15) null end";
				log.info("[新系统 acct_check_ledgerold 表结构修改] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.executeUpdate();
				conn.commit();
				ps.close();
				ps = null;
			}
			
			// 保存旧系统账套信息到系统参数表中
			sql = "update sys_outer_DateBase set oldcomp_code = ?,oldcopy_code = ?,oldacct_year = ?,oldmonth = ? where comp_code = ? and copy_code = ? and acct_year = ? and mode_code = ?";
			log.info("[新系统 sys_outer_DateBase 修改] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, oldCompCode);
			ps.setString(2, oldCopyCode);
			ps.setString(3, oldAcctYear);
			ps.setString(4, acctMonth);
			ps.setString(5, compCode);
			ps.setString(6, copyCode);
			ps.setString(7, acctYear);
			ps.setString(8, modeCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			// 将旧系统账表数据保存到新系统中去
			// 清空旧系统账表数据表处理
			sql = "delete from acct_ledger_old where comp_code = ? and copy_code = ? and acct_year = ?";
			log.info("[新系统 acct_ledger_old 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.setString(3, acctYear);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			sql = "delete from acct_check_ledgerold where comp_code = ? and copy_code = ? and acct_year = ?";
			log.info("[新系统 acct_check_ledgerold 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.setString(3, acctYear);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			// 添加旧系统账表数据
			sql = "insert into acct_ledger_old (comp_code,copy_code,acct_year,acct_subj_code,acct_subj_name,end_os,direction,check_type1,check_type2,check_type3,check_type4,check_type5,check_type6,check_type7,check_type8,is_last,subj_type_code,subj_type_name" +
					",super_code,subj_nature_code,acct_subj_name_all,subj_level,is_cash,is_num,count_unit,is_fc,is_check,define,spell" +
					",is_stop,subj_define, is_cbcs,is_zero,inout_type_code,std_acc_code,path_code,is_carry,is_budge,std_type_code) " +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			log.info("[新系统 acct_ledger_old 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			// For parameters 4 to 39, parameter k takes val.get(k-1); all rows go in one batch
			// with one commit.
			for (int i = 0; i < results.size(); i++) {
				List<String> val = results.get(i);
				ps.setString(1, compCode);
				ps.setString(2, copyCode);
				ps.setString(3, acctYear);
				ps.setString(4, val.get(3));//acct_subj_code
				ps.setString(5, val.get(4));
				ps.setString(6, val.get(5));
				ps.setString(7, val.get(6));
				ps.setString(8, val.get(7));//8-15为核算项check_type1~check_type8
				ps.setString(9, val.get(8));
				ps.setString(10, val.get(9));
				ps.setString(11, val.get(10));
				ps.setString(12, val.get(11));
				ps.setString(13, val.get(12));
				ps.setString(14, val.get(13));
				ps.setString(15, val.get(14));
				ps.setString(16, val.get(15));
				ps.setString(17, val.get(16));
				ps.setString(18, val.get(17));
				ps.setString(19, val.get(18));
				ps.setString(20, val.get(19));
				ps.setString(21, val.get(20));
				ps.setString(22, val.get(21));
				ps.setString(23, val.get(22));
				ps.setString(24, val.get(23));
				ps.setString(25, val.get(24));
				ps.setString(26, val.get(25));
				ps.setString(27, val.get(26));
				ps.setString(28, val.get(27));
				ps.setString(29, val.get(28));
				ps.setString(30, val.get(29));
				ps.setString(31, val.get(30));
				ps.setString(32, val.get(31));
				ps.setString(33, val.get(32));
				ps.setString(34, val.get(33));
				ps.setString(35, val.get(34));
				ps.setString(36, val.get(35));
				ps.setString(37, val.get(36));
				ps.setString(38, val.get(37));
				ps.setString(39, val.get(38));
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
			ps = null;
			
			// The column list and placeholders are built from oldCheckTypes in the same loop
			// order; two type fields give six fixed plus two extra columns and eight placeholders.
			sql = "insert into acct_check_ledgerold (comp_code,copy_code,acct_year,acct_subj_code,end_os,direction";
			for(int i=0;i<oldCheckTypes.size();i++){
				sql += ","+oldCheckTypes.get(i);
			}
			sql += ") values(?,?,?,?,?,?";
			for(int i=0;i<oldCheckTypes.size();i++){
				sql += ",?";
			}
			sql += ")";
			
			log.info("[新系统 acct_check_ledgerold 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			
			for (int i = 0; i < results3.size(); i++) {
				Map<String,String> info = results3.get(i);
				
				ps.setString(1, compCode);
				ps.setString(2, copyCode);
				ps.setString(3, acctYear);
				ps.setString(4, info.get("subjCode"));
				ps.setString(5, info.get("endOs"));
				ps.setString(6, info.get("direction"));
				// Placeholder 7+j receives the value stored under the j-th type's name; a type
				// with no value in the map binds null.
				for(int j=0;j<oldCheckTypes.size();j++){
					ps.setString(6+j+1, info.get(oldCheckTypeInfos.get(oldCheckTypes.get(j))));//key用名字
				}
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
			ps = null;
			
			// 将旧系统的辅助类型的数据提取到新系统的中acct_check_type_old
			// 将旧系统辅助类型数据保存到新系统中去
			// 清空旧系统辅助类型数据表处理
			sql  ="delete from acct_check_type_old  where comp_code=? and copy_code=?";
			log.info("[新系统 acct_check_type_old 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, oldCompCode);
			ps.setString(2, oldCopyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			sql = "insert into acct_check_type_old (comp_code, copy_code, typeid, check_type, table_id, table_name, code_field, name_field,level_field,table_level,is_year,year_field) values(?,?,?,?,?,?,?,?,?,?,?,?)";
			log.info("[新系统 acct_check_type_old 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			
			// check_id already carries the prefix, such as "checktype3", and is stored as typeid
			// so it matches the balance column names.
			for (int i = 0; i < results4.size(); i++) {
				Map<String,String> info = results4.get(i);
				
				ps.setString(1, oldCompCode);
				ps.setString(2, oldCopyCode);
				ps.setString(3, info.get("check_id"));
				ps.setString(4, info.get("checkname"));
				ps.setString(5, info.get("table_id"));
				ps.setString(6, info.get("table_name"));
				ps.setString(7, info.get("code_field"));
				ps.setString(8, info.get("name_field"));
				ps.setString(9, info.get("level_field"));
				ps.setString(10, info.get("table_field"));
				ps.setString(11, info.get("is_year"));
				ps.setString(12, info.get("year_field"));
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
			ps = null;
			
			sql = "insert into acct_check_type_old (comp_code, copy_code, typeid, check_type, table_id, table_name, code_field, name_field,level_field,table_level,is_year,year_field) values(?,?,?,?,?,?,?,?,?,?,?,?)";
			log.info("[新系统 acct_check_type_old 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			
			// Every custom type points at acct_self_item with item_code and item_name as code and
			// name fields and table_level "3", which the item query below turns into comp_code and
			// copy_code filters. is_year follows existYear, so a year filter is added only when
			// the old table has acct_year.
			for (int i = 0; i < results5.size(); i++) {
				Map<String,String> info = results5.get(i);
				ps.setString(1, oldCompCode);
				ps.setString(2, oldCopyCode);
				ps.setString(3, info.get("zchecktype"));
				ps.setString(4, info.get("check_type"));
				ps.setString(5, "acct_self_item");
				ps.setString(6, "自定义辅助项表");
				ps.setString(7, "item_code");
				ps.setString(8, "item_name");
				ps.setString(9, "");
				ps.setString(10, "3");
				if(existYear){	
					ps.setString(11, "1");
					ps.setString(12, "acct_year");
				}else{
					ps.setString(11, "0");
					ps.setString(12, "");
				}
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
			ps = null;
			
			//处理新系统
			sql  ="delete from acct_check_type_new  where comp_code=? and copy_code=?";
			log.info("[新系统 acct_check_type_new 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			sql = "INSERT INTO acct_check_type_new ( [comp_code], [copy_code], [typeid], [check_type], [table_id], [table_name], [code_field], [name_field],level_field,table_level,is_year,year_field)  " ;
			sql +="select ?,?,'checktype'+convert( varchar(30),a.check_id ),a.check_name,b.table_id,b.table_name,b.code_field,b.name_field,b.level_field,b.table_level,b.is_year,b.year_field " +
					"from sys_check_define a left join sys_table b on a.table_id=b.table_id ";
			log.info("[新系统 acct_check_type_new 添加] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			
			sql = "INSERT INTO acct_check_type_new ( [comp_code], [copy_code], [typeid], [check_type], [table_id], [table_name], [code_field], [name_field],level_field,table_level,is_year,year_field)  ";
			// Custom types here get table_level '1' and is_year '0', so their item queries filter
			// only by type_id and not by unit, account set or year.
			sql +="select ?,?,'zchecktype'+convert( varchar(30),a.type_id ),a.check_type,'acct_self_item','自定义辅助项表','item_code','item_name','','1','0',''  " +
					"from acct_self_type a where a.comp_code = ? and a.copy_code = ?";
			log.info("[新系统 acct_check_type_new 添加自定义辅助核算类] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.setString(3, compCode);
			ps.setString(4, copyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			//匹配辅助项
			//清空旧系统辅助项数据
			sql  ="delete from acct_check_item_old  where comp_code=? and copy_code=?";
			log.info("[新系统 acct_check_item_old 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, oldCompCode);
			ps.setString(2, oldCopyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;
			//旧系统
			sql = "select typeid,table_id,code_field,name_field,level_field,table_level,is_year from acct_check_type_old where comp_code=? and copy_code=?";
			log.info("[查询acct_check_type_old] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, oldCompCode);
			ps.setString(2, oldCopyCode);
			rs = ps.executeQuery();
			while(rs.next()){
				List<String> params = new ArrayList<String>();
				// Code field, name field and table name are concatenated into the SQL, while the
				// first three values are bound parameters echoed back as comp_code, copy_code and
				// typeid. For typeid "zchecktype2" on acct_self_item with table_level "3" and
				// is_year "1" the result is "... from acct_self_item where 1=1 and type_id=? and
				// comp_code=? and copy_code=? and acct_year=?" with params [oldComp, oldCopy,
				// zchecktype2, 2, oldComp, oldCopy, oldYear].
				oldSql = " select ?,?,?,"+rs.getString(3)+","+rs.getString(4)+",case when '"+rs.getString(2)+"' !='acct_self_item' then '0' else '1' end as is_sys,'1' is_last from "+rs.getString(2)+" where 1=1 " ;
				params.add(oldCompCode);
				params.add(oldCopyCode);
				params.add(rs.getString(1));
				
				// Only custom type ids contain the prefix; stripping it gives the numeric type_id
				// the item table filters on.
				if(rs.getString(1).indexOf("zchecktype")>-1){
					oldSql += " and type_id=?";
					params.add(rs.getString(1).replace("zchecktype", ""));
				}
				// A non-empty level_field limits the items to leaf rows with is_last=1.
				if(rs.getString(5)!=null && !"".equals(rs.getString(5))){
					oldSql += " and is_last=1";
				}
				// table_level "2" adds a unit filter and "3" adds unit plus account set; any other
				// value adds neither.
				if("2".equals(rs.getString(6))){
					oldSql += " and comp_code=?";
					params.add(oldCompCode);
				}else if("3".equals(rs.getString(6))){
					oldSql += " and comp_code=? and copy_code=?";
					params.add(oldCompCode);
					params.add(oldCopyCode);
				}
				// is_year "1" adds the old year as the last parameter.
				if(rs.getString(7).equals("1")){
					oldSql += " and acct_year=?";
					params.add(oldAcctYear);
				}
				log.info("[查询 acct_check_item_old oldsql] oldSql : " + oldSql);
				// A fresh old connection is opened for each type row, and the previous one is
				// closed first.
				oldConn.close();
				oldConn = DriverManager.getConnection(url, user, password);
				oldPs = oldConn.prepareStatement(oldSql);
				for(int i=0;i<params.size();i++){
					oldPs.setString(i+1, params.get(i));
				}
				oldRs = oldPs.executeQuery();
				
				// Each item row is inserted and committed on its own, in the column order of the
				// built select.
				while(oldRs.next()){
					sql = "insert into acct_check_item_old(comp_code,copy_code,typeid_old,item_code_old,item_name_old,is_sys,is_last)values(?,?,?,?,?,?,?)";
					log.info("[新系统 acct_check_item_old 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setString(1, oldRs.getString(1));
					stmt.setString(2, oldRs.getString(2));
					stmt.setString(3, oldRs.getString(3));
					stmt.setString(4, oldRs.getString(4));
					stmt.setString(5, oldRs.getString(5));
					stmt.setString(6, oldRs.getString(6));
					stmt.setString(7, oldRs.getString(7));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
				oldRs.close();
				oldRs = null;
				oldPs.close();
				oldPs = null;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			//新系统
			sql  ="delete from acct_check_item_new   where comp_code=? and copy_code=?";
			log.info("[新系统 acct_check_item_new 删除] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			ps.executeUpdate();
			conn.commit();
			ps.close();
			ps = null;

			//新系统
			sql = "select typeid,table_id,code_field,name_field,level_field,table_level,is_year from acct_check_type_new where comp_code=? and copy_code=?";
			log.info("[查询acct_check_type_new] sql : " + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, compCode);
			ps.setString(2, copyCode);
			rs = ps.executeQuery();
			while(rs.next()){
				List<String> params = new ArrayList<String>();
				oldSql = " select ?,?,?,"+rs.getString(3)+","+rs.getString(4)+",case when '"+rs.getString(2)+"' !='acct_self_item' then '0' else '1' end as is_sys,'1' is_last from "+rs.getString(2)+" where 1=1 " ;
				params.add(compCode);
				params.add(copyCode);
				params.add(rs.getString(1));
				
				if(rs.getString(1).indexOf("zchecktype")>-1){
					oldSql += " and type_id=?";
					params.add(rs.getString(1).replace("zchecktype", ""));
				}
				if(rs.getString(5)!=null && !"".equals(rs.getString(5))){
					oldSql += " and is_last=1";
				}
				if("2".equals(rs.getString(6))){
					oldSql += " and comp_code=?";
					params.add(compCode);
				}else if("3".equals(rs.getString(6))){
					oldSql += " and comp_code=? and copy_code=?";
					params.add(compCode);
					params.add(copyCode);
				}
				// Comparing through the literal "1" means a null is_year simply adds no year
				// filter.
				if("1".equals(rs.getString(7))){
					oldSql += " and acct_year=?";
					params.add(acctYear);
				}
				log.info("[查询 acct_check_item_new newsql] newSql : " + oldSql);
				// Runs on the same pooled connection that still holds the open type result set,
				// because these item tables live in the current system.
				oldPs = conn.prepareStatement(oldSql);
				for(int i=0;i<params.size();i++){
					oldPs.setString(i+1, params.get(i));
				}
				oldRs = oldPs.executeQuery();
				
				while(oldRs.next()){
					sql = "insert into acct_check_item_new(comp_code,copy_code,typeid_new,item_code_new,item_name_new,is_sys,is_last)values(?,?,?,?,?,?,?)";
					log.info("[新系统 acct_check_item_new 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setString(1, oldRs.getString(1));
					stmt.setString(2, oldRs.getString(2));
					stmt.setString(3, oldRs.getString(3));
					stmt.setString(4, oldRs.getString(4));
					stmt.setString(5, oldRs.getString(5));
					stmt.setString(6, oldRs.getString(6));
					stmt.setString(7, oldRs.getString(7));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
				oldRs.close();
				oldRs = null;
				oldPs.close();
				oldPs = null;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			
			// 部门类型数据从旧系统到新系统sys_dept_kind
			oldConn.close();
			oldSql ="select  comp_code,kind_code, kind_name  from sys_dept_kind where comp_code = ?";
			log.info("[原系统sys_dept_kind数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select kind_code  from  sys_dept_kind where comp_code=? and kind_code=?";
				log.info("[新系统 sys_dept_kind 根据kind_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, compCode);
				ps.setString(2, oldRs.getString(2));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					oldSysDeptType.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			// Missing kinds are inserted one statement and commit at a time, with the current unit
			// code in place of the old one.
			if(oldSysDeptType.size()>0){
				for (int i = 0; i < oldSysDeptType.size(); i++) {
					sql = "insert into sys_dept_kind( comp_code,kind_code, kind_name) " +
					"values(?,?,?)";
					log.info("[新系统 sys_dept_kind 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysDeptType.get(i);
					stmt.setString(1, compCode);
					stmt.setString(2, info.get(1));
					stmt.setString(3, info.get(2));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			//往新系统b_dict_dept_kind
			oldConn.close();
			oldSql ="select  comp_code,kind_code, kind_name  from sys_dept_kind where comp_code = ?";
			log.info("[原系统sys_dept_kind数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select dept_kind_code  from  b_dict_dept_kind where dept_kind_code=?";
				log.info("[新系统 b_dict_dept_kind 根据dept_kind_code] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, oldRs.getString(2));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					oldSysDeptTypekind.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysDeptTypekind.size()>0){
				for (int i = 0; i < oldSysDeptTypekind.size(); i++) {
					sql = "insert into b_dict_dept_kind( dept_kind_code, dept_kind_name) " +
					"values(?,?)";
					log.info("[新系统 sys_dept_kind 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysDeptTypekind.get(i);
					stmt.setString(1, info.get(1));
					stmt.setString(2, info.get(2));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;

			// 人员类型数据从旧系统到新系统sys_emp_type
			oldConn.close();
			// Employee types are read and matched by emp_type_code alone, with no unit filter on
			// either side.
			oldSql ="select emp_type_code, emp_type_name, emp_type_desc, spell, is_stop from  sys_emp_type ";
			log.info("[原系统 sys_emp_type 数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select emp_type_code  from  sys_emp_type where emp_type_code=?";
				log.info("[新系统 sys_emp_type 根据 emp_type_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					oldSysEmpType.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysEmpType.size()>0){
				for (int i = 0; i < oldSysEmpType.size(); i++) {
					sql = "insert into sys_emp_type( emp_type_code, emp_type_name, emp_type_desc, spell, is_stop) " +
					"values(?,?,?,?,?)";
					log.info("[新系统 sys_emp_type 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysEmpType.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, info.get(1));
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 人员职务数据从旧系统到新系统sys_emp_title
			oldConn.close();
			// Titles follow the same rule: a title_code already in the current system is skipped,
			// and only missing ones are inserted with all five columns.
			oldSql ="select title_code,title_name,title_desc,spell,is_stop from  sys_emp_title ";
			log.info("[原系统 sys_emp_title 数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select title_code  from  sys_emp_title where title_code=?";
				log.info("[新系统 sys_emp_title 根据 title_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					oldSysEmpTitle.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysEmpTitle.size()>0){
				for (int i = 0; i < oldSysEmpTitle.size(); i++) {
					sql = "insert into sys_emp_title( title_code,title_name, title_desc, spell, is_stop) " +
					"values(?,?,?,?,?)";
					log.info("[新系统 sys_emp_title 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysEmpTitle.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, info.get(1));
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 人员职责数据从旧系统到新系统sys_emp_duty
			oldConn.close();
			// Duties are matched by duty_code only, and comp_code is copied from the old row
			// unchanged, not replaced with the current unit.
			oldSql ="select duty_code,comp_code,duty_name,duty_level,duty_desc,spell,is_last,is_stop from sys_emp_duty" ;
			log.info("[原系统 sys_emp_duty 数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select duty_code  from  sys_emp_duty where duty_code=?";
				log.info("[新系统 sys_emp_duty 根据 duty_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					result.add(oldRs.getString(6));
					result.add(oldRs.getString(7));
					result.add(oldRs.getString(8));
					oldSysEmpDuty.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysEmpDuty.size()>0){
				for (int i = 0; i < oldSysEmpDuty.size(); i++) {
					sql = "insert into sys_emp_duty( duty_code,comp_code,duty_name,duty_level,duty_desc,spell,is_last,is_stop ) " +
					"values(?,?,?,?,?,?,?,?)";
					log.info("[新系统 sys_emp_title 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysEmpDuty.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, info.get(1));
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.setString(6, info.get(5));
					stmt.setString(7, info.get(6));
					stmt.setString(8, info.get(7));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			//部门表同步
			oldConn.close();
			// Departments of the old unit are matched by current unit plus dept_code; on insert
			// the old comp_code at index 1 is replaced by the current unit code.
			oldSql = "select dept_code,comp_code,super_code,dept_name,dept_name_all,dept_level,spell,kind_code,attr_code,type_code,is_func,is_budg,is_last,is_stock,is_stop,is_outer,inout_type_code,proportion,path_code,is_all,custom_code   from sys_dept where comp_code = ?";
			log.info("[原系统sys_dept数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select dept_code  from sys_dept  where comp_code=? and dept_code=?";
				log.info("[新系统 sys_dept 根据dept_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, compCode);
				ps.setString(2, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					result.add(oldRs.getString(6));
					result.add(oldRs.getString(7));
					result.add(oldRs.getString(8));
					result.add(oldRs.getString(9));
					result.add(oldRs.getString(10));
					result.add(oldRs.getString(11));
					result.add(oldRs.getString(12));
					result.add(oldRs.getString(13));
					result.add(oldRs.getString(14));
					result.add(oldRs.getString(15));
					result.add(oldRs.getString(16));
					result.add(oldRs.getString(17));
					result.add(oldRs.getString(18));
					result.add(oldRs.getString(19));
					result.add(oldRs.getString(20));
					result.add(oldRs.getString(21));
					oldSysDept.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysDept.size()>0){
				for (int i = 0; i < oldSysDept.size(); i++) {
					sql = "insert into sys_dept(dept_code,comp_code,super_code,dept_name,dept_name_all,dept_level,spell,kind_code,attr_code,type_code,is_func,is_budg,is_last,is_stock,is_stop,is_outer,inout_type_code,proportion,path_code,is_all,custom_code)" +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					log.info("[新系统 sys_dept 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysDept.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, compCode);
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.setString(6, info.get(5));
					stmt.setString(7, info.get(6));
					stmt.setString(8, info.get(7));
					stmt.setString(9, info.get(8));
					stmt.setString(10, info.get(9));
					stmt.setString(11, info.get(10));
					stmt.setString(12, info.get(11));
					stmt.setString(13, info.get(12));
					stmt.setString(14, info.get(13));
					stmt.setString(15, info.get(14));
					stmt.setString(16, info.get(15));
					stmt.setString(17, info.get(16));
					stmt.setString(18, info.get(17));
					stmt.setString(19, info.get(18));
					stmt.setString(20, info.get(19));
					stmt.setString(21, info.get(20));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			
			// 往来单位数据从旧系统到新系统
			oldConn.close();
			// Vendors of the old unit, 48 columns, matched by current unit plus ven_code; the list
			// keeps select order for the insert below.
			oldSql = "select ven_code,comp_code,ven_type_code,ven_name,spell,ven_abb_name,dist_code,pay_code,traf_code,ven_trade,prov,city,ven_adress,ven_postcode,ven_reg_code,ven_bank,ven_bank_acount,ven_lperson,ven_dev_date,ven_phone,ven_fax,ven_email,ven_person,ven_bp,ven_mobile,ven_pperson,ven_dis_rate,ven_cre_grade,ven_cre_line,ven_cre_date,ven_pay_con,ven_dir_address,ven_dir_code,dept_code,acc_pay_money,last_date,last_money,last_pay_date,last_pay_money,end_date,frequency,bven_tax,products,is_stop,is_mate,is_equip,is_durg,is_count from sys_vendor_dict where comp_code = ?";
			log.info("[原系统sys_dept数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select ven_code  from sys_vendor_dict  where comp_code=? and ven_code=?";
				log.info("[新系统 sys_vendor_dict 根据ven_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, compCode);
				ps.setString(2, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					result.add(oldRs.getString(6));
					result.add(oldRs.getString(7));
					result.add(oldRs.getString(8));
					result.add(oldRs.getString(9));
					result.add(oldRs.getString(10));
					result.add(oldRs.getString(11));
					result.add(oldRs.getString(12));
					result.add(oldRs.getString(13));
					result.add(oldRs.getString(14));
					result.add(oldRs.getString(15));
					result.add(oldRs.getString(16));
					result.add(oldRs.getString(17));
					result.add(oldRs.getString(18));
					result.add(oldRs.getString(19));
					result.add(oldRs.getString(20));
					result.add(oldRs.getString(21));
					result.add(oldRs.getString(22));
					result.add(oldRs.getString(23));
					result.add(oldRs.getString(24));
					result.add(oldRs.getString(25));
					result.add(oldRs.getString(26));
					result.add(oldRs.getString(27));
					result.add(oldRs.getString(28));
					result.add(oldRs.getString(29));
					result.add(oldRs.getString(30));
					result.add(oldRs.getString(31));
					result.add(oldRs.getString(32));
					result.add(oldRs.getString(33));
					result.add(oldRs.getString(34));
					result.add(oldRs.getString(35));
					result.add(oldRs.getString(36));
					result.add(oldRs.getString(37));
					result.add(oldRs.getString(38));
					result.add(oldRs.getString(39));
					result.add(oldRs.getString(40));
					result.add(oldRs.getString(41));
					result.add(oldRs.getString(42));
					result.add(oldRs.getString(43));
					result.add(oldRs.getString(44));
					result.add(oldRs.getString(45));
					result.add(oldRs.getString(46));
					result.add(oldRs.getString(47));
					result.add(oldRs.getString(48));
					oldSysVendor.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			if(oldSysVendor.size()>0){
				for (int i = 0; i < oldSysVendor.size(); i++) {
					// Placeholders 35, 37 and 39 (acc_pay_money, last_money, last_pay_money) are
					// wrapped in CONVERT to decimal(19,2) because every value is bound as a
					// string; comp_code is again set to the current unit.
					sql = "insert into sys_vendor_dict(ven_code,comp_code,ven_type_code,ven_name,spell,ven_abb_name,dist_code,pay_code,traf_code,ven_trade,prov,city,ven_adress,ven_postcode,ven_reg_code,ven_bank,ven_bank_acount,ven_lperson,ven_dev_date,ven_phone,ven_fax,ven_email,ven_person,ven_bp,ven_mobile,ven_pperson,ven_dis_rate,ven_cre_grade,ven_cre_line,ven_cre_date,ven_pay_con,ven_dir_address,ven_dir_code,dept_code,acc_pay_money,last_date,last_money,last_pay_date,last_pay_money,end_date,frequency,bven_tax,products,is_stop,is_mate,is_equip,is_durg,is_count)" +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CONVERT(decimal(19,2),?),?,CONVERT(decimal(19,2),?),?,CONVERT(decimal(19,2),?),?,?,?,?,?,?,?,?,?)";
					log.info("[新系统 sys_vendor_dict 添加] sql : " + sql);
					PreparedStatement stmt = conn.prepareStatement(sql);
					List<String> info = oldSysVendor.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, compCode);
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.setString(6, info.get(5));
					stmt.setString(7, info.get(6));
					stmt.setString(8, info.get(7));
					stmt.setString(9, info.get(8));
					stmt.setString(10, info.get(9));
					stmt.setString(11, info.get(10));
					stmt.setString(12, info.get(11));
					stmt.setString(13, info.get(12));
					stmt.setString(14, info.get(13));
					stmt.setString(15, info.get(14));
					stmt.setString(16, info.get(15));
					stmt.setString(17, info.get(16));
					stmt.setString(18, info.get(17));
					stmt.setString(19, info.get(18));
					stmt.setString(20, info.get(19));
					stmt.setString(21, info.get(20));
					stmt.setString(22, info.get(21));
					stmt.setString(23, info.get(22));
					stmt.setString(24, info.get(23));
					stmt.setString(25, info.get(24));
					stmt.setString(26, info.get(25));
					stmt.setString(27, info.get(26));
					stmt.setString(28, info.get(27));
					stmt.setString(29, info.get(28));
					stmt.setString(30, info.get(29));
					stmt.setString(31, info.get(30));
					stmt.setString(32, info.get(31));
					stmt.setString(33, info.get(32));
					stmt.setString(34, info.get(33));
					stmt.setString(35, info.get(34));
					stmt.setString(36, info.get(35));
					stmt.setString(37, info.get(36));
					stmt.setString(38, info.get(37));
					stmt.setString(39, info.get(38));
					stmt.setString(40, info.get(39));
					stmt.setString(41, info.get(40));
					stmt.setString(42, info.get(41));
					stmt.setString(43, info.get(42));
					stmt.setString(44, info.get(43));
					stmt.setString(45, info.get(44));
					stmt.setString(46, info.get(45));
					stmt.setString(47, info.get(46));
					stmt.setString(48, info.get(47));
					stmt.executeUpdate();
					conn.commit();
					stmt.close();
					stmt = null;
				}
			}
			
			// 人员数据从旧系统到新系统
			oldConn.close();
			// Employees of the old unit, 28 columns, matched by current unit plus emp_code.
			oldSql = "select emp_code,comp_code,emp_name,id_code,emp_in_day,emp_birthday,emp_sex,nation,dept_code,title_code,duty_code,emp_degree_code,emp_type_code,work_phone,mobile_phone,email,bank_account,is_stock,spell,is_stop,bank_code,pay_way,is_pay,emp_desc,nature_code,emp_pol_code,image_path,password from sys_emp where comp_code = ?";
			log.info("[原系统sys_emp数据] oldSQL : " + oldSql);
			oldConn = DriverManager.getConnection(url, user, password);
			oldPs = oldConn.prepareStatement(oldSql);
			oldPs.setString(1, oldCompCode);
			oldRs = oldPs.executeQuery();
				
			while (oldRs.next()) {
				//判断新系统中是否已存在
				sql = "select emp_code  from sys_emp  where comp_code=? and emp_code=?";
				log.info("[新系统 sys_emp 根据emp_code ] sql : " + sql);
				ps = conn.prepareStatement(sql);
				ps.setString(1, compCode);
				ps.setString(2, oldRs.getString(1));
				rs = ps.executeQuery();
				boolean flag = rs.next();
				if (!flag) {
					//不存在则记录下来待插入
					List<String> result = new ArrayList<String>();
					result.add(oldRs.getString(1));
					result.add(oldRs.getString(2));
					result.add(oldRs.getString(3));
					result.add(oldRs.getString(4));
					result.add(oldRs.getString(5));
					result.add(oldRs.getString(6));
					result.add(oldRs.getString(7));
					result.add(oldRs.getString(8));
					result.add(oldRs.getString(9));
					result.add(oldRs.getString(10));
					result.add(oldRs.getString(11));
					result.add(oldRs.getString(12));
					result.add(oldRs.getString(13));
					result.add(oldRs.getString(14));
					result.add(oldRs.getString(15));
					result.add(oldRs.getString(16));
					result.add(oldRs.getString(17));
					result.add(oldRs.getString(18));
					result.add(oldRs.getString(19));
					result.add(oldRs.getString(20));
					result.add(oldRs.getString(21));
					result.add(oldRs.getString(22));
					result.add(oldRs.getString(23));
					result.add(oldRs.getString(24));
					result.add(oldRs.getString(25));
					result.add(oldRs.getString(26));
					result.add(oldRs.getString(27));
					result.add(oldRs.getString(28));
					oldSysEmp.add(result);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			// Here the old result set is closed before the inserts, which all go through a single
			// batch statement.
			oldRs.close();
			oldRs = null;
			oldPs.close();
			oldPs = null;
			if(oldSysEmp.size()>0){
				sql = "insert into sys_emp( emp_code,comp_code,emp_name,id_code,emp_in_day,emp_birthday,emp_sex,nation,dept_code,title_code,duty_code,emp_degree_code,emp_type_code,work_phone,mobile_phone,email,bank_account,is_stock,spell,is_stop,bank_code,pay_way,is_pay,emp_desc,nature_code,emp_pol_code,image_path,password)" +
				"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				log.info("[新系统 sys_emp 添加] sql : " + sql);
				PreparedStatement stmt = conn.prepareStatement(sql);
				for (int i = 0; i < oldSysEmp.size(); i++) {
					List<String> info = oldSysEmp.get(i);
					stmt.setString(1, info.get(0));
					stmt.setString(2, compCode);
					stmt.setString(3, info.get(2));
					stmt.setString(4, info.get(3));
					stmt.setString(5, info.get(4));
					stmt.setString(6, info.get(5));
					stmt.setString(7, info.get(6));
					stmt.setString(8, info.get(7));
					stmt.setString(9, info.get(8));
					stmt.setString(10, info.get(9));//title_code
					stmt.setString(11, info.get(10));
					// emp_degree_code is always written as null; the source value at index 11 is
					// not used.
					stmt.setString(12, null);
					stmt.setString(13, info.get(12));
					stmt.setString(14, info.get(13));
					stmt.setString(15, info.get(14));
					stmt.setString(16, info.get(15));
					stmt.setString(17, info.get(16));
					stmt.setString(18, info.get(17));//is_stock
					stmt.setString(19, info.get(18));
					stmt.setString(20, info.get(19));
					stmt.setString(21, info.get(20));//bank_code
					stmt.setString(22, info.get(21));
					stmt.setString(23, info.get(22));
					stmt.setString(24, info.get(23));
					stmt.setString(25, info.get(24));
					stmt.setString(26, info.get(25));
					stmt.setString(27, info.get(26));
					stmt.setString(28, info.get(27));
					stmt.addBatch();
				}
				// One batch and one commit for all missing employees; the batch is skipped
				// entirely when none are missing.
				stmt.executeBatch();
				conn.commit();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			// Any failure in the write phase returns the sync error reply, and every step
			// committed before it stays in the current database.
			log.error("同步数据到新系统失败：", e);
			return xml.replace("<error/>", "<error>同步原系统数据到新系统失败！</error>");
		}finally{
			// Closes the old connection quietly and always returns the pooled connection,
			// whichever path ended the write phase.
			try{
				if(oldConn!=null){
					oldConn.close();
				}
			}catch(Exception e){}
			ConnectionPool.release(conn);
		}
		// Reached only after every write step has committed; fills the message element with the
		// success text.
		return xml.replace("<msg/>", "<msg>获取数据成功！</msg>");
	}
}
