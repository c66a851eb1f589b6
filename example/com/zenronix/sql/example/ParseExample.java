package com.zenronix.sql.example;

import com.zenronix.sql.SqlParser;
import com.zenronix.sql.parser.CachedParser;

/**
 * Runs CachedParser on the SQL text given on the command line and prints a few of its answers.
 */
public class ParseExample {

	public static void main(String[] args) throws Exception {
		String sql = String.join(" ", args);
		SqlParser parser = new CachedParser();

		System.out.println("statement kind: " + parser.getSqlType(sql));
		System.out.println("tables:         " + parser.getTablesNames(sql));
		System.out.println("WHERE:          " + parser.getWhereClause(sql));
		System.out.println("named form:     " + parser.replaceWithNamedParameter(sql, SqlParser.SqlType.STATEMENT, null));
		System.out.println("feature code:   " + parser.getFeatureCode(sql));
	}
}
