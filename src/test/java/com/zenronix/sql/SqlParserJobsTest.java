/*
 * Runs one test method per parser job against each SqlParser implementation, so CommonParser and
 * CachedParser must return the same results for the same SQL. JUnit's Parameterized runner builds
 * one instance per row from parsers(), passes the class to the constructor, and createParser makes
 * a new parser before each test, so no state or cache carries over between tests. Recorder
 * captures what a parser hands to its callback, and metadata() supplies the upper-case column
 * lists that the concerned-info test looks up. Most expected strings are compared exactly, so
 * their spacing and casing are part of each assertion; assertMatches and the regex alternatives
 * accept either column order where that order is not fixed.
 */
package com.zenronix.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenronix.sql.SqlParser.SqlType;
import com.zenronix.sql.parser.CachedParser;
import com.zenronix.sql.parser.CommonParser;
import com.zenronix.sql.parser.ParameterCallBack;
import com.zenronix.sql.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * One test a job, run through both parsers.
 */
@RunWith(Parameterized.class)
public class SqlParserJobsTest {

	/**
	 * {0} puts the parser class into each test's name, so a failure shows which implementation
	 * broke.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> parsers() {
		// Each row holds one constructor argument. Adding a row runs every test against one more
		// implementation, and that class needs a no-argument constructor that createParser can
		// call.
		return Arrays.asList(new Object[][] { { CommonParser.class }, { CachedParser.class } });
	}

	private final Class<? extends SqlParser> parserClass;
	/**
	 * Replaced before every test, so a CachedParser never answers from entries cached by an
	 * earlier test.
	 */
	private SqlParser parser;

	public SqlParserJobsTest(Class<? extends SqlParser> parserClass) {
		this.parserClass = parserClass;
	}

	@Before
	public void createParser() throws Exception {
		// Class.newInstance needs an accessible no-argument constructor. Any exception it throws
		// fails the test before its body runs.
		parser = parserClass.newInstance();
	}

	/**
	 * Records what the parser hands to the callback.
	 */
	public static class Recorder<E> implements ParameterCallBack<E> {
		/**
		 * Holds a copy of the list from the most recent callBack, so each call replaces the last
		 * one. It stays null until the parser calls back.
		 */
		public List<E> received;

		public Map<String, Integer> getParameterName2Index() {
			// Returns null, because these tests read only the list passed to callBack.
			return null;
		}

		public Map<Integer, String> getParameterIndex2Name() {
			return null;
		}

		public void callBack(List<E> persistenceIdents) {
			// The list is copied, so a later change to the list the parser passed in cannot alter
			// what the test asserts.
			received = new ArrayList<E>(persistenceIdents);
		}
	}

	static Map<String, List<String>> metadata() {
		// Keys are table names as written in the SQL, and values are upper-case column names. The
		// results come back keyed by upper-case table name, as the A and B lookups show.
		Map<String, List<String>> metadata = new HashMap<String, List<String>>();
		metadata.put("a", Arrays.asList("ID", "NAME"));
		metadata.put("b", Arrays.asList("ID", "A_ID", "V"));
		return metadata;
	}

	@Test
	public void statementKind() throws Exception {
		assertEquals(SqlType.UPDATE, parser.getSqlType("UPDATE t SET a = 1 WHERE b = 2"));
		// REPLACE is reported as its own kind, not as an insert.
		assertEquals(SqlType.REPLACE, parser.getSqlType("REPLACE INTO t (a) VALUES (1)"));
	}

	@Test
	public void tableNamesListEveryTableOnce() throws Exception {
		// Tables come back in order of first appearance, including those in IN and EXISTS
		// sub-selects. The A in the EXISTS sub-select is not listed again, so a name that differs
		// only in case counts once and keeps its first spelling.
		assertEquals(Arrays.asList("a", "b", "c"), parser.getTablesNames(
				"SELECT a.x FROM a JOIN b ON a.id = b.id WHERE a.y IN (SELECT y FROM c) AND EXISTS (SELECT 1 FROM A)"));
	}

	@Test
	public void whereText() throws Exception {
		// The WHERE text comes back as written, sub-selects included, for SELECT, DELETE and
		// UPDATE alike.
		assertEquals("a = 1 AND b = 2", parser.getWhereClause("DELETE FROM t WHERE a = 1 AND b = 2"));
		String nested = "a IN (SELECT b FROM u WHERE c = 1)";
		assertEquals(nested, parser.getWhereClause("SELECT * FROM t WHERE " + nested));
		assertEquals(nested, parser.getWhereClause("DELETE FROM t WHERE " + nested));
		assertEquals(nested, parser.getWhereClause("UPDATE t SET x = 1 WHERE " + nested));
		// Only the outer query's WHERE counts, so a filter inside a FROM sub-select gives null.
		assertEquals(null, parser.getWhereClause("SELECT * FROM (SELECT * FROM t WHERE x = 1) s"));
		// For REPLACE ... SELECT, the WHERE of the SELECT part is returned. With VALUES there is
		// none, so the result is null.
		assertEquals("k = ?", parser.getWhereClause("REPLACE INTO u (a, b) SELECT a, b FROM v WHERE k = ?"));
		assertEquals("k IN (SELECT k FROM w WHERE z = 1)",
				parser.getWhereClause("REPLACE INTO u (a) SELECT a FROM v WHERE k IN (SELECT k FROM w WHERE z = 1)"));
		assertEquals(null, parser.getWhereClause("REPLACE INTO u (a, b) VALUES (1, 2)"));
	}

	@Test
	public void featureCode() throws Exception {
		// The whole feature code string must match exactly, so any change to how codes are built
		// shows up here.
		assertEquals("SCFTW", parser.getFeatureCode("SELECT a FROM t WHERE b = 1"));
	}

	@Test
	public void conditionExpressionWithPositions() throws Exception {
		// positions is reused across three calls, and each call overwrites received, so each list
		// assertion checks only the call just before it.
		Recorder<Integer> positions = new Recorder<Integer>();
		assertEquals("b = ? AND c IN (?, 3)",
				parser.getConditionExpression("SELECT a FROM t WHERE b = ? AND c IN (?, 3)", positions));
		// Placeholders are numbered from 1 in text order. The literal 3 gets no number.
		assertEquals(Arrays.asList(1, 2), positions.received);
		// The brackets around an OR stay in the returned text.
		assertEquals("(? IS NULL OR b = ?)", parser.getConditionExpression("SELECT a FROM t WHERE (? IS NULL OR b = ?)", positions));
		assertEquals(Arrays.asList(1, 2), positions.received);
		// The ? inside the sub-select comes first in the text, so c = ? is 1 and d = ? is 2.
		assertEquals("a IN (SELECT b FROM u WHERE c = ?) AND d = ?",
				parser.getConditionExpression("SELECT * FROM t WHERE a IN (SELECT b FROM u WHERE c = ?) AND d = ?", positions));
		assertEquals(Arrays.asList(1, 2), positions.received);
	}

	@Test
	public void addSchema() throws Exception {
		// The AS keyword is dropped from the alias, and the table name is matched without case, so
		// T matches t. The table u is not named in the call and gets no schema.
		assertEquals("SELECT * FROM s.t x JOIN u ON x.a = u.a",
				parser.addSchema("SELECT * FROM t AS x JOIN u ON x.a = u.a", "s", "T"));
		// The map form adds a schema only to the tables it names.
		assertEquals("SELECT * FROM s1.t, u", parser.addSchema("SELECT * FROM t, u", Collections.singletonMap("t", "s1")));
	}

	@Test
	public void selectAllPerTable() throws Exception {
		// Keys keep the schema qualifier as written. Each table gets a plain select of all its
		// columns, whatever columns the query used.
		Map<String, String> items = parser.getItemsAsSelectAll("SELECT a.x FROM a, s.b");
		assertEquals("SELECT * FROM a", items.get("a"));
		assertEquals("SELECT * FROM s.b", items.get("s.b"));
	}

	@Test
	public void singleTableSelectPerTable() throws Exception {
		// Each table's select lists the columns of that table the query uses, without qualifiers,
		// so a gets name and id because id appears in the join. In its WHERE, a.id = b.a_id is a
		// join and becomes 1 = 1 for both tables, a.name = ? stays only for A, and b.v > 3 stays
		// only for B.
		Map<String, String> items = parser.getItemsWithConcernedInfo(
				"SELECT a.name, b.v FROM a, b WHERE a.id = b.a_id AND a.name = ? AND b.v > 3", metadata());
		assertTrue(items.get("A"), items.get("A").matches("SELECT (name, id|id, name) FROM a WHERE 1 = 1 AND name = \\? AND 1 = 1"));
		assertTrue(items.get("B"), items.get("B").matches("SELECT (v, a_id|a_id, v) FROM b WHERE 1 = 1 AND 1 = 1 AND v > 3"));
		// Aliases x and y give the same result as before, because alias qualifiers resolve to the
		// base tables and are then removed.
		items = parser.getItemsWithConcernedInfo(
				"SELECT x.name, y.v FROM a AS x, b AS y WHERE x.id = y.a_id AND x.name = ? AND y.v > 3", metadata());
		assertMatches("SELECT (name, id|id, name) FROM a WHERE 1 = 1 AND name = \\? AND 1 = 1", items.get("A"));
		// A WHERE with no AND or OR is kept whole, but its qualifier is still stripped.
		assertMatches("SELECT (name, id|id, name) FROM a WHERE id = 1",
				parser.getItemsWithConcernedInfo("SELECT x.name FROM a AS x WHERE x.id = 1", metadata()).get("A"));
		// Both UNION branches on the same table merge into one select, and their WHERE clauses are
		// ORed inside brackets. SELECT * expands to the metadata columns, in the upper case given.
		assertMatches("SELECT (ID, VALID_FROM|VALID_FROM, ID) FROM t WHERE \\( id = 1\\) or \\( valid_from > 2\\)",
				parser.getItemsWithConcernedInfo("SELECT * FROM t WHERE id = 1 UNION SELECT * FROM t WHERE valid_from > 2",
						Collections.singletonMap("t", Arrays.asList("ID", "VALID_FROM"))).get("T"));
		// With no table there is nothing to select, so the map is empty.
		assertTrue(parser.getItemsWithConcernedInfo("SELECT 1, 2", metadata()).isEmpty());
	}

	@Test
	public void mapReduceSplitAndDivision() throws Exception {
		String sql = "SELECT x.k, sum(x.v) FROM (SELECT k, v FROM t WHERE k > ?) x WHERE x.v > ? GROUP BY x.k";
		// Passing null as the second argument is accepted here.
		String[] items = parser.getItemsAsMapReduce(sql, null);
		assertTrue(items[0].startsWith("HSQLDB_TEMP_"));
		// items[0] names the temporary table, and items[1] is the outer query with the FROM
		// sub-select replaced by that name. The comma without a following space and the double
		// space before x are part of the expected text.
		assertEquals("SELECT x.k,sum(x.v) FROM " + items[0] + "  x WHERE x.v > ? GROUP BY x.k", items[1]);
		// items[2] is the inner query, unchanged.
		assertEquals("SELECT k, v FROM t WHERE k > ?", items[2]);
		// One of the two ? marks sits in the inner query, which matches the expected division of
		// 1.
		assertEquals(1, parser.getParameterDivision(sql));
	}

	@Test
	public void toNamedParameters() throws Exception {
		Recorder<String> names = new Recorder<String>();
		// Each ? becomes :P1, :P2 and so on, numbered in text order across SET and WHERE. The
		// callback receives the names in that same order.
		assertEquals("UPDATE t SET a = :P1, b = :P2 WHERE c = :P3 AND d IN (:P4, :P5)", parser.replaceWithNamedParameter(
				"UPDATE t SET a = ?, b = ? WHERE c = ? AND d IN (?, ?)", SqlType.STATEMENT, names));
		assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "P5"), names.received);
		// EXPRESSION mode takes a bare condition instead of a statement, and a null callback is
		// accepted.
		assertEquals("a = :P1 AND b = :P2", parser.replaceWithNamedParameter("a = ? AND b = ?", SqlType.EXPRESSION, null));
		assertEquals("sum(a) > :P1 AND b = :P2", parser.replaceWithNamedParameter("sum(a) > ? AND b = ?", SqlType.EXPRESSION, null));
		// The ? in the select list is numbered before the one in WHERE. received is overwritten
		// with just P1 and P2.
		assertEquals("SELECT :P1 FROM t WHERE a = :P2",
				parser.replaceWithNamedParameter("SELECT ? FROM t WHERE a = ?", SqlType.STATEMENT, names));
		assertEquals(Arrays.asList("P1", "P2"), names.received);
		// Parameters are also reached inside bracketed ORs, CASE branches, row-value IN
		// sub-selects and INSERT ... SELECT, as the following assertions show.
		assertEquals("SELECT a FROM t WHERE (:P1 IS NULL OR b = :P2)",
				parser.replaceWithNamedParameter("SELECT a FROM t WHERE (? IS NULL OR b = ?)", SqlType.STATEMENT, null));
		assertEquals("SELECT CASE WHEN a = :P1 THEN :P2 ELSE b END FROM t WHERE c = :P3", parser.replaceWithNamedParameter(
				"SELECT CASE WHEN a = ? THEN ? ELSE b END FROM t WHERE c = ?", SqlType.STATEMENT, null));
		assertEquals("SELECT * FROM t WHERE (a, b) IN (SELECT x, y FROM u WHERE z = :P1)",
				parser.replaceWithNamedParameter("SELECT * FROM t WHERE (a, b) IN (SELECT x, y FROM u WHERE z = ?)", SqlType.STATEMENT, null));
		assertEquals("INSERT INTO t (a, b) SELECT x, :P1 FROM u WHERE y = :P2",
				parser.replaceWithNamedParameter("INSERT INTO t (a, b) SELECT x, ? FROM u WHERE y = ?", SqlType.STATEMENT, null));
	}

	@Test
	public void toUnnamedParametersWithPositions() throws Exception {
		Recorder<Integer> positions = new Recorder<Integer>();
		// This is the reverse conversion: named parameters become ?, and the callback gets each
		// parameter's number.
		assertEquals("UPDATE t SET a = ?, b = ? WHERE c = ? AND d IN (?, ?)", parser.replaceWithUnnamedParameter(
				"UPDATE t SET a = :P1, b = :P2 WHERE c = :P3 AND d IN (:P4, :P5)", SqlType.STATEMENT, positions));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), positions.received);
		// Positions follow each name's number, not its place in the text. Because :P2 comes first,
		// received is 2 then 1.
		assertEquals("SELECT ? FROM t WHERE a = ?",
				parser.replaceWithUnnamedParameter("SELECT :P2 FROM t WHERE a = :P1", SqlType.STATEMENT, positions));
		assertEquals(Arrays.asList(2, 1), positions.received);
	}

	@Test
	public void bindParameterNames() throws Exception {
		// Names come back without the colon, in text order.
		assertEquals(Arrays.asList("x", "y"), parser.getBindParameterNames("SELECT a FROM t WHERE b = :x AND c IN (:y)"));
		assertEquals(Arrays.asList("x", "y"), parser.getExpressionBindParameterNames("b = :x OR c = :y"));
		// A name inside a sub-select comes before a name that appears later in the text.
		assertEquals(Arrays.asList("x", "y"),
				parser.getExpressionBindParameterNames("a IN (SELECT id FROM t WHERE b = :x) AND c = :y"));
	}

	@Test
	public void columnNames() throws Exception {
		// Columns come from the select list, WHERE and ORDER BY in text order, with qualifiers
		// kept as written.
		assertEquals(Arrays.asList("a", "t.b", "c", "d"), parser.getColumnsNames("SELECT a, t.b FROM t WHERE c = 1 ORDER BY d"));
		assertEquals(Arrays.asList("a", "t.b", "c"), parser.getExpressionColumnsNames("a = 1 AND t.b > c"));
		// Columns inside function calls and sub-selects count too.
		assertEquals(Arrays.asList("a", "b", "c"), parser.getExpressionColumnsNames("count(a) > 1 AND b IN (SELECT c FROM t)"));
	}

	@Test
	public void splitWhereByOr() throws Exception {
		// An OR in brackets inside an AND splits into one query per OR side, and each query keeps
		// the rest of the AND.
		assertEquals(Arrays.asList("SELECT * FROM t WHERE (a = 1) AND c = 3", "SELECT * FROM t WHERE (b = 2) AND c = 3"),
				parser.getItemsAsAndContact("SELECT * FROM t WHERE (a = 1 OR b = 2) AND c = 3"));
		// Under NOT the OR is not split, so one query comes back unchanged.
		assertEquals(Arrays.asList("SELECT * FROM t WHERE NOT (a = 1 OR b = 2) AND c = 3"),
				parser.getItemsAsAndContact("SELECT * FROM t WHERE NOT (a = 1 OR b = 2) AND c = 3"));
		// Each UNION branch is handled on its own, and the branch without a WHERE is returned as
		// it is.
		assertEquals(Arrays.asList("SELECT * FROM t WHERE a = 1", "SELECT * FROM t WHERE b = 2", "SELECT * FROM u"),
				parser.getItemsAsAndContact("SELECT * FROM t WHERE a = 1 OR b = 2 UNION SELECT * FROM u"));
		String with = "WITH w AS (SELECT * FROM t) SELECT * FROM w WHERE ";
		// The WITH prefix is repeated in front of every split query.
		assertEquals(Arrays.asList(with + "a = 1", with + "b = 2"), parser.getItemsAsAndContact(with + "a = 1 OR b = 2"));
	}

	@Test
	public void renameTable() throws Exception {
		// Only the table is renamed. Unqualified WHERE columns stay as they are.
		assertEquals("SELECT * FROM t_01 WHERE id = 1", parser.replaceTable("SELECT * FROM t WHERE id = 1", "t", "t_01"));
		// The fourth argument aliases a renamed table that had no alias. The existing alias y is
		// kept.
		assertEquals("SELECT * FROM t_01 z, t_01 y", parser.replaceTable("SELECT * FROM t, t y", "t", "t_01", "z"));
		// Because the alias equals the old name, qualifiers such as orders.id still resolve and
		// are left unchanged.
		assertEquals("SELECT * FROM orders_07 orders, items WHERE orders.id = items.oid", parser.replaceTable(
				"SELECT * FROM orders, items WHERE orders.id = items.oid", "orders", "orders_07", "orders"));
		String update = "UPDATE t SET x = u.y FROM u JOIN v ON u.k = v.k WHERE t.id = u.id AND u.z = ?";
		// In UPDATE ... FROM, only the FROM table u is renamed, and it gets no alias. The
		// references u.y, u.k, u.id and u.z elsewhere stay as written.
		assertEquals("UPDATE t SET x = u.y FROM u_01 JOIN v ON u.k = v.k WHERE t.id = u.id AND u.z = ?",
				parser.replaceTable(update, "u", "u_01"));
		assertEquals("UPDATE t SET x = u.y FROM u JOIN v_01 v ON u.k = v.k WHERE t.id = u.id AND u.z = ?",
				parser.replaceTable(update, "v", "v_01", "v"));
		// A table inside a FROM sub-select is renamed too.
		assertEquals("UPDATE t SET x = s.y FROM (SELECT * FROM u_01 WHERE q = ?) s WHERE t.id = s.id",
				parser.replaceTable("UPDATE t SET x = s.y FROM (SELECT * FROM u WHERE q = ?) s WHERE t.id = s.id", "u", "u_01"));
		// INTO disappears from the REPLACE output, and both the target and the source table are
		// renamed. The double space before VALUES below is part of the expected text.
		assertEquals("REPLACE u_01 (a, b) SELECT a, b FROM u_01 WHERE k = ?",
				parser.replaceTable("REPLACE INTO u (a, b) SELECT a, b FROM u WHERE k = ?", "u", "u_01"));
		assertEquals("REPLACE u_01 (a, b)  VALUES(1, 2)", parser.replaceTable("REPLACE INTO u (a, b) VALUES (1, 2)", "u", "u_01"));
	}

	@Test
	public void selectListReducedToResultNames() throws Exception {
		// Qualifiers are dropped, an aliased item becomes its alias, and count(*) stays.
		assertEquals("SELECT id, n, count(*) FROM a, b", parser.removeSelectItem("SELECT a.id, b.name AS n, count(*) FROM a, b"));
		// The table is renamed in FROM only; t.x in WHERE keeps the old name.
		assertEquals("SELECT *, n FROM t_9 WHERE t.x = 1",
				parser.replaceTableAndRemoveSelectItem("SELECT t.*, t.name AS n FROM t WHERE t.x = 1", "t", "t_9"));
	}

	@Test
	public void removeLimit() throws Exception {
		// The result is the query without its limit, then the offset, then the row count, both as
		// Long. LIMIT 10 OFFSET 20 and the comma form with the offset first give the same result.
		assertArrayEquals(new Object[] { "SELECT * FROM t", 20L, 10L }, parser.removeLimit("SELECT * FROM t LIMIT 10 OFFSET 20"));
		assertArrayEquals(new Object[] { "SELECT * FROM t", 20L, 10L },
				parser.removeLimit("SELECT * FROM t LIMIT 20, 10", Constants.MYSQL));
	}

	@Test
	public void keyColumnConflict() throws Exception {
		// Key columns are keyed by upper-case table name.
		Map<String, List<String>> keys = Collections.singletonMap("A", Arrays.asList("ID"));
		// Expected results: 0 when a's key meets b only in an equality, 1 when it is matched
		// against a sub-select, 2 when the select list takes id from both a and b, and 0 with a
		// single table.
		assertEquals(0, parser.checkConflictKeyColumn("SELECT x.id FROM a x, b WHERE x.id = b.id", keys));
		assertEquals(1, parser.checkConflictKeyColumn("SELECT x.id FROM a x WHERE x.id IN (SELECT id FROM b)", keys));
		assertEquals(2, parser.checkConflictKeyColumn("SELECT x.id, b.id FROM a x, b", keys));
		assertEquals(0, parser.checkConflictKeyColumn("SELECT x.id, x.pid FROM a x", keys));
	}

	@Test
	public void insertHelpers() throws Exception {
		assertEquals("SELECT a FROM u", parser.getSelectFromInsert("INSERT INTO t (a) SELECT a FROM u"));
		// The values become ? marks, the select reads the listed columns from the target, and the
		// spaces after commas are dropped.
		assertArrayEquals(new String[] { "INSERT INTO t (a,b) VALUES (?,?)", "SELECT a,b FROM t" },
				parser.getItemsFromInsert("INSERT INTO t (a, b) VALUES (1, 2)"));
	}

	@Test
	public void insertAndUpdateColumns() throws Exception {
		// A REPLACE column list is read like an INSERT one.
		assertEquals(Arrays.asList("a", "b"), parser.getInsertColumns("REPLACE INTO t (a, b) VALUES (1, 2)"));
		assertEquals(Arrays.asList("a", "b"), parser.getUpdateColumns("UPDATE t SET a = 1, b = 2 WHERE c = 3"));
	}

	@Test
	public void singleTableQueryInEachLimitForm() throws Exception {
		// In every form, LIMIT 20, 10 becomes a fetch of 20 + 10 = 30 rows. Only the two SINGLE
		// forms below also apply the offset of 20.
		String sql = "SELECT t.a AS x, t.b FROM s.t t WHERE t.a > 1 AND t.b = ? ORDER BY x DESC, 2 LIMIT 20, 10";
		List<String> columns = Arrays.asList("A", "B");
		// Regex alternatives allow either order of the selected columns.
		String select = "SELECT (a, b|b, a)";
		String where = " FROM s.t WHERE a > 1 AND b = \\?";
		// ORDER BY x and ORDER BY 2 resolve to the columns a and b they refer to, with qualifiers
		// removed.
		String orderBy = " ORDER BY a DESC, b";
		assertMatches(select + where + orderBy + " LIMIT 30", parser.getSingleTableReduceSql(sql, columns, Constants.OTHER));
		// ROWNUM<31 keeps the first 30 rows.
		assertMatches(select + " FROM \\(" + select + where + orderBy + "\\) WHERE ROWNUM<31",
				parser.getSingleTableReduceSql(sql, columns, Constants.ORACLE));
		// Rows numbered VDS_RN above 20 are kept, under the original select list and alias t.
		assertMatches("SELECT t.a AS x, t.b FROM \\( " + select + ", ROWNUM VDS_RN FROM \\(" + select + where + orderBy
				+ "\\) WHERE ROWNUM<31 \\)  t WHERE VDS_RN>20", parser.getSingleTableReduceSql(sql, columns, Constants.SINGLEORACLE));
		assertMatches(select + where + orderBy + " FETCH FIRST 30 ROWS ONLY", parser.getSingleTableReduceSql(sql, columns, Constants.DB2));
		// Rows are numbered with ROW_NUMBER over the same order, and only rows 21 to 30 are kept.
		assertMatches("SELECT t.a AS x, t.b FROM \\( " + select + ", ROW_NUMBER\\(\\) OVER\\(" + orderBy
				+ " \\) AS VDS_RN" + where + "\\)  t  WHERE VDS_RN<=30 AND VDS_RN>20",
				parser.getSingleTableReduceSql(sql, columns, Constants.SINGLEDB2));

		// LIMIT 10 OFFSET 20 produces the same bounds of 30 and 20.
		sql = "SELECT o.id FROM orders o WHERE o.total > 1 ORDER BY o.id LIMIT 10 OFFSET 20";
		columns = Arrays.asList("ID", "TOTAL");
		select = "SELECT (id, total|total, id)";
		where = " FROM orders WHERE total > 1 ORDER BY id";
		assertMatches("SELECT o.id FROM \\( " + select + ", ROWNUM VDS_RN FROM \\(" + select + where
				+ "\\) WHERE ROWNUM<31 \\)  o WHERE VDS_RN>20", parser.getSingleTableReduceSql(sql, columns, Constants.SINGLEORACLE));
		assertMatches(select + where + " LIMIT 30", parser.getSingleTableReduceSql(sql, columns, Constants.OTHER));

		// With no offset the limit stays at 5, and * expands to the given columns. Both constants
		// give the same text.
		assertEquals("SELECT ID, A FROM orders FETCH FIRST 5 ROWS ONLY",
				parser.getSingleTableReduceSql("SELECT * FROM orders LIMIT 5", Arrays.asList("ID", "A"), Constants.DB2));
		assertEquals("SELECT ID, A FROM orders FETCH FIRST 5 ROWS ONLY",
				parser.getSingleTableReduceSql("SELECT * FROM orders LIMIT 5", Arrays.asList("ID", "A"), Constants.SINGLEDB2));
		// a table alias written with AS qualifies the columns as well
		assertMatches(select + " FROM orders WHERE total > 1",
				parser.getSingleTableReduceSql("SELECT o.id FROM orders AS o WHERE o.total > 1", columns, Constants.OTHER));
		// A query with no table gives null.
		assertEquals(null, parser.getSingleTableReduceSql("SELECT 1", columns, Constants.OTHER));
	}

	static void assertMatches(String regex, String actual) {
		// The actual text is the failure message, so a failed match shows what came back.
		assertTrue(actual, actual.matches(regex));
	}
}
