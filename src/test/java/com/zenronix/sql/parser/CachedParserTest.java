/*
 * Checks what CachedParser adds. Repeat calls on the same SQL return the very same object,
 * map-reduce output still gets a new temporary table name on each call, and LRUCache evicts the
 * least recently used entry once full.
 */
package com.zenronix.sql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenronix.sql.SqlParser.SqlType;

import org.junit.Test;

/**
 * What CachedParser adds: answers kept per SQL text in an LRU cache.
 */
public class CachedParserTest {

	private final CachedParser parser = new CachedParser();

	@Test
	public void repeatCallsAreAnsweredFromTheCache() throws Exception {
		String sql = "SELECT a FROM t WHERE b = ?";
		// assertSame passes only when the second call returns the same object as the first.
		assertSame(parser.getTablesNames(sql), parser.getTablesNames(sql));
		assertSame(parser.getSqlParserStatement(sql, SqlType.STATEMENT), parser.getSqlParserStatement(sql, SqlType.STATEMENT));
	}

	@Test
	public void unnamedConversionOfAnExpression() throws Exception {
		assertEquals("a = ? AND b = ?", parser.replaceWithUnnamedParameter("a = :P1 AND b = :P2", SqlType.EXPRESSION, null));
	}

	@Test
	public void repeatedMapReduceDiffersOnlyInTheTempTable() throws Exception {
		String sql = "SELECT x.k FROM (SELECT k FROM t WHERE k > ?) x WHERE x.k < ?";
		String[] first = parser.getItemsAsMapReduce(sql, null);
		// The pause separates the two calls in time before their temporary names are compared.
		Thread.sleep(2);
		String[] second = parser.getItemsAsMapReduce(sql, null);
		assertNotEquals(first[0], second[0]);
		// Once each temporary name is replaced with the same placeholder, the two outer queries
		// must match.
		assertEquals(first[1].replace(first[0], "TEMP"), second[1].replace(second[0], "TEMP"));
		assertEquals(first[2], second[2]);
		assertEquals(1, parser.getParameterDivision(sql));
	}

	@Test
	public void cacheDropsTheLeastRecentlyUsedEntry() {
		LRUCache<String, String> cache = new LRUCache<String, String>(2);
		cache.put("a", "1");
		cache.put("b", "2");
		// Reading a makes it the most recent entry, so adding c to a cache of two drops b.
		cache.get("a");
		cache.put("c", "3");
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));
	}
}
