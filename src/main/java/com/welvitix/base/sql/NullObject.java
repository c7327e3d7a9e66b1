/*
 * Marks a SQL null of a given JDBC type for DAO calls: the constructor accepts only type codes
 * from its fixed list of java.sql.Types constants and stores the code, which getType later
 * returns.
 */
package com.welvitix.base.sql;

import java.sql.Types;

/**
 * 
 * <p>Title       : NullObject.java </p>
 * <p>Description : 空对象，主要在访问DAO时代表空</p>
 */
public class NullObject {
	int sqlT = 0;
	
	public NullObject (int sqlType) throws IllegalArgumentException {
	 	// Codes outside the list, for example Types.BOOLEAN or Types.BINARY, throw
	 	// IllegalArgumentException, so a constructed object always holds one of the listed codes.
	 	if (sqlType == Types.ARRAY
	 		|| sqlType == Types.BIGINT
	 		|| sqlType == Types.BIT
	 		|| sqlType == Types.BLOB
	 		|| sqlType == Types.CHAR
	 		|| sqlType == Types.CLOB
	 		|| sqlType == Types.DATE
	 		|| sqlType == Types.DECIMAL	
	 		|| sqlType == Types.DISTINCT
	 		|| sqlType == Types.DOUBLE
	 		|| sqlType == Types.FLOAT
	 		|| sqlType == Types.INTEGER
	 		|| sqlType == Types.JAVA_OBJECT
	 		|| sqlType == Types.LONGVARBINARY
	 		|| sqlType == Types.LONGVARCHAR
	 		|| sqlType == Types.NULL
	 		|| sqlType == Types.NUMERIC
	 		|| sqlType == Types.OTHER
	 		|| sqlType == Types.REAL
	 		|| sqlType == Types.REF
	 		|| sqlType == Types.SMALLINT
	 		|| sqlType == Types.STRUCT
	 		|| sqlType == Types.TIME
	 		|| sqlType == Types.TIMESTAMP
	 		|| sqlType == Types.TINYINT
	 		|| sqlType == Types.VARBINARY 
	 		|| sqlType == Types.VARCHAR) {
	 		this.sqlT = sqlType;
	 	}
	 	else
	 		throw new IllegalArgumentException("NullObject()传入的参数不合法");
	}

	public int getType() {
		return sqlT;
	}
}
