/*
 * Splits a parsed SELECT, read through a VdsSelectVisitor, in two ways. extract4WC walks the
 * query's FROM tables and builds, for each table, a single-table SELECT that holds only the
 * referenced columns and the part of the WHERE clause that fits that table. Set-operation branches
 * and subqueries are split by child instances that share the same table-metadata map, and each
 * child's per-table statements are merged into this one through combineItem. extract4MR instead
 * cuts the query into an outer prefix, an outer suffix and an inner query. The visitor must be set
 * before either extraction, and extract4WC also needs the metadata map.
 */
package com.zenronix.sql.util;

import com.zenronix.sql.visitor.ColumnWithTable;
import com.zenronix.sql.visitor.VdsExpressionVisitorAdapter;
import com.zenronix.sql.visitor.VdsFromItemVisitor;
import com.zenronix.sql.visitor.VdsSelectItemVisitor;
import com.zenronix.sql.visitor.VdsSelectVisitor;
import com.zenronix.sql.visitor.VdsWhereExpressionVisitor;
import com.zenronix.vds.logging.Log;
import com.zenronix.vds.logging.LogFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SelectSqlSpliter {
    
	/**
	 * Parsed view of the query being split; every extraction reads from it.
	 */
	protected VdsSelectVisitor vdsSelectVisitor;
	
	/**
	 * Result of extract4WC: upper-cased qualified table name mapped to that table's single-table
	 * SELECT. A table met again is merged rather than overwritten.
	 */
	protected Map<String, String> items;

	/**
	 * Column names per table name. They expand * and table.*, place unprefixed columns and fill
	 * empty select lists. Child spliters receive this same map.
	 */
	protected Map<String, List<String>> tablesColumns;
	
	/**
	 * Set by init when any select item is *, so every table then selects all its metadata columns.
	 */
	protected boolean isAllColumns = false;
	
	/**
	 * table.* items keyed by their upper-cased table text as written, which may be an alias, a
	 * bare name or a qualified name.
	 */
	protected Map<String, AllTableColumns> allTableColumns;
	
	/**
	 * Columns referenced by this level's select items, WHERE, GROUP BY, ORDER BY and HAVING;
	 * buildItems assigns them to tables.
	 */
	protected Collection<Column> columns;
	
	protected Vector<Table> tables;
	
	/**
	 * Plain and qualified upper-cased names already written into the current table's select list;
	 * cleared for each table.
	 */
	protected Collection<String> columnsNames;
	
	/**
	 * Filled by extract4MR in this order: outer prefix, outer suffix, inner SQL.
	 */
	protected String[] mapReduce;
	
	protected String innerSql;
	
	protected String outerSqlPrefix;
	
	protected String outerSqlSuffix;
	
	public String[] getMapReduce() {
		return mapReduce;
	}

	public Map<String, List<String>> getTablesColumns() {
		return tablesColumns;
	}

	public void setTablesColumns(Map<String, List<String>> tablesColumns) {
		this.tablesColumns = tablesColumns;
	}

	public Map<String, String> getItems() {
		return items;
	}

	public void setItems(Map<String, String> items) {
		this.items = items;
	}

	private Log log = LogFactory.getLog(SelectSqlSpliter.class);
	
	public VdsSelectVisitor getVdsSelectVisitor() {
		return vdsSelectVisitor;
	}

	public void setVdsSelectVisitor(VdsSelectVisitor vdsSelectVisitor) {
		this.vdsSelectVisitor = vdsSelectVisitor;
	}

	/**
	 * Collections are recreated, so items from an earlier call are discarded. A query with set
	 * operations is handled only through its branches; otherwise this level's tables are split
	 * first and then its subqueries.
	 */
	public void extract4WC() throws SQLException {
		// 初始化数据结构
		items=new HashMap<String, String>();
		allTableColumns = new HashMap<String, AllTableColumns>();
		columns = new HashSet<Column>();
		tables = new Vector<Table>();
		columnsNames=new HashSet<String>();
		// 识別集合操作SQL
		if (vdsSelectVisitor.getSetOperationListSubSelectVisitor().isEmpty()) {
			extractWithoutSetOperations();
		} else {
			extract4SetOperations();
		}
	}
	
	/**
	 * Needs no metadata map, unlike extract4WC; innerSql is cleared so no value from an earlier
	 * call survives.
	 */
	public void extract4MR() {
		mapReduce = new String[3];
		innerSql=null;
		buildMRResult(vdsSelectVisitor.getPlainSelect());
		mapReduce[0]=outerSqlPrefix;
		mapReduce[1]=outerSqlSuffix;
		mapReduce[2]=innerSql;
	}
	
	/**
	 * Each branch is split by its own child spliter. A table read in several branches ends up with
	 * one statement whose WHERE parts are joined with OR.
	 */
	public void extract4SetOperations() throws SQLException {
		for(VdsSelectVisitor setOperationVisitor : vdsSelectVisitor.getSetOperationListSubSelectVisitor()) {
			SelectSqlSpliter vdsSelectExtract = new SelectSqlSpliter();
			vdsSelectExtract.setVdsSelectVisitor(setOperationVisitor);
			vdsSelectExtract.setTablesColumns(getTablesColumns());
			vdsSelectExtract.extract4WC();
			addItems(vdsSelectExtract.getItems());
		}
	}
	
	/**
	 * init fills tables and columns, which buildItems reads. Subqueries are merged afterwards, so
	 * they combine with this level's items for the same table.
	 */
	public void extractWithoutSetOperations() throws SQLException {
		// 初始化数据结构
		init();
		// 构建统一Items
		buildItems();
		// 处理子查询-FromItem-WhereClause-SubSelectItem
		buildSubSelectItems();
	}
	
	/**
	 * When an incoming table already has a statement, combineItem merges them with the existing
	 * statement as the first argument. New tables are stored as they are.
	 */
	public void addItems(Map<String, String> items) {
		  String key = null;
		  String value = null;
		  for(Map.Entry<String, String> entry:items.entrySet()) {
			  key=entry.getKey();
			  value=entry.getValue();
			  if (this.items.get(key)!=null) {
				  value=combineItem(this.items.get(key), value);
			  }
			  this.items.put(key, value);
		  }
	}
	 // 对于select ...,std(id) from...which contain subSelect from select item
	 // but vdsFromItemVisitors do not contain subSelect.
	public void buildSubSelectItems() throws SQLException {
		// Subqueries in select items, FROM items and WHERE are split recursively and merged into
		// this instance's items.
		//处理子查询-SelectItem
		for (VdsSelectItemVisitor vdsSelectItemVisitor : vdsSelectVisitor.getVdsSelectItemVisitors()) {
			// Select items without an expression visitor, such as * or table.*, hold no subqueries
			// and are skipped.
			if (vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor() != null
					&& vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor().getSubSelectVisitors() != null)
				for (VdsSelectVisitor tmpVdsSelectVisitor : vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor()
						.getSubSelectVisitors()) {
					SelectSqlSpliter tmpVdsSelectExtract = new SelectSqlSpliter();
					if (log.isDebugEnabled()) {
						log.debug("Extract from SubSelect in SelectItem|" + tmpVdsSelectVisitor.getPlainSelect());
					}
					tmpVdsSelectExtract.setVdsSelectVisitor(tmpVdsSelectVisitor);
					tmpVdsSelectExtract.setTablesColumns(tablesColumns);
					tmpVdsSelectExtract.extract4WC();
					addItems(tmpVdsSelectExtract.getItems());
				}
		}
		// 处理子查询-FromItem
		for (VdsFromItemVisitor vdsFromItemVisitor : vdsSelectVisitor.getVdsFromItemVisitors()) {
			for (VdsSelectVisitor tmpVdsSelectVisitor : vdsFromItemVisitor.getSubSelectVisitors()) {
				SelectSqlSpliter tmpVdsSelectExtract = new SelectSqlSpliter();
				if (log.isDebugEnabled()) {
					log.debug("Extract from SubSelect in FromItem|" + tmpVdsSelectVisitor.getPlainSelect());
				}
				tmpVdsSelectExtract.setVdsSelectVisitor(tmpVdsSelectVisitor);
				tmpVdsSelectExtract.setTablesColumns(tablesColumns);
				tmpVdsSelectExtract.extract4WC();
				addItems(tmpVdsSelectExtract.getItems());
			}

		}
		// 处理子查询-where-Clause
		VdsExpressionVisitorAdapter vdsWhereExpressionVisitorAdapter = vdsSelectVisitor.getVdsWhereExpressionVisitor();
		// The where visitor is null when the query has no WHERE clause.
		if (vdsWhereExpressionVisitorAdapter != null) {
			for (VdsSelectVisitor tmpVdsSelectVisitor : vdsWhereExpressionVisitorAdapter.getSubSelectVisitors()) {
				SelectSqlSpliter tmpVdsSelectExtract = new SelectSqlSpliter();
				if (log.isDebugEnabled()) {
					log.debug("Extract from SubSelect in whereClause|" + tmpVdsSelectVisitor.getPlainSelect());
				}
				tmpVdsSelectExtract.setVdsSelectVisitor(tmpVdsSelectVisitor);
				tmpVdsSelectExtract.setTablesColumns(tablesColumns);
				tmpVdsSelectExtract.extract4WC();
				addItems(tmpVdsSelectExtract.getItems());
			}
		}
	}

	// 初始化数据结构
	public void init() {
		// 数据结构清理
		columns.clear();
		allTableColumns.clear();
		tables.clear();
		// 初始化tables
		for (VdsFromItemVisitor vdsFromItemVisitor : vdsSelectVisitor.getVdsFromItemVisitors()) {
			// Each table reported by a FROM item visitor yields one per-table statement in
			// buildItems.
			tables.addAll(vdsFromItemVisitor.getTables());
		}
		// 初始化columns, 涉及统一的字段和weirdColumn
		for (VdsSelectItemVisitor vdsSelectItemVisitor : vdsSelectVisitor.getVdsSelectItemVisitors()) {
			// * wins over everything. table.* is recorded only for items that are not *, and other
			// items contribute their expression columns.
			if (vdsSelectItemVisitor.getAllColumns() != null) {
				isAllColumns = true;
			} else {
				if (vdsSelectItemVisitor.getAllTableColumns() != null) {
					allTableColumns.put(
							vdsSelectItemVisitor.getAllTableColumns().getTable().toString().toUpperCase(),
							vdsSelectItemVisitor.getAllTableColumns());
				} else {
					if (vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor() != null) {
						columns.addAll(vdsSelectItemVisitor.getVdsSelectItemExpressionVisitor().getColumns());
					}
				}
			}
		}
		// Columns used for filtering, grouping, sorting and HAVING are kept too, so each per-table
		// statement returns what the outer query needs.
		if (vdsSelectVisitor.getVdsWhereExpressionVisitor() != null) {
			columns.addAll(vdsSelectVisitor.getVdsWhereExpressionVisitor().getColumns());
		}
		if (vdsSelectVisitor.getVdsGroupByExpressionVisitors() != null) {
			for (VdsExpressionVisitorAdapter vdsGroupByExpressionVisitor : vdsSelectVisitor.getVdsGroupByExpressionVisitors()) {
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

	// 构建统一Items
	public void buildItems() throws SQLException {
		// 按表级别拆分-WithoutSetOperation-WithoutSubSelect-FromItem
		StringBuilder item;
		boolean hasSelectItem;
		List<String> concernedTableColumns ;
		boolean isConcernedColumn;
		boolean isFirst;
		boolean isAllCs;
		String key = null;
		String value = null;
		for (Table table : tables) {
			// Throws SQLException for a table absent from the metadata map, which aborts the whole
			// split.
			concernedTableColumns = getConcernedTableColumns(table);
			columnsNames.clear();
			item = new StringBuilder("SELECT ");
			hasSelectItem = false;
			isAllCs = false;
			isFirst = true;
			if (isAllColumns) {
				isAllCs = true;
			}
			// table.* applies when its text matches the table's alias, bare name or qualified
			// name, compared upper-cased.
			if (isAllCs == false && allTableColumns.size() > 0)
				if ((table.getAlias() != null && allTableColumns.keySet().contains(table.getAlias().getName().toUpperCase()))
						|| allTableColumns.keySet().contains(table.getName().toUpperCase())
						|| allTableColumns.keySet().contains(table.getFullyQualifiedName().toUpperCase())) {
					isAllCs = true;
				}
			if (isAllCs) {
				isFirst=true;
				for (String c : concernedTableColumns) {
					if (isFirst) {
						item.append(c);
					} else {
						item.append(", " + c);
					}
					hasSelectItem = true;
					isFirst=false;
				}

			} else {
				isFirst=true;
				isConcernedColumn = false;
				for (Column column : columns) {
					// Skips a column already written in its plain or qualified form, so a.id
					// followed by id for the same table is written once.
					if (columnsNames.contains(column.getFullyQualifiedName().trim().toUpperCase()) || columnsNames.contains(column.getColumnName().trim().toUpperCase())) {
						continue;
					}
					// A prefixed column matches only the alias when the table has one. Example:
					// for ORDERS alias o, o.id matches but orders.id does not.
					if (column.getTable().getName() != null) {
						if (table.getAlias() != null) {
							if (column.getTable().getName().equalsIgnoreCase(table.getAlias().getName().trim())) {
								isConcernedColumn = true;
							}
						} else {
							if (column.getTable().getName().equalsIgnoreCase(table.getName())
									|| column.getTable().getName().equalsIgnoreCase(table.getFullyQualifiedName())) {
								isConcernedColumn = true;
							}
						}
					} else {
						// 无表前缀的列按表的元数据列判断
						if (concernedTableColumns.contains(column.getColumnName().toUpperCase())) {
							isConcernedColumn = true;
						}
					}
					if (isConcernedColumn) {
						if (isFirst) {
							// Only the bare name is written because the statement reads one
							// unaliased table.
							item.append(column.getColumnName());
							columnsNames.add(column.getColumnName().trim().toUpperCase());
							columnsNames.add(column.getFullyQualifiedName().trim().toUpperCase());
						} else {
							item.append(", " + column.getColumnName());
							columnsNames.add(column.getColumnName().trim().toUpperCase());
							columnsNames.add(column.getFullyQualifiedName().trim().toUpperCase());
						}
						hasSelectItem = true;
						isFirst=false;
					}
					isConcernedColumn = false;
				}
			}
			// A table with no referenced columns, as in SELECT count(*) FROM a, b, still selects
			// all its metadata columns so the select list is never empty.
			if (hasSelectItem==false) {	
				isFirst=true;
				for(String tmpColumn :concernedTableColumns) {
					if(isFirst)
						item.append(tmpColumn);
					else 
						item.append(", " + tmpColumn);
					isFirst=false;
				}
				hasSelectItem=true;
			}
			// 各个具体的FromItem
			item.append(" FROM " + table.getFullyQualifiedName());
			// 按当前表拆分where子句
			if (vdsSelectVisitor.getVdsWhereExpressionVisitor() != null) {
				Vector<ColumnWithTable> columnWithTables = new Vector<ColumnWithTable>();
				item.append(" WHERE ");
				// A fresh visitor per table gets the current table, its columns and the equality
				// pairs from the query's where visitor, then walks the shared WHERE tree.
				VdsWhereExpressionVisitor vdsWhereExpressionVisitor = new VdsWhereExpressionVisitor();
				vdsWhereExpressionVisitor.setCurrentConcernedTable(table);
				vdsWhereExpressionVisitor.setCurrentConcernedTableColumns(getConcernedTableColumns(table));
				vdsWhereExpressionVisitor
						.setEqualColumns(vdsSelectVisitor.getVdsWhereExpressionVisitor().getEqualColumns());
				Expression expression = vdsSelectVisitor.getVdsWhereExpressionVisitor().getPlainSelect().getWhere();
				expression.accept(vdsWhereExpressionVisitor);
				// A single expression is copied whole only when it has no subquery and all its
				// columns belong to this table; otherwise 1=1 reads every row. In the other case
				// the expression text is taken before rollback() is called, because later tables
				// walk the same tree.
				if (vdsWhereExpressionVisitor.isSingleExpression()) {
					// 没有其他单表表达式
					if (vdsWhereExpressionVisitor.isContainSubSelect() == false
							&& ResultUtil.judgeColumnsAllInConcernedTables(vdsWhereExpressionVisitor.getColumns(),table, concernedTableColumns)) {
						// 无子查询,非公共表，但是所有列在表内
						// 当前Table和别名的问题
						for (Column column : vdsWhereExpressionVisitor.getColumns()) {
							// Qualifiers are removed so toString prints bare names that fit the
							// unaliased FROM. They are saved and restored right after, because the
							// Column objects belong to the parsed query.
							if (column.getTable().getName() != null) {
								ColumnWithTable columnWithTable = new ColumnWithTable();
								columnWithTable.column = column;
								columnWithTable.table = column.getTable();
								columnWithTables.add(columnWithTable);
								column.setTable(new Table());
							}
						}
						item.append(expression.toString());
						if (columnWithTables.size() > 0) {
							for (ColumnWithTable columnWithTable : columnWithTables)
								columnWithTable.column.setTable(columnWithTable.table);
						}
					} else {
						// 无子查询,是公共表，或者有列不在表里
						item.append("1=1");
					}
				} else {
					// 无论是否含有子查询，且有其他单表表达式，表达式中可能只是列有问题
					// 需要重新构建表达式，丢弃不相关连接的列
					item.append(expression.toString());
					// 回滚，重新路径选择
					vdsWhereExpressionVisitor.rollback();
				}
			}
			// A table read twice, as in a self-join, has the same key, so its two statements are
			// merged by combineItem.
			key = table.getFullyQualifiedName().toUpperCase();
			value = item.toString();
			if (items.get(key) != null) {
				value = combineItem(items.get(key), value);
			}
			items.put(key, value);
			if (log.isDebugEnabled())
				log.debug(item.toString());
		}
	}
	
	
	/**
	 * Merges two statements on one table: item1's columns, then item2's extra columns, item2's
	 * FROM, and both WHERE clauses joined with OR. Example: "SELECT id, name FROM T WHERE id>1"
	 * and "SELECT id, age FROM T WHERE age<5" give "SELECT ID, NAME, age FROM T WHERE ( id>1) or (
	 * age<5)", with ID and NAME in set order.
	 */
	public String combineItem(String item1, String item2) {
		Collection<String> itemColumns = new HashSet<String>();
		String[] item2Columns;
		boolean changed;
		StringBuilder tmp = new StringBuilder("");
		int selectPos1 = item1.indexOf("SELECT");
		int fromPos1 = item1.indexOf(" FROM ") + 1;
		int wherePos1 = item1.indexOf(" WHERE ") + 1;
		int selectPos2 = item2.indexOf("SELECT");
		int fromPos2 = item2.indexOf(" FROM ") + 1;
		int wherePos2 = item2.indexOf(" WHERE ") + 1;
		// FROM and WHERE are found only as words, so a name that holds them is not cut; a missing
		// WHERE gives 0. fromPos - 1 drops the space before FROM. The +6 and +5 offsets below skip
		// the SELECT and WHERE keywords.
		tmp.append(item1.substring(0, fromPos1 - 1));
		changed = false;
		// The text between SELECT and FROM is split on commas, which works because buildItems
		// writes plain column names.
		for (String item1Column : item1.substring(selectPos1 + 6, fromPos1).split(",")) {
			changed = itemColumns.add(item1Column.trim().toUpperCase())&&changed;
		}
		if(!changed) {
			// The select list is rebuilt from the set, so item1's columns come out upper-cased,
			// without repeats, in the set's iteration order.
			tmp = new StringBuilder("SELECT ");
			boolean isFirst=true;
			for(String itemColumn:itemColumns) {
				if(isFirst)
				    tmp.append(itemColumn);
				else
				    tmp.append(", "+itemColumn);
				isFirst=false;
			}
		}
		item2Columns = item2.substring(selectPos2 + 6, fromPos2).split(",");
		// item2 columns already in the set are dropped; the others keep their case and are
		// trimmed.
		for (String item2Column : item2Columns) {
			if (!itemColumns.contains(item2Column.trim().toUpperCase()))
				tmp.append(", " + item2Column.trim());
		}
		// The FROM part is taken from item2 and stops before its WHERE when there is one.
		if (wherePos2 == 0)
			tmp.append(item2.substring(fromPos2 - 1));
		else
			tmp.append(item2.substring(fromPos2 - 1, wherePos2 - 1));
		// 合并where子句，使用or
		if (wherePos1 != 0 && wherePos2 != 0) {
			StringBuilder whereClause = new StringBuilder(" WHERE (");
			// wherePos + 5 skips the keyword, so the condition keeps its leading space.
			whereClause.append(item1.substring(wherePos1 + 5));
			whereClause.append(") or (");
			whereClause.append(item2.substring(wherePos2 + 5));
			whereClause.append(")");
			tmp.append(whereClause);
		}
		return tmp.toString();
	}

	// 从元数据
	public List<String> getConcernedTableColumns(Table table) throws SQLException {
		String tableName = table.getFullyQualifiedName();
		// Tries an exact match on the qualified name first, then a case-insensitive scan. The
		// first case-insensitive match ends the scan even if its list is null.
		List<String> concernedTableColumns = tablesColumns.get(tableName);
		// 表名大小写不一致时忽略大小写匹配
		if (concernedTableColumns != null) {
			return concernedTableColumns;
		} else {
			for (String key : tablesColumns.keySet()) {
				if (key.equalsIgnoreCase(tableName)) {
					concernedTableColumns = tablesColumns.get(key);
					if (concernedTableColumns != null) {
						return concernedTableColumns;
					}
					break;
				}
			}
		}
		// Reached only when no non-null list was found.
		log.error("[sql parser error, can not get table columns]"+vdsSelectVisitor.getPlainSelect());
		throw new SQLException(
				"[sql parser error, can not get table columns] " + vdsSelectVisitor.getPlainSelect());
	}


	/**
	 * Example: "SELECT DISTINCT a,b FROM (SELECT a, b FROM t) WHERE a>1 GROUP BY a" gives the
	 * prefix "SELECT DISTINCT a,b FROM ", the inner query "SELECT a, b FROM t" and the suffix "
	 * WHERE a>1 GROUP BY a".
	 */
	protected void buildMRResult(PlainSelect select) {
		StringBuilder outerPrefix=new StringBuilder("");								
		StringBuilder outerSuffix=new StringBuilder("");	
		boolean isfirst;
		Limit limit;
		SubSelect  subSelect;
		List<?> items;
		outerPrefix.append("SELECT ");
		if (select.getDistinct() != null) {
			outerPrefix.append("DISTINCT ");
		}
		items=select.getSelectItems();
		isfirst=true;
		for(Object item:items) {
			if (isfirst==false) {
				  outerPrefix.append(",");
				  outerPrefix.append(item);
			}else {
				outerPrefix.append(item);
				isfirst=false;
			}
		}
		outerPrefix.append(" FROM ");
		//select from (select) where group by
		if (select.getFromItem() instanceof SubSelect) {
			// Only a FROM that is a single subquery without joins is peeled. The outer WHERE,
			// GROUP BY, HAVING, ORDER BY and limit then move into the suffix.
			if (select.getJoins() == null) {
				subSelect=(SubSelect) select.getFromItem();
				innerSql=subSelect.getSelectBody().toString();
				if(select.getFromItem().getAlias()!=null)							
				   outerSuffix.append(" "+select.getFromItem().getAlias());
				if (select.getWhere() != null) {
					outerSuffix.append(" WHERE ");
					outerSuffix.append(select.getWhere());
				}
				if (select.getGroupByColumnReferences() != null) {
					items= select.getGroupByColumnReferences();
					outerSuffix.append(" GROUP BY ");
					isfirst=true;
					for(Object item:items) {
						if (isfirst==false) {
							  outerSuffix.append(",");
							  outerSuffix.append(item);
						}else {
							outerSuffix.append(item);
							isfirst=false;
						}
					}
				}
				if (select.getHaving() != null) {
					outerSuffix.append(" HAVING ");
					outerSuffix.append(select.getHaving());
				}
				if (select.getOrderByElements() != null) {
					items=  select.getOrderByElements();
					outerSuffix.append(" ORDER BY ");
					isfirst=true;
					for(Object item:items) {
						if (isfirst==false) {
							  outerSuffix.append(",");
							  outerSuffix.append(item);
						}else {
							outerSuffix.append(item);
							isfirst=false;
						}
					}
				}
				if (select.getLimit() != null) {
					limit = select.getLimit();
					outerSuffix.append(limit);
				}
				outerSqlPrefix=outerPrefix.toString();
				outerSqlSuffix=outerSuffix.toString();
				return;
			}
		} 
		// In every other case the whole select becomes the inner query. The prefix keeps the outer
		// select list, and the suffix gets only the alias and the limit.
		innerSql=select.toString();
		outerSqlPrefix=outerPrefix.toString();
		outerSqlSuffix="";
		// This condition reads the instance's visitor, not the select parameter; the alias is
		// appended without a separating space.
		if (vdsSelectVisitor.getSubSelectVisitors().size() == 1 && vdsSelectVisitor.getSelectItems().size() == 1
				&& vdsSelectVisitor.getPlainSelect().getFromItem().getAlias() != null) {
			outerSqlSuffix+=vdsSelectVisitor.getPlainSelect().getFromItem().getAlias();
		}
		if (select.getLimit() != null) {
			limit = select.getLimit();
			outerSqlSuffix+=limit;
		}
	}
}
