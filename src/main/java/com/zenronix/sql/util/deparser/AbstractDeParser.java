/*
 * Renders a parsed table reference as text, swapping the configured source name for its
 * replacement. init() must run before replace(); while from is still null no name is ever
 * replaced.
 */
package com.zenronix.sql.util.deparser;

import net.sf.jsqlparser.schema.Table;

/**
 * Base for de-parsers that rename one table: init() sets the name to match (from) and its
 * replacement (to), and optionally an alias to add to a renamed table that has none.
 */
public abstract class AbstractDeParser {
	protected String from;
	protected String to;
	protected String toAlias;
	protected int jdbcDialect=0;
	protected boolean removeSelectItem=false;

	public boolean isRemoveSelectItem() {
		return removeSelectItem;
	}

	public void setRemoveSelectItem(boolean removeSelectItem) {
		this.removeSelectItem = removeSelectItem;
	}

	public void init(String from, String to) {
		this.from = from;
		this.to = to;
	}
	public void init(String from, String to,String toAlias) {
		this.from = from;
		this.to = to;
		this.toAlias=toAlias;
	}

	/**
	 * Returns an empty string when the table has no name. The database prefix is kept as written.
	 * A case-insensitive match of schema.name against from replaces both schema and name with to;
	 * failing that, a match on the bare name replaces only the name. Example with toAlias "o" on
	 * an unaliased sales.orders: from "sales.orders", to "arc.orders" gives "arc.orders o"; from
	 * "orders", to "orders_bak" gives "sales.orders_bak o".
	 */
	public String replace(Table table) {
		if (table.getName() == null)
			return "";
		StringBuilder stringBuffer = new StringBuilder("");
		if (table.getDatabase() != null) {
			stringBuffer.append(table.getDatabase().getFullyQualifiedName());
		}
		if (stringBuffer.length() > 0)
			stringBuffer.append(".");
		if (from != null && table.getSchemaName() != null && table.getName() != null
				&& (table.getSchemaName() + "." + table.getName()).equalsIgnoreCase(from)) {
			stringBuffer.append(to);
			// toAlias is added only when the table has no alias of its own; this method never
			// writes the table's existing alias.
			if (table.getAlias() == null && toAlias != null) {
				stringBuffer.append(" " + toAlias);
			}

			return stringBuffer.toString();
		}
		
		
		if (table.getSchemaName() != null) {
			stringBuffer.append(table.getSchemaName());
		}
		if (stringBuffer.length() > 0)
			stringBuffer.append(".");
		if (table.getName() != null) {
			if (from != null && table.getName().equalsIgnoreCase(from)) {
				stringBuffer.append(to);
				if (table.getAlias() == null && toAlias != null) {
					stringBuffer.append(" " + toAlias);
				}
			} else {
				stringBuffer.append(table.getName());
			}
		}

		return stringBuffer.toString();
	}

	public int getJdbcDialect() {
		return jdbcDialect;
	}
	public void setJdbcDialect(int jdbcDialect) {
		this.jdbcDialect = jdbcDialect;
	}

	public String getToAlias() {
		return toAlias;
	}

	public void setToAlias(String toAlias) {
		this.toAlias = toAlias;
	}
}
