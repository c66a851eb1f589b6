package com.zenronix.sql.visitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * State shared by the select splitters' visitors. Every collection exists from construction, so
 * callers may read it before anything was visited.
 */
public class VdsBaseVisitor {

	protected PlainSelect plainSelect;

	/**
	 * Tables that a FROM item reaches.
	 */
	protected List<Table> tables = new ArrayList<Table>();

	/**
	 * Columns reached, in visiting order.
	 */
	protected List<Column> columns = new ArrayList<Column>();

	/**
	 * One visitor per sub-select, each holding that sub-select's own tables and columns.
	 */
	protected List<VdsSelectVisitor> subSelectVisitors = new ArrayList<VdsSelectVisitor>();

	public PlainSelect getPlainSelect() {
		return plainSelect;
	}

	public void setPlainSelect(PlainSelect plainSelect) {
		this.plainSelect = plainSelect;
	}

	public List<Table> getTables() {
		return tables;
	}

	public Collection<Column> getColumns() {
		return columns;
	}

	public List<VdsSelectVisitor> getSubSelectVisitors() {
		return subSelectVisitors;
	}
}
