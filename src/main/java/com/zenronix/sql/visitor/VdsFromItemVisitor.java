/*
 * Walks one FROM item and adds each plain table to the inherited tables collection. Each subquery
 * gets its own VdsSelectVisitor, which is kept in subSelectVisitors. Subjoins recurse into both
 * sides, lateral subqueries go through the subquery path, and VALUES lists are skipped.
 */
package com.zenronix.sql.visitor;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.ValuesList;

public class VdsFromItemVisitor extends VdsBaseVisitor implements FromItemVisitor {

	public void visit(LateralSubSelect lateralSubSelect) {
		lateralSubSelect.getSubSelect().accept(this);
	}

	public void visit(ValuesList valuesList) {
	}

	public void visit(Table table) {

		tables.add(table);
	}

	public void visit(SubSelect subSelect) {
		// A fresh visitor keeps the subquery's tables out of this level's tables.
		VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();
		subSelect.getSelectBody().accept(vdsSelectVisitor);
		subSelectVisitors.add(vdsSelectVisitor);
	}

	public void visit(SubJoin subjoin) {
		subjoin.getLeft().accept(this);
		subjoin.getJoin().getRightItem().accept(this);
	}
}
