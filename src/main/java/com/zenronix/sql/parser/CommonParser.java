/*
 * Parses SQL text with JSqlParser and answers questions about it or rewrites it. Each public
 * method first calls getSqlParserStatement, which parses the text afresh and fills a Result with
 * the tables, statement type, parameter count, where clause and, for full statements, a feature
 * code. The method then walks the parsed tree with a helper visitor or a StatementDeParser. Some
 * helpers change the tree in place, for example by setting schemas or renaming bind variables, and
 * then render it with toString and strip " AS ". Helpers that take a SqlParserStatement store
 * their output in its Result and set the matching has-flag.
 */
package com.zenronix.sql.parser;

import com.zenronix.sql.SqlParser;
import com.zenronix.sql.util.ColumnsNamesFinder;
import com.zenronix.sql.util.Constants;
import com.zenronix.sql.util.ExColumnsNamesFinder;
import com.zenronix.sql.util.ParameterConvertor;
import com.zenronix.sql.util.ParameterNamesFinder;
import com.zenronix.sql.util.ResultUtil;
import com.zenronix.sql.util.SelectSqlSingleTableSpliter;
import com.zenronix.sql.util.SelectSqlSpliter;
import com.zenronix.sql.util.SqlBaseInfoExtractor;
import com.zenronix.sql.util.StatementSpliter;
import com.zenronix.sql.util.deparser.StatementDeParser;
import com.zenronix.sql.visitor.VdsSelectVisitor;
import com.zenronix.vds.logging.Log;
import com.zenronix.vds.logging.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

/**
 * Its only field is the logger, so each call works on its own SqlParserStatement and nothing is
 * carried from one call to the next.
 */
public class CommonParser implements SqlParser {

	private Log log = LogFactory.getLog(CommonParser.class); 

	/**
	 * Builds the SqlParserStatement that every other method starts from. STATEMENT parses a full
	 * statement; EXPRESSION parses a lone condition such as "a = ? AND b > 1". Any other type
	 * parses nothing, yet the Result is still filled from an extractor that visited nothing. A
	 * parse failure is logged and rethrown as SQLException, and only the STATEMENT message
	 * includes the SQL text.
	 */
	public SqlParserStatement getSqlParserStatement(String sql, SqlType sqlType) throws SQLException {

		// The check keeps the message string from being built when debug logging is off.
		if(log.isDebugEnabled()){
			log.debug("parser sql=["+sql+"]");
		}

		SqlParserStatement sqlParserStatement = new SqlParserStatement();
		sqlParserStatement.result = new Result();

		SqlBaseInfoExtractor sqlBaseInfoExtractor = new SqlBaseInfoExtractor();

		switch (sqlType) {
		case STATEMENT : 

			try {
				sqlParserStatement.statement = CCJSqlParserUtil.parse(sql);
				sqlParserStatement.statement.accept(sqlBaseInfoExtractor);
				// Only the statement branch sets featureCode, so for an EXPRESSION parse it keeps
				// whatever value Result starts with.
				sqlParserStatement.result.featureCode = sqlBaseInfoExtractor.getFeatureCode().toString();
			} catch (JSQLParserException e) {
				log.error("[sql parser]",e);
				throw new SQLException("sql parser error! ["+sql+"]",e);
			}

			break;
		case EXPRESSION :
			try {
				sqlParserStatement.expression = CCJSqlParserUtil.parseCondExpression(sql);
				sqlParserStatement.expression.accept(sqlBaseInfoExtractor);
			} catch (JSQLParserException e) {
				log.error("[sql parser]",e);
				throw new SQLException("sql parser error!",e);
			}

			break;
		default:
			break;
		}

		// These fields are filled for every branch, so each comes from whatever the extractor
		// visited, either the statement or the bare expression.
		sqlParserStatement.result.sql = sql;
		sqlParserStatement.result.tables = sqlBaseInfoExtractor.getTables();
		sqlParserStatement.result.tablesNames = sqlBaseInfoExtractor.getTablesNames();
		sqlParserStatement.result.sqlType = sqlBaseInfoExtractor.getSqlType();
		sqlParserStatement.result.parameterCnt = sqlBaseInfoExtractor.getParameterCnt();
		sqlParserStatement.result.whereClause = sqlBaseInfoExtractor.getWhereClause();

		// Marks the base info as filled, as distinct from the optional items the helpers below add
		// later.
		sqlParserStatement.hasGetResult = true;

		return sqlParserStatement;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#getSqlType(java.lang.String)
	 */
	@Override
	public SqlType getSqlType(String sql) throws SQLException {
		// Like the three getters below, this parses the whole statement each time and returns one
		// field of the base info.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return sqlParserStatement.result.sqlType;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#getTablesNames(java.lang.String)
	 */
	@Override
	public List<String> getTablesNames(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return sqlParserStatement.result.tablesNames;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#getWhereClause(java.lang.String)
	 */
	@Override
	public String getWhereClause(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return sqlParserStatement.result.whereClause;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#getFeatureCode(java.lang.String)
	 */
	@Override
	public String getFeatureCode(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return sqlParserStatement.result.featureCode;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#getConditionExpression(java.lang.String, com.zenronix.sql.SqlParser.ParameterCallBack)
	 */
	@Override
	public String getConditionExpression(String sql,
			ParameterCallBack<Integer> parameterCallBack) throws SQLException {

		// Returns the condition of an UPDATE, DELETE, SELECT or INSERT with positional markers,
		// and reports through the callback the P-number of each marker in order. For example, if
		// the where clause holds parameters renamed P2 and P3, the callback gets [2, 3] and the
		// text reads "... = ? AND ... = ?".
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		// rename bind variables to P1, P2, ... so their order can be read back below
		getNamedParameterSqlFromSqlParserStatement(sqlParserStatement, null);

		Expression expression = getConditionExpression(sqlParserStatement);

		// The result is null when the statement type has no condition here or the where clause is
		// absent.
		if(expression == null){
			return null;
		}

		List<String> parameterNames = getBindParameterNames(expression);

		// With no bind variables the expression is returned as parsed, and the callback is not
		// called.
		if(parameterNames == null || parameterNames.isEmpty()){
			return expression.toString();
		}
		else{
			List<Integer> parameterSeq = new ArrayList<Integer>();

			for(String parameterName : parameterNames){
				// The renamed variables carry a "P" prefix followed by a number, so "P12" yields
				// 12. A name in any other form makes parseInt throw NumberFormatException.
				parameterSeq.add(Integer.parseInt(parameterName.substring("P".length())));
			}
			parameterCallBack.callBack(parameterSeq);

			// This deparser writes '?' for every named parameter. As a result, the returned text
			// holds positional markers in the order reported to the callback.
			ExpressionDeParser deParser = new ExpressionDeParser(){
				public void visit(JdbcNamedParameter jdbcNamedParameter){
					super.getBuffer().append('?');
				}
			};
			deParser.setBuffer(new StringBuilder());
			// The select deparser writes into the same buffer, so any subselect in the condition
			// lands in the same output text.
			deParser.setSelectVisitor(new SelectDeParser(deParser, deParser.getBuffer()));

			expression.accept(deParser);

			return deParser.getBuffer().toString();
		}
	}

	/**
	 * Picks the condition by the type found at parse time. A SELECT must have a plain select body,
	 * since a union or another body fails at the cast. An INSERT has no where clause, so its
	 * column list and values are turned into an equality conjunction instead. Types not listed
	 * return null.
	 */
	public Expression getConditionExpression(SqlParserStatement sqlParserStatement) throws SQLException{
		Expression expression = null;

		switch (sqlParserStatement.result.sqlType) {
		case UPDATE : expression = ((Update)sqlParserStatement.statement).getWhere();break;
		case DELETE : expression = ((Delete)sqlParserStatement.statement).getWhere();break;
		case SELECT : 
			PlainSelect plainSelect = (PlainSelect)((Select)sqlParserStatement.statement).getSelectBody();
			expression = plainSelect.getWhere();
			break;
		case INSERT :
			Insert insert =  (Insert)sqlParserStatement.statement;
			ItemsList item = insert.getItemsList();
			if(item instanceof ExpressionList){
				// For example, INSERT INTO t (a, b) VALUES (?, 1) becomes "a=? AND b=1", which is
				// then parsed as a condition. Pairs are taken by column index: extra values are
				// ignored, and fewer values than columns throws IndexOutOfBoundsException.
				ExpressionList elist = (ExpressionList)item;
				List<Expression> es = elist.getExpressions();
				List<Column> cs = insert.getColumns();
				// An insert that does not name its columns cannot be paired, so it is rejected.
				if(cs == null){
					throw new SQLException("只支持insert xxx(...) values (...)");
				}
				String sql = "";
				for(int idx=0;idx<cs.size();idx++){
					if(!sql.isEmpty()){
						sql += " AND ";
					}
					sql += cs.get(idx) + "=" + es.get(idx);
				}
				try {
					return CCJSqlParserUtil.parseCondExpression(sql);
				} catch (JSQLParserException e) {
					throw new SQLException(e);
				}

			}
			else{
				// Any item list other than a plain value list is rejected, for example an INSERT
				// ... SELECT.
				throw new SQLException("不支持"+item);
			}

		default:
			break;
		}

		return expression;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#addSchema(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String addSchema(String sql, String schemaName, String tableName) throws SQLException {
		// Sets the schema only on tables with no schema whose name equals tableName, ignoring
		// case. Tables that already have a schema are left as written.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		for (Table table : sqlParserStatement.result.tables) { 
			if(table.getSchemaName() != null){
				continue;
			}

			if(table.getName().equalsIgnoreCase(tableName)){
				table.setSchemaName(schemaName);
			}
		}

		String newsql = sqlParserStatement.statement.toString();

		// The pattern is case-sensitive and removes only an uppercase AS with whitespace on both
		// sides, so "t AS x" becomes "t x". The same replacement follows each toString rendering
		// below.
		newsql = newsql.replaceAll("\\sAS\\s", " ");

		return newsql;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.sql.SqlParser#addSchema(java.lang.String, java.util.Map)
	 */
	@Override
	public String addSchema(String sql, Map<String, String> schema) throws SQLException {
		// Unlike the single-table form, this looks up each unqualified table name in the map
		// exactly, so case must match. It also records the rewritten SQL in the Result.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		for (Table table : sqlParserStatement.result.tables) { 
			if(table.getSchemaName() != null){
				continue;
			}

			String schemaName = schema.get(table.getName());
			if(schemaName != null){
				table.setSchemaName(schemaName);				
			}
		}


		String newsql = sqlParserStatement.statement.toString();

		newsql = newsql.replaceAll("\\sAS\\s", " ");
		sqlParserStatement.result.sqlAfterAddSchema = newsql;
		sqlParserStatement.result.hasAddSchema = true;

		return sqlParserStatement.result.sqlAfterAddSchema;
	}

	/**
	 * 
	 * sql transform for select all items
	 * 
	 * @param sql
	 * @return  key : tableName_tmp value : select * from tableName_tmp
	 * @throws SQLException 
	 */
	@Override
	public Map<String, String> getItemsAsSelectAll(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		// The check comes before the helper because the helper expects a SELECT. Several methods
		// below repeat it.
		if(!(sqlParserStatement.statement instanceof Select)){
			throw new SQLException("[sql parser error, statement is not select] "+sqlParserStatement.statement);
		}

		return getSAItemsFromSqlParserStatement(sqlParserStatement);
	}

	/**
	 * 
	 * sql transform for concerned items
	 * 
	 * @param sql
	 * @param tablesColumns columns per table, passed on to the select splitter
	 * @return concerned items
	 * @throws SQLException 
	 */
	@Override
	public Map<String, String> getItemsWithConcernedInfo(String sql,Map<String,List<String>> tablesColumns) throws SQLException {

		// Parses the SQL, rejects anything but a SELECT, and passes the table columns to the
		// select splitter through the helper below.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);

		if(!(sqlParserStatement.statement instanceof Select)){
			throw new SQLException("[sql parser error, statement is not select] "+sqlParserStatement.statement);
		}

		return getWCItemsFromSqlParserStatement(sqlParserStatement,tablesColumns);
	}

	/**
	 * 
	 * sql transform for map reduce
	 * 
	 * @param sql  former sql
	 * @param tableColumns
	 * @return first:temp table name second:concated sql third:last map reduce item
	 * @throws SQLException 
	 */
	@Override
	public String[] getItemsAsMapReduce(String sql,Map<String,List<String>> tableColumns) throws SQLException {

		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		if(!(sqlParserStatement.statement instanceof Select)){
			throw new SQLException("[sql parser error, statement is not select] "+sqlParserStatement.statement);
		}
		String[] mrItems = null;
		// If the Result already holds map-reduce items they are reused; otherwise they are
		// computed, which also sets the division.
		if(sqlParserStatement.result.hasGetMapReduceItem){
			mrItems = sqlParserStatement.result.mapReduce;
		}
		else{
			mrItems = getMRItemsFromSqlParserStatement(sqlParserStatement);
		}

		String[] ret = new String[3];
		//temp tableName
		Random random = new Random();
		// The name joins the current milliseconds with a non-negative random number. Taking the
		// remainder by Integer.MAX_VALUE first keeps Math.abs from receiving Integer.MIN_VALUE,
		// whose absolute value stays negative. That value leaves a remainder of -1 and so yields
		// 1; likewise -42 yields 42.
		ret[0] = "HSQLDB_TEMP_" +System.currentTimeMillis()+Math.abs(random.nextInt()%Integer.MAX_VALUE);
		// The temp table name is spliced between the first two map-reduce parts, and the third
		// part is passed through unchanged.
		ret[1] = mrItems[0]  + ret[0] + mrItems[1];
		ret[2] = mrItems[2];
		return ret;

	}

	/**
	 * 
	 * convert sql bind variables to named ones such as P1
	 * 
	 * @param sql
	 * @return converted sql
	 * @throws SQLException
	 */
	@Override
	public String replaceWithNamedParameter(String sql,SqlType sqlType,ParameterCallBack<String> parameterCallBack) throws SQLException {
		// A parse error still propagates, because the parse happens outside the try. Only a failed
		// conversion falls back to ResultUtil.replaceWithBindNum.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, sqlType);

		int parameterCnt = 0;

		String convertSql = null;
		try{  
			// The count is read before the conversion runs, so the fallback in the catch sees the
			// real parameter count and not zero.
			parameterCnt = sqlParserStatement.result.parameterCnt;
			convertSql = getNamedParameterSqlFromSqlParserStatement(sqlParserStatement, parameterCallBack);

		}
		catch(SQLException e){
			//getNamedParameterSqlFromSqlParserStatement error,so,get replaceWithBindNum
			convertSql  = ResultUtil.replaceWithBindNum(sql, parameterCnt);
		}

		return convertSql;
	}

	/**
	 * 
	 * convert sql bind variables to unnamed ones (?)
	 * 
	 * @param sql
	 * @return converted sql
	 * @throws SQLException
	 */
	@Override
	public String replaceWithUnnamedParameter(String sql,SqlType sqlType,ParameterCallBack<Integer> parameterCallBack) throws SQLException {
		// Mirrors replaceWithNamedParameter, but converts named variables to '?' and reports their
		// sequence. On failure it falls back to ResultUtil.replaceBindNum with the parsed count.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, sqlType);


		int parameterCnt = 0;

		String convertSql = null;
		try {
			parameterCnt = sqlParserStatement.result.parameterCnt;
			convertSql = getUnNamedParameterSqlFromSqlParserStatement(sqlParserStatement, parameterCallBack);
		} 
		catch (SQLException e) {
			convertSql = ResultUtil.replaceBindNum(sql, parameterCnt);
		}

		return convertSql;
	}

	/**
	 * sql bind variable name list by order
	 * @param expression
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<String> getExpressionBindParameterNames(String expression) throws SQLException {
		// The text is parsed as a bare condition, so it must not be a full statement.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(expression,SqlType.EXPRESSION);
		return getBindParameterNames(sqlParserStatement.expression);
	}

	/**
	 * sql bind variable name list by order
	 * @param sql
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<String> getBindParameterNames(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return getBindParameterNames(sqlParserStatement.statement);
	}

	/**
	 * Both overloads run a new ParameterNamesFinder over the tree and return the names it
	 * gathered, in visit order.
	 */
	public List<String> getBindParameterNames(Statement statement) throws SQLException{
		ParameterNamesFinder parameterNamesFinder = new ParameterNamesFinder();
		statement.accept(parameterNamesFinder);
		return parameterNamesFinder.getParameterNames();
	}
	public List<String> getBindParameterNames(Expression expression) throws SQLException{
		ParameterNamesFinder parameterNamesFinder = new ParameterNamesFinder();
		expression.accept(parameterNamesFinder);
		return parameterNamesFinder.getParameterNames();
	}

	/**
	 * sql column word list
	 * @param expression
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<String> getExpressionColumnsNames(String expression) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(expression,SqlType.EXPRESSION);
		return getColumnsNames(sqlParserStatement.expression);
	}

	/**
	 * sql column word list
	 * @param sql
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<String> getColumnsNames(String sql) throws SQLException {
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		return getColumnsNames(sqlParserStatement.statement);
	}

	/**
	 * Both overloads run a new ColumnsNamesFinder over the tree and return the column names it
	 * gathered.
	 */
	public ArrayList<String> getColumnsNames(Statement statement) throws SQLException{
		ColumnsNamesFinder columnsNamesFinder = new ColumnsNamesFinder();
		statement.accept(columnsNamesFinder);
		return columnsNamesFinder.getColumnsNames();
	}
	public ArrayList<String> getColumnsNames(Expression expression) throws SQLException{
		ColumnsNamesFinder columnsNamesFinder = new ColumnsNamesFinder();
		expression.accept(columnsNamesFinder);
		return columnsNamesFinder.getColumnsNames();
	}

	/**
	 * 获得map reduce 的分段点，从第几个?开始是where
	 */
	@Override
	public int getParameterDivision(String sql) throws SQLException {
		// Computes the map-reduce items only for the division they set as a side effect, and
		// discards the items themselves.
		SqlParserStatement sqlParserStatement = this.getSqlParserStatement(sql,SqlType.STATEMENT);  
		if(!(sqlParserStatement.statement instanceof Select)){
			throw new SQLException("[sql parser error, statement is not select] "+sqlParserStatement.statement);
		}

		getMRItemsFromSqlParserStatement(sqlParserStatement);
		return sqlParserStatement.result.division;
	}

	/**
	 * sql and 
	 */
	@Override
	public List<String> getItemsAsAndContact(String sql) throws SQLException{

		// StatementSpliter breaks the parsed statement into several statements. Each one is
		// rendered on its own, and the list is stored in the Result.
		SqlParserStatement sqlParserStatement = this.getSqlParserStatement(sql,SqlType.STATEMENT);  

		StatementSpliter statementSpliter = new StatementSpliter();
		sqlParserStatement.statement.accept(statementSpliter);
		List<Statement> statements = statementSpliter.getStatements();
		List<String> sqls = new ArrayList<String>();
		for(Statement statement : statements){
			String andContactSql = statement.toString();
			// A WITH item's AS stays, as its select follows it.
			andContactSql  = andContactSql.replaceAll("\\sAS\\s(?!\\()", " ");
			sqls.add(andContactSql);
		}

		sqlParserStatement.result.andContactSql = sqls;
		sqlParserStatement.result.hasGetAndContactItem = true;

		return sqls;
	}

	/**
	 * Expects a SELECT, since the body is cast without a check. The visitor gathers the select's
	 * structure, and the splitter then builds the items from it together with the given columns
	 * per table.
	 */
	public Map<String,String> getWCItemsFromSqlParserStatement(SqlParserStatement sqlParserStatement,Map<String,List<String>> tablesColumns) throws SQLException{

		VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();
		((Select)sqlParserStatement.statement).getSelectBody().accept(vdsSelectVisitor);

		SelectSqlSpliter vdsSelectExtract = new SelectSqlSpliter();
		vdsSelectExtract.setVdsSelectVisitor(vdsSelectVisitor);
		vdsSelectExtract.setTablesColumns(tablesColumns);

		vdsSelectExtract.extract4WC();

		sqlParserStatement.result.concerneditems = vdsSelectExtract.getItems();
		sqlParserStatement.result.hasGetConcernedItem = true;

		return sqlParserStatement.result.concerneditems;
	}

	/**
	 * Makes one full-table select per table, keyed by its qualified name. For example, FROM s.a x
	 * JOIN b y gives {"s.a": "SELECT * FROM s.a", "b": "SELECT * FROM b"}. A table listed twice
	 * collapses into one entry.
	 */
	public Map<String,String> getSAItemsFromSqlParserStatement(SqlParserStatement sqlParserStatement){

		Map<String,String> items = new HashMap<String, String>();		

		for (Table table : sqlParserStatement.result.tables) {

			String tableName_tmp = table.getFullyQualifiedName();
			items.put(tableName_tmp,
					"SELECT * FROM "+tableName_tmp);
		}

		sqlParserStatement.result.selectAllItems = items;
		sqlParserStatement.result.hasGetSelectAllItem = true;

		return sqlParserStatement.result.selectAllItems;
	}

	/**
	 * sql keyword map reduce 
	 * @param sqlParserStatement
	 * @return
	 * @throws SQLException 
	 */
	public String[] getMRItemsFromSqlParserStatement(SqlParserStatement sqlParserStatement) throws SQLException{

		// Expects a SELECT and fills at least three map-reduce parts. The division is the
		// bind-variable count of the third part, found by parsing that part on its own: if it
		// holds two '?' the division is 2.
		VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();
		((Select)sqlParserStatement.statement).getSelectBody().accept(vdsSelectVisitor);

		SelectSqlSpliter vdsSelectExtract = new SelectSqlSpliter();
		vdsSelectExtract.setVdsSelectVisitor(vdsSelectVisitor);
		vdsSelectExtract.extract4MR();

		sqlParserStatement.result.mapReduce = vdsSelectExtract.getMapReduce();

		{
			//get division
			sqlParserStatement.result.division = getSqlParserStatement(sqlParserStatement.result.mapReduce[2],SqlType.STATEMENT).result.parameterCnt;
		}

		sqlParserStatement.result.hasGetMapReduceItem = true;

		return sqlParserStatement.result.mapReduce;
	}

	/**
	 * 
	 * @param sqlParserStatement
	 * @param parameterCallBack : receives the parameter names, may be null
	 * @return
	 * @throws SQLException 
	 */
	public String getNamedParameterSqlFromSqlParserStatement(SqlParserStatement sqlParserStatement,ParameterCallBack<String> parameterCallBack) throws SQLException{
		// The convertor is flagged, initialised, and then given any index-to-name map from the
		// callback before it walks the tree. When a statement is present it is used; the
		// expression is used only when the statement is null.
		ParameterConvertor parameterConvertor = new ParameterConvertor();
		parameterConvertor.setConvertorFlag(true);
		parameterConvertor.init();
		String newsql = null;

		if(parameterCallBack != null){
			parameterConvertor.setParameterIndex2Name(parameterCallBack.getParameterIndex2Name());
		}

		if(sqlParserStatement.statement != null){
			sqlParserStatement.statement.accept(parameterConvertor);
			newsql = sqlParserStatement.statement.toString();
			newsql = newsql.replaceAll("\\sAS\\s", " ");
		}
		else if(sqlParserStatement.expression != null){
			sqlParserStatement.expression.accept(parameterConvertor);
			newsql = sqlParserStatement.expression.toString();
			newsql = newsql.replaceAll("\\sAS\\s", " ");
		}

		// The conversion fails if the convertor processed fewer or more variables than it found,
		// or if it reports its own error. The public callers catch this SQLException and fall back
		// to plain text replacement.
		if(parameterConvertor.getParameterCnt() != parameterConvertor.getProcessedParameterCnt() || parameterConvertor.errorCheck()){
			throw new SQLException("绑定变量转换失败 sql=["+sqlParserStatement.result.sql+"]");
		}

		// The Result and the callback are updated only after a successful conversion, so a failed
		// call leaves both untouched.
		sqlParserStatement.result.namedParameterSql = newsql;
		sqlParserStatement.result.parameterNames = parameterConvertor.getParameterNames();

		if(parameterCallBack != null){
			parameterCallBack.callBack(sqlParserStatement.result.parameterNames);
		}

		sqlParserStatement.result.hasGetNamedParameterSql = true;
		sqlParserStatement.result.hasGetParameterNames = true;

		return sqlParserStatement.result.namedParameterSql;
	}

	/**
	 * Mirrors the named conversion with the flag set to false. It takes an optional name-to-index
	 * map and yields the order of the positional parameters rather than their names.
	 */
	public String getUnNamedParameterSqlFromSqlParserStatement(SqlParserStatement sqlParserStatement,ParameterCallBack<Integer> parameterCallBack) throws SQLException{
		ParameterConvertor parameterConvertor = new ParameterConvertor();
		parameterConvertor.setConvertorFlag(false);
		parameterConvertor.init();
		String newsql = null;

		if(parameterCallBack != null){
			parameterConvertor.setParameterName2Index(parameterCallBack.getParameterName2Index());
		}

		if(sqlParserStatement.statement != null){
			sqlParserStatement.statement.accept(parameterConvertor);

			newsql = sqlParserStatement.statement.toString();
			newsql = newsql.replaceAll("\\sAS\\s", " ");
		}
		else if(sqlParserStatement.expression != null){

			sqlParserStatement.expression.accept(parameterConvertor);
			newsql = sqlParserStatement.expression.toString();
			newsql = newsql.replaceAll("\\sAS\\s", " ");
		}

		if(parameterConvertor.getParameterCnt() != parameterConvertor.getProcessedParameterCnt() || parameterConvertor.errorCheck()){
			throw new SQLException("绑定变量转换失败 sql=["+sqlParserStatement.result.sql+"]");
		}

		sqlParserStatement.result.unnamedParameterSql = newsql;
		sqlParserStatement.result.parameterSeq = parameterConvertor.getParameterSeq();

		if(parameterCallBack != null){
			parameterCallBack.callBack(sqlParserStatement.result.parameterSeq);
		}
		sqlParserStatement.result.hasGetUnnamedParameterSql = true;
		sqlParserStatement.result.hasGetParameterSeq = true;

		return sqlParserStatement.result.unnamedParameterSql;
	}

	/**
	 * parser sql and replace table
	 */
	@Override
	public String replaceTable(String sql, String from, String to) throws SQLException{
		// The deparser renders the statement into the given builder and swaps table from for table
		// to as it goes. The three replaceTable variants differ only in how the deparser is set
		// up.
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.init(from, to);

		stmt.statement.accept(statementDeParser);

		return statementDeParser.getBuffer().toString();
	}

	@Override
	public String replaceTable(String sql, String from, String to, String toAlias) throws SQLException{
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.init(from, to, toAlias);

		stmt.statement.accept(statementDeParser);

		return statementDeParser.getBuffer().toString();
	}

	/**
	 * 
	 * sql transform for insert item
	 * 
	 * @param sql
	 * @return first:insert with ? values second:select of the inserted columns; null if more than one table
	 * @throws SQLException 
	 */
	@Override
	public String[] getItemsFromInsert(String sql) throws SQLException{
		// Only an insert into a single table is handled; one that touches more than one table
		// returns null.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		if(!(sqlParserStatement.statement instanceof Insert)){
			throw new SQLException("[sql parser error, statement is not Insert] "+sqlParserStatement.statement);
		}

		//simple insert
		if(sqlParserStatement.result.tables.size() == 1){
			return getItemsFromSimpleInsert(sqlParserStatement);
		}
		return null;
	}

	/**
	 * Expects the insert to name its columns. For example, INSERT INTO t (a, b) VALUES (1, 2)
	 * gives ["INSERT INTO t (a,b) VALUES (?,?)", "SELECT a,b FROM t"].
	 */
	public String[] getItemsFromSimpleInsert(SqlParserStatement sqlParserStatement){

		List<Column> columns = ((Insert)sqlParserStatement.statement).getColumns();

		StringBuilder select = new StringBuilder("SELECT ");
		StringBuilder insertHead = new StringBuilder("INSERT INTO "+ sqlParserStatement.result.tablesNames.get(0) +" (");
		StringBuilder insertItem = new StringBuilder(" VALUES (");

		boolean isfirst = true;
		for(Column col : columns){
			if(isfirst){
				isfirst = false;
			}
			else{
				select.append(",");
				insertHead.append(",");
				insertItem.append(",");
			}

			select.append(col);
			insertHead.append(col);
			insertItem.append("?");
		}
		select.append(" FROM "+sqlParserStatement.result.tablesNames.get(0));
		insertHead.append(")");
		insertItem.append(")");

		String[] items = new String[2];
		items[0] = insertHead.append(insertItem).toString();
		items[1] = select.toString();

		return items;
	}

	/**
	 * 
	 * sql get select from insert
	 * 
	 * @param sql
	 * @return 
	 * @throws SQLException 
	 */

	@Override
	public String getSelectFromInsert(String sql) throws SQLException {
		// Returns the text of the select in an INSERT ... SELECT, and null for a values insert or
		// any other statement.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		if(sqlParserStatement.result.sqlType == SqlType.INSERT){
			Select select = ((Insert)sqlParserStatement.statement).getSelect();
			if(select != null){
				return select.toString();
			}
		}
		return null;
	}

	/**
	 * 
	 * get insert or replace columns
	 * 
	 * @param sql
	 * @return 
	 * @throws SQLException 
	 */
	@Override
	public List<String> getInsertColumns(String sql) throws SQLException {
		// Handles INSERT and REPLACE only. It returns null for other types or when no column list
		// is written, and an empty list if the column list is empty.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		List<String> columns_str = new ArrayList<String>();
		List<Column> columns = null;

		if(sqlParserStatement.result.sqlType == SqlType.INSERT){
			columns = ((Insert)sqlParserStatement.statement).getColumns();
		}
		else if(sqlParserStatement.result.sqlType == SqlType.REPLACE){
			columns = ((Replace)sqlParserStatement.statement).getColumns();
		}
		
		if(columns != null){
			for(Column column : columns){
				columns_str.add(column.getFullyQualifiedName());
			}
			return columns_str;
		}
		
		return null;
	}
	
	/**
	 * 
	 * get update set columns
	 * 
	 * @param sql
	 * @return 
	 * @throws SQLException 
	 */
	@Override
	public List<String> getUpdateColumns(String sql) throws SQLException {
		// Lists the SET columns of an UPDATE, and returns null for any other statement.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql, SqlType.STATEMENT);

		List<String> columns_str = new ArrayList<String>();
		List<Column> columns = null;

		if(sqlParserStatement.result.sqlType == SqlType.UPDATE){
			columns = ((Update)sqlParserStatement.statement).getColumns();
		}
		
		if(columns != null){
			for(Column column : columns){
				columns_str.add(column.getFullyQualifiedName());
			}
			return columns_str;
		}
		
		return null;
	}

	/*
	 * @see com.zenronix.sql.SqlParser#getSingleTableReduceSql(java.lang.String, java.util.List, int)
	 */
	@Override
	public String getSingleTableReduceSql(String sql, List<String> tableColumns, int type) throws SQLException {
		// A SELECT is reduced by the single-table splitter using the given columns and type. Any
		// other statement comes back as the original text.
		SqlParserStatement sqlParserStatement = getSqlParserStatement(sql,SqlType.STATEMENT);
		if(sqlParserStatement.statement instanceof Select){
			Select s = (Select) sqlParserStatement.statement;
			VdsSelectVisitor vdsSelectVisitor = new VdsSelectVisitor();

			s.getSelectBody().accept(vdsSelectVisitor);

			SelectSqlSingleTableSpliter selectSqlSingleTableSpliter = new SelectSqlSingleTableSpliter();
			selectSqlSingleTableSpliter.setTableColumns(tableColumns);
			selectSqlSingleTableSpliter.setType(type);
			selectSqlSingleTableSpliter.setVdsSelectVisitor(vdsSelectVisitor);
			selectSqlSingleTableSpliter.extract4WC();

			return selectSqlSingleTableSpliter.getItem();
		}
		else{
			return sql;
		}
	}

	/**
	 * 
	 * sql remove limit
	 * 
	 * sql parser error,throw new SQLException
	 * 
	 * @param sql
	 * @return  remove sql[String] limit offset [long],size [long]
	 * @throws SQLException
	 */
	@Override
	public Object[] removeLimit(String sql) throws SQLException {
		// Uses the ORACLE dialect when no dialect is given.
		return removeLimit(sql,Constants.ORACLE);
	}

	/**
	 * The deparser removes the limit while rendering and records the offset and size it found.
	 */
	@Override
	public Object[] removeLimit(String sql,int jdbcDialect) throws SQLException {
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.setJdbcDialect(jdbcDialect);
		

		stmt.statement.accept(statementDeParser);

		Object[] res = new Object[3];
		res[0] = statementDeParser.getBuffer().toString();
		res[1] = statementDeParser.getOffset();
		res[2] = statementDeParser.getSize();

		// A value of -1 in either slot means the deparser could not extract it, so the call fails
		// rather than return a partial result.
		if(((Long)res[1]) == -1 || ((Long)res[2]) == -1){
			throw new SQLException("limit parameter can not extract! sql=[" + sql + "]");
		}

		return res;
	}

	/**
	 * 
	 * sql remove select item
	 * 
	 * @param sql 
	 * @return sql for result only have name
	 * @throws SQLException 
	 */

	@Override
	public String removeSelectItem(String sql) throws SQLException{
		// The builder is passed to the deparser, so reading it directly gives the same text as
		// getBuffer.
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.setRemoveSelectItem(true);

		stmt.statement.accept(statementDeParser);

		return stringBuilder.toString();
	}

	/**
	 * 
	 * parser sql and replace table and remove select item
	 * 
	 * @param sql
	 * @param from
	 * @param to
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public String replaceTableAndRemoveSelectItem(String sql, String from,
			String to) throws SQLException {

		// Combines the table swap of replaceTable with the select-item removal of removeSelectItem
		// in one deparse pass.
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		StringBuilder stringBuilder = new StringBuilder("");
		StatementDeParser statementDeParser = new StatementDeParser(stringBuilder);
		statementDeParser.init(from, to);
		statementDeParser.setRemoveSelectItem(true);

		stmt.statement.accept(statementDeParser);

		return statementDeParser.getBuffer().toString();
	}

	/**
	 * 
	 * 判断key列名是否存在冲突问题
	 * 
	 * @param sql
	 * @param tablesKeyColumns (key:table name ,value:key column name)
	 * @return 0:ok 1:sub select 2:conflict
	 * @throws SQLException
	 */
	@Override
	public int checkConflictKeyColumn(String sql,
			Map<String, List<String>> tablesKeyColumns) throws SQLException {

		// Any subselect returns 1 at once, before any column is compared.
		SqlParserStatement stmt = getSqlParserStatement(sql, SqlType.STATEMENT);

		ExColumnsNamesFinder exColumnsNamesFinder = new ExColumnsNamesFinder();
		stmt.statement.accept(exColumnsNamesFinder);

		if(exColumnsNamesFinder.isSubSelectFlag()){
			return 1;
		}

		Map<String,List<Column>> columns = exColumnsNamesFinder.getColumnsNames();

		// Keys are uppercased qualified names, so each key of tablesKeyColumns must name a table
		// of the statement in that form. A key that matches no table gives a null Table and a
		// NullPointerException.
		Map<String,Table> tables = new HashMap<String, Table>();
		for(Table tabletmp : stmt.result.tables){
			tables.put(tabletmp.getFullyQualifiedName().toUpperCase(), tabletmp);
		}

		for(Map.Entry<String,List<String>> entrySL : tablesKeyColumns.entrySet()){
			Alias alias = tables.get(entrySL.getKey()).getAlias();
			// A table with no alias gives an empty alias, so the expected reference becomes ".ID".
			String aliasName = alias == null ? "" : alias.getName().toUpperCase();

			for(String keyColumn : entrySL.getValue()){
				for(Map.Entry<String, List<Column>> entrySLC : columns.entrySet()){
					// Matches only qualified references to the key column. For example, with key
					// column ID and alias A, "B.ID" ends with ".ID"; "B.PID" does not. It counts as a
					// conflict (2) unless one of its columns is written "A.ID". The first conflict
					// found returns at once.
					if(entrySLC.getKey().endsWith("." + keyColumn.toUpperCase()) && (entrySLC.getKey().length() != keyColumn.length())){
						String fullcolumnName = aliasName + "." + keyColumn;
						// If the group key is itself the alias-qualified name, it refers to the
						// key column correctly and is skipped.
						if(!fullcolumnName.equalsIgnoreCase(entrySLC.getKey())){
							boolean found = false;
							// Otherwise the group's columns are searched for one written with the
							// alias and the key column.
							for(Column columnP : entrySLC.getValue()){
								if(columnP.getFullyQualifiedName().equalsIgnoreCase(fullcolumnName)){
									found = true;
									break;
								}
							}
							if(!found){
								return 2;
							}
						}
					}
				}
			}
		}

		// No column group conflicted with any key column of any table.
		return 0;
	}
	
}
