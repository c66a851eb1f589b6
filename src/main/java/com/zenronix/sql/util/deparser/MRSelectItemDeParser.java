/*
 * Collects what one select-list item holds while writing a star into a text buffer. Star items
 * store their node and append "*". Expression items store their alias and expression, and add the
 * expression to the inherited columns collection when it is a plain column. setBuffer can swap in
 * another builder, so several items can write into one.
 */
package com.zenronix.sql.util.deparser;

import com.zenronix.sql.visitor.VdsBaseVisitor;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;

public class MRSelectItemDeParser extends VdsBaseVisitor implements SelectItemVisitor {

	private Alias alias;
	private Expression expression;
	private StringBuilder buffer;
	private boolean error=false;
	private boolean allColumn=false;
	protected AllColumns allColumns;
	protected AllTableColumns allTableColumns;

	public Expression getExpression() {
		return expression;
	}
	public void setExpression(Expression expression) {
		this.expression = expression;
	}
	public AllColumns getAllColumns() {
		return allColumns;
	}
	public void setAllColumns(AllColumns allColumns) {
		this.allColumns = allColumns;
	}

	public AllTableColumns getAllTableColumns() {
		return allTableColumns;
	}
	public void setAllTableColumns(AllTableColumns allTableColumns) {
		this.allTableColumns = allTableColumns;
	}

	public MRSelectItemDeParser() {
		buffer = new StringBuilder();
	}

	public void visit(AllColumns columns) {
		this.allColumns = columns;
		if(!allColumn)
		buffer.append("*");
	}

	/**
	 * Only "*" is appended, so a qualified t.* is written without its table prefix.
	 */
	public void visit(AllTableColumns columns) {
		this.allTableColumns = columns;
		if(!allColumn)
		buffer.append("*");
	}

	public void visit(SelectExpressionItem item) {
		if(allColumn)
			return;
		alias = item.getAlias();
		expression = item.getExpression();
		// Only a top-level column is collected; columns inside functions or arithmetic are not.
		if(expression instanceof Column) {
			columns.add((Column)expression);
		}
	}
	public Alias getAlias() {
		return alias;
	}
	public void setAlias(Alias alias) {
		this.alias = alias;
	}
	public StringBuilder getBuffer() {
		return buffer;
	}
	public void setBuffer(StringBuilder buffer) {
		this.buffer = buffer;
	}
}
