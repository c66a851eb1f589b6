/*
 * Walks DML statements through their tables, columns, expressions and sub-selects, and leaves
 * every other statement kind untouched. One instance serves as the statement, select, FROM item,
 * select item and expression visitor at once, so each accept(this) lands back in this class or in
 * the inherited expression adapter. An override of one node, such as visit(Table), therefore sees
 * that node wherever it stands. Tables reach visit(Table) as FROM items and, for DELETE, UPDATE,
 * INSERT and REPLACE targets, through direct calls.
 */
package com.zenronix.sql.util;

import java.util.List;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.ValuesList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Walks a whole statement, each part in the order it is written, and does nothing else. Every
 * binary operator goes through visitBinaryExpression, and function arguments and IN lists go
 * through ExpressionList.accept(this), so a subclass overrides only the nodes it cares about.
 * Sub-selects are walked into wherever they stand.
 */
public class StatementVisitorAdapter extends ExpressionVisitorAdapter
		implements StatementVisitor, SelectVisitor, FromItemVisitor, SelectItemVisitor {

	@Override
	public void visit(Select select) {
		// The WITH list is null when the query has none; its items are walked before the body, so
		// CTE tables are seen first, as written.
		if (select.getWithItemsList() != null) {
			for (WithItem withItem : select.getWithItemsList()) {
				withItem.accept(this);
			}
		}
		select.getSelectBody().accept(this);
	}

	@Override
	public void visit(Delete delete) {
		// The target table is handed straight to visit(Table) rather than accepted, so a subclass
		// that overrides visit(Table) sees DELETE targets too.
		visit(delete.getTable());
		if (delete.getWhere() != null) {
			delete.getWhere().accept(this);
		}
	}

	@Override
	public void visit(Update update) {
		// Targets first, then SET columns and their values, then FROM, joins and WHERE, which
		// keeps the written order of the statement.
		for (Table table : update.getTables()) {
			visit(table);
		}
		if (update.getColumns() != null) {
			for (Column column : update.getColumns()) {
				visit(column);
			}
		}
		if (update.getExpressions() != null) {
			for (Expression expression : update.getExpressions()) {
				expression.accept(this);
			}
		}
		// The FROM item of an UPDATE ... FROM is accepted as a FROM item, so a table or sub-select
		// there reaches the matching visit method.
		if (update.getFromItem() != null) {
			update.getFromItem().accept(this);
		}
		visitJoins(update.getJoins());
		if (update.getWhere() != null) {
			update.getWhere().accept(this);
		}
	}

	@Override
	public void visit(Insert insert) {
		visit(insert.getTable());
		if (insert.getColumns() != null) {
			for (Column column : insert.getColumns()) {
				visit(column);
			}
		}
		// A VALUES list is accepted as an items list; a sub-select given as the list reaches
		// visit(SubSelect) the same way.
		if (insert.getItemsList() != null) {
			insert.getItemsList().accept(this);
		}
		// Going through visit(Select) rather than the body means the WITH items of INSERT ...
		// SELECT are walked as well.
		if (insert.getSelect() != null) {
			visit(insert.getSelect());
		}
	}

	@Override
	public void visit(Replace replace) {
		visit(replace.getTable());
		if (replace.getColumns() != null) {
			for (Column column : replace.getColumns()) {
				visit(column);
			}
		}
		if (replace.getExpressions() != null) {
			for (Expression expression : replace.getExpressions()) {
				expression.accept(this);
			}
		}
		// Expressions set by name and a VALUES or sub-select items list can both be present, so
		// each is checked for null on its own.
		if (replace.getItemsList() != null) {
			replace.getItemsList().accept(this);
		}
	}

	/**
	 * None of the statements down to Execute is walked, so a subclass that needs their tables must
	 * override the matching method.
	 */
	@Override
	public void visit(Drop drop) {
	}

	@Override
	public void visit(Truncate truncate) {
	}

	@Override
	public void visit(CreateIndex createIndex) {
	}

	@Override
	public void visit(CreateTable createTable) {
	}

	@Override
	public void visit(CreateView createView) {
	}

	@Override
	public void visit(Alter alter) {
	}

	@Override
	public void visit(Statements stmts) {
	}

	@Override
	public void visit(Execute execute) {
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		// Select items come back through the SelectItemVisitor methods below: star items do
		// nothing, and expression items walk their expression.
		for (SelectItem selectItem : plainSelect.getSelectItems()) {
			selectItem.accept(this);
		}
		if (plainSelect.getFromItem() != null) {
			plainSelect.getFromItem().accept(this);
		}
		// Joins are walked after the FROM item, so tables appear in FROM-clause order.
		visitJoins(plainSelect.getJoins());
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(this);
		}
		if (plainSelect.getGroupByColumnReferences() != null) {
			for (Expression expression : plainSelect.getGroupByColumnReferences()) {
				expression.accept(this);
			}
		}
		if (plainSelect.getHaving() != null) {
			plainSelect.getHaving().accept(this);
		}
		if (plainSelect.getOrderByElements() != null) {
			for (OrderByElement orderByElement : plainSelect.getOrderByElements()) {
				// Only the sort expression is walked; ASC, DESC and NULLS settings hold no column
				// or table.
				orderByElement.getExpression().accept(this);
			}
		}
	}

	@Override
	public void visit(SetOperationList setOpList) {
		// Each member select of a UNION or similar is walked in written order, through
		// visit(PlainSelect).
		for (PlainSelect plainSelect : setOpList.getPlainSelects()) {
			plainSelect.accept(this);
		}
	}

	@Override
	public void visit(WithItem withItem) {
		// Only the body is walked; the CTE's name and column list hold no expression.
		withItem.getSelectBody().accept(this);
	}

	/**
	 * This is the hook for table names; it does nothing here so that a subclass decides what to
	 * collect.
	 */
	@Override
	public void visit(Table table) {
	}

	/**
	 * One method serves sub-selects in FROM, in expressions and as IN lists.
	 */
	@Override
	public void visit(SubSelect subSelect) {
		// The body is accepted by this same visitor, so tables and columns nested at any depth
		// reach the same overrides.
		subSelect.getSelectBody().accept(this);
	}

	@Override
	public void visit(SubJoin subjoin) {
		// Left side, right side, then the ON condition, as written; a join with no ON, such as one
		// with USING, skips the condition.
		subjoin.getLeft().accept(this);
		subjoin.getJoin().getRightItem().accept(this);
		if (subjoin.getJoin().getOnExpression() != null) {
			subjoin.getJoin().getOnExpression().accept(this);
		}
	}

	@Override
	public void visit(LateralSubSelect lateralSubSelect) {
		// A lateral sub-select is treated exactly like any other sub-select.
		visit(lateralSubSelect.getSubSelect());
	}

	@Override
	public void visit(ValuesList valuesList) {
		// A VALUES list used as a FROM item is walked row by row through the inherited
		// MultiExpressionList visit.
		valuesList.getMultiExpressionList().accept(this);
	}

	/**
	 * Star items carry no expression, so there is nothing to walk.
	 */
	@Override
	public void visit(AllColumns allColumns) {
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		selectExpressionItem.getExpression().accept(this);
	}

	@Override
	public void visit(Function function) {
		// A call with no argument list has null parameters, hence the check before walking them.
		if (function.getParameters() != null) {
			function.getParameters().accept(this);
		}
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		// The sub-select after ALL or ANY goes through visit(SubSelect) like any other.
		visit(allComparisonExpression.getSubSelect());
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		visit(anyComparisonExpression.getSubSelect());
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		// Only a simple CASE has a switch expression; a searched CASE has none, and ELSE is
		// optional, so both are checked for null.
		if (caseExpression.getSwitchExpression() != null) {
			caseExpression.getSwitchExpression().accept(this);
		}
		for (Expression whenClause : caseExpression.getWhenClauses()) {
			whenClause.accept(this);
		}
		if (caseExpression.getElseExpression() != null) {
			caseExpression.getElseExpression().accept(this);
		}
	}

	/**
	 * JSqlParser's adapter fails on the parts that ROW_NUMBER() OVER (...) and the like leave out.
	 */
	@Override
	public void visit(AnalyticExpression analyticExpression) {
		// Each part of an analytic call is optional, so each is checked for null before it is
		// walked.
		if (analyticExpression.getExpression() != null) {
			analyticExpression.getExpression().accept(this);
		}
		if (analyticExpression.getPartitionExpressionList() != null) {
			analyticExpression.getPartitionExpressionList().accept(this);
		}
		if (analyticExpression.getOrderByElements() != null) {
			for (OrderByElement orderByElement : analyticExpression.getOrderByElements()) {
				orderByElement.getExpression().accept(this);
			}
		}
	}

	@Override
	public void visit(InExpression inExpression) {
		// The left side is either one expression or, for a row value such as (a, b) IN ..., an
		// items list; the right side is always present and may be a sub-select.
		if (inExpression.getLeftExpression() != null) {
			inExpression.getLeftExpression().accept(this);
		}
		if (inExpression.getLeftItemsList() != null) {
			inExpression.getLeftItemsList().accept(this);
		}
		inExpression.getRightItemsList().accept(this);
	}

	/**
	 * A null list means the statement has no joins; for each join the joined item comes before its
	 * ON condition.
	 */
	private void visitJoins(List<Join> joins) {
		if (joins != null) {
			for (Join join : joins) {
				join.getRightItem().accept(this);
				if (join.getOnExpression() != null) {
					join.getOnExpression().accept(this);
				}
			}
		}
	}
}
