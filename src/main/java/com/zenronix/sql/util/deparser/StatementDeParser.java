package com.zenronix.sql.util.deparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.deparser.DeleteDeParser;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.InsertDeParser;
import net.sf.jsqlparser.util.deparser.ReplaceDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.UpdateDeParser;

/**
 * Prints a statement as JSqlParser's own de-parsers do, except that every table reference is
 * written through replace(Table), followed by the table's own alias. With removeSelectItem the
 * select list of the statement's own SELECT (or of each member of its set operation) is written as
 * result names only. The statement's own LIMIT, the one on the outermost select or set operation,
 * is read into getOffset() and getSize(), and is left out of the text once a dialect is set.
 */
public class StatementDeParser extends AbstractDeParser implements StatementVisitor {

	private final StringBuilder buffer;

	private final SelectDeParser selectDeParser = new TableDeParser();

	private final ExpressionDeParser expressionDeParser;

	/**
	 * Prints the statements that hold no table to rename.
	 */
	private final net.sf.jsqlparser.util.deparser.StatementDeParser otherDeParser;

	/**
	 * The plain selects whose select list is the statement's own.
	 */
	private final List<PlainSelect> ownSelects = new ArrayList<PlainSelect>();

	/**
	 * The statement's own LIMIT.
	 */
	private Limit ownLimit;

	/**
	 * Offset and row count of the statement's own LIMIT. Both stay -1 when there is none or it is
	 * not a number.
	 */
	private long offset = -1;
	private long size = -1;

	private boolean limitRemoved = false;

	public StatementDeParser(StringBuilder buffer) {
		this.buffer = buffer;
		this.expressionDeParser = new ExpressionDeParser(selectDeParser, buffer);
		this.otherDeParser = new net.sf.jsqlparser.util.deparser.StatementDeParser(buffer);
		selectDeParser.setBuffer(buffer);
		selectDeParser.setExpressionVisitor(expressionDeParser);
	}

	public StringBuilder getBuffer() {
		return buffer;
	}

	public long getOffset() {
		return offset;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Setting a dialect also leaves the statement's own LIMIT out of the text.
	 */
	@Override
	public void setJdbcDialect(int jdbcDialect) {
		super.setJdbcDialect(jdbcDialect);
		limitRemoved = true;
	}

	@Override
	public void visit(Select select) {
		if (select.getSelectBody() instanceof PlainSelect) {
			ownSelects.add((PlainSelect) select.getSelectBody());
			ownLimit = ((PlainSelect) select.getSelectBody()).getLimit();
		} else if (select.getSelectBody() instanceof SetOperationList) {
			ownSelects.addAll(((SetOperationList) select.getSelectBody()).getPlainSelects());
			ownLimit = ((SetOperationList) select.getSelectBody()).getLimit();
		}
		if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
			buffer.append("WITH ");
			for (Iterator<WithItem> iter = select.getWithItemsList().iterator(); iter.hasNext();) {
				iter.next().accept(selectDeParser);
				if (iter.hasNext()) {
					buffer.append(",");
				}
				buffer.append(" ");
			}
		}
		select.getSelectBody().accept(selectDeParser);
	}

	@Override
	public void visit(Delete delete) {
		int start = buffer.length() + "DELETE FROM ".length();
		new DeleteDeParser(expressionDeParser, buffer).deParse(delete);
		replaceTargetTables(start, delete.getTable().getFullyQualifiedName(), Collections.singletonList(delete.getTable()));
	}

	@Override
	public void visit(Update update) {
		int start = buffer.length() + "UPDATE ".length();
		// JSqlParser writes the FROM item and joins as their text; they and the WHERE are written here.
		Update head = new Update();
		head.setTables(update.getTables());
		head.setColumns(update.getColumns());
		head.setExpressions(update.getExpressions());
		new UpdateDeParser(expressionDeParser, buffer).deParse(head);
		replaceTargetTables(start, PlainSelect.getStringList(update.getTables(), true, false), update.getTables());
		if (update.getFromItem() != null) {
			buffer.append(" FROM ");
			update.getFromItem().accept(selectDeParser);
			if (update.getJoins() != null) {
				for (Join join : update.getJoins()) {
					selectDeParser.deparseJoin(join);
				}
			}
		}
		if (update.getWhere() != null) {
			buffer.append(" WHERE ");
			update.getWhere().accept(expressionDeParser);
		}
	}

	@Override
	public void visit(Insert insert) {
		int start = buffer.length() + "INSERT INTO ".length();
		new InsertDeParser(expressionDeParser, selectDeParser, buffer).deParse(insert);
		replaceTargetTables(start, insert.getTable().getFullyQualifiedName(), Collections.singletonList(insert.getTable()));
	}

	@Override
	public void visit(Replace replace) {
		int start = buffer.length() + "REPLACE ".length();
		ReplaceDeParser replaceDeParser = new ReplaceDeParser(expressionDeParser, selectDeParser, buffer);
		replaceDeParser.deParse(replace);
		// JSqlParser writes the select of REPLACE ... SELECT last, as its text; it is walked again here.
		if (replace.getItemsList() instanceof SubSelect) {
			buffer.setLength(buffer.length() - replace.getItemsList().toString().length());
			replace.getItemsList().accept(replaceDeParser);
		}
		replaceTargetTables(start, replace.getTable().getFullyQualifiedName(), Collections.singletonList(replace.getTable()));
	}

	@Override
	public void visit(Drop drop) {
		otherDeParser.visit(drop);
	}

	@Override
	public void visit(Truncate truncate) {
		otherDeParser.visit(truncate);
	}

	@Override
	public void visit(CreateIndex createIndex) {
		otherDeParser.visit(createIndex);
	}

	@Override
	public void visit(CreateTable createTable) {
		otherDeParser.visit(createTable);
	}

	@Override
	public void visit(CreateView createView) {
		otherDeParser.visit(createView);
	}

	@Override
	public void visit(Alter alter) {
		otherDeParser.visit(alter);
	}

	@Override
	public void visit(Statements stmts) {
		otherDeParser.visit(stmts);
	}

	@Override
	public void visit(Execute execute) {
		otherDeParser.visit(execute);
	}

	/**
	 * JSqlParser's de-parsers write the target tables right after the statement keyword, as the
	 * printed text. That text is written again through replace(Table), each table followed by its
	 * own alias.
	 */
	private void replaceTargetTables(int start, String printed, List<Table> tables) {
		StringBuilder replaced = new StringBuilder();
		for (Table table : tables) {
			if (replaced.length() > 0) {
				replaced.append(", ");
			}
			replaced.append(replace(table));
			if (table.getAlias() != null) {
				replaced.append(table.getAlias());
			}
		}
		buffer.replace(start, start + printed.length(), replaced.toString());
	}

	/**
	 * JSqlParser's select de-parser with the table names replaced, the own select lists reduced
	 * and the own LIMIT read.
	 */
	private class TableDeParser extends SelectDeParser {

		private boolean inOwnSelect = false;

		@Override
		public void visit(Table table) {
			getBuffer().append(replace(table));
			if (table.getPivot() != null) {
				table.getPivot().accept(this);
			}
			if (table.getAlias() != null) {
				getBuffer().append(table.getAlias());
			}
		}

		@Override
		public void visit(PlainSelect plainSelect) {
			boolean outer = inOwnSelect;
			inOwnSelect = ownSelects.contains(plainSelect);
			super.visit(plainSelect);
			inOwnSelect = outer;
		}

		/**
		 * JSqlParser writes a WITH item as its text; its select is walked here, so that its tables
		 * are renamed too.
		 */
		@Override
		public void visit(WithItem withItem) {
			getBuffer().append(withItem.getName());
			if (withItem.getWithItemList() != null) {
				getBuffer().append(" ").append(PlainSelect.getStringList(withItem.getWithItemList(), true, true));
			}
			getBuffer().append(" AS (");
			withItem.getSelectBody().accept(this);
			getBuffer().append(")");
		}

		@Override
		public void visit(AllColumns allColumns) {
			if (!writeResultName(allColumns)) {
				super.visit(allColumns);
			}
		}

		@Override
		public void visit(AllTableColumns allTableColumns) {
			if (!writeResultName(allTableColumns)) {
				super.visit(allTableColumns);
			}
		}

		@Override
		public void visit(SelectExpressionItem selectExpressionItem) {
			if (!writeResultName(selectExpressionItem)) {
				super.visit(selectExpressionItem);
			}
		}

		/**
		 * In an own select list with removeSelectItem, writes the item's result name: a star item
		 * as *, an aliased item as its alias, a column as its bare name, anything else as written.
		 */
		private boolean writeResultName(SelectItem selectItem) {
			if (!removeSelectItem || !inOwnSelect) {
				return false;
			}
			MRSelectItemDeParser selectItemDeParser = new MRSelectItemDeParser();
			selectItemDeParser.setBuffer(getBuffer());
			selectItem.accept(selectItemDeParser);
			Expression expression = selectItemDeParser.getExpression();
			if (selectItemDeParser.getAlias() != null) {
				getBuffer().append(selectItemDeParser.getAlias().getName());
			} else if (expression instanceof Column) {
				getBuffer().append(((Column) expression).getColumnName());
			} else if (expression != null) {
				expression.accept(getExpressionVisitor());
			}
			return true;
		}

		@Override
		public void deparseLimit(Limit limit) {
			if (limit != ownLimit) {
				super.deparseLimit(limit);
				return;
			}
			if (!limit.isRowCountJdbcParameter() && !limit.isOffsetJdbcParameter() && !limit.isLimitAll()
					&& !limit.isLimitNull()) {
				offset = limit.getOffset();
				size = limit.getRowCount();
			}
			if (!limitRemoved) {
				super.deparseLimit(limit);
			}
		}
	}
}
