/*
 * Static helpers for a SQL rewriting layer built on JSqlParser. Two checks decide whether columns
 * can belong to a given table. Four converters rewrite JDBC '?' placeholders as numbered names
 * built from prefixNamedParameter, or turn ':P' plus digits back into '?'. Two copiers move
 * clauses from one parsed PlainSelect or Update into another. The converters scan the text left to
 * right and keep everything between placeholders unchanged; the forms that take parameterCnt also
 * require the number found to equal it and throw SQLException otherwise.
 */
package com.zenronix.sql.util;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;

public class ResultUtil {
    /**
     * Letter written after ':' and before the sequence number of each named bind parameter; the
     * one-argument replaceWithBindNum writes it with no ':' in front.
     */
    public static final String prefixNamedParameter = "P";

	/**
	 * Returns true only when every column can belong to table. A qualified column's qualifier,
	 * trimmed and upper-cased, must equal the table's alias, name or fully qualified name. An
	 * unqualified column's upper-cased name must appear in allColumns, so allColumns has to hold
	 * upper-case names. An empty columns collection yields true. Example: for table ORDERS with
	 * alias o, o.id passes, ID passes when allColumns holds ID, and c.id returns false at once.
	 */
	public static boolean judgeColumnsAllInConcernedTables(Collection<Column> columns, Table table,
                                                           Collection<String> allColumns) {
        // Holds every name the table can be referred to by, upper-cased so the comparison ignores
        // case.
        Collection<String> tableNames = new HashSet<String>();
        if (table.getAlias() != null)
            tableNames.add(table.getAlias().getName().trim().toUpperCase());
        if (table.getName() != null)
            tableNames.add(table.getName().trim().toUpperCase());
        tableNames.add(table.getFullyQualifiedName().trim().toUpperCase());
        for (Iterator<Column> iterator = columns.iterator(); iterator.hasNext();) {
            Column column = iterator.next();
            if (column.getTable().getName() != null) {
                if (!tableNames.contains(column.getTable().getFullyQualifiedName().trim().toUpperCase())) {
                    return false;
                }
            } else {
                if (!allColumns.contains(column.getColumnName().trim().toUpperCase())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Single-column form of judgeColumnsAllInConcernedTables with the same rules: a qualifier is
     * matched against the alias, name or full name, and a bare name is looked up in the upper-case
     * allColumns.
     */
    public static boolean judgeColumnInConcernedTables(Column column, Table table, Collection<String> allColumns) {
        Collection<String> tableNames = new HashSet<String>();
        if (table.getAlias() != null)
            tableNames.add(table.getAlias().getName().trim().toUpperCase());
        if (table.getName() != null)
            tableNames.add(table.getName().trim().toUpperCase());
        tableNames.add(table.getFullyQualifiedName().trim().toUpperCase());
        if (column.getTable().getName() != null) {
            if (!tableNames.contains(column.getTable().getFullyQualifiedName().trim().toUpperCase())) {
                return false;
            }
        } else {
            if (!allColumns.contains(column.getColumnName().trim().toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    // replaces each '?' with a numbered bind name (:P1, :P2, ...)
    public static String replaceWithBindNum(String sql, int parameterCnt) throws SQLException {
        StringBuilder sqlWithBindNumber = new StringBuilder("");
        String bindNamePrefix = ":" + prefixNamedParameter;
        int fromIndex = 0;
        int lastFromIndex = 0;
        int count = 0;

        int lenth = sql.length();

        fromIndex = sql.indexOf('?', 0);
        while (fromIndex != -1 && fromIndex < lenth) {
            // Copies the text between the previous placeholder and this one, then writes the next
            // number. Example: "a=? AND b=?" with parameterCnt 2 becomes "a=:P1 AND b=:P2".
            sqlWithBindNumber.append(sql.substring(lastFromIndex, fromIndex));
            sqlWithBindNumber.append(bindNamePrefix);
            count++;
            sqlWithBindNumber.append(count);

            lastFromIndex = fromIndex + 1;
            fromIndex = sql.indexOf('?', lastFromIndex);
        }
        // The count is checked only after the whole string is scanned, so on a mismatch
        // SQLException is thrown and no partial text is returned.
        if (parameterCnt != count) {
            throw new SQLException("绑定变量转换失败 sql=[" + sql + "]|unnamedParameterCount=[" + count + "]|parameterCnt=["
                    + parameterCnt + "]");
        }
        // Appends whatever follows the last '?'. With no '?' at all, lastFromIndex is still 0 and
        // the whole sql is copied.
        if (lastFromIndex < lenth) {
            sqlWithBindNumber.append(sql.substring(lastFromIndex));
        }

        return sqlWithBindNumber.toString();
    }

    // replaces each numbered bind name (:P1, :P2, ...) with '?'
    public static String replaceBindNum(String sql, int parameterCnt) throws SQLException {

        StringBuilder sqlWithoutBindNumber = new StringBuilder("");
        String bindNamePrefix = ":" + prefixNamedParameter;


        int fromIndex = 0;
        int lastFromIndex = 0;
        int lenth = sql.length();
        char char_bind;
        int count = 0;

        // Example: "x=:P1 AND y=:P12" with parameterCnt 2 becomes "x=? AND y=?".
        fromIndex = sql.indexOf(bindNamePrefix, 0);
        while (fromIndex != -1 && fromIndex < lenth) {
            count++;
            sqlWithoutBindNumber.append(sql.substring(lastFromIndex, fromIndex));
            sqlWithoutBindNumber.append("?");

            // Skips the ':P' prefix and then every digit after it, so ':P12' is removed as one
            // unit; the digit loop stops at the end of the string.
            fromIndex += bindNamePrefix.length();
            char_bind = sql.charAt(fromIndex);
            while (char_bind >= '0' && char_bind <= '9') {
                fromIndex++;
                if (fromIndex >= lenth) {
                    break;
                }
                char_bind = sql.charAt(fromIndex);
            }

            lastFromIndex = fromIndex;

            // When the bind name ends the string, there is no tail left to search or copy.
            if (lastFromIndex >= lenth) {
                break;
            }
            fromIndex = sql.indexOf(bindNamePrefix, lastFromIndex);
        }
        // count grows for each ':P' found, so it must match parameterCnt exactly or SQLException
        // is thrown.
        if (parameterCnt != count) {
            throw new SQLException("绑定变量转换失败 sql=[" + sql + "]|unnamedParameterCount=[" + count + "]|parameterCnt=["
                    + parameterCnt + "]");
        }
        if (lastFromIndex < lenth) {
            sqlWithoutBindNumber.append(sql.substring(lastFromIndex));
        }

        return sqlWithoutBindNumber.toString();
    }

    /**
     * Uses the same scan as the two-argument form, but each '?' becomes prefixNamedParameter plus
     * its number with no ':' in front ("a=?" gives "a=P1"), and the count is not checked.
     */
    public static String replaceWithBindNum(String sql) {
        StringBuilder sqlWithBindNumber = new StringBuilder("");
        int fromIndex = 0;
        int lastFromIndex = 0;
        int count = 0;

        int lenth = sql.length();

        fromIndex = sql.indexOf('?', 0);
        while (fromIndex != -1 && fromIndex < lenth) {
            sqlWithBindNumber.append(sql.substring(lastFromIndex, fromIndex));
            sqlWithBindNumber.append(prefixNamedParameter);
            count++;
            sqlWithBindNumber.append(count);

            lastFromIndex = fromIndex + 1;
            fromIndex = sql.indexOf('?', lastFromIndex);
        }
        if (lastFromIndex < lenth) {
            sqlWithBindNumber.append(sql.substring(lastFromIndex));
        }

        return sqlWithBindNumber.toString();
    }

    /**
     * Same as the two-argument replaceBindNum without the count check: each ':P' plus the digits
     * after it becomes '?'.
     */
    public static String replaceBindNum(String sql) {

        StringBuilder sqlWithoutBindNumber = new StringBuilder("");
        int fromIndex = 0;
        int lastFromIndex = 0;
        int lenth = sql.length();
        char char_bind;
        String bindNamePrefix = ":" + prefixNamedParameter;

        fromIndex = sql.indexOf(bindNamePrefix, 0);
        while (fromIndex != -1 && fromIndex < lenth) {
            sqlWithoutBindNumber.append(sql.substring(lastFromIndex, fromIndex));
            sqlWithoutBindNumber.append("?");

            fromIndex += bindNamePrefix.length();
            char_bind = sql.charAt(fromIndex);
            while (char_bind >= '0' && char_bind <= '9') {
                fromIndex++;
                if (fromIndex >= lenth) {
                    break;
                }
                char_bind = sql.charAt(fromIndex);
            }

            lastFromIndex = fromIndex;

            if (lastFromIndex >= lenth) {
                break;
            }
            fromIndex = sql.indexOf(bindNamePrefix, lastFromIndex);
        }
        if (lastFromIndex < lenth) {
            sqlWithoutBindNumber.append(sql.substring(lastFromIndex));
        }

        return sqlWithoutBindNumber.toString();
    }

    /**
     * Overwrites the listed clauses of plainSelect1 with those of plainSelect2, from DISTINCT
     * through the Oracle hierarchical and SIBLINGS settings. Clauses not set here keep their
     * values in plainSelect1.
     */
    public static void simpleCopyPlaintSelect(PlainSelect plainSelect1, PlainSelect plainSelect2) {
        plainSelect1.setDistinct(plainSelect2.getDistinct());
        plainSelect1.setSelectItems(plainSelect2.getSelectItems());
        plainSelect1.setIntoTables(plainSelect2.getIntoTables());
        plainSelect1.setFromItem(plainSelect2.getFromItem());
        plainSelect1.setJoins(plainSelect2.getJoins());
        plainSelect1.setWhere(plainSelect2.getWhere());
        plainSelect1.setGroupByColumnReferences(plainSelect2.getGroupByColumnReferences());
        plainSelect1.setOrderByElements(plainSelect2.getOrderByElements());
        plainSelect1.setHaving(plainSelect2.getHaving());
        plainSelect1.setLimit(plainSelect2.getLimit());
        plainSelect1.setTop(plainSelect2.getTop());
        plainSelect1.setOracleHierarchical(plainSelect2.getOracleHierarchical());
        plainSelect1.setOracleSiblings(plainSelect2.isOracleSiblings());

    }

    /**
     * Does the same for an Update: update1 receives update2's columns, expressions, FROM item,
     * joins, tables and WHERE.
     */
    public static void simpleCopyUpdate(Update update1, Update update2) {
        update1.setColumns(update2.getColumns());
        update1.setExpressions(update2.getExpressions());
        update1.setFromItem(update2.getFromItem());
        update1.setJoins(update2.getJoins());
        update1.setTables(update2.getTables());
        update1.setWhere(update2.getWhere());
    }

}
