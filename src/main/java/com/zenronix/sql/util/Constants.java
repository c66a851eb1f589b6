/*
 * Integer codes identifying database types, where OTHER (0) covers any type not listed.
 */
package com.zenronix.sql.util;

public class Constants {
	/**数据库类型**/
	public static final int ORACLE=1;
	public static final int MYSQL=2;
	public static final int ALTIBASE=3;
	public static final int SINGLEORACLE=4;
	public static final int DB2=5;
	public static final int SINGLEDB2=6;
	public static final int OTHER=0;
}
