package com.zenronix.sql.util.deparser;

import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.OrderByVisitor;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * Writes one ORDER BY element of a single-table query, whose FROM has no alias: a select alias as
 * the aliased expression, a position as that select item's expression (a star item keeps the
 * number), and every column without its table qualifier. The caller writes "ORDER BY" and the
 * separators.
 */
public class OrderByDeParser implements OrderByVisitor {

	private StringBuilder buffer;

	/**
	 * Select alias name to the aliased expression.
	 */
	private Map<String, Expression> aliases;

	/**
	 * Expression of each select item in order; null for star items.
	 */
	private List<Expression> selectItems;

	private final ExpressionDeParser expressionDeParser = new ExpressionDeParser() {
		@Override
		public void visit(Column column) {
			getBuffer().append(column.getColumnName());
		}
	};

	public void setBuffer(StringBuilder buffer) {
		this.buffer = buffer;
	}

	public void setAliases(Map<String, Expression> aliases) {
		this.aliases = aliases;
	}

	public void setSelectItems(List<Expression> selectItems) {
		this.selectItems = selectItems;
	}

	@Override
	public void visit(OrderByElement orderByElement) {
		Expression expression = orderByElement.getExpression();
		if (expression instanceof Column && aliases.containsKey(((Column) expression).getFullyQualifiedName())) {
			expression = aliases.get(((Column) expression).getFullyQualifiedName());
		} else if (expression instanceof LongValue
				&& selectItems.get((int) ((LongValue) expression).getValue() - 1) != null) {
			expression = selectItems.get((int) ((LongValue) expression).getValue() - 1);
		}
		expressionDeParser.setBuffer(buffer);
		expression.accept(expressionDeParser);
		if (!orderByElement.isAsc()) {
			buffer.append(" DESC");
		} else if (orderByElement.isAscDescPresent()) {
			buffer.append(" ASC");
		}
		if (orderByElement.getNullOrdering() != null) {
			buffer.append(orderByElement.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? " NULLS FIRST"
					: " NULLS LAST");
		}
	}
}
