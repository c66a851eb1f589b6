/*
 * Pairs a parsed statement or expression with its Result; hasGetResult tells CachedParser a cached
 * entry may be reused.
 */
package com.zenronix.sql.parser;

import java.util.concurrent.locks.ReentrantLock;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;

public class SqlParserStatement {
    public Statement statement;
    public Expression expression;

    public Result result;

    public ReentrantLock reentrantLock;

    public boolean hasGetResult = false;
}
