/*
 * Caches CommonParser results by SQL text so repeated calls on the same string skip reparsing.
 * getSqlParserStatement looks the text up in the cache and parses on a miss; most methods then
 * fill one Result field on first use, set its has-flag, and return the stored value afterwards, so
 * callers share the returned lists and maps. The cache key is only the text: the SqlType and other
 * arguments are not part of it, so a later call with different arguments can get a value built for
 * the first. Several methods simply delegate to CommonParser and cache nothing.
 */
package com.zenronix.sql.parser;

import com.zenronix.sql.SqlParser;
import com.zenronix.sql.util.deparser.StatementDeParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

/**
* This class is wrapping the CommonParser, it realize cached the parser result for much frequently calling.
*/
public class CachedParser implements SqlParser {

    private final int LRUCACHESIZE = 1000;
    /**
     * Maps SQL text to its parsed entry, built with room for LRUCACHESIZE (1000) items.
     */
    private LRUCache<String, SqlParserStatement> sqlParserCache;
    /**
     * Does the actual parsing and rewriting; this class only decides when to call it and keeps
     * what it returns.
     */
    private CommonParser sqlParser;

    public CachedParser() {
        this.sqlParserCache = new LRUCache<String, SqlParserStatement>(LRUCACHESIZE); // default 1000 cache items
        this.sqlParser = new CommonParser();
    }

    /**
     * Returns the cached entry only if it is marked complete; otherwise parses afresh, marks it
     * and stores it, replacing any entry for the same text. If parsing throws, nothing is stored
     * and the SQLException reaches the caller. The sqlType argument matters only on a miss.
     */
    public SqlParserStatement getSqlParserStatement(String sql, SqlType sqlType) throws SQLException {
        SqlParserStatement sqlParserStatement = sqlParserCache.get(sql);
        if (sqlParserStatement != null && sqlParserStatement.hasGetResult) {
            return sqlParserStatement;
        }
        sqlParserStatement = sqlParser.getSqlParserStatement(sql, sqlType);
        // Without this flag the entry would be treated as a miss on every lookup and reparsed each
        // time.
        sqlParserStatement.hasGetResult = true;
        sqlParserCache.put(sql, sqlParserStatement);
        return sqlParserStatement;
    }

    @Override
    public SqlType getSqlType(String sql) throws SQLException {
        // These getters read fields of the parse result directly and do no further work once the
        // text is cached.
        return getSqlParserStatement(sql, SqlType.STATEMENT).result.sqlType;
    }

    @Override
    public List<String> getTablesNames(String sql) throws SQLException {
        return getSqlParserStatement(sql, SqlType.STATEMENT).result.tablesNames;
    }

    @Override
    public String getWhereClause(String sql) throws SQLException {
        return getSqlParserStatement(sql, SqlType.STATEMENT).result.whereClause;
    }

    @Override
    public String getConditionExpression(String sql, ParameterCallBack<Integer> callBack) throws SQLException {
        // Not cached: each call goes to CommonParser with the callback.
        return sqlParser.getConditionExpression(sql, callBack);
    }

    @Override
    public String getSelectFromInsert(String sql) throws SQLException {
        // Returns null for anything other than INSERT and for an INSERT that has no SELECT part,
        // such as one with a VALUES list; the cast is reached only after the type check.
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (sqlParserStatement.result.sqlType == SqlType.INSERT) {
            Select select = ((Insert) sqlParserStatement.statement).getSelect();
            if (select != null) {
                return select.toString();
            }
        }
        return null;
    }

    @Override
    public String addSchema(String sql, String schemaName, String tableName) throws SQLException {
        return sqlParser.addSchema(sql, schemaName, tableName);
    }
    
    @Override
    public String addSchema(String sql, Map<String, String> schema) throws SQLException {
    	SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
    	// The schema map is not part of the cache key, so once set, later calls with the same SQL
    	// return the text built from the first map.
    	if(sqlParserStatement.result.hasAddSchema){
    	    return sqlParserStatement.result.sqlAfterAddSchema;
    	}
        sqlParserStatement.result.sqlAfterAddSchema = sqlParser.addSchema(sql, schema);
        sqlParserStatement.result.hasAddSchema = true;
        return sqlParserStatement.result.sqlAfterAddSchema;
    }
    
    @Override
    public List<String> getExpressionBindParameterNames(String conditionExpression) throws SQLException {
        // Parsed in EXPRESSION mode, so the work uses the entry's expression field rather than its
        // statement.
        SqlParserStatement sqlParserStatement = getSqlParserStatement(conditionExpression, SqlType.EXPRESSION);

        if (sqlParserStatement.result.hasGetParameterNames) {
            return sqlParserStatement.result.parameterNames;
        }

        // parameterNames and its flag are shared with getBindParameterNames and
        // replaceWithNamedParameter for the same text, so whichever fills them first decides what
        // the others return.
        sqlParserStatement.result.parameterNames = sqlParser.getBindParameterNames(sqlParserStatement.expression);
        sqlParserStatement.result.hasGetParameterNames = true;
        return sqlParserStatement.result.parameterNames;
    }
    
    @Override
    public List<String> getExpressionColumnsNames(String conditionExpression) throws SQLException {
    	SqlParserStatement sqlParserStatement = getSqlParserStatement(conditionExpression, SqlType.EXPRESSION);

        if (sqlParserStatement.result.hasGetColumnsNames) {
            return sqlParserStatement.result.columnsNames;
        }

        sqlParserStatement.result.columnsNames = sqlParser.getColumnsNames(sqlParserStatement.expression);
        sqlParserStatement.result.hasGetColumnsNames = true;
        return sqlParserStatement.result.columnsNames;
    }

    public List<String> getBindParameterNames(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (sqlParserStatement.result.hasGetParameterNames) {
            return sqlParserStatement.result.parameterNames;
        }
        sqlParserStatement.result.parameterNames = sqlParser.getBindParameterNames(sqlParserStatement.statement);
        sqlParserStatement.result.hasGetParameterNames = true;
        return sqlParserStatement.result.parameterNames;
    }
    
    public List<String> getColumnsNames(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (sqlParserStatement.result.hasGetColumnsNames) {
            return sqlParserStatement.result.columnsNames;
        }
        sqlParserStatement.result.columnsNames = sqlParser.getColumnsNames(sqlParserStatement.statement);
        sqlParserStatement.result.hasGetColumnsNames = true;
        return sqlParserStatement.result.columnsNames;
    }

    @Override
    public Map<String, String> getItemsAsSelectAll(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        // The type check comes before the cache lookup, so a non-SELECT fails with SQLException on
        // every call.
        if (!(sqlParserStatement.statement instanceof Select)) {
            throw new SQLException("[sql parser error, statement is not select] " + sqlParserStatement.statement);
        }
        if (sqlParserStatement.result.hasGetSelectAllItem) {
            return sqlParserStatement.result.selectAllItems;
        }
        sqlParserStatement.result.selectAllItems = sqlParser.getSAItemsFromSqlParserStatement(sqlParserStatement);
        sqlParserStatement.result.hasGetSelectAllItem = true;
        return sqlParserStatement.result.selectAllItems;
    }

    @Override
    public Map<String, String> getItemsWithConcernedInfo(String sql, Map<String, List<String>> tablesColumns) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (!(sqlParserStatement.statement instanceof Select)) {
            throw new SQLException("[sql parser error, statement is not select] " + sqlParserStatement.statement);
        }
        if (sqlParserStatement.result.hasGetConcernedItem) {
            return sqlParserStatement.result.concerneditems;
        }

        // Hands CommonParser the raw text rather than the parsed entry; only the returned map is
        // kept on the entry.
        sqlParserStatement.result.concerneditems = sqlParser.getItemsWithConcernedInfo(sql, tablesColumns);
        sqlParserStatement.result.hasGetConcernedItem = true;
        return sqlParserStatement.result.concerneditems;

    }

    @Override
    public String[] getItemsAsMapReduce(String sql, Map<String, List<String>> tableColumns) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (!(sqlParserStatement.statement instanceof Select)) {
            throw new SQLException("[sql parser error, statement is not select] " + sqlParserStatement.statement);
        }

        // mrItems holds three pieces: text before the temporary table name, text after it, and a
        // separate SQL statement at index 2.
        String[] mrItems;
        if (sqlParserStatement.result.hasGetMapReduceItem) {
            mrItems = sqlParserStatement.result.mapReduce;
        } else {
            mrItems = sqlParser.getMRItemsFromSqlParserStatement(sqlParserStatement);
        }

        // ret[0] is a new table name, ret[1] the name spliced between mrItems[0] and mrItems[1],
        // ret[2] the third piece unchanged.
        String[] ret = new String[3];

        // Each call makes a fresh temporary table name, even on a cache hit; the stored parser
        // pieces stay. Example: at 1000 ms with nextInt() returning -7, -7 % MAX_VALUE is -7 and
        // the name is "HSQLDB_TEMP_10007". The remainder lies strictly between -MAX_VALUE and
        // MAX_VALUE, so Math.abs never sees Integer.MIN_VALUE and the suffix is never negative.
        Random random = new Random();
        ret[0] = "HSQLDB_TEMP_" + System.currentTimeMillis() + Math.abs(random.nextInt() % Integer.MAX_VALUE);
        ret[1] = mrItems[0] + ret[0] + mrItems[1];
        ret[2] = mrItems[2];

        // division is the bind parameter count of the third piece, found by parsing it as its own
        // statement, which also puts that piece in the cache.
        sqlParserStatement.result.division = getSqlParserStatement(sqlParserStatement.result.mapReduce[2], SqlType.STATEMENT).result.parameterCnt;
        sqlParserStatement.result.hasGetMapReduceItem = true;
        return ret;
    }

    @Override
    public String replaceWithNamedParameter(String sql, SqlType sqlType, final ParameterCallBack<String> callBack) throws SQLException {
        // On a hit a non-null callback still runs, with the stored names, so callers get the same
        // notification either way.
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, sqlType);
        if (sqlParserStatement.result.hasGetNamedParameterSql) {
            if (callBack != null) {
                callBack.callBack(sqlParserStatement.result.parameterNames);
            }
            return sqlParserStatement.result.namedParameterSql;
        }
        // The conversion runs on a freshly parsed entry, tmp, not on the cached one; only its
        // output text, names and flags are copied across, so the cached statement object is not
        // handed to the conversion.
        SqlParserStatement tmp = sqlParser.getSqlParserStatement(sql, sqlType);
        String convertSql = sqlParser.getNamedParameterSqlFromSqlParserStatement(tmp, callBack);
        sqlParserStatement.result.namedParameterSql = tmp.result.namedParameterSql;
        // The flags are taken from tmp, so the cached entry counts as converted only if
        // CommonParser marked tmp as done.
        sqlParserStatement.result.hasGetNamedParameterSql = tmp.result.hasGetNamedParameterSql;
        sqlParserStatement.result.parameterNames = tmp.result.parameterNames;
        sqlParserStatement.result.hasGetParameterNames = tmp.result.hasGetParameterNames;
        return convertSql;
    }

    @Override
    public String replaceWithUnnamedParameter(String sql,SqlType sqlType, final ParameterCallBack<Integer> callBack) throws SQLException {
        // Mirrors replaceWithNamedParameter, but the callback and cache carry parameterSeq, a list
        // of integer positions.
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, sqlType);
        if (sqlParserStatement.result.hasGetUnnamedParameterSql) {
            if (callBack != null) {
                callBack.callBack(sqlParserStatement.result.parameterSeq);
            }
            return sqlParserStatement.result.unnamedParameterSql;
        }
        SqlParserStatement tmp = sqlParser.getSqlParserStatement(sql, sqlType);
        String convertSql = sqlParser.getUnNamedParameterSqlFromSqlParserStatement(tmp, callBack);
        sqlParserStatement.result.parameterSeq = tmp.result.parameterSeq;
        sqlParserStatement.result.unnamedParameterSql = tmp.result.unnamedParameterSql;
        sqlParserStatement.result.hasGetUnnamedParameterSql = tmp.result.hasGetUnnamedParameterSql;
        sqlParserStatement.result.hasGetParameterSeq = tmp.result.hasGetParameterSeq;
        return convertSql;
    }

    @Override
    public int getParameterDivision(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        // Only SELECT is accepted; the division is computed as a side effect of building the
        // map-reduce pieces.
        if (!(sqlParserStatement.statement instanceof Select)) {
            throw new SQLException("[sql parser error, statement is not select] " + sqlParserStatement.statement);
        }
        if (sqlParserStatement.result.hasGetMapReduceItem) {
            return sqlParserStatement.result.division;
        }
        // Fills mapReduce and division on the entry, so this and later calls read the stored
        // count.
        getMRItemsFromSqlParserStatement(sqlParserStatement);
        return sqlParserStatement.result.division;

    }

    @Override
    public List<String> getItemsAsAndContact(String sql) throws SQLException {
        // Cached per text; CommonParser again gets the raw SQL rather than the parsed entry.
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (sqlParserStatement.result.hasGetAndContactItem) {
            return sqlParserStatement.result.andContactSql;
        }
        sqlParserStatement.result.andContactSql = sqlParser.getItemsAsAndContact(sql);
        sqlParserStatement.result.hasGetAndContactItem = true;
        return sqlParserStatement.result.andContactSql;
    }

    /**
     * Stores the three pieces and the parameter count of the third, then sets hasGetMapReduceItem
     * so getParameterDivision and later calls reuse them.
     */
    public String[] getMRItemsFromSqlParserStatement(SqlParserStatement sqlParserStatement) throws SQLException {
        sqlParserStatement.result.mapReduce = sqlParser.getMRItemsFromSqlParserStatement(sqlParserStatement);
        sqlParserStatement.result.division = getSqlParserStatement(sqlParserStatement.result.mapReduce[2], SqlType.STATEMENT).result.parameterCnt;
        sqlParserStatement.result.hasGetMapReduceItem = true;
        return sqlParserStatement.result.mapReduce;
    }

    /**
     * Unlike replaceWithNamedParameter, this converts the given entry itself when not yet
     * converted, then passes the stored names to a non-null callback. It sets no has-flag itself.
     */
    public String getNamedParameterSqlFromSqlParserStatement(SqlParserStatement sqlParserStatement, final ParameterCallBack<String>
            callBack) throws SQLException {
        if (!sqlParserStatement.result.hasGetNamedParameterSql) {
            sqlParserStatement.result.namedParameterSql = sqlParser.getNamedParameterSqlFromSqlParserStatement(sqlParserStatement, callBack);
        }
        if (callBack != null) {
            callBack.callBack(sqlParserStatement.result.parameterNames);
        }
        return sqlParserStatement.result.namedParameterSql;
    }

    /**
     * Unnamed counterpart: converts the given entry if needed and passes parameterSeq to a
     * non-null callback.
     */
    public String getParameterSqlFromSqlParserStatement(SqlParserStatement sqlParserStatement, boolean convertorFlag, final ParameterCallBack<Integer> callBack) throws
            SQLException {
        if (!sqlParserStatement.result.hasGetUnnamedParameterSql) {
            sqlParserStatement.result.unnamedParameterSql = sqlParser.getUnNamedParameterSqlFromSqlParserStatement(sqlParserStatement, callBack);
        }
        if (callBack != null) {
            callBack.callBack(sqlParserStatement.result.parameterSeq);
        }
        return sqlParserStatement.result.unnamedParameterSql;
    }

    
	/**
	 * Not cached: each call writes a new SQL string by walking the cached statement with a
	 * StatementDeParser initialised with from and to; init must run before accept so both names
	 * are set during the walk.
	 */
	public String replaceTable(String sql, String from, String to) throws SQLException{
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);
		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.init(from, to);
		stmt.statement.accept(statementDeParser);
		return statementDeParser.getBuffer().toString();
	}

	@Override
    public String[] getItemsFromInsert(String sql) throws SQLException {
		// Only INSERT is accepted; a single-table insert is split by CommonParser, and an insert
		// touching more than one table gives null.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        if (!(sqlParserStatement.statement instanceof Insert)) {
            throw new SQLException("[sql parser error, statement is not select] " + sqlParserStatement.statement);
        }
        //判断单表使用
        if (sqlParserStatement.result.tables.size() == 1) {
            return sqlParser.getItemsFromSimpleInsert(sqlParserStatement);
        } else {
            //多表插入
            return null;
        }
    }

    @Override
    public List<String> getInsertColumns(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        List<String> columns_str = new ArrayList<String>();
        List<Column> columns = null;
        if (sqlParserStatement.result.sqlType == SqlType.INSERT) {
            columns = ((Insert) sqlParserStatement.statement).getColumns();
        } else if (sqlParserStatement.result.sqlType == SqlType.REPLACE) {
            columns = ((Replace) sqlParserStatement.statement).getColumns();
        }
        if (columns != null) {
            for (Column column : columns) {
                columns_str.add(column.getFullyQualifiedName());
            }
            return columns_str;
        }
        return null;
    }
    
    @Override
    public List<String> getUpdateColumns(String sql) throws SQLException {
        SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);
        List<String> columns_str = new ArrayList<String>();
        List<Column> columns = null;
        if (sqlParserStatement.result.sqlType == SqlType.UPDATE) {
            columns = ((Update) sqlParserStatement.statement).getColumns();
        } 
        if (columns != null) {
            for (Column column : columns) {
                columns_str.add(column.getFullyQualifiedName());
            }
            return columns_str;
        }
        return null;
    }
    

    @Override
    public String getFeatureCode(String sql) throws SQLException {
        return getSqlParserStatement(sql, SqlType.STATEMENT).result.featureCode;
    }

    @Override
    public String getSingleTableReduceSql(String sql,List<String> tableColumns,int type)
    		throws SQLException {
    	// This and the remaining methods delegate straight to CommonParser with the raw text and
    	// store nothing in the cache.
    	return sqlParser.getSingleTableReduceSql(sql, tableColumns,type);
    }

	@Override
	public Object[] removeLimit(String sql) throws SQLException {
		return sqlParser.removeLimit(sql);
	}

	@Override
	public String removeSelectItem(String sql) throws SQLException {
		return sqlParser.removeSelectItem(sql);
	}

	@Override
	public String replaceTableAndRemoveSelectItem(String sql, String from,
			String to) throws SQLException {
		return sqlParser.replaceTableAndRemoveSelectItem(sql, from, to);
	}

	@Override
	public int checkConflictKeyColumn(String sql,
			Map<String, List<String>> tablesKeyColumn) throws SQLException {
		return sqlParser.checkConflictKeyColumn(sql, tablesKeyColumn);
	}

	@Override
	public String replaceTable(String sql, String from,
			String to, String toAlias) throws SQLException {
		return sqlParser.replaceTable(sql, from, to, toAlias);
	}

	@Override
	public Object[] removeLimit(String sql, int jdbcDialectType)
			throws SQLException {
		return sqlParser.removeLimit(sql, jdbcDialectType);
	}

    
}
