/*
 * Holds one connection and one prepared statement taken from the "dataSource" bean, so callers can
 * run a query or update in steps. Calls must come in order: createConnection,
 * setupPreparedStatement, the setters, then execSqlQuery or execSqlUpdate. Each
 * setupPreparedStatement replaces the held statement.
 */
package com.welvitix.base.util;

import com.welvitix.base.mvc.control.ApplicationSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class MyCollectionSqlUtil {

	private Connection connection;
	private PreparedStatement preparedStatement;
	
	public void createConnection() {
		DataSource dataSource = (DataSource) ApplicationSupport.getContext()
				.getBean("dataSource");
		// If the bean is absent or getConnection fails, connection stays null.
		if (dataSource!= null) {
			try {
				connection = dataSource.getConnection();
				// Auto-commit is off, so each exec method commits right after running.
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void releaseResource(){
		
	}
	
	public void setupPreparedStatement(String sql) throws SQLException{
		preparedStatement = connection.prepareStatement(sql);
		preparedStatement.setFetchSize(50);
	}
	
	public void setString(int index,String para) throws SQLException{
		preparedStatement.setString(index, para);
	}
	
	public void setInt(int index,int para) throws SQLException{
		preparedStatement.setInt(index, para);
	}
	
	public ResultSet execSqlQuery()
	throws SQLException{
		ResultSet result = preparedStatement.executeQuery();
		connection.commit();
		return result;
	}
	
	public void execSqlUpdate() throws SQLException{
		
		preparedStatement.executeUpdate();
		connection.commit();
	}
	
}
