/*
 * Turns a parsed SELECT, as collected by a VdsSelectVisitor, into a query against one table and
 * stores its text in item. extract4WC() runs first. It creates the working collections and, for a
 * select without set operations that has a FROM item, calls init() to gather the table, the star
 * items and the columns used in the select list, WHERE, GROUP BY, ORDER BY and HAVING. It then
 * calls buildItems() to write the SELECT list, FROM, WHERE, ORDER BY and row limit. tableColumns
 * must be set beforehand, and type decides whether the limit is written inside the query or as an
 * outer ROWNUM or ROW_NUMBER() query.
 */
package com.zenronix.sql.util;

import com.zenronix.sql.util.deparser.OrderByDeParser;
import com.zenronix.sql.visitor.ColumnWithTable;
import com.zenronix.sql.visitor.VdsExpressionVisitorAdapter;
import com.zenronix.sql.visitor.VdsFromItemVisitor;
import com.zenronix.sql.visitor.VdsSelectItemVisitor;
import com.zenronix.sql.visitor.VdsSelectVisitor;
import com.zenronix.sql.visitor.VdsWhereExpressionVisitor;
import com.zenronix.vds.logging.Log;
import com.zenronix.vds.logging.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectSqlSingleTableSpliter {

    /**
     * Supplies every parsed piece this class reads: FROM items, select items, WHERE, GROUP BY,
     * ORDER BY and HAVING visitors, aliases and the PlainSelect itself.
     */
    protected VdsSelectVisitor vdsSelectVisitor;

    /**
     * Holds the single-table query text written by buildItems().
     */
    protected String item;

    /**
     * Selects how the limit is written, by a Constants code: ORACLE and SINGLEORACLE as ROWNUM
     * conditions, DB2 and SINGLEDB2 as FETCH FIRST or ROW_NUMBER(), any other value as LIMIT.
     */
    protected int type = Constants.OTHER;
    /**
     * Holds the column names of the table the query is narrowed to. buildItems() upper-cases
     * unqualified column names before looking them up here, so it is expected to hold upper-case
     * names. It also becomes the select list for star selects.
     */
    protected List<String> tableColumns;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public List<String> getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(List<String> tableColumns) {
        this.tableColumns = tableColumns;
    }

    /**
     * Set by init() when the select list contains a plain '*'.
     */
    protected boolean isAllColumns = false;

    /**
     * Holds the 'table.*' items from the select list, keyed by the upper-cased text of their
     * table.
     */
    protected Map<String, AllTableColumns> allTableColumns;

	/**
	 * Holds the columns referenced in the select list, WHERE, GROUP BY, ORDER BY and HAVING,
	 * gathered by init().
	 */
	protected Collection<Column> columns;

    /**
     * The table the query is built for: the first table of the last FROM item visitor.
     */
    protected Table table;

	/**
	 * Holds the upper-cased plain and qualified names of columns already written to the select
	 * list, so buildItems() writes none twice.
	 */
	protected Collection<String> columnsNames;

    protected String[] mapReduce;
    protected String innerSql;

    protected String outerSqlPrefix;
    protected String outerSqlSuffix;

    public String[] getMapReduce() {
        return mapReduce;
    }

	private Log log = LogFactory.getLog(SelectSqlSingleTableSpliter.class);

    public VdsSelectVisitor getVdsSelectVisitor() {
        return vdsSelectVisitor;
    }

    public void setVdsSelectVisitor(VdsSelectVisitor vdsSelectVisitor) {
        this.vdsSelectVisitor = vdsSelectVisitor;
    }

    /**
     * Creates the collections init() and buildItems() depend on, so it must run before them. When
     * set operations are present, or the select has no FROM item, nothing is built and item keeps
     * its earlier value.
     */
	public void extract4WC() throws SQLException {
        columns = new HashSet<Column>();
        columnsNames = new HashSet<String>();
        allTableColumns = new HashMap<String, AllTableColumns>();
        if (vdsSelectVisitor.getSetOperationListSubSelectVisitor().isEmpty()
                && !vdsSelectVisitor.getVdsFromItemVisitors().isEmpty()) {
            this.extractWithoutSetOperations();
        }
    }

    /**
     * The order matters, because buildItems() reads the table and columns that init() fills.
     */
    public void extractWithoutSetOperations() throws SQLException {
        this.init();
        this.buildItems();
    }

    /**
     * Resets per-query state and gathers what buildItems() needs. It requires extract4WC() to have
     * created columns and allTableColumns first.
     */
    public void init() {
        columns.clear();
        allTableColumns.clear();
        isAllColumns = false;
        table = null;
        // Each pass overwrites table, so with several FROM item visitors the last one wins, and
        // only the first table of each is used.
        for (VdsFromItemVisitor vdsFromItemVisitor : vdsSelectVisitor.getVdsFromItemVisitors()) {
            table = vdsFromItemVisitor.getTables().iterator().next();
        }

        for (VdsSelectItemVisitor vdsSelectItemVisitor : vdsSelectVisitor.getVdsSelectItemVisitors()) {
            // Each select item counts as '*', as 'table.*' or as an expression, checked in that
            // order.
            if (vdsSelectItemVisitor.getAllColumns() != null) {
                isAllColumns = true;
            } else if (vdsSelectItemVisitor.getAllTableColumns() != null) {
                allTableColumns.put(vdsSelectItemVisitor.getAllTableColumns().getTable().toString().toUpperCase(),
                        vdsSelectItemVisitor.getAllTableColumns());
            } else if (vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor() != null) {
                columns.addAll(vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor().getColumns());
            }
        }

        if (vdsSelectVisitor.getVdsWhereExpressionVisitor() != null) {
            columns.addAll(vdsSelectVisitor.getVdsWhereExpressionVisitor().getColumns());
        }

        if (vdsSelectVisitor.getVdsGroupByExpressionVisitors() != null) {
            for (VdsExpressionVisitorAdapter vdsGroupByExpressionVisitor : vdsSelectVisitor
                    .getVdsGroupByExpressionVisitors()) {
                columns.addAll(vdsGroupByExpressionVisitor.getColumns());
            }

        }

        if (vdsSelectVisitor.getVdsOrderByExpressionVisitors() != null) {
            for (VdsExpressionVisitorAdapter vdsOrderByExpressionVisitor : vdsSelectVisitor
                    .getVdsOrderByExpressionVisitors()) {
                columns.addAll(vdsOrderByExpressionVisitor.getColumns());
            }
        }

        if (vdsSelectVisitor.getVdsHavingExpressionVisitor() != null) {
            columns.addAll(vdsSelectVisitor.getVdsHavingExpressionVisitor().getColumns());
        }
    }

	/**
	 * Writes item in stages: the select list, FROM, WHERE, ORDER BY and limit, then an optional
	 * outer query chosen by type. It reads the table, columns and star settings left by init(),
	 * and tableColumns.
	 */
	public void buildItems() throws SQLException {
        Collection<String> concernedTableColumns = tableColumns;
        columnsNames.clear();
        StringBuilder itemsb = new StringBuilder("SELECT ");
        boolean hasSelectItem = false;
        boolean isAllCs = false;
        boolean isFirst = true;
        if (isAllColumns) {
            isAllCs = true;
        }
        // A 'table.*' item counts as selecting every column only when it names this table by
        // alias, name or full name.
        if (!isAllColumns && allTableColumns.size() > 0) {
            if ((table.getAlias() != null
                    && allTableColumns.keySet().contains(table.getAlias().getName().toUpperCase()))
                    || allTableColumns.keySet().contains(table.getName().toUpperCase())
                    || allTableColumns.keySet().contains(table.getFullyQualifiedName().toUpperCase())) {
                isAllCs = true;
            }
        }
        if (isAllCs) {
            isFirst = true;
            for (String c : concernedTableColumns) {
                if (isFirst) {
                    itemsb.append(c);
                } else {
                    itemsb.append(", " + c);
                }
                hasSelectItem = true;
                isFirst = false;
            }
        } else {
            isFirst = true;
            boolean isConcernedColumn = false;
            // Writes each column once, by its bare name. A qualified column is kept when its
            // qualifier matches the alias, or the table name or full name if there is no alias. An
            // unqualified column is kept when tableColumns holds it. Example with table ORDERS o:
            // o.ID and AMOUNT are written as "ID, AMOUNT", while c.NAME is skipped.
            for (Iterator<Column> iterator = columns.iterator(); iterator.hasNext();) {
                Column column = iterator.next();

                // Both names are checked because the same column may appear as ID in one clause
                // and O.ID in another.
                if (!columnsNames.contains(column.getFullyQualifiedName().trim().toUpperCase())
                        && !columnsNames.contains(column.getColumnName().trim().toUpperCase())) {

                    if (column.getTable().getName() != null) {
                        if (table.getAlias() != null) {
                            if (column.getTable().getName().equalsIgnoreCase(table.getAlias().getName().trim())) {
                                isConcernedColumn = true;
                            }
                        } else if (column.getTable().getName().equalsIgnoreCase(table.getName())
                                || column.getTable().getName().equalsIgnoreCase(table.getFullyQualifiedName())) {
                            isConcernedColumn = true;
                        }
                    } else if (concernedTableColumns.contains(column.getColumnName().toUpperCase())) {
                        isConcernedColumn = true;
                    }

                    if (isConcernedColumn) {
                        if (isFirst) {
                            itemsb.append(column.getColumnName());
                            columnsNames.add(column.getColumnName().trim().toUpperCase());
                            columnsNames.add(column.getFullyQualifiedName().trim().toUpperCase());
                        } else {
                            itemsb.append(", " + column.getColumnName());
                            columnsNames.add(column.getColumnName().trim().toUpperCase());
                            columnsNames.add(column.getFullyQualifiedName().trim().toUpperCase());
                        }
                        hasSelectItem = true;
                        isFirst = false;
                    }
                    isConcernedColumn = false;
                }

            }
        }
        // When no matching column was found, the query falls back to every column in tableColumns.
        if (!hasSelectItem) {
            isFirst = true;
            for (String tmpColumn : concernedTableColumns) {
                if (isFirst) {
                    itemsb.append(tmpColumn);
                } else {
                    itemsb.append(", " + tmpColumn);
                }
                isFirst = false;
            }
            hasSelectItem = true;
        }
        // pos marks the end of the select list; the wrapping queries below reuse
        // itemsb.substring(0, pos) as their own SELECT list.
        int pos = itemsb.length();
        itemsb.append(" FROM " + table.getFullyQualifiedName());
        String limit = null;
        // The limit is deparsed before WHERE is written because the Oracle ROWNUM condition is
        // appended inside the WHERE.
        Limit limitObject = vdsSelectVisitor.getPlainSelect().getLimit();
        if (limitObject != null) {
            limit = deparseLimit(limitObject);
        }

        if (vdsSelectVisitor.getVdsWhereExpressionVisitor() != null) {
            Vector<ColumnWithTable> columnWithTables = new Vector<ColumnWithTable>();
            itemsb.append(" WHERE ");
            // A fresh visitor evaluates the original WHERE against this table and its columns.
            VdsWhereExpressionVisitor vdsWhereExpressionVisitor = new VdsWhereExpressionVisitor();
            vdsWhereExpressionVisitor.setCurrentConcernedTable(table);
            vdsWhereExpressionVisitor.setCurrentConcernedTableColumns(tableColumns);

            Expression expression = vdsSelectVisitor.getVdsWhereExpressionVisitor()
                    .getPlainSelect().getWhere();
            expression.accept(vdsWhereExpressionVisitor);

            // When the visitor reports a single expression, the condition is kept only if it has
            // no subquery and all its columns belong to this table. Otherwise '1=1' keeps the
            // WHERE valid while filtering nothing.
            if (vdsWhereExpressionVisitor.isSingleExpression()) {
                if (vdsWhereExpressionVisitor.isContainSubSelect()
                        || !ResultUtil.judgeColumnsAllInConcernedTables(vdsWhereExpressionVisitor.getColumns(), table,
                        concernedTableColumns)) {
                    itemsb.append("1=1");
                } else {
                    // temporarily strip table qualifiers so the condition fits the single-table query
                    for (Column column : vdsWhereExpressionVisitor.getColumns()) {
                        if (column.getTable().getName() != null) {
                            ColumnWithTable columnWithTable = new ColumnWithTable();
                            columnWithTable.column = column;
                            columnWithTable.table = column.getTable();
                            columnWithTables.add(columnWithTable);
                            column.setTable(new Table());
                        }
                    }
                    itemsb.append(expression.toString());

                    // The qualifiers are put back so that the parsed statement held by
                    // vdsSelectVisitor is left as it was.
                    if (columnWithTables.size() > 0) {
                        for (ColumnWithTable columnWithTable : columnWithTables) {
                            columnWithTable.column.setTable(columnWithTable.table);
                        }
                    }
                }
            } else {
                // The text is taken before rollback() is called on the visitor, so it reflects the
                // expression as the visitor left it after accept().
                itemsb.append(expression.toString());
                vdsWhereExpressionVisitor.rollback();
            }

            // The limit text starts with a space (e.g. " ROWNUM<31"), so it joins directly after
            // AND or WHERE. With an ORDER BY it goes outside the ordered query instead, see below.
            if (type == Constants.ORACLE && vdsSelectVisitor.getVdsOrderByExpressionVisitors() == null) {
                if (limit != null) {
                    itemsb.append(" AND" + limit);
                }
            }

        } else {
            // With no WHERE, the ROWNUM condition needs its own WHERE keyword; for example, LIMIT
            // 10 gives " WHERE ROWNUM<11".
            if (type == Constants.ORACLE && vdsSelectVisitor.getVdsOrderByExpressionVisitors() == null) {
                if (limit != null) {
                    itemsb.append(" WHERE" + limit);
                }
            }
        }

        String orderby = "";
        if (vdsSelectVisitor.getVdsOrderByExpressionVisitors() != null) {
            orderby = deparseOrderBy(vdsSelectVisitor);
        }

        // ORDER BY is copied only when there is a limit or type is SINGLEORACLE. It follows the
        // WHERE, including any ROWNUM condition in it.
        if (limit != null || type == Constants.SINGLEORACLE) {
            if (vdsSelectVisitor.getVdsOrderByExpressionVisitors() != null) {
                itemsb.append(orderby);
            }
        }

        // The plain LIMIT form and DB2's FETCH FIRST go at the end, after ORDER BY; ORACLE,
        // SINGLEORACLE and SINGLEDB2 place the limit elsewhere.
        if (type != Constants.DB2 && type != Constants.SINGLEDB2 && type != Constants.ORACLE && type != Constants.SINGLEORACLE && limit != null) {
            itemsb.append(limit);
        }
        // For DB2, limit holds only the row count, so LIMIT 10 OFFSET 20 gives " FETCH FIRST 30
        // ROWS ONLY".
        if (type == Constants.DB2 && limit != null) {
            itemsb.append(" FETCH FIRST " + limit + " ROWS ONLY");
        }

        // Rebuilds the original select items as text joined by ", ", for the outer select list of
        // the wrapping queries.
        StringBuilder selectItemTemp = new StringBuilder("SELECT ");
        boolean isFirstItem = true;
        for (SelectItem si : vdsSelectVisitor.getPlainSelect().getSelectItems()) {
            if (isFirstItem) {
                isFirstItem = false;
            } else {
                selectItemTemp.append(", ");
            }
            selectItemTemp.append(si.toString());
        }

        // Example: LIMIT 10 OFFSET 20 gives " ROWNUM<31" inside and VDS_RN>20 outside, so rows 21
        // to 30 of the ordered result are returned. The table alias, if any, names the outer
        // derived table.
        if (type == Constants.SINGLEORACLE && limit != null) {
            // wrap with ROWNUM so the rows before the offset can be skipped
            item = selectItemTemp + " FROM ( " + itemsb.substring(0, pos) + ", ROWNUM VDS_RN FROM (" + itemsb
                    + ") WHERE" + limit + " ) " + (table.getAlias() == null ? "" : table.getAlias())
                    + " WHERE VDS_RN>" + vdsSelectVisitor.getPlainSelect().getLimit().getOffset();
        } else if (type == Constants.SINGLEDB2 && limit != null) {
            // With no offset the built query is used as is. Otherwise, for LIMIT 10 OFFSET 20,
            // VDS_RN<=30 AND VDS_RN>20 keeps rows 21 to 30. The ORDER BY text, if any, goes inside
            // OVER(), and the inner query keeps the FROM and WHERE that the built query holds
            // before it.
            if (limitObject.getOffset() <= 0) {

                item = itemsb + " FETCH FIRST " + limit + " ROWS ONLY";
            } else {
                item = selectItemTemp + " FROM ( " + itemsb.substring(0, pos) + ", ROW_NUMBER() OVER(" + orderby
                        + " ) AS VDS_RN" + itemsb.substring(pos, itemsb.length() - orderby.length()) + ") "
                        + (table.getAlias() == null ? "" : table.getAlias()) + "  WHERE VDS_RN<=" + limit
                        + " AND VDS_RN>" + limitObject.getOffset();
            }
        } else if (type == Constants.ORACLE && limit != null && vdsSelectVisitor.getVdsOrderByExpressionVisitors() != null) {
            // ROWNUM is taken from the ordered rows, so it keeps the top ones.
            item = itemsb.substring(0, pos) + " FROM (" + itemsb + ") WHERE" + limit;
        } else {
            // Any other case, including any type without a limit, uses the built query unchanged.
            item = itemsb.toString();
        }

        if (log.isDebugEnabled()) {
            log.debug(item);
        }
    }

    /**
     * Writes the ORDER BY clause with a leading space, using " ORDER SIBLINGS BY " when the select
     * uses Oracle SIBLINGS. Each element is rendered by OrderByDeParser, which is given the
     * visitor's aliases and the select item expressions. For SINGLEDB2, buildItems() strips
     * exactly this string's length from the end of the query.
     */
    public String deparseOrderBy(VdsSelectVisitor vdsSelectVisitor) {
        PlainSelect plainSelect = vdsSelectVisitor.getPlainSelect();
        boolean oracleSiblings = plainSelect.isOracleSiblings();
		List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
        StringBuilder buffer = new StringBuilder("");
        if (oracleSiblings) {
            buffer.append(" ORDER SIBLINGS BY ");
        } else {
            buffer.append(" ORDER BY ");
        }

        OrderByDeParser orderByDeParser = new OrderByDeParser();
        orderByDeParser.setAliases(vdsSelectVisitor.getAliases());
        orderByDeParser.setBuffer(buffer);
        List<Expression> expressions = new ArrayList<Expression>();
        for (VdsSelectItemVisitor vsiv : vdsSelectVisitor.getVdsSelectItemVisitors()) {
            expressions.add(vsiv.getExpression());
        }
        orderByDeParser.setSelectItems(expressions);
        for (Iterator<OrderByElement> iter = orderByElements.iterator(); iter.hasNext();) {
            OrderByElement orderByElement = iter.next();
            orderByElement.accept(orderByDeParser);
            if (iter.hasNext()) {
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    /**
     * Renders the limit in the form type needs. In each form the offset is added to the row count,
     * so the first rowCount+offset rows are kept and the wrapping queries can drop the offset
     * rows. A row count or offset given as a JDBC parameter throws SQLException.
     */
    public String deparseLimit(Limit limit) throws SQLException {
        StringBuilder buffer = new StringBuilder("");
        switch (type) {
            case Constants.ORACLE:
            case Constants.SINGLEORACLE:
                if (limit.isRowCountJdbcParameter() || limit.isOffsetJdbcParameter()) {
                    throw new SQLException("[Sql parser errror, cannot contain JdbcParameter in vds limit]");
                }
                // Example: LIMIT 10 OFFSET 20 gives " ROWNUM<31", that is, rows 1 to 30.
                if (limit.getRowCount() >= 0) {
                    buffer.append(" ROWNUM<");
                    buffer.append(limit.getRowCount() + limit.getOffset() + 1);
                } else {
                    // A negative row count written as LIMIT NULL throws here; any other negative
                    // row count leaves the result empty.
                    if (limit.isLimitNull()) {
                        throw new SQLException("[Sql parser errror, limit not null");
                    }
                }
                break;
            case Constants.DB2:
            case Constants.SINGLEDB2:
                if (limit.isRowCountJdbcParameter() || limit.isOffsetJdbcParameter()) {
                    throw new SQLException("[Sql parser errror, cannot contain JdbcParameter in vds limit]");
                }
                if (limit.getRowCount() >= 0) {
                    // Example: LIMIT 10 OFFSET 20 gives 30, the first 30 rows.
                    buffer.append(limit.getRowCount() + limit.getOffset());
                } else {
                    if (limit.isLimitNull()) {
                        throw new SQLException("[Sql parser errror, limit not null");
                    }
                }
                break;
            default:
                if (limit.isRowCountJdbcParameter() || limit.isOffsetJdbcParameter()) {
                    throw new SQLException("[Sql parser errror, cannot contain JdbcParameter in vds limit]");
                }
                // Example: LIMIT 10 OFFSET 20 becomes " LIMIT 30", and LIMIT NULL is kept as "
                // LIMIT NULL".
                if (limit.getRowCount() >= 0) {
                    buffer.append(" LIMIT ");
                    buffer.append(limit.getRowCount() + limit.getOffset());
                } else {
                    if (limit.isLimitNull()) {
                        buffer.append(" LIMIT NULL");
                    }
                }
        }

        return buffer.toString();
    }
}
