/*
 * Checks how CommonParser cuts a WHERE over several tables down to one condition per table, given
 * each table's column list. Predicates that join tables, name another table or hold a subquery
 * become 1 = 1. A top-level equality between two tables' columns lets a condition on one side
 * carry over to the other. That does not happen under OR or NOT. The last test also checks that
 * the parsed statement object is not modified.
 */
package com.zenronix.sql.visitor;

import static org.junit.Assert.assertEquals;

import com.zenronix.sql.SqlParser.SqlType;
import com.zenronix.sql.parser.CommonParser;
import com.zenronix.sql.parser.SqlParserStatement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules that cut a WHERE down to one table, through getItemsWithConcernedInfo.
 */
public class VdsWhereExpressionVisitorTest {

	private final CommonParser parser = new CommonParser();

	/**
	 * Metadata keys are lower-case table names with upper-case column names. The asserts look
	 * results up by upper-case table name.
	 */
	private Map<String, String> itemsOf(String sql) throws Exception {
		Map<String, List<String>> metadata = new HashMap<String, List<String>>();
		metadata.put("a", Arrays.asList("ID", "NAME"));
		metadata.put("b", Arrays.asList("ID", "A_ID", "V"));
		return parser.getItemsWithConcernedInfo(sql, metadata);
	}

	private String whereOf(String item) {
		// 7 is the length of " WHERE ", so this returns the text after its first occurrence.
		return item.substring(item.indexOf(" WHERE ") + 7);
	}

	@Test
	public void joinDroppedAndOtherTableKeptThroughEquatedColumn() throws Exception {
		Map<String, String> items = itemsOf("SELECT a.name FROM a, b WHERE a.id = b.id AND b.id = ?");
		// a.id = b.id becomes 1 = 1 for both tables. Because it equates the ids, b.id = ? also
		// yields id = ? for a.
		assertEquals("1 = 1 AND id = ?", whereOf(items.get("A")));
		assertEquals("1 = 1 AND id = ?", whereOf(items.get("B")));
	}

	@Test
	public void subSelectAndOtherTablePredicatesDropped() throws Exception {
		Map<String, String> items = itemsOf("SELECT name FROM a WHERE id IN (SELECT a_id FROM b) AND name = ? AND b.v = 2");
		// The IN subquery and b.v = 2 both become 1 = 1. The unqualified name = ? stays as a's
		// column.
		assertEquals("1 = 1 AND name = ? AND 1 = 1", whereOf(items.get("A")));
	}

	@Test
	public void equalityUnderOrOrNotIsNoEquation() throws Exception {
		Map<String, String> items = itemsOf("SELECT a.name FROM a, b WHERE (a.id = b.id OR a.name = 'x') AND b.id = 1");
		// The join inside OR is no equation, so b.id = 1 is not carried to a and becomes 1 = 1.
		assertEquals("(1 = 1 OR name = 'x') AND 1 = 1", whereOf(items.get("A")));
		items = itemsOf("SELECT a.name FROM a, b WHERE a.name = ? AND NOT (a.id = 1 AND b.v = 2)");
		// The NOT group mixes a and b, so the whole group becomes a single 1 = 1.
		assertEquals("name = ? AND 1 = 1", whereOf(items.get("A")));
	}

	@Test
	public void statementIsLeftAsItWas() throws Exception {
		String sql = "SELECT a.name FROM a x, b WHERE x.id = b.id AND (b.id > 5 OR b.v = 1) AND x.name = ?";
		SqlParserStatement statement = parser.getSqlParserStatement(sql, SqlType.STATEMENT);
		Map<String, List<String>> metadata = new HashMap<String, List<String>>();
		metadata.put("a", Arrays.asList("ID", "NAME"));
		metadata.put("b", Arrays.asList("ID", "V"));
		Map<String, String> items = parser.getWCItemsFromSqlParserStatement(statement, metadata);
		// Alias x resolves to table a. b.id > 5 carries over through x.id = b.id, while b.v = 1
		// has no equation and becomes 1 = 1.
		assertEquals("1 = 1 AND (id > 5 OR 1 = 1) AND name = ?", whereOf(items.get("A")));
		// The per-table rewriting must leave the shared statement's text exactly as parsed.
		assertEquals(sql, statement.statement.toString());
	}
}
