/*
 * Checks four text rewrites of CommonParser, one per test. replaceTable swaps a table name in
 * every clause and subquery. removeSelectItem cuts each set-operation member's select list to its
 * result names. removeLimit strips only the outer LIMIT and returns the SQL with the offset and
 * row count as longs. getSingleTableReduceSql replaces the select list and rewrites ORDER BY
 * positions.
 */
package com.zenronix.sql.util.deparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenronix.sql.parser.CommonParser;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Table renaming, result names and LIMIT reading of the statement de-parser, and the ORDER BY
 * de-parser of the single-table query.
 */
public class StatementDeParserTest {

	private final CommonParser parser = new CommonParser();

	@Test
	public void everyTableReferenceIsRenamed() throws Exception {
		// The plain target "t" also matches the schema-qualified s.t, and the schema stays. Column
		// qualifiers such as t.a and t.b are left as they are, so only table references change.
		assertEquals("WITH w AS (SELECT * FROM t_01) SELECT * FROM s.t_01 x JOIN t_01 ON x.a = t.a WHERE t.b IN (SELECT b FROM t_01)",
				parser.replaceTable("WITH w AS (SELECT * FROM t) SELECT * FROM s.t x JOIN t ON x.a = t.a WHERE t.b IN (SELECT b FROM t)",
						"t", "t_01"));
		// When the target name carries the schema, as "s.t" does, the schema is dropped from the
		// output.
		assertEquals("SELECT * FROM t_01 LIMIT 5", parser.replaceTable("SELECT * FROM s.t LIMIT 5", "s.t", "t_01"));
		assertEquals("INSERT INTO t_01 (a) VALUES (1)", parser.replaceTable("INSERT INTO t (a) VALUES (1)", "t", "t_01"));
		assertEquals("UPDATE t_01 x SET a = 1 WHERE b IN (SELECT b FROM t_01)",
				parser.replaceTable("UPDATE t x SET a = 1 WHERE b IN (SELECT b FROM t)", "t", "t_01"));
		// The fourth argument adds the alias z to a DELETE that had none.
		assertEquals("DELETE FROM t_01 z WHERE b = 2", parser.replaceTable("DELETE FROM t WHERE b = 2", "t", "t_01", "z"));
	}

	@Test
	public void eachSetOperationMemberIsReducedToResultNames() throws Exception {
		// The star item t.* becomes *, and the aliased u.b becomes its alias x. The subquery in
		// WHERE keeps its select list, and each member comes back wrapped in parentheses.
		assertEquals("(SELECT * FROM t) UNION (SELECT x FROM u WHERE b IN (SELECT u.b FROM v))",
				parser.removeSelectItem("SELECT t.* FROM t UNION SELECT u.b AS x FROM u WHERE b IN (SELECT u.b FROM v)"));
	}

	@Test
	public void onlyTheOwnLimitIsRemoved() throws Exception {
		// The inner LIMIT 5 survives. The result array is the SQL, offset 0 when none is given,
		// and count 10.
		assertArrayEquals(new Object[] { "SELECT * FROM (SELECT * FROM u LIMIT 5) x", 0L, 10L },
				parser.removeLimit("SELECT * FROM (SELECT * FROM u LIMIT 5) x LIMIT 10"));
		assertArrayEquals(new Object[] { "(SELECT a FROM t) UNION (SELECT b FROM u)", 0L, 5L },
				parser.removeLimit("(SELECT a FROM t) UNION (SELECT b FROM u) LIMIT 5"));
	}

	@Test
	public void limitThatIsNoNumberFailsRemoveLimit() throws Exception {
		// A parameter, a parameter offset, ALL and a missing LIMIT must each throw SQLException.
		// fail(sql) names the statement that wrongly succeeded.
		for (String sql : Arrays.asList("SELECT * FROM t LIMIT ?", "SELECT * FROM t LIMIT 10 OFFSET ?", "SELECT * FROM t LIMIT ALL",
				"SELECT * FROM t")) {
			try {
				parser.removeLimit(sql);
				fail(sql);
			} catch (SQLException expected) {
			}
		}
	}

	@Test
	public void orderByPositionOfStarItemKeepsTheNumber() throws Exception {
		// ORDER BY 1 points at the star item, so the number is kept. ORDER BY 2 points at t.b, so
		// it becomes the column b.
		assertEquals("SELECT A, B FROM t ORDER BY 1, b LIMIT 5",
				parser.getSingleTableReduceSql("SELECT *, t.b FROM t ORDER BY 1, 2 LIMIT 5", Arrays.asList("A", "B"), 0));
	}
}
