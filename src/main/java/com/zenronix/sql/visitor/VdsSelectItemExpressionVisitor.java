package com.zenronix.sql.visitor;

/**
 * Walks the expression of one select item, gathering its columns and sub-selects.
 */
public class VdsSelectItemExpressionVisitor extends VdsExpressionVisitorAdapter {
}
