/*
 * Collects what an expression refers to: each column it reaches, a separate VdsSelectVisitor for
 * each sub-select, and the column-to-column equalities that must hold for every row. It extends
 * VdsBaseVisitor, so the columns list and subSelectVisitors it fills are the shared ones its
 * getters return. Equalities are recorded by visit(EqualsTo) into equalColumns; OR and NOT swap in
 * a scratch map while their operands are walked, so what they hold is dropped. Read the getters
 * only after the walk has finished.
 */
package com.zenronix.sql.visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.JsonExpression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Walks a whole expression. Every column goes into columns, and every sub-select is walked by a
 * new VdsSelectVisitor that goes into subSelectVisitors, keeping the sub-select's columns there.
 * Each column = column condition that holds for every row is recorded in the equal-columns map.
 */
public class VdsExpressionVisitorAdapter extends VdsBaseVisitor implements ExpressionVisitor, ItemsListVisitor {

	/**
	 * Keyed by upper-cased fully qualified column name, as in ExColumnsNamesFinder. Each value
	 * holds the columns equated with the key, both ways round.
	 */
	protected Map<String, List<Column>> equalColumns = new HashMap<String, List<Column>>();

	/**
	 * The live map is returned, so entries added by a later walk show up in it as well.
	 */
	public Map<String, List<Column>> getEqualColumns() {
		return equalColumns;
	}

	/**
	 * Replacing the map lets a caller pass one map to several visitors, so that their equalities
	 * collect in one place.
	 */
	public void setEqualColumns(Map<String, List<Column>> equalColumns) {
		this.equalColumns = equalColumns;
	}

	/**
	 * Left is walked before right, so columns keeps the order in which they are written.
	 */
	protected void visitBinaryExpression(BinaryExpression binaryExpression) {
		binaryExpression.getLeftExpression().accept(this);
		binaryExpression.getRightExpression().accept(this);
	}

	/**
	 * For a.id = b.id the two calls give key A.ID with [b.id] and key B.ID with [a.id]; a repeated
	 * equality adds the same column to the list again.
	 */
	private void addEqualColumn(Column key, Column value) {
		String name = key.getFullyQualifiedName().toUpperCase();
		if (!equalColumns.containsKey(name)) {
			equalColumns.put(name, new ArrayList<Column>());
		}
		equalColumns.get(name).add(value);
	}

	/**
	 * The operands are walked first, so both columns also land in columns; only column = column is
	 * recorded, never a comparison with a literal such as a.id = 5.
	 */
	public void visit(EqualsTo equalsTo) {
		visitBinaryExpression(equalsTo);
		if (equalsTo.getLeftExpression() instanceof Column && equalsTo.getRightExpression() instanceof Column) {
			addEqualColumn((Column) equalsTo.getLeftExpression(), (Column) equalsTo.getRightExpression());
			addEqualColumn((Column) equalsTo.getRightExpression(), (Column) equalsTo.getLeftExpression());
		}
	}

	/**
	 * Every occurrence is added, duplicates included, and the column is not resolved to a table
	 * here.
	 */
	public void visit(Column column) {
		columns.add(column);
	}

	/**
	 * The sub-select's columns and tables stay in its own visitor, not in this one's lists; that
	 * visitor is appended only after its walk has finished.
	 */
	public void visit(SubSelect subSelect) {
		VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();
		subSelect.getSelectBody().accept(vdsSelectVisitor);
		subSelectVisitors.add(vdsSelectVisitor);
	}

	public void visit(NullValue nullValue) {
	}

	public void visit(Function function) {
		if (function.getParameters() != null) {
			function.getParameters().accept(this);
		}
	}

	public void visit(SignedExpression signedExpression) {
		signedExpression.getExpression().accept(this);
	}

	/**
	 * Parameters and literals hold no column, so these visits do nothing.
	 */
	public void visit(JdbcParameter jdbcParameter) {
	}

	public void visit(JdbcNamedParameter jdbcNamedParameter) {
	}

	public void visit(DoubleValue doubleValue) {
	}

	public void visit(LongValue longValue) {
	}

	public void visit(DateValue dateValue) {
	}

	public void visit(TimeValue timeValue) {
	}

	public void visit(TimestampValue timestampValue) {
	}

	/**
	 * NOT (a.x = b.x) is walked without recording the equality; a plain parenthesis passes
	 * through, so (a.x = b.x) AND c = d still records it.
	 */
	public void visit(Parenthesis parenthesis) {
		if (parenthesis.isNot()) {
			visitWithoutEqualColumns(parenthesis.getExpression());
		} else {
			parenthesis.getExpression().accept(this);
		}
	}

	public void visit(StringValue stringValue) {
	}

	/**
	 * Arithmetic and comparison operators all walk both operands through visitBinaryExpression and
	 * record nothing.
	 */
	public void visit(Addition addition) {
		visitBinaryExpression(addition);
	}

	public void visit(Division division) {
		visitBinaryExpression(division);
	}

	public void visit(Multiplication multiplication) {
		visitBinaryExpression(multiplication);
	}

	public void visit(Subtraction subtraction) {
		visitBinaryExpression(subtraction);
	}

	/**
	 * Both sides of AND must hold for a row to qualify, so equalities beneath it are recorded.
	 */
	public void visit(AndExpression andExpression) {
		visitBinaryExpression(andExpression);
	}

	/**
	 * In a.x = b.x OR a.y = b.y neither equality is recorded, yet all four columns still land in
	 * columns, since only the map is swapped.
	 */
	public void visit(OrExpression orExpression) {
		visitWithoutEqualColumns(orExpression.getLeftExpression());
		visitWithoutEqualColumns(orExpression.getRightExpression());
	}

	/**
	 * An equality on one side of an OR, or under NOT, does not hold for every row, so it is not
	 * recorded.
	 */
	private void visitWithoutEqualColumns(Expression expression) {
		// The swap is undone after the walk, so nested ORs and NOTs each restore the map they
		// found; whatever the scratch map collected is discarded.
		Map<String, List<Column>> recorded = equalColumns;
		equalColumns = new HashMap<String, List<Column>>();
		expression.accept(this);
		equalColumns = recorded;
	}

	/**
	 * The tested value, then the lower and upper bounds.
	 */
	public void visit(Between between) {
		between.getLeftExpression().accept(this);
		between.getBetweenExpressionStart().accept(this);
		between.getBetweenExpressionEnd().accept(this);
	}

	public void visit(GreaterThan greaterThan) {
		visitBinaryExpression(greaterThan);
	}

	public void visit(GreaterThanEquals greaterThanEquals) {
		visitBinaryExpression(greaterThanEquals);
	}

	/**
	 * The left side is one expression or a row-value items list, and the right list may be a
	 * sub-select, which goes to visit(SubSelect).
	 */
	public void visit(InExpression inExpression) {
		if (inExpression.getLeftExpression() != null) {
			inExpression.getLeftExpression().accept(this);
		}
		if (inExpression.getLeftItemsList() != null) {
			inExpression.getLeftItemsList().accept(this);
		}
		inExpression.getRightItemsList().accept(this);
	}

	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.getLeftExpression().accept(this);
	}

	public void visit(LikeExpression likeExpression) {
		visitBinaryExpression(likeExpression);
	}

	public void visit(MinorThan minorThan) {
		visitBinaryExpression(minorThan);
	}

	public void visit(MinorThanEquals minorThanEquals) {
		visitBinaryExpression(minorThanEquals);
	}

	/**
	 * Inequality does not tie two columns together, so it is only walked.
	 */
	public void visit(NotEqualsTo notEqualsTo) {
		visitBinaryExpression(notEqualsTo);
	}

	/**
	 * A simple CASE has a switch expression and a searched CASE does not; WHEN clauses come back
	 * through visit(WhenClause).
	 */
	public void visit(CaseExpression caseExpression) {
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
	 * Condition first, then result.
	 */
	public void visit(WhenClause whenClause) {
		whenClause.getWhenExpression().accept(this);
		whenClause.getThenExpression().accept(this);
	}

	/**
	 * The operand of EXISTS is normally a sub-select, which ends up in its own VdsSelectVisitor.
	 */
	public void visit(ExistsExpression existsExpression) {
		existsExpression.getRightExpression().accept(this);
	}

	/**
	 * The sub-select after ALL or ANY is handled like any other sub-select.
	 */
	public void visit(AllComparisonExpression allComparisonExpression) {
		visit(allComparisonExpression.getSubSelect());
	}

	public void visit(AnyComparisonExpression anyComparisonExpression) {
		visit(anyComparisonExpression.getSubSelect());
	}

	public void visit(Concat concat) {
		visitBinaryExpression(concat);
	}

	public void visit(Matches matches) {
		visitBinaryExpression(matches);
	}

	public void visit(BitwiseAnd bitwiseAnd) {
		visitBinaryExpression(bitwiseAnd);
	}

	public void visit(BitwiseOr bitwiseOr) {
		visitBinaryExpression(bitwiseOr);
	}

	public void visit(BitwiseXor bitwiseXor) {
		visitBinaryExpression(bitwiseXor);
	}

	/**
	 * Only the cast operand is walked; the target type holds no column.
	 */
	public void visit(CastExpression cast) {
		cast.getLeftExpression().accept(this);
	}

	public void visit(Modulo modulo) {
		visitBinaryExpression(modulo);
	}

	/**
	 * Each part of an analytic call is optional, so each is checked for null before it is walked.
	 */
	public void visit(AnalyticExpression analyticExpression) {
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

	/**
	 * Only the source expression is walked; the extracted field name is not an expression.
	 */
	public void visit(ExtractExpression extractExpression) {
		extractExpression.getExpression().accept(this);
	}

	/**
	 * Nothing is walked inside an INTERVAL literal.
	 */
	public void visit(IntervalExpression intervalExpression) {
	}

	/**
	 * START WITH is optional and CONNECT BY is always present, hence the single null check.
	 */
	public void visit(OracleHierarchicalExpression oracleHierarchicalExpression) {
		if (oracleHierarchicalExpression.getStartExpression() != null) {
			oracleHierarchicalExpression.getStartExpression().accept(this);
		}
		oracleHierarchicalExpression.getConnectExpression().accept(this);
	}

	public void visit(RegExpMatchOperator regExpMatchOperator) {
		visitBinaryExpression(regExpMatchOperator);
	}

	/**
	 * The JSON operand column is added to columns like any other column.
	 */
	public void visit(JsonExpression jsonExpression) {
		visit(jsonExpression.getColumn());
	}

	public void visit(RegExpMySQLOperator regExpMySQLOperator) {
		visitBinaryExpression(regExpMySQLOperator);
	}

	/**
	 * Each item is walked in list order; this is how function arguments, PARTITION BY lists and IN
	 * lists reach their columns.
	 */
	public void visit(ExpressionList expressionList) {
		for (Expression expression : expressionList.getExpressions()) {
			expression.accept(this);
		}
	}

	/**
	 * Each row of a multi-row VALUES list is walked as its own expression list.
	 */
	public void visit(MultiExpressionList multiExpressionList) {
		for (ExpressionList expressionList : multiExpressionList.getExprList()) {
			visit(expressionList);
		}
	}
}
