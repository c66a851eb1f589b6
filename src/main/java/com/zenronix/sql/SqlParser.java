/*
 * Declares SQL text analysis and rewriting operations: listing tables, columns and bind
 * parameters, rewriting tables, schemas and parameter markers, and splitting queries into pieces.
 * Each method takes the SQL text and reports parse failures as SQLException. SqlType both labels a
 * parsed statement and, through STATEMENT and EXPRESSION, tells an implementation whether to parse
 * a whole statement or a bare condition.
 */
package com.zenronix.sql;

import com.zenronix.sql.parser.ParameterCallBack;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface SqlParser {
	/**
	 * CachedParser compares a parse result against INSERT, REPLACE and UPDATE, and passes
	 * STATEMENT or EXPRESSION as the parse mode.
	 */
	enum SqlType{
		SELECT,INSERT,DELETE,UPDATE,REPLACE,STATEMENT,EXPRESSION
	};

	public List<String> getTablesNames(String sql) throws SQLException;

    public String getFeatureCode(String sql) throws SQLException;

    public String getWhereClause(String sql) throws SQLException;

    public String getConditionExpression(String sql, ParameterCallBack<Integer> callBack) throws SQLException;
    
    public String addSchema(String sql, String schemaName, String tableName) throws SQLException;
    
    public String addSchema(String sql, Map<String, String> schema) throws SQLException;
    
    public Map<String, String> getItemsAsSelectAll(String sql) throws SQLException;
    
    public String[] getItemsAsMapReduce(String sql, Map<String, List<String>> keycolumn) throws SQLException;
    
    /**
     * The callback receives the bind parameter names, as strings, in a list.
     */
    public String replaceWithNamedParameter(String sql, SqlType sqlType, ParameterCallBack<String> callBack) throws SQLException;
    
    /**
     * Same as the named form, but the callback receives a list of integer positions.
     */
    public String replaceWithUnnamedParameter(String sql,SqlType sqlType, ParameterCallBack<Integer> callBack) throws SQLException;
    
    /**
     * The Expression variants take a bare condition rather than a whole statement.
     */
    public List<String> getExpressionBindParameterNames(String conditionExpression) throws SQLException;
    
    public List<String> getBindParameterNames(String sql) throws SQLException;
    
    public List<String> getExpressionColumnsNames(String conditionExpression) throws SQLException;
    
    public List<String> getColumnsNames(String sql) throws SQLException;
    
    public int getParameterDivision(String sql) throws SQLException;
    
    public List<String> getItemsAsAndContact(String sql) throws SQLException;

    public String replaceTable(String sql, String from, String to) throws SQLException;

    public String replaceTableAndRemoveSelectItem(String sql, String from, String to) throws SQLException;
    
    public String removeSelectItem(String sql) throws SQLException;
    
    public SqlType getSqlType(String sql) throws SQLException;

    public Map<String, String> getItemsWithConcernedInfo(String sql, Map<String, List<String>> tablesColumns) throws SQLException;
    
    public int checkConflictKeyColumn(String sql, Map<String, List<String>> tablesKeyColumn) throws SQLException;

    /**
     * Overload of replaceTable that also takes an alias for the new table name.
     */
    public String replaceTable(String sql, String from, String to, String toAlias) throws SQLException;

    public String getSelectFromInsert(String sql) throws SQLException;

    public String[] getItemsFromInsert(String sql) throws SQLException;

    public List<String> getInsertColumns(String sql) throws SQLException;

    public List<String> getUpdateColumns(String sql) throws SQLException;
    
    public String getSingleTableReduceSql(String sql, List<String> tableColumns,int type) throws SQLException;
    
    public Object[] removeLimit(String sql) throws SQLException;
    
    public Object[] removeLimit(String sql, int jdbcDialectType) throws SQLException;
 
}
