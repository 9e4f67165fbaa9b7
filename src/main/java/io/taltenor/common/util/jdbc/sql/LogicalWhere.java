/*
 * Combines where clauses with AND, OR and NOT, and supplies constant true and false predicates.
 * The and and or methods treat a null side as absent, so clauses that may each be null can be
 * chained without checks. Each combinator renders its children inside parentheses and hands them
 * the same buffer, name, counter and sink, left before right. Every operand must also be
 * InlineSql, which the constructors check.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class LogicalWhere {

    private LogicalWhere() {}

    /**
     * If both sides are null the result is null; a new AND node is built only when both sides are
     * present.
     */
    public static WhereClause and(WhereClause left, WhereClause right) {
        if (left == null) {
            return right;
        }

        if (right == null) {
            return left;
        }

        return new LogicalWhereClause(true, left, right);
    }

    public static WhereClause or(WhereClause left, WhereClause right) {
        if (left == null) {
            return right;
        }

        if (right == null) {
            return left;
        }

        return new LogicalWhereClause(false, left, right);
    }

    /**
     * There is no null shortcut here: a null operand fails the InlineSql check and throws
     * IllegalArgumentException.
     */
    public static WhereClause not(WhereClause toNot) {
        return new LogicalNotWhereClause(toNot);
    }

    public static WhereClause FALSE() {
        return new InvariantWhereClause(false);
    }

    public static WhereClause TRUE() {
        return new InvariantWhereClause(true);
    }

    private static class LogicalWhereClause implements WhereClause, InlineSql {
        private final boolean isAnd;
        private final InlineSql leftOp;
        private final InlineSql rightOp;

        private LogicalWhereClause(boolean isAnd, WhereClause leftOp, WhereClause rightOp) {
            this.isAnd = isAnd;

            if (!(leftOp instanceof InlineSql)) {
                throw new IllegalArgumentException("whereClause is not an InlineSql.");
            }

            this.leftOp = (InlineSql) leftOp;

            if (!(rightOp instanceof InlineSql)) {
                throw new IllegalArgumentException("whereClause is not an InlineSql.");
            }

            this.rightOp = (InlineSql) rightOp;
        }

        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink) {
            // The second argument, which FlatWhere names tableAlias, is written here as an SQL
            // block comment and passed to both children, so a nested tree repeats it before each
            // logical group and constant.
            if (name != null) {
                sqlOut.append("/* ").append(name).append(" */ ");
            }

            // Parentheses always wrap the pair, keeping AND and OR grouped as the tree was built,
            // however the nodes nest.
            sqlOut.append("( ");

            // The left side is rendered before the right, so both draw from the shared counter and
            // sink in the same order as they appear in the SQL text.
            leftOp.toSql(sqlOut, name, paramSeq, keyedParamSink);

            sqlOut.append(isAnd ? " AND " : " OR ");

            rightOp.toSql(sqlOut, name, paramSeq, keyedParamSink);

            sqlOut.append(" )");
        }
    }

    private static class LogicalNotWhereClause implements WhereClause, InlineSql {
        private final InlineSql toNotOp;

        private LogicalNotWhereClause(WhereClause toNotOp) {
            if (!(toNotOp instanceof InlineSql)) {
                throw new IllegalArgumentException("whereClause is not an InlineSql.");
            }

            this.toNotOp = (InlineSql) toNotOp;
        }

        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink) {
            if (name != null) {
                sqlOut.append("/* ").append(name).append(" */ ");
            }

            sqlOut.append("NOT ( ");

            toNotOp.toSql(sqlOut, name, paramSeq, keyedParamSink);

            sqlOut.append(" )");
        }
    }

    // Constant predicate rendered as 1=1 (true) or 1=0 (false).
    private static class InvariantWhereClause implements WhereClause, InlineSql {
        private final boolean isTrue;

        private InvariantWhereClause(boolean isTrue) {
            this.isTrue = isTrue;
        }

        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink) {
            if (name != null) {
                sqlOut.append("/* ").append(name).append(" */ ");
            }

            // The spaces on both sides keep the constant from running into neighbouring SQL text.
            sqlOut.append(isTrue ? " 1=1 " : " 1=0 ");
        }
    }
}
