/*
 * Records, in visit order and with repeats, the fully qualified name of each visited column and
 * the name of each named JDBC parameter.
 */
package com.zenronix.sql.util;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.schema.Column;

public class ParameterNamesFinder extends StatementVisitorAdapter {

	/**
	 * Created on the first named parameter, so getParameterNames returns null rather than an empty
	 * list when none was visited.
	 */
	private ArrayList<String> parameterNames;
	private ArrayList<String> columnsNames = new ArrayList<String>();

	public ArrayList<String> getColumnsNames() {
		return columnsNames;
	}

	public ArrayList<String> getParameterNames() {
		return parameterNames;
	}

	@Override
	public void visit(Column tableColumn) {
		columnsNames.add(tableColumn.getFullyQualifiedName());
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {

		if (parameterNames == null) {
			parameterNames = new ArrayList<String>();
		}
		parameterNames.add(jdbcNamedParameter.getName());
	}
}
