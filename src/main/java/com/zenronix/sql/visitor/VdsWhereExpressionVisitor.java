package com.zenronix.sql.visitor;

import com.zenronix.sql.util.ResultUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

/**
 * Cuts a WHERE down to the current concerned table. A condition without AND and OR is only walked;
 * the spliters judge it whole. Otherwise each predicate of the AND/OR tree is rewritten in place:
 * a join condition becomes 1=1; a predicate without sub-select whose columns all belong to the
 * table is kept without qualifiers; one whose other-table columns are each equated to a column of
 * the table is kept with those columns written as that column; any other becomes 1=1, so the
 * condition never filters out a row the whole query needs. rollback() undoes every change.
 */
public class VdsWhereExpressionVisitor extends VdsExpressionVisitorAdapter {

	protected Table currentConcernedTable;

	/**
	 * Upper-case column names of the current table.
	 */
	protected List<String> currentConcernedTableColumns;

	protected boolean singleExpression = true;

	/**
	 * AND/OR nodes whose sides were replaced, with their original left and right sides.
	 */
	protected Map<BinaryExpression, Expression[]> changedConditions = new IdentityHashMap<BinaryExpression, Expression[]>();

	/**
	 * Columns whose qualifier or name was changed, with the original ones.
	 */
	protected List<ColumnWithTable> changedColumns = new ArrayList<ColumnWithTable>();

	public void setCurrentConcernedTable(Table currentConcernedTable) {
		this.currentConcernedTable = currentConcernedTable;
	}

	public void setCurrentConcernedTableColumns(List<String> currentConcernedTableColumns) {
		this.currentConcernedTableColumns = currentConcernedTableColumns;
	}

	public boolean isSingleExpression() {
		return singleExpression;
	}

	public boolean isContainSubSelect() {
		return !subSelectVisitors.isEmpty();
	}

	@Override
	public void visit(AndExpression andExpression) {
		splitCondition(andExpression);
	}

	@Override
	public void visit(OrExpression orExpression) {
		splitCondition(orExpression);
	}

	/**
	 * A parenthesised AND/OR is split like a bare one. Anything else, NOT (...) included, is one
	 * predicate.
	 */
	@Override
	public void visit(Parenthesis parenthesis) {
		Expression inner = unwrap(parenthesis);
		if (inner instanceof AndExpression || inner instanceof OrExpression) {
			inner.accept(this);
		} else {
			collect(parenthesis);
		}
	}

	/**
	 * Puts back every predicate, qualifier and column name this visitor changed.
	 */
	public void rollback() {
		for (Map.Entry<BinaryExpression, Expression[]> entry : changedConditions.entrySet()) {
			entry.getKey().setLeftExpression(entry.getValue()[0]);
			entry.getKey().setRightExpression(entry.getValue()[1]);
		}
		for (ColumnWithTable columnWithTable : changedColumns) {
			columnWithTable.column.setColumnName(columnWithTable.columnName);
			columnWithTable.column.setTable(columnWithTable.table);
		}
		changedConditions.clear();
		changedColumns.clear();
	}

	private static Expression unwrap(Expression expression) {
		while (expression instanceof Parenthesis && !((Parenthesis) expression).isNot()) {
			expression = ((Parenthesis) expression).getExpression();
		}
		return expression;
	}

	private void splitCondition(BinaryExpression condition) {
		singleExpression = false;
		changedConditions.put(condition,
				new Expression[] { condition.getLeftExpression(), condition.getRightExpression() });
		condition.setLeftExpression(split(condition.getLeftExpression()));
		condition.setRightExpression(split(condition.getRightExpression()));
	}

	/**
	 * Returns what stands in place of one side of an AND/OR: the side itself, rewritten inside when
	 * it is a condition or a kept predicate, or 1=1.
	 */
	private Expression split(Expression expression) {
		Expression inner = unwrap(expression);
		if (inner instanceof AndExpression || inner instanceof OrExpression) {
			inner.accept(this);
			return expression;
		}
		if (keepPredicate(expression)) {
			return expression;
		}
		EqualsTo alwaysTrue = new EqualsTo();
		alwaysTrue.setLeftExpression(new LongValue(1));
		alwaysTrue.setRightExpression(new LongValue(1));
		return alwaysTrue;
	}

	/**
	 * Applies the rules to one predicate, rewriting its columns when it is kept.
	 */
	private boolean keepPredicate(Expression predicate) {
		VdsExpressionVisitorAdapter predicateVisitor = collect(predicate);
		if (!predicateVisitor.getSubSelectVisitors().isEmpty()) {
			return false;
		}
		List<Column> predicateColumns = predicateVisitor.columns;
		Column[] replacements = new Column[predicateColumns.size()];
		for (int i = 0; i < predicateColumns.size(); i++) {
			if (!inCurrentTable(predicateColumns.get(i))) {
				// a column compared with a column of another table is a join condition
				if (predicate instanceof BinaryExpression
						&& ((BinaryExpression) predicate).getLeftExpression() instanceof Column
						&& ((BinaryExpression) predicate).getRightExpression() instanceof Column) {
					return false;
				}
				replacements[i] = equatedColumn(predicateColumns.get(i));
				if (replacements[i] == null) {
					return false;
				}
			}
		}
		for (int i = 0; i < predicateColumns.size(); i++) {
			Column column = predicateColumns.get(i);
			ColumnWithTable columnWithTable = new ColumnWithTable();
			columnWithTable.column = column;
			columnWithTable.columnName = column.getColumnName();
			columnWithTable.table = column.getTable();
			changedColumns.add(columnWithTable);
			if (replacements[i] != null) {
				column.setColumnName(replacements[i].getColumnName());
			}
			// the single-table FROM has no alias to refer to
			column.setTable(new Table());
		}
		return true;
	}

	private boolean inCurrentTable(Column column) {
		return ResultUtil.judgeColumnInConcernedTables(column, currentConcernedTable, currentConcernedTableColumns);
	}

	/**
	 * A column of the current table that a column = column condition equates with the given one,
	 * or null.
	 */
	private Column equatedColumn(Column column) {
		List<Column> equated = equalColumns.get(column.getFullyQualifiedName().toUpperCase());
		if (equated != null) {
			for (Column candidate : equated) {
				if (inCurrentTable(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Walks an expression with a fresh visitor, so nothing inside it is split, and keeps its
	 * columns and sub-selects here too.
	 */
	private VdsExpressionVisitorAdapter collect(Expression expression) {
		VdsExpressionVisitorAdapter visitor = new VdsExpressionVisitorAdapter();
		expression.accept(visitor);
		columns.addAll(visitor.getColumns());
		subSelectVisitors.addAll(visitor.getSubSelectVisitors());
		return visitor;
	}
}
