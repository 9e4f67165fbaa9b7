/*
 * Builds flat WHERE predicates from left/right argument pairs and renders them as SQL. Every
 * public factory goes through whereMany, which converts each pair with toWhereClauseAtom, drops
 * pairs that yield no atom and joins the rest with a single AND or OR in a FlatWhereClause.
 * Rendering visits the atoms in argument order and hands each operator the same buffer, alias,
 * counter and sink.
 */
package io.taltenor.common.util.jdbc.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Data;

public class FlatWhere {

    @AllArgsConstructor
    @Data
    private static final class FlatWhereClause implements WhereClause, InlineSql {
        private final List<WhereClauseAtom> parameters;
        private final boolean isAnd;

        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink) {
            // Parentheses are added only when two or more atoms are joined, so a single atom is
            // written bare. The list is never empty here, because whereMany returns null instead
            // of building an empty clause, so the first next() below cannot fail.
            boolean nest = parameters.size() > 1;
            Iterator<WhereClauseAtom> clauseIterator = parameters.iterator();

            if (nest) {
                sqlOut.append("( ");
            }

            WhereClauseAtom clause = clauseIterator.next();

            clause.getOperator().toSql(sqlOut, tableAlias, paramSeq, keyedParamSink);

            while (clauseIterator.hasNext()) {
                clause = clauseIterator.next();

                sqlOut.append(isAnd ? " AND " : " OR ");
                clause.getOperator().toSql(sqlOut, tableAlias, paramSeq, keyedParamSink);
            }

            if (nest) {
                sqlOut.append(" )");
            }
        }
    }

    /**
     * Single-pair shorthand for all, giving an AND clause of one atom that renders without
     * parentheses.
     */
    public static WhereClause column(Object left, Object right) {
        return all(left, right);
    }

    public static WhereClause all(Object left1, Object right1, Object... leftRightPairs) {
        return whereMany(true, left1, right1, leftRightPairs);
    }

    public static WhereClause any(Object left1, Object right1, Object... leftRightPairs) {
        return whereMany(false, left1, right1, leftRightPairs);
    }

    private static WhereClause whereMany(
            boolean isAnd, Object left1, Object right1, Object... leftRightPairs) {
        int leftRightPairsLength = leftRightPairs == null ? 0 : leftRightPairs.length;
        // Capacity holds the first pair plus half the varargs length, e.g. 4 extra values give 2 +
        // 2 = 4 slots.
        List<WhereClauseAtom> parameters = new ArrayList<>(2 + (leftRightPairsLength / 2));
        WhereClauseAtom whereClauseAtom = toWhereClauseAtom(left1, right1);

        if (whereClauseAtom != null) {
            parameters.add(whereClauseAtom);
        }

        if (leftRightPairsLength % 2 != 0) {
            throw new IllegalArgumentException(
                    "Invalid where clause argument list.  Expected a list of column name and operator pairs like [left1, right1, left2, right2, ...], but the passed in list is an odd length.");
        }

        for (int i = 0; i < leftRightPairsLength; i += 2) {
            whereClauseAtom = toWhereClauseAtom(leftRightPairs[i], leftRightPairs[i + 1]);

            if (whereClauseAtom != null) {
                parameters.add(whereClauseAtom);
            }
        }

        // Every pair was dropped, for example when no right operand produced an operator; callers
        // get null, which LogicalWhere.and and or treat as absent.
        if (parameters.isEmpty()) {
            return null;
        }

        return new FlatWhereClause(parameters, isAnd);
    }

    @Data
    private static final class WhereClauseAtom {
        private final InlineSql operator;
    }

    static WhereClauseAtom toWhereClauseAtom(Object left, Object right) {
        // A right operand that is already a where clause is nested as is and the left operand is
        // ignored; it must also be InlineSql so that it can be rendered.
        if (right instanceof WhereClause) {
            if (!(right instanceof InlineSql)) {
                throw new IllegalArgumentException(
                        "Invalid right operand; WhereClause is not an InlineSql.");
            }

            return new WhereClauseAtom((InlineSql) right);
        }

        Operators.RightPartialOperator rightPartialOperator = Operators.toRightPartialOperator(right);

        // A right value that yields no operator removes the whole pair from the clause rather than
        // failing.
        if (rightPartialOperator == null) {
            return null;
        }

        Operators.Operand leftOperand = Operators.toOperand(left, true);

        return new WhereClauseAtom(rightPartialOperator.leftOperand(leftOperand));
    }
}
