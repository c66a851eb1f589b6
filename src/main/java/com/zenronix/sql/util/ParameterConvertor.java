/*
 * Rewrites the JDBC parameters of a parsed statement in place. Positional ? markers become named
 * ones when convertorFlag is true, and named ones become ? otherwise. Visiting a parameter only
 * counts it and raises parameterFlag. The parent that made the child accept then clears the flag,
 * increments processedParameterCnt and swaps the child for the result of getParameter. New names
 * are recorded in parameterNames and recovered positions in parameterSeq; both lists are created
 * by init, which must run before a walk.
 */
package com.zenronix.sql.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.update.Update;

/*
 * 0.需要扫描的元素: EqualsTo,InExperssion,Between,Parenthesis,expressionList
 * 1.processedParameterCnt 控制是第几个参数
 * 2.parameterFlag 表示该发现还是参数
 * 
 * */
public class ParameterConvertor extends StatementVisitorAdapter {

	/**
	 * Replacements made so far; incremented before getParameter, so the first replacement is
	 * numbered 1.
	 */
	private int processedParameterCnt = 0;
	/**
	 * Parameters seen by a visit, counted even where no parent replaces them.
	 */
	private int parameterCnt = 0;
	private boolean hasParameter = false;
	private boolean hasNamedParameter = false;
	private ArrayList<Integer> parameterSeq ;
	private List<String> parameterNames ;
	//是否指定了别名转换
	private Map<String, Integer> parameterName2Index;

	public void setParameterName2Index(Map<String, Integer> parameterName2Index) {
		this.parameterName2Index = parameterName2Index;
	}

	public void setParameterIndex2Name(Map<Integer,String> parameterIndex2Name) {
		this.parameterIndex2Name = parameterIndex2Name;
	}

	private Map<Integer,String> parameterIndex2Name;
	/**
	 * Length of userPrefix, used to cut the prefix off a name when turning it back into a
	 * position.
	 */
	private int parameterNameLenth = 0;
	/**
	 * The named parameter last flagged; getParameter reads its name, so it must be the one just
	 * raised.
	 */
	private JdbcNamedParameter currentJdbcNamedParameter;
	/**
	 * Raised by a parameter leaf and cleared by the parent that replaces it; checking right after
	 * each child visit is what ties a replacement to that child.
	 */
	private boolean parameterFlag = false;
	private boolean convertorFlag = true;//true-Position转Named,false-Named转Position
	public Queue<String> parameterNamePool;
	private String userPrefix;

	public String getUserPrefix() {
		return userPrefix;
	}

	public void setUserPrefix(String userPrefix) {
		this.userPrefix = userPrefix;
	}

	public void setConvertorFlag(boolean convertorFlag){
		this.convertorFlag =convertorFlag;
	}

	public int getParameterCnt() {
		return parameterCnt;
	}

	public void setParameterCnt(int parameterCnt) {
		this.parameterCnt = parameterCnt;
	}

	public ArrayList<Integer> getParameterSeq() {
		return parameterSeq;
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}

	/**
	 * Resets counters and lists; a null prefix defaults to "P", so without maps the first ?
	 * becomes P1 and the name P1 maps back to position 1.
	 */
	public void init() {
		processedParameterCnt = 0;
		parameterCnt = 0;
		if (userPrefix == null){
			userPrefix = "P";
		}
		parameterNameLenth = userPrefix.length();
		parameterSeq = new ArrayList<Integer>();
		parameterNames = new ArrayList<String>();
	}

	/**
	 * True once both ? and named parameters have been seen; init does not reset these flags, so
	 * they carry over across walks of one instance.
	 */
	public boolean errorCheck() {
		return hasNamedParameter && hasParameter;
	}

	/**
	 * Named mode: the name comes from processedParameterCnt, e.g. count 3 with prefix P gives P3,
	 * or from parameterIndex2Name.get(3) when a map is set, giving null if absent. Positional
	 * mode: the name P12 with prefix P gives 12 via substring and parseInt, which throws
	 * NumberFormatException if the rest is not digits; with parameterName2Index set, an unknown
	 * name adds null to parameterSeq.
	 */
	public Expression getParameter() {
		Expression parameter;
		if (convertorFlag) {
			parameter = new JdbcNamedParameter();
			String name;
			if (parameterIndex2Name != null){
				name = parameterIndex2Name.get(processedParameterCnt);
			}else{
				name = userPrefix + processedParameterCnt;
			}
			((JdbcNamedParameter) parameter).setName(name);
			parameterNames.add(name);
		} else {
			parameter = new JdbcParameter();
			Integer index;
			if (parameterName2Index != null){
				index = parameterName2Index.get(currentJdbcNamedParameter.getName());
			}else{
				index = Integer.parseInt(currentJdbcNamedParameter.getName().substring(parameterNameLenth));
			}
			parameterSeq.add(index);
		}
		return parameter;
	}

	@Override
	public void visit(Between between) {
		// Each operand is checked right after its own visit so numbering follows text order: x
		// BETWEEN ? AND ?, with nothing numbered before, becomes x BETWEEN P1 AND P2.
		between.getLeftExpression().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			between.setLeftExpression(expression);
		}
		between.getBetweenExpressionStart().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			between.setBetweenExpressionStart(expression);
		}
		between.getBetweenExpressionEnd().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			between.setBetweenExpressionEnd(expression);
		}
	}

	@Override
	public void visit(InExpression inExpression) {
		if (inExpression.getLeftExpression() != null) {
			// A lone left operand is swapped through convert, while list items are replaced by
			// visit(ExpressionList), so id IN (?, ?, 5) becomes id IN (P1, P2, 5).
			inExpression.setLeftExpression(convert(inExpression.getLeftExpression()));
		}
		if (inExpression.getLeftItemsList() != null) {
			inExpression.getLeftItemsList().accept(this);
		}
		inExpression.getRightItemsList().accept(this);
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		// No replacement happens here: only the parent holds the reference to swap, so it reads
		// parameterFlag after this returns.
		hasParameter = true;
		parameterCnt++;
		parameterFlag = true;
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// (?) becomes (Pn), n being the updated running count.
		parenthesis.getExpression().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			parenthesis.setExpression(expression);
		}

	}

	@Override
	public void visitBinaryExpression(BinaryExpression binaryExpression) {
		// Left before right, so ? = ? becomes P1 = P2 when nothing was numbered before.
		binaryExpression.getLeftExpression().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			binaryExpression.setLeftExpression(expression);
		}
		binaryExpression.getRightExpression().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			binaryExpression.setRightExpression(expression);
		}
	}

	@Override
	public void visit(ExpressionList expressionList) {
		// Entries are copied into a new list, which replaces the old one only when at least one
		// entry was swapped.
		List<Expression> expressionListTmp = new ArrayList<Expression>();
		boolean parameterInList = false;
		for (Expression expression : expressionList.getExpressions()) {
			expression.accept(this);
			if (parameterFlag) {
				parameterInList = true;
				parameterFlag = false;
				processedParameterCnt++;
				Expression expression_tmp = getParameter();
				expressionListTmp.add(expression_tmp);
			} else {
				expressionListTmp.add(expression);
			}
		}
		if (parameterInList) {
			expressionList.setExpressions(expressionListTmp);
		}
	}

	//cast_expression
	@Override
	public void visit(CastExpression cast) {
		// CAST(? AS INT) becomes CAST(P1 AS INT) when it holds the first parameter.
		cast.getLeftExpression().accept(this);
		if (parameterFlag) {
			parameterFlag = false;
			processedParameterCnt++;
			Expression expression = getParameter();
			cast.setLeftExpression(expression);
		}
	}

	/**
	 * Visits an expression that may itself be a parameter, and returns what stands in its place:
	 * the result of getParameter when it is one, the expression itself otherwise.
	 */
	private Expression convert(Expression expression) {
		expression.accept(this);
		if (!parameterFlag) {
			return expression;
		}
		parameterFlag = false;
		processedParameterCnt++;
		return getParameter();
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		selectExpressionItem.setExpression(convert(selectExpressionItem.getExpression()));
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.setLeftExpression(convert(isNullExpression.getLeftExpression()));
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		if (caseExpression.getSwitchExpression() != null) {
			caseExpression.setSwitchExpression(convert(caseExpression.getSwitchExpression()));
		}
		// Each WHEN clause goes through visit(WhenClause), which swaps its own parameters.
		for (Expression whenClause : caseExpression.getWhenClauses()) {
			whenClause.accept(this);
		}
		if (caseExpression.getElseExpression() != null) {
			caseExpression.setElseExpression(convert(caseExpression.getElseExpression()));
		}
	}

	@Override
	public void visit(WhenClause whenClause) {
		// The condition is numbered before the result: WHEN ? THEN ? becomes WHEN P1 THEN P2 if
		// nothing came before.
		whenClause.setWhenExpression(convert(whenClause.getWhenExpression()));
		whenClause.setThenExpression(convert(whenClause.getThenExpression()));
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {
		hasNamedParameter = true;
		parameterCnt++;
		// Stored so getParameter can read this name when the parent replaces it.
		currentJdbcNamedParameter = jdbcNamedParameter;
		parameterFlag = true;
	}

	public int getProcessedParameterCnt() {
		return processedParameterCnt;
	}

	/**
	 * Sets the count the next replacement increments; 5 makes the next generated name P6.
	 */
	public void setProcessedParameterNum(int processedParameterCnt) {
		this.processedParameterCnt = processedParameterCnt;
	}

	// Update
	@Override
	public void visit(Update update) {
		// Numbering follows this order: SET values, FROM item, joined items, then WHERE, so UPDATE
		// t SET a = ? WHERE id = ? yields P1 for the value and P2 in the condition.
		if (update.getExpressions() != null) {
			List<Expression> expressionListTmp = new ArrayList<Expression>();
			boolean parameterInList = false;
			for (Expression expression : update.getExpressions()) {
				expression.accept(this);
				if (parameterFlag) {
					parameterInList = true;
					parameterFlag = false;
					processedParameterCnt++;
					Expression expression_tmp = getParameter();
					expressionListTmp.add(expression_tmp);
				} else {
					expressionListTmp.add(expression);
				}
			}
			if (parameterInList) {
				update.setExpressions(expressionListTmp);
			}
		}

		if (update.getFromItem() != null) {
			update.getFromItem().accept(this);
		}

		if (update.getJoins() != null) {
			for (Join join : update.getJoins()) {
				join.getRightItem().accept(this);
			}
		}

		if (update.getWhere() != null) {
			update.getWhere().accept(this);
		}
	}

	
	// Replace
	@Override
	public void visit(Replace replace) {		
		// The expressions list is swapped as in visit(Update) before the items list is visited, so
		// its parameters come first in the numbering.
		if (replace.getExpressions() != null) {
			List<Expression> expressionListTmp = new ArrayList<Expression>();
			boolean parameterInList = false;
			for (Expression expression : replace.getExpressions()) {
				expression.accept(this);
				if (parameterFlag) {
					parameterInList = true;
					parameterFlag = false;
					processedParameterCnt++;
					Expression expression_tmp = getParameter();
					expressionListTmp.add(expression_tmp);
				} else {
					expressionListTmp.add(expression);
				}
			}
			if (parameterInList) {
				replace.setExpressions(expressionListTmp);
			}
		}		
		
		if (replace.getItemsList() != null) {
			replace.getItemsList().accept(this);
		}
	}
	

}
