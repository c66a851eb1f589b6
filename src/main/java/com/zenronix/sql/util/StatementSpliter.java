/*
 * Turns a statement whose WHERE can be broken up by AndExpressionSpliter into several statements
 * that differ only in their WHERE, each taking one of its parts. Callers let the statement accept
 * this visitor and then read getStatements. SELECT, DELETE and UPDATE are handled: with a
 * splittable WHERE each part becomes a copy with that part as its WHERE; otherwise the statement
 * itself is added, or, for a member of a set operation, a new Select wrapping it. SplitWhere
 * leaves the spliter in a field that the visit methods read right after the call. The other
 * statement kinds add nothing.
 */
package com.zenronix.sql.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;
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
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/**
 * 还需完善. 将sql进行分解. 应用情景 : 对于由 or , in, and 等连接词连接的谓词where子句 需将相同部分删除 例如 select * from table_b where key
 * like '%1234%' or key like '%4568' 当子句中出现了 %2222%这样的条件,或其他需要进行评估时, 可先行出去 能得到 select * from table_b
 * where key like '%1234%' 与 select * from table_b where key like '%4568' 两个select
 */
public class StatementSpliter implements StatementVisitor, SelectVisitor  {

    /**
     * Results accumulate here and the list is never cleared, so reusing an instance appends to
     * earlier results.
     */
    private List<Statement> statements = new ArrayList<Statement>();

    /**
     * Replaced on every SplitWhere call, so it holds the parts of the most recent WHERE only and
     * must be read before the next call.
     */
    private AndExpressionSpliter extractAndExpressionVisitor;

    public List<Statement> getStatements() {
        return statements;
    }

    /**
     * 将一个表达式分解为多个子表达式
     *
     * @param expression
     *            原表达式
     * @return true表达式有变化 false表达式无变化
     */
    public boolean SplitWhere(Expression expression) {
        // Returns false only when the spliter reports a single expression; callers then keep the
        // statement unchanged.
        boolean changeFlag = true;
        extractAndExpressionVisitor = new AndExpressionSpliter();
        expression.accept(extractAndExpressionVisitor);
        if (extractAndExpressionVisitor.isSingleExpression()) {
            changeFlag = false;
        }
        return changeFlag;
    }

    @Override
    public void visit(Select select) {
        if (select.getSelectBody() instanceof PlainSelect) {
            PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
            // The null check comes first, so SplitWhere is never given a null expression. Each part
            // keeps the statement's WITH items.
            if (plainSelect.getWhere() != null && SplitWhere(plainSelect.getWhere()) == true) {
                for (Expression andExpression : extractAndExpressionVisitor.getAndExpressions()) {
                    // Each part gets a fresh PlainSelect filled by
                    // ResultUtil.simpleCopyPlaintSelect from the original, and only its WHERE is
                    // then replaced by the part.
                    Select select_t = new Select();
                    PlainSelect plainSelect_t = new PlainSelect();
                    ResultUtil.simpleCopyPlaintSelect(plainSelect_t, plainSelect);
                    plainSelect_t.setWhere(andExpression);
                    select_t.setSelectBody(plainSelect_t);
                    select_t.setWithItemsList(select.getWithItemsList());
                    statements.add(select_t);
                }
            } else {
                // The original Select object is added as it is, WITH items included.
                statements.add(select);
            }
        } else {
            // A set operation is split member by member; each statement made keeps the WITH items.
            int first = statements.size();
            select.getSelectBody().accept(this);
            for (Statement statement : statements.subList(first, statements.size())) {
                ((Select) statement).setWithItemsList(select.getWithItemsList());
            }
        }
    }

    @Override
    public void visit(Delete delete) {

        if (delete.getWhere() != null && SplitWhere(delete.getWhere()) == true) {
            for (Expression andExpression : extractAndExpressionVisitor.getAndExpressions()) {
                // Each copy gets the original table and one part as its WHERE.
                Delete delete_t = new Delete();
                delete_t.setTable(delete.getTable());
                delete_t.setWhere(andExpression);
                statements.add(delete_t);
            }
        } else {
            statements.add(delete);
        }
    }

    @Override
    public void visit(Update update) {
        if (update.getWhere() != null && SplitWhere(update.getWhere()) == true) {
            for (Expression andExpression : extractAndExpressionVisitor.getAndExpressions()) {
                Update update_t = new Update();
                // The copy is filled by ResultUtil.simpleCopyUpdate, and its WHERE is then
                // replaced by the part.
                ResultUtil.simpleCopyUpdate(update_t, update);
                update_t.setWhere(andExpression);
                statements.add(update_t);
            }
        } else {
            statements.add(update);
        }
    }

    /**
     * This and the following statement kinds add nothing to the list.
     */
    @Override
    public void visit(Insert insert) {

    }

    @Override
    public void visit(Replace replace) {

    }

    @Override
    public void visit(Drop drop) {

    }

    @Override
    public void visit(Truncate truncate) {

    }

    @Override
    public void visit(CreateTable createTable) {

    }

    @Override
    public void visit(CreateIndex createIndex) {

    }

    @Override
    public void visit(CreateView createView) {

    }

    @Override
    public void visit(Alter alter) {

    }

    @Override
    public void visit(Statements stmts) {

    }

    @Override
    public void visit(Execute execute) {

    }
    /**
     * Reached through visit(SetOperationList). An unsplit member is wrapped in a new Select
     * because the list holds Statements.
     */
    @Override
    public void visit(PlainSelect plainSelect) {

        if (plainSelect.getWhere() != null && SplitWhere(plainSelect.getWhere()) == true) {
            for (Expression andExpression : extractAndExpressionVisitor.getAndExpressions()) {
                Select select_t = new Select();
                PlainSelect plainSelect_t = new PlainSelect();
                ResultUtil.simpleCopyPlaintSelect(plainSelect_t, plainSelect);
                plainSelect_t.setWhere(andExpression);
                select_t.setSelectBody(plainSelect_t);
                statements.add(select_t);
            }
        } else {
            Select select_t = new Select();
            select_t.setSelectBody(plainSelect);
            statements.add(select_t);
        }
    }
    @Override
    public void visit(SetOperationList setOpList) {

        // Members are handled in order, and the set operation itself is not kept. For example, a
        // UNION of two members whose WHEREs each split into 2 parts yields 4 stand-alone selects.
        for(PlainSelect plainSelect:setOpList.getPlainSelects()){
            this.visit(plainSelect);
        }

    }

    /**
     * WITH items are not visited here; visit(Select) copies them onto the statements it produces.
     */
    @Override
    public void visit(WithItem withItem) {

    }

}
