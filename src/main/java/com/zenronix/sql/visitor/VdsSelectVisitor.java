/*
 * Gathers the parts of a SELECT by handing each clause to its own child visitor and keeping those
 * children for later lookup. For a plain select it walks, in this order, the select list (building
 * an alias-to-expression map), the FROM item and joins, WHERE, GROUP BY, ORDER BY and HAVING. For
 * a set operation it runs a new VdsSelectVisitor on each branch and visits only the shared ORDER
 * BY itself. VdsFromItemVisitor creates this class for subqueries, so nested queries form a tree
 * of these visitors.
 */
package com.zenronix.sql.visitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

public class VdsSelectVisitor extends VdsBaseVisitor implements SelectVisitor {

	protected List<SelectItem> selectItems;
	/**
	 * One entry per select item, in select-list order, so on a fresh instance index i matches
	 * selectItems.get(i) after visit(PlainSelect).
	 */
	protected Vector<VdsSelectItemVisitor> vdsSelectItemVisitors;
	/**
	 * The GROUP BY, ORDER BY, HAVING and WHERE holders stay null until a statement with that
	 * clause is visited, so callers must check for null rather than for empty.
	 */
	protected Vector<VdsExpressionVisitorAdapter> vdsGroupByExpressionVisitors;
	protected Vector<VdsExpressionVisitorAdapter> vdsOrderByExpressionVisitors;
	protected VdsExpressionVisitorAdapter vdsHavingExpressionVisitor;
	protected Vector<VdsFromItemVisitor> vdsFromItemVisitors;
	protected VdsExpressionVisitorAdapter vdsWhereExpressionVisitor;
	/**
	 * Filled only by visit(SetOperationList), with one child per branch in branch order; a plain
	 * select leaves it empty.
	 */
	protected Vector<VdsSelectVisitor> setOperationListSubSelectVisitor;

	/**
	 * Maps each select-item alias name to its expression, and is filled during visit(PlainSelect).
	 */
	protected Map<String, Expression> aliases = new HashMap<>();

	public Map<String, Expression> getAliases() {
		return aliases;
	}

	public void setAliases(Map<String, Expression> aliases) {
		this.aliases = aliases;
	}

	public Vector<VdsSelectVisitor> getSetOperationListSubSelectVisitor() {
		return setOperationListSubSelectVisitor;
	}

	public void setSetOperationListSubSelectVisitor(Vector<VdsSelectVisitor> setOperationListSubSelectVisitor) {
		this.setOperationListSubSelectVisitor = setOperationListSubSelectVisitor;
	}

	/**
	 * The select-item, FROM and set-operation vectors are created here, so they are empty rather
	 * than null before a visit. Reusing one instance for a second statement appends to the entries
	 * left by the first.
	 */
	public VdsSelectVisitor() {
		super();
		vdsSelectItemVisitors = new Vector<>();
		vdsFromItemVisitors = new Vector<VdsFromItemVisitor>();
		setOperationListSubSelectVisitor = new Vector<>();
	}

	public void visit(PlainSelect plainSelect) {
		// Stores the PlainSelect in the inherited field before any child visitor runs.
		this.plainSelect = plainSelect;

		List<SelectItem> sitems = plainSelect.getSelectItems();

		selectItems = sitems;
		for (SelectItem item : sitems) {
			VdsSelectItemVisitor vdsSelectItemVisitor = new VdsSelectItemVisitor();
			item.accept(vdsSelectItemVisitor);
			// Star items have no alias and are skipped. Keys are the exact alias text in a
			// HashMap, so a repeated alias keeps the last expression: in SELECT a+b AS t, c AS t,
			// t maps to c.
			if (vdsSelectItemVisitor.getAlias() != null) {
				aliases.put(vdsSelectItemVisitor.getAlias().getName(), vdsSelectItemVisitor.getExpression());
			}
			vdsSelectItemVisitors.add(vdsSelectItemVisitor);

		}

		FromItem fitems = plainSelect.getFromItem();
		// Index 0 is the main FROM item, when there is one. Later entries follow one per join, in
		// join order.
		if (fitems != null) {
			VdsFromItemVisitor vdsFromItemVisitor = new VdsFromItemVisitor();
			vdsFromItemVisitors.add(vdsFromItemVisitor);
			vdsFromItemVisitor.setPlainSelect(plainSelect);
			fitems.accept(vdsFromItemVisitor);
		}

		List<Join> jitems = plainSelect.getJoins();

		if (jitems != null) {
			for (Join item : jitems) {
				// Only the right-hand item of each join is walked; its ON expression is not
				// visited here.
				VdsFromItemVisitor vdsJoinFromItemVisitor = new VdsFromItemVisitor();
				vdsFromItemVisitors.add(vdsJoinFromItemVisitor);
				vdsJoinFromItemVisitor.setPlainSelect(plainSelect);
				item.getRightItem().accept(vdsJoinFromItemVisitor);
			}
		}

		if (plainSelect.getWhere() != null) {
			vdsWhereExpressionVisitor = new VdsExpressionVisitorAdapter();
			vdsWhereExpressionVisitor.setPlainSelect(plainSelect);
			plainSelect.getWhere().accept(vdsWhereExpressionVisitor);
		}

		if (plainSelect.getGroupByColumnReferences() != null) {
			vdsGroupByExpressionVisitors = new Vector<>();
			// One adapter per GROUP BY expression, in clause order.
			for (Expression expression : plainSelect.getGroupByColumnReferences()) {
				VdsExpressionVisitorAdapter vdsGroupByExpressionVisitor = new VdsExpressionVisitorAdapter();
				expression.accept(vdsGroupByExpressionVisitor);
				vdsGroupByExpressionVisitors.add(vdsGroupByExpressionVisitor);
			}
		}
		if (plainSelect.getOrderByElements() != null) {
			vdsOrderByExpressionVisitors = new Vector<>();
			for (OrderByElement orderByElement : plainSelect.getOrderByElements()) {
				VdsExpressionVisitorAdapter vdsOrderByExpressionVisitor = new VdsExpressionVisitorAdapter();
				// Only the sort expression is visited; direction and null ordering are not read.
				orderByElement.getExpression().accept(vdsOrderByExpressionVisitor);
				vdsOrderByExpressionVisitors.add(vdsOrderByExpressionVisitor);
			}
		}
		if (plainSelect.getHaving() != null) {
			vdsHavingExpressionVisitor = new VdsExpressionVisitorAdapter();
			plainSelect.getHaving().accept(vdsHavingExpressionVisitor);
		}

		if (plainSelect.getOracleHierarchical() != null) {

		}

	}

	public void visit(SetOperationList setOpList) {
		// Each branch gets its own child visitor, so this instance's select items, FROM visitors
		// and alias map stay empty for a set operation.
		for (PlainSelect plainSelect : setOpList.getPlainSelects()) {
			VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();
			plainSelect.accept(vdsSelectVisitor);
			setOperationListSubSelectVisitor.add(vdsSelectVisitor);
		}

		// The ORDER BY of the whole set operation is kept here, in the same vector a plain select
		// uses for its own ORDER BY.
		if (setOpList.getOrderByElements() != null) {
			vdsOrderByExpressionVisitors = new Vector<>();
			for (OrderByElement orderByElement : setOpList.getOrderByElements()) {
				VdsExpressionVisitorAdapter vdsOrderByExpressionVisitor = new VdsExpressionVisitorAdapter();
				orderByElement.getExpression().accept(vdsOrderByExpressionVisitor);
				vdsOrderByExpressionVisitors.add(vdsOrderByExpressionVisitor);
			}
		}

	}

	public void visit(WithItem withItem) {

	}

	/**
	 * Returns null when the visited select had no GROUP BY.
	 */
	public Vector<VdsExpressionVisitorAdapter> getVdsGroupByExpressionVisitors() {
		return vdsGroupByExpressionVisitors;
	}

	public void setVdsGroupByExpressionVisitors(Vector<VdsExpressionVisitorAdapter> vdsGroupByExpressionVisitors) {
		this.vdsGroupByExpressionVisitors = vdsGroupByExpressionVisitors;
	}

	public Vector<VdsExpressionVisitorAdapter> getVdsOrderByExpressionVisitors() {
		return vdsOrderByExpressionVisitors;
	}

	public void setVdsOrderByExpressionVisitors(Vector<VdsExpressionVisitorAdapter> vdsOrderByExpressionVisitors) {
		this.vdsOrderByExpressionVisitors = vdsOrderByExpressionVisitors;
	}

	public VdsExpressionVisitorAdapter getVdsHavingExpressionVisitor() {
		return vdsHavingExpressionVisitor;
	}

	public void setVdsHavingExpressionVisitor(VdsExpressionVisitorAdapter vdsHavingExpressionVisitor) {
		this.vdsHavingExpressionVisitor = vdsHavingExpressionVisitor;
	}

	public Vector<VdsSelectItemVisitor> getVdsSelectItemVisitors() {
		return vdsSelectItemVisitors;
	}

	public void setVdsSelectItemVisitors(Vector<VdsSelectItemVisitor> vdsSelectItemVisitors) {
		this.vdsSelectItemVisitors = vdsSelectItemVisitors;
	}

	public VdsExpressionVisitorAdapter getVdsWhereExpressionVisitor() {
		return vdsWhereExpressionVisitor;
	}

	public void setVdsWhereExpressionVisitor(VdsExpressionVisitorAdapter vdsWhereExpressionVisitor) {
		this.vdsWhereExpressionVisitor = vdsWhereExpressionVisitor;
	}

	public Vector<VdsFromItemVisitor> getVdsFromItemVisitors() {
		return vdsFromItemVisitors;
	}

	public void setVdsFromItemVisitors(Vector<VdsFromItemVisitor> vdsFromItemVisitors) {
		this.vdsFromItemVisitors = vdsFromItemVisitors;
	}

	public List<SelectItem> getSelectItems() {
		return selectItems;
	}

	public void setSelectItems(List<SelectItem> selectItems) {
		this.selectItems = selectItems;
	}

}
