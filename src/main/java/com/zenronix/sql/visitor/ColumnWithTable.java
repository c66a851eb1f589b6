/*
 * Mutable holder linking a parsed column, a name string and a table.
 */
package com.zenronix.sql.visitor;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

public class ColumnWithTable {
	public Column column;
	public String columnName;
	public Table table;
}
