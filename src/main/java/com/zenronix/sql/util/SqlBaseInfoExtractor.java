/*
 * Walks a parsed SQL statement with the jsqlparser visitor methods and collects its statement
 * type, its tables, their distinct names, its WHERE text, a count of JDBC and named parameters,
 * and a compact letter code describing the statement's shape. Each top-level visit (Delete,
 * Insert, Replace, Select, Update) first resets all state through init. It then descends into
 * tables, expressions and nested selects, whose visits append letters to the shared featureCode
 * and add to the shared lists. WITH items are visited before the select body, so their names, kept
 * in otherItemNames, keep CTE references out of the table names. Nested selects save and restore
 * whereClause, so getWhereClause reports the WHERE of the statement's own select rather than a
 * subquery's.
 */
package com.zenronix.sql.util;

import com.zenronix.sql.SqlParser;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;

/**
 * todo 过滤掉 case when后面的表或子查询.
 */
public class SqlBaseInfoExtractor extends StatementVisitorAdapter {


    /**
     * 当前sql中的所有table.注意:子查询条件中的table也被认为是主表,例如 select * from table_a where id in (select id from table_b).
     * 此sql中需要将table_a与 table_b都放置进去
     */
    private List<Table> tables;

    /**
     * 当前sql中的所有表名
     */
    private List<String> tablesNames;

    /**
     * 将tables大写并存放在这
     */
    private List<String> tablesNamesInUpperCase;


    /**
     * 参数数量,包括jdbc参数与命名参数
     */
    private int parameterCnt = 0;


    /**
     * sql类型
     */
    private SqlParser.SqlType sqlType;

    /**
     * where条件语句
     */
    private String whereClause;

    /**
     * Holds the toString of the WHERE recorded by the last top-level visit, or null when none was
     * recorded, because init clears it.
     */
    public String getWhereClause() {
        return whereClause;
    }


    /**
     * Names are kept in first-seen order. Entries added through visit(Table) skip duplicates that
     * differ only in case and skip WITH item names, while top-level target tables are added
     * without these checks.
     */
    public List<String> getTablesNames() {
        return tablesNames;
    }

    public SqlParser.SqlType getSqlType() {
        return sqlType;
    }

    /**
     * Counts every occurrence of a placeholder, so a = ? OR b = ? gives 2 and a named parameter
     * used twice also counts twice.
     */
    public int getParameterCnt() {
        return parameterCnt;
    }

    /**
     * Unlike the names, this holds every visited Table object, duplicates and references to WITH
     * items included.
     */
    public List<Table> getTables() {
        return tables;
    }

    //原始的sql天生特徵值
    private StringBuilder featureCode;

    //with-as语句或类似的语法关键词,用来和普通表名进行区分
    private List<String> otherItemNames;

    /**
     * Calling init here means the getters return empty lists and a zero count before any statement
     * has been visited.
     */
    public SqlBaseInfoExtractor() {
        init();
    }

    @Override
    public void visit(Delete delete) {

        // Each top-level statement replaces the lists, feature code, WHERE and parameter count, so
        // a reused instance does not mix in earlier statements.
        init();

        sqlType = SqlParser.SqlType.DELETE;

        // The target table goes straight into all three lists, so a DELETE's code always starts
        // with DFT. For example, DELETE FROM t WHERE id = ? gives the code DFTW and a parameter
        // count of 1.
        final Table table = delete.getTable();
        this.tables.add(table);
        this.tablesNames.add(table.getFullyQualifiedName());
        tablesNamesInUpperCase.add(table.getFullyQualifiedName().toUpperCase());
        this.featureCode.append("DFT");
        if (delete.getWhere() != null) {
            featureCode.append("W");
            this.whereClause = delete.getWhere().toString();
            // Walking the WHERE counts its parameters and adds the tables and letters of any
            // subquery inside it.
            delete.getWhere().accept(this);
        }
    }

    @Override
    public void visit(Insert insert) {


        init();

        sqlType = SqlParser.SqlType.INSERT;

        final Table table = insert.getTable();
        this.tables.add(table);
        this.tablesNames.add(table.getFullyQualifiedName());
        tablesNamesInUpperCase.add(table.getFullyQualifiedName().toUpperCase());

        // IiT is a fixed prefix. Walking the item list lets the parameters in VALUES be counted.
        this.featureCode.append("IiT");
        if (insert.getItemsList() != null) {
            insert.getItemsList().accept(this);
        }

        if (insert.getSelect() != null) {
            // The body is visited directly rather than as a SubSelect, so the inner select's WHERE
            // is kept as the statement's whereClause.
            insert.getSelect().getSelectBody().accept(this);
        }


    }

    @Override
    public void visit(Replace replace) {
        init();

        sqlType = SqlParser.SqlType.REPLACE;

        Table table = replace.getTable();
        this.tables.add(table);
        this.tablesNames.add(table.getFullyQualifiedName());
        tablesNamesInUpperCase.add(table.getFullyQualifiedName().toUpperCase());

        // RT is always written, and s is added only when column values are given as expressions,
        // which are then walked for parameters.
        featureCode.append("RT");
        if (replace.getExpressions() != null) {
            featureCode.append("s");
            for (final Expression expression : replace.getExpressions()) {
                expression.accept(this);
            }
        }

        // The select of REPLACE ... SELECT is the statement's own, as INSERT's is: its WHERE is kept.
        if (replace.getItemsList() instanceof SubSelect) {
            ((SubSelect) replace.getItemsList()).getSelectBody().accept(this);
        } else if (replace.getItemsList() != null) {
            replace.getItemsList().accept(this);
        }
    }

    @Override
    public void visit(Select select) {

        init();

        sqlType = SqlParser.SqlType.SELECT;

        // WITH items must come before the body, so their names are already in otherItemNames when
        // the body's tables are visited.
        if (select.getWithItemsList() != null) {
            for (WithItem withItem : select.getWithItemsList()) {
                withItem.accept(this);
            }
        }

        select.getSelectBody().accept(this);

    }

    @Override
    public void visit(Update update) {

        init();
        sqlType = SqlParser.SqlType.UPDATE;
        // Every target table is added without the duplicate and WITH-name checks of visit(Table).
        for (final Table table : update.getTables()) {
            this.tables.add(table);
            this.tablesNames.add(table.getFullyQualifiedName());
            tablesNamesInUpperCase.add(table.getFullyQualifiedName().toUpperCase());

        }
        // Letters appended in order: UT, then sC if there are SET expressions, F for a FROM item,
        // a single T if there are any joins at all, and W for a WHERE.
        featureCode.append("UT");

        if (update.getExpressions() != null) {
            featureCode.append("sC");
            for (final Expression expression : update.getExpressions()) {
                expression.accept(this);
            }
        }

        if (update.getFromItem() != null) {
            featureCode.append("F");
            update.getFromItem().accept(this);
        }

        if (update.getJoins() != null) {
            featureCode.append("T");
            for (final Join join : update.getJoins()) {
                join.getRightItem().accept(this);
            }
        }

        if (update.getWhere() != null) {
            featureCode.append("W");
            this.whereClause = update.getWhere().toString();
            update.getWhere().accept(this);
        }
    }

    @Override
    public void visit(WithItem withItem) {
        // The name is lowercased to match the lowercase lookup in visit(Table).
        otherItemNames.add(withItem.getName().toLowerCase());
        featureCode.append("w");
        // Saving and restoring the value stops a CTE's own WHERE from becoming the statement's
        // whereClause.
        final String ownWhereClause = whereClause;
        withItem.getSelectBody().accept(this);
        whereClause = ownWhereClause;

    }

    @Override
    public void visit(PlainSelect plainSelect) {
        // Letters appended in order: S, t for TOP, d for DISTINCT, the select items followed by C,
        // i plus one T per INTO table, then FROM, joins, W, H, G, h, O and L.
        featureCode.append("S");
        Top top = plainSelect.getTop();
        if (top != null) {
            featureCode.append("t");
        }


        if (plainSelect.getDistinct() != null) {
            featureCode.append("d");

        }

        boolean isFirst = true;

        for (final SelectItem selectItem : plainSelect.getSelectItems()) {
            selectItem.accept(this);

            // C is appended after the first item is walked, so letters from that item come before
            // it. For example, SELECT COUNT(*) FROM t gives SgCFT.
            if (isFirst == true) {
                featureCode.append("C");
                isFirst = false;
            }
        }


        if (plainSelect.getIntoTables() != null) {
            featureCode.append("i");
            for (final Table into : plainSelect.getIntoTables()) {
                featureCode.append("T");
                // Calling visit(Table) directly puts INTO targets into tables and, subject to its
                // checks, into the names.
                visit(into);
            }
        }

        if (plainSelect.getFromItem() != null) {
            featureCode.append("F");
            // A plain table appends nothing, so it is marked T, while text appended by a nested
            // select is wrapped in parentheses. For example, with SF already written (length 2)
            // and a subquery appending SCFT (length 6), inserting ( at 2 and ) at 7 gives
            // SF(SCFT).
            final int lenthBefore=featureCode.length();
            plainSelect.getFromItem().accept(this);
            final int lenthAfter=featureCode.length();
            if(lenthBefore==lenthAfter){
                featureCode.append("T");
            }else{
                featureCode.insert(lenthBefore,"(");
                featureCode.insert(lenthAfter+1,")");
            }


        }

        if (plainSelect.getJoins() != null) {
            for (final Join join : plainSelect.getJoins()) {
                // Joins get no letter of their own, only a T or a parenthesised group per
                // right-hand item.
                int lenthBefore=featureCode.length();
                join.getRightItem().accept(this);
                int lenthAfter=featureCode.length();
                if(lenthBefore==lenthAfter){
                    featureCode.append("T");
                }else{
                    featureCode.insert(lenthBefore,"(");
                    featureCode.insert(lenthAfter+1,")");
                }
            }
        }

        if (plainSelect.getWhere() != null) {
            featureCode.append("W");
            // The length is taken after W, and ( is inserted at lenthBefore-1 so the parentheses
            // enclose the W itself. For example, SCFTW (length 5) plus SCFT from an IN-subquery
            // becomes SCFT(WSCFT).
            int lenthBefore=featureCode.length();
            // A nested select walked later keeps its own WHERE to itself, see visit(SubSelect).
            whereClause = plainSelect.getWhere().toString();
            plainSelect.getWhere().accept(this);
            int lenthAfter=featureCode.length();
            if(lenthBefore!=lenthAfter){
                featureCode.insert(lenthBefore-1, "(");
                featureCode.insert(lenthAfter+1, ")");
            }

        }

        if (plainSelect.getOracleHierarchical() != null) {
            featureCode.append("H");
            plainSelect.getOracleHierarchical().accept(this);
        }


        if (plainSelect.getGroupByColumnReferences() != null) {
            featureCode.append("G");
            for (final Expression columnReference : plainSelect.getGroupByColumnReferences()) {
                columnReference.accept(this);
            }
        }

        if (plainSelect.getHaving() != null) {
            featureCode.append("h");
            plainSelect.getHaving().accept(this);
        }


        // ORDER BY and LIMIT each add only a letter; their contents are not walked.
        if (plainSelect.getOrderByElements() != null) {
            featureCode.append("O");
        }

        if (plainSelect.getLimit() != null) {
            featureCode.append("L");
        }

    }

    @Override
    public void visit(SubSelect subSelect) {
        // The caller's WHERE is saved around the nested walk and put back afterwards, so the
        // subquery's WHERE, which visit(PlainSelect) writes, does not last.
        final String ownWhereClause = whereClause;
        subSelect.getSelectBody().accept(this);
        whereClause = ownWhereClause;
    }


    @Override
    public void visit(Function function) {
        // The seven aggregate names are matched ignoring case, and each adds one g. Every
        // function, aggregate or not, then has its parameters walked.
        if (function.getName().equalsIgnoreCase("count")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("sum")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("avg")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("max")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("min")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("variance")) {
            featureCode.append("g");
        }
        else if (function.getName().equalsIgnoreCase("stddev")) {
            featureCode.append("g");
        }
        ExpressionList parameters = function.getParameters();
        if (parameters != null) {
            parameters.accept(this);
        }
    }

    @Override
    public void visit(Table table) {

        final String tableWholeName = table.getFullyQualifiedName();

        this.tables.add(table);

        // FROM a JOIN A adds two Table objects but only one name. A reference to a WITH item named
        // x adds its Table but no name.
        if (!otherItemNames.contains(tableWholeName.toLowerCase()) && !tablesNamesInUpperCase.contains(tableWholeName.toUpperCase())) {
            this.tablesNames.add(tableWholeName);
            tablesNamesInUpperCase.add(tableWholeName.toUpperCase());
        }

    }
    @Override
    public void visit(JdbcParameter jdbcParameter) {
        // Each ? found while walking increments the count.
        parameterCnt++;
    }

    @Override
    public void visit(SetOperationList list) {

        // u is written between members, so two members give S…uS…. Members are visited directly
        // rather than as subselects, so the last member that has a WHERE decides whereClause.
        boolean isFirst=true;
        for (final PlainSelect plainSelect : list.getPlainSelects()) {
            if(isFirst){
                isFirst=false;
            }else{
                featureCode.append("u");
            }
            visit(plainSelect);
        }

    }

    @Override
    public void visit(LateralSubSelect lateralSubSelect) {

        // L is followed by the subselect walk, which restores the outer WHERE afterwards.
        featureCode.append("L");
        visit(lateralSubSelect.getSubSelect());
    }

    private void init() {
        // New lists and a new builder are made rather than clearing the old ones, so objects
        // obtained from the getters earlier keep their contents.
        parameterCnt = 0;
        whereClause = null;
        otherItemNames = new ArrayList<String>();
        tables = new ArrayList<Table>();
        tablesNames = new ArrayList<String>();
        tablesNamesInUpperCase = new ArrayList<String>();
        featureCode = new StringBuilder("");

    }


    @Override
    public void visit(JdbcNamedParameter jdbcNamedParameter) {
        parameterCnt++;
    }

    @Override
    public void visit(RegExpMatchOperator rexpr) {
        // M marks a regular-expression match, and both operands are then walked for tables and
        // parameters.
        featureCode.append("M");
        visitBinaryExpression(rexpr);

    }

    @Override
    public void visit(RegExpMySQLOperator rexpr) {
        // R marks the MySQL REGEXP operator, and both operands are then walked as for M.
        featureCode.append("R");
        visitBinaryExpression(rexpr);
    }

    /**
     * Returns the live builder, which the next top-level visit replaces through init.
     */
    public StringBuilder getFeatureCode() {
        return featureCode;
    }

    /**
     * Top-level visits replace the builder through init, so a builder set here is written to only
     * by node visits made outside those methods.
     */
    public void setFeatureCode(StringBuilder featureCode) {
        this.featureCode = featureCode;
    }
}
