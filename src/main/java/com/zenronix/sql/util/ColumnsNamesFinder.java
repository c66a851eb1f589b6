/*
 * Collects, in visit order and with repeats, the fully qualified name of each column and the name
 * of each named JDBC parameter handed to it.
 */
package com.zenronix.sql.util;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.schema.Column;

public class ColumnsNamesFinder extends StatementVisitorAdapter {

	private ArrayList<String> parameterNames = new ArrayList<String>();
	private ArrayList<String> columnsNames = new ArrayList<String>();

	public ArrayList<String> getColumnsNames() {
		return columnsNames;
	}

	public ArrayList<String> getParameterNames() {
		return parameterNames;
	}

	@Override
	public void visit(Column tableColumn) {
		// A column used twice is listed twice, and no case folding is applied.
		columnsNames.add(tableColumn.getFullyQualifiedName());
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {
		parameterNames.add(jdbcNamedParameter.getName());
	}
}
