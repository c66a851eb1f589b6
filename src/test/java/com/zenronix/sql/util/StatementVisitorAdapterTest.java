/*
 * Checks the shared statement walk through CommonParser. Parameters inside function arguments and
 * sub-selects are converted, CASE, window functions and ANY/ALL do not stop column or table
 * collection, and INSERT and UPDATE columns come back in text order. A SqlBaseInfoExtractor reused
 * for a second statement keeps nothing from the first.
 */
package com.zenronix.sql.util;

import static org.junit.Assert.assertEquals;

import com.zenronix.sql.SqlParser.SqlType;
import com.zenronix.sql.parser.CommonParser;

import java.util.Arrays;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.junit.Test;

/**
 * The statement walk that the finders, the convertor and the extractor rest on.
 */
public class StatementVisitorAdapterTest {

	private final CommonParser parser = new CommonParser();

	@Test
	public void parametersInFunctionArgumentsAndSubSelectsAreConverted() throws Exception {
		// Both ? marks are reached, the one inside upper(...) and the one in the sub-select, and
		// they are numbered in text order.
		assertEquals("SELECT a FROM t WHERE upper(b) = upper(:P1) AND c IN (SELECT c FROM u WHERE d = :P2)",
				parser.replaceWithNamedParameter("SELECT a FROM t WHERE upper(b) = upper(?) AND c IN (SELECT c FROM u WHERE d = ?)",
						SqlType.STATEMENT, null));
	}

	@Test
	public void parameterNoNodeReplacesTakesTheTextFallback() throws Exception {
		// A lone ? in the select list still becomes :P1.
		assertEquals("SELECT :P1 FROM t", parser.replaceWithNamedParameter("SELECT ? FROM t", SqlType.STATEMENT, null));
	}

	@Test
	public void partsLeftOutDoNotFail() throws Exception {
		// Columns inside CASE and OVER (ORDER BY ...) are still reported, in text order.
		assertEquals(Arrays.asList("a", "b", "c", "d"),
				parser.getColumnsNames("SELECT CASE WHEN a = 1 THEN b END, row_number() OVER (ORDER BY c) FROM t WHERE d IN (1, 2)"));
		assertEquals(Arrays.asList("t", "u", "v"),
				parser.getTablesNames("SELECT a FROM t WHERE b > ANY (SELECT b FROM u) AND c < ALL (SELECT c FROM v)"));
	}

	@Test
	public void insertAndUpdateAreWalkedInWrittenOrder() throws Exception {
		// Target columns come first, then the select list, then WHERE.
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"),
				parser.getColumnsNames("INSERT INTO t (a, b) SELECT c, d FROM u WHERE e = 1"));
		assertEquals(Arrays.asList("a", "b", "c"), parser.getColumnsNames("UPDATE t SET a = b + 1 WHERE c = 1"));
	}

	@Test
	public void extractorReusedForAnotherStatementStartsAfresh() throws Exception {
		SqlBaseInfoExtractor extractor = new SqlBaseInfoExtractor();
		CCJSqlParserUtil.parse("SELECT a FROM t WHERE b = ? AND c = ?").accept(extractor);
		CCJSqlParserUtil.parse("SELECT a FROM u").accept(extractor);
		// The count and the WHERE describe only the last statement, which has no ? and no WHERE.
		assertEquals(0, extractor.getParameterCnt());
		assertEquals(null, extractor.getWhereClause());
	}
}
