/*
 * Mutable record of what has been worked out for one SQL text. CachedParser reads and writes its
 * public fields directly; each lazily filled value is paired with a has-flag that says whether it
 * has been computed yet.
 */
package com.zenronix.sql.parser;

import com.zenronix.sql.SqlParser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.schema.Table;

public class Result {

    public String sql;

    public String whereClause;

    public List<String> tablesNames;

    public Collection<Table> tables;

    /**
     * PreparedStatement 参数数量
     */
    public int parameterCnt = 0;

    /**
     * 仅用来存放 select * from aa; 将星号替换为具体的列名和顺序
     */
    public Map<String, String> selectAllItems;
    
    public Map<String, String> concerneditems;

    /**
     * Three pieces: the text before and after a temporary table name, and a separate statement at
     * index 2.
     */
    public String[] mapReduce;

    /**
     * Stays -1 until the map-reduce pieces are built, then holds the parameter count of piece 2.
     */
    public int division = -1;

    public List<String> andContactSql;

    public String sqlAfterAddSchema;

    public boolean subSelectFlag = false;

    public boolean isQuery = false;
    public String namedParameterSql;
    public String unnamedParameterSql;
    public List<Integer> parameterSeq;
    public List<String> parameterNames;
    public List<String> columnsNames;

    public String featureCode;
    public SqlParser.SqlType sqlType;

    public boolean hasGetSelectAllItem = false;
    public boolean hasGetConcernedItem = false;
    public boolean hasGetMapReduceItem = false;
    public boolean hasGetAndContactItem = false;
    public boolean hasAddSchema = false;
    public boolean hasGetNamedParameterSql = false;
    public boolean hasGetUnnamedParameterSql = false;
    public boolean hasGetParameterNames = false;
    public boolean hasGetParameterSeq = false;
    public boolean hasGetColumnsNames = false;

    public boolean error = false;
}
