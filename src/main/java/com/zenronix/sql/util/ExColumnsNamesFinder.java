/*
 * Maps each column it visits, keyed by its upper-cased fully qualified name, to the columns it is
 * compared with in column = column equalities, and records the names of named JDBC parameters. A
 * plain column visit only creates an empty entry. An equality between two columns links each side
 * to the other in both directions. Entering a subquery walks its body with this same finder and
 * raises subSelectFlag.
 */
package com.zenronix.sql.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

public class ExColumnsNamesFinder extends StatementVisitorAdapter {

	private ArrayList<String> parameterNames = new ArrayList<String>();
	private Map<String,List<Column>> columnsNames = new HashMap<String,List<Column>>();
	private boolean subSelectFlag = false;

	public Map<String, List<Column>> getColumnsNames() {
		return columnsNames;
	}

	public ArrayList<String> getParameterNames() {
		return parameterNames;
	}

	@Override
	public void visit(Column tableColumn) {
		// Upper-casing makes a.ID and A.id share one key; an existing list is kept untouched.
		if (!columnsNames.containsKey(tableColumn.getFullyQualifiedName().toUpperCase())){
			columnsNames.put(tableColumn.getFullyQualifiedName().toUpperCase(),new ArrayList<Column>());
		}
	}

	@Override
	public void visit(EqualsTo expr) {
		// Operands are visited before the pairing. Example: a.x = b.y adds b.y under A.X and a.x
		// under B.Y; the same equality seen twice adds each column twice.
		visitBinaryExpression(expr);
		if (expr.getLeftExpression() instanceof Column && expr.getRightExpression() instanceof Column){
			Column column1 = (Column) expr.getLeftExpression();
			Column column2 = (Column) expr.getRightExpression();
			if (columnsNames.containsKey(column1.getFullyQualifiedName().toUpperCase())){
				columnsNames.get(column1.getFullyQualifiedName().toUpperCase()).add(column2);
			}else {
				List<Column> columnsList = new ArrayList<Column>();
				columnsList.add(column2);
				columnsNames.put(column1.getFullyQualifiedName().toUpperCase(),columnsList);
			}
			if (columnsNames.containsKey(column2.getFullyQualifiedName().toUpperCase())){
				columnsNames.get(column2.getFullyQualifiedName().toUpperCase()).add(column1);
			}else {
				List<Column> columnsList = new ArrayList<Column>();
				columnsList.add(column1);
				columnsNames.put(column2.getFullyQualifiedName().toUpperCase(),columnsList);
			}
		}
	}

	@Override
	public void visit(SubSelect subSelect) {
		subSelect.getSelectBody().accept(this);
		// Set after the body is walked and never cleared here, so it stays true for the rest of
		// the walk unless setSubSelectFlag resets it.
		subSelectFlag = true;
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {
		parameterNames.add(jdbcNamedParameter.getName());
	}

	public boolean isSubSelectFlag() {
		return subSelectFlag;
	}

	public void setSubSelectFlag(boolean subSelectFlag) {
		this.subSelectFlag = subSelectFlag;
	}
}
