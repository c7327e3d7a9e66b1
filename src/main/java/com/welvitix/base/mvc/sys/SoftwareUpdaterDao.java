package com.welvitix.base.mvc.sys;

import com.welvitix.base.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 功能：系统升级脚本更新整合
 * 
 */
public class SoftwareUpdaterDao {
	private static Logger log = Logger.getLogger(SoftwareUpdaterDao.class);

	/**
	 * One connection is held for the DAO's lifetime and is released only in finalize.
	 */
	private Connection conn=null;

	public SoftwareUpdaterDao(){
		initConn();
	}

	protected void finalize() throws Throwable {
		ConnectionPool.release(conn);
		super.finalize();
	}

	private void initConn(){
		conn = ConnectionPool.get();
	}

	/**
	 * Binds every param as a string, then commits. Any failure is logged and returns false, and the
	 * statement is left unclosed on that path.
	 */
	private boolean  executeSql(String strSql, String... params){
		if(strSql==null){
			return false;
		}
		try {
			PreparedStatement statement = conn.prepareStatement(strSql);
			for(int i=0;i<params.length;i++){
				statement.setString(i+1, params[i]);
			}
			statement.execute();
			statement.close();
			conn.commit();
			
		} catch (Exception e) {
			log.error("executeSql failed: " + strSql, e);
			return false;
		}

		return true;
	}

	/**
	 * The statement stays open because the caller still reads the ResultSet; returns null on
	 * error, which getCurVersion checks before reading.
	 */
	public ResultSet executeSqlReturnResultSet(String strSql){
		if(strSql==null){
			return null;
		}
		try {
			Statement statement = conn.createStatement();
			return statement.executeQuery(strSql);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally{
			try {
				conn.commit();
			} catch (SQLException e) {
			}
		}
		
	}
	/**
	 * 功能：设置当前升级完成后的版本号
	 * @param strNo 升级版本号
	 * 
	 */
	public void setCurVersion(String strNo){
		String strSql = "insert into  sys_db_version (version, update_time, ver_desc, ver_disp) values " +
				"(replace(?,'.',''),convert(nvarchar(100),getDate(),120),'', ?)";
		log.info(strSql);
		executeSql(strSql, strNo, strNo);
	}
	/**
	 * 功能：获取当前所用系统软件版本号
	 * @return 当前所用系统软件版本号
	 * 
	 */
	public String getCurVersion(){
		String strSql = "select top 1 * from SYS_DB_VERSION order by convert(int,right(ver_disp,CHARINDEX('.',reverse(ver_disp))-1 ))  desc";
		log.info(strSql);
		ResultSet rs =executeSqlReturnResultSet(strSql);
		String strVersion = null;
		try {
		if(rs!=null && rs.next()){
			strVersion = rs.getString(4);
			log.info("curVersion:"+strVersion);
		}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return strVersion;
	}
	/**
	 * 功能： 测试类的接口
	 * @param args
	 * 
	 */
	public static void main(String[] args) {
	}

	private static void testUpdaterDao(){
		SoftwareUpdaterDao updaterDao = new SoftwareUpdaterDao();
		String strVersion = updaterDao.getCurVersion();
		updaterDao.setCurVersion("2.0.0.001");
		strVersion = updaterDao.getCurVersion();
	}

}
