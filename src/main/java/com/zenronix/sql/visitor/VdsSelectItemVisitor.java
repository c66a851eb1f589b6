/*
 * Records one select-list item for VdsSelectVisitor, which creates one instance per item and reads
 * the alias and expression back to build its alias map. On a fresh instance, star items only store
 * their AllColumns or AllTableColumns node, leaving alias, expression and the expression visitor
 * null. Expression items store their alias and expression and run a new
 * VdsSelectItemExpressionVisitor over the expression.
 */
package com.zenronix.sql.visitor;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;

public class VdsSelectItemVisitor extends VdsBaseVisitor implements SelectItemVisitor {
	protected VdsSelectItemExpressionVisitor vdsSelectItemExpressionVisitor;
	private Alias alias;
	private Expression expression;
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
	
	public void visit(AllColumns columns) {
		this.allColumns = columns;
	}

	public void visit(AllTableColumns columns) {
		this.allTableColumns = columns;
	}

	public void visit(SelectExpressionItem item) {
		// Because a new expression visitor is created on each call, a repeated visit replaces the
		// previous item's results rather than adding to them.
		this.vdsSelectItemExpressionVisitor = new VdsSelectItemExpressionVisitor();
		alias = item.getAlias();
		expression = item.getExpression();
		item.getExpression().accept(vdsSelectItemExpressionVisitor);

	}
	public VdsSelectItemExpressionVisitor getVdsSelectItemExpressionVisitor() {
		return vdsSelectItemExpressionVisitor;
	}
	public void setVdsSelectItemExpressionVisitor(VdsSelectItemExpressionVisitor vdsSelectItemExpressionVisitor) {
		this.vdsSelectItemExpressionVisitor = vdsSelectItemExpressionVisitor;
	}
	public Alias getAlias() {
		return alias;
	}
	public void setAlias(Alias alias) {
		this.alias = alias;
	}
}
