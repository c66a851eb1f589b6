/*
 * Splits a boolean condition at its OR nodes into alternatives gathered in andExpressions. Each
 * AND, OR or parenthesis node hands its operands to fresh child visitors and merges their lists,
 * so sibling results never mix. An AND with no OR below it stays one entry, while an AND over an
 * OR is distributed into the cross product of both sides' alternatives. Where singleExpression is
 * still true after a child's visit, the callers below take the operand itself as its only
 * alternative.
 */
package com.zenronix.sql.util;

import java.util.Vector;

import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 *  按OR关系拆分表达式；不含OR的AND表达式保持整体不拆分。
 *
 */
public class AndExpressionSpliter extends ExpressionVisitorAdapter {
	/**
	 * Stays true until an AND or OR is visited, or a parenthesis copies its child's value; parents
	 * read it to decide whether to add the operand itself.
	 */
	protected boolean singleExpression = true;//总表达式是否无and/or
	/**
	 * True when an OR was found below; a parent AND uses it to choose between keeping itself whole
	 * and being distributed.
	 */
	protected boolean hasOrExpression = false;//含有OR
	protected boolean containSubSelect = false;//subSelect
	protected Vector<Expression> andExpressions = new Vector<Expression>();//存放And表达式
	public Vector<Expression> getAndExpressions() {
		return andExpressions;
	}
	protected Vector<AndExpressionSpliter> subVdsWhereExpressionVisitor = new Vector<AndExpressionSpliter>();

	/**
	 * Visitors for the operands of the last AND or OR visited by this instance; each such visit
	 * replaces them.
	 */
	protected AndExpressionSpliter extractAndExpressionLeftVisitor;
	protected AndExpressionSpliter extractAndExpressionRightVisitor;

	protected AndExpressionSpliter extractorExpressionLeftVisitor;
	protected AndExpressionSpliter extractorExpressionRightVisitor;

	public boolean isSingleExpression() {
		return singleExpression;
	}

	public void setSingleExpression(boolean singleExpression) {
		this.singleExpression = singleExpression;
	}

	@Override
	public void visit(Function function) {
		if (function.getParameters() != null && function.getParameters().getExpressions()!= null) {
			for (Expression expression : function.getParameters()
					.getExpressions()) {
				expression.accept(this);
			}
		} else {
			return;
		}
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// A child visitor keeps the inner pieces apart from this visitor's state. Each piece is
		// then wrapped in its own parentheses. NOT (a OR b) needs both to fail, so it stays whole.
		AndExpressionSpliter extractAndExpressionVisitor = new AndExpressionSpliter();
		parenthesis.getExpression().accept(extractAndExpressionVisitor);
		// Returning here leaves singleExpression true, so a parent takes NOT (a OR b) as one
		// operand.
		if (parenthesis.isNot() && extractAndExpressionVisitor.hasOrExpression) {
			return;
		}
		// Example: (a OR b) yields the entries (a) and (b), while a parenthesis around a single
		// comparison yields no entries and keeps singleExpression true.
		singleExpression = extractAndExpressionVisitor.singleExpression;
		hasOrExpression = extractAndExpressionVisitor.hasOrExpression;
		for (Expression andExpression : extractAndExpressionVisitor.andExpressions){
			Parenthesis parenthesis_t = new Parenthesis();
			parenthesis_t.setExpression(andExpression);
			if (parenthesis.isNot()){
				parenthesis_t.setNot();
			}
			andExpressions.add(parenthesis_t);
		}
	}

	@Override
	public void visit(AndExpression expr) {
		singleExpression = false;
		extractAndExpressionLeftVisitor = new AndExpressionSpliter();
		expr.getLeftExpression().accept(extractAndExpressionLeftVisitor);

		extractAndExpressionRightVisitor = new AndExpressionSpliter();
		expr.getRightExpression().accept(extractAndExpressionRightVisitor);

		// A single operand's visitor has an empty list, so the operand itself is added to give the
		// product below one item to pair.
		if (extractAndExpressionLeftVisitor.singleExpression){
			extractAndExpressionLeftVisitor.andExpressions.add(expr.getLeftExpression());
		}
		if (extractAndExpressionRightVisitor.singleExpression){
			extractAndExpressionRightVisitor.andExpressions.add(expr.getRightExpression());
		}


		hasOrExpression = extractAndExpressionLeftVisitor.hasOrExpression
				|| extractAndExpressionRightVisitor.hasOrExpression;
		// Example: (a OR b) AND c gives the left list [(a), (b)] and the right list [c], so the
		// result is [(a) AND c, (b) AND c]; a AND b alone stays one entry.
		if (!hasOrExpression){
			andExpressions.add(expr);
		}else {
			for (Expression leftExpression : extractAndExpressionLeftVisitor.andExpressions){
				for (Expression rightExpression : extractAndExpressionRightVisitor.andExpressions){
					AndExpression andExpression = new AndExpression(leftExpression,rightExpression);
					andExpressions.add(andExpression);
				}
			}

		}
	}

	@Override
	public void visit(OrExpression expr) {
		singleExpression = false;
		hasOrExpression = true;
		extractAndExpressionLeftVisitor = new AndExpressionSpliter();
		expr.getLeftExpression().accept(extractAndExpressionLeftVisitor);
		// Nested ORs flatten: an OR whose left side is an OR of a and b and whose right side is c
		// gives [a, b, c], while an OR-free AND operand arrives as one entry from its child's
		// list.
		if (extractAndExpressionLeftVisitor.singleExpression){
			andExpressions.add(expr.getLeftExpression());
		}else{
			andExpressions.addAll(extractAndExpressionLeftVisitor.andExpressions);
		}

		extractAndExpressionRightVisitor = new AndExpressionSpliter();
		expr.getRightExpression().accept(extractAndExpressionRightVisitor);
		if (extractAndExpressionRightVisitor.singleExpression){
			andExpressions.add(expr.getRightExpression());
		}else{
			andExpressions.addAll(extractAndExpressionRightVisitor.andExpressions);
		}

	}

	@Override
	public void visit(InExpression expr) {
		if (expr.getLeftExpression() != null) {
			// Operands go to this same visitor, so a subquery among them sets containSubSelect on
			// it.
			expr.getLeftExpression().accept(this);
		}
		if (expr.getLeftItemsList() != null){
			expr.getLeftItemsList().accept(this);
		}
		expr.getRightItemsList().accept(this);
	}

	@Override
	public void visit(SubSelect subSelect) {
		// Only records that a subquery was met; its body is not searched.
		containSubSelect = true;
	}

	@Override
	public void visit(CaseExpression expr) {
		// Switch, WHEN clauses and ELSE are visited with this same visitor, so whatever they
		// contain reports into its fields.
		if (expr.getSwitchExpression() != null) {
			expr.getSwitchExpression().accept(this);
		}

		if (expr.getWhenClauses() != null) {
			for (Expression x : expr.getWhenClauses()) {
				x.accept(this);
			}
		}

		if (expr.getElseExpression() != null) {
			expr.getElseExpression().accept(this);
		}
	}
}
