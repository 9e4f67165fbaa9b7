/*
 * Holds up to six instant bounds for one column and turns them into WHERE clauses. The static
 * toWhereClause merges a set of at most two filters into one InstantFilter. It keeps the widest
 * bound of each kind, then a single lower and a single upper bound, and rejects equal or not-equal
 * when combined with another filter. The instance methods then pick a FlatWhere shape: equality,
 * inequality, a one-sided bound, or a two-sided range joined with AND when its ends are in order
 * and OR when they cross. Values reach Operators either as Instant or as epoch milliseconds.
 */
package io.taltenor.common.util.jdbc.sql;

import java.time.Instant;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * knob for setting and specifying date filters. gt, greater than, lt, less than, gteq, greater than
 * or equal, lteq, less than or equal, eq, equal to, noteq, not equal to,
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class InstantFilter {
    /**
     * The fields are public and also exposed through Lombok getters; any of them may be null, and
     * null means that bound is absent.
     */
    public final Instant greaterThan;
    public final Instant lessThan;
    public final Instant greaterThanEqualTo;
    public final Instant lessThanEqualTo;
    public final Instant equalTo;
    public final Instant notEqualTo;

    public static WhereClause toWhereClause(
            final Set<InstantFilter> filters, final String columnName, final boolean isEpoch) {

        Instant gteq = null;
        Instant gt = null;
        Instant lteq = null;
        Instant lt = null;
        Instant eq = null;
        Instant notEq = null;

        // A null set means no filter and no clause; an empty set falls through with every bound
        // null and also ends in a null clause.
        if (filters == null) {
            return null;
        }

        // At most two filters are accepted, which is enough for one lower and one upper bound,
        // such as >= and < coming from two separate values.
        if (filters.size() > 2) {
            throw new IllegalArgumentException("Too many filter parameters for " + columnName);
        }

        for (final InstantFilter filter : filters) {
            // For each kind the loosest value wins, meaning the earliest lower bound and the
            // latest upper bound; e.g. two >= filters at 10:00 and 08:00 leave gteq at 08:00.
            if (filter.greaterThanEqualTo != null
                    && (gteq == null || filter.greaterThanEqualTo.isBefore(gteq))) {
                gteq = filter.greaterThanEqualTo;
            }

            if (filter.lessThanEqualTo != null
                    && (lteq == null || filter.lessThanEqualTo.isAfter(lteq))) {
                lteq = filter.lessThanEqualTo;
            }

            if (filter.greaterThan != null && (gt == null || filter.greaterThan.isBefore(gt))) {
                gt = filter.greaterThan;
            }

            if (filter.lessThan != null && (lt == null || filter.lessThan.isAfter(lt))) {
                lt = filter.lessThan;
            }

            // Equality and inequality must come alone: a second filter of any kind next to either
            // one throws, so eq and notEq are only set when the set holds exactly one filter.
            if (filter.equalTo != null && filters.size() > 1) {
                throw new IllegalArgumentException(
                        "Too many filter parameters for "
                                + columnName
                                + ". Equal to (=) can only be checked on its own");
            }

            if (filter.equalTo != null) {
                eq = filter.equalTo;
            }

            if (filter.notEqualTo != null && filters.size() > 1) {
                throw new IllegalArgumentException(
                        "Too many filter parameters for "
                                + columnName
                                + ". Not equal to (!=) can only be checked on its own");
            }

            if (filter.notEqualTo != null) {
                notEq = filter.notEqualTo;
            }
        }

        // keep only one upper bound: lt if it is after lteq, otherwise lteq
        if (lt != null && lteq != null) {
            // e.g. lt 10:00 and lteq 09:00 keep lt 10:00; with equal instants isAfter is false, so
            // lteq is kept.
            if (lt.isAfter(lteq)) {
                lteq = null;
            } else {
                lt = null;
            }
        }

        // keep only one lower bound: gt if it is before gteq, otherwise gteq
        if (gt != null && gteq != null) {
            // Equal instants keep gteq, since isBefore is false for them.
            if (gt.isBefore(gteq)) {
                gteq = null;
            } else {
                gt = null;
            }
        }

        final InstantFilter filter = new InstantFilter(gt, lt, gteq, lteq, eq, notEq);

        // isEpoch passes epoch milliseconds to the operators instead of the Instant itself.
        if (isEpoch) {
            return filter.toWhereClauseEpoch(columnName);
        }

        return filter.toWhereClause(columnName);
    }

    public WhereClause toWhereClause(final String columnName) {
        return toWhereClause(columnName, i -> i);
    }

    public WhereClause toWhereClauseEpoch(final String columnName) {
        return toWhereClause(columnName, Instant::toEpochMilli);
    }

    /**
     * Equality takes precedence over inequality, and either of them over any range. In the range
     * branch each later matching block overwrites the result of an earlier one, so when several
     * bounds are set the last applicable block decides.
     */
    private WhereClause toWhereClause(
            final String columnName, final Function<Instant, Object> converter) {
        WhereClause whereClause = null;

        if (equalTo != null) {
            whereClause = FlatWhere.column(columnName, Operators.eq(converter.apply(equalTo)));

        } else if (notEqualTo != null) {
            whereClause = FlatWhere.column(columnName, Operators.not(converter.apply(notEqualTo)));

        } else {
            if ((greaterThan != null) && (lessThan != null)) {
                // Ordered ends give a range joined with AND; crossed ends give OR, e.g. gt 10:00
                // with lt 09:00 produces column > 10:00 OR column < 09:00.
                if (greaterThan.isBefore(lessThan)) {
                    whereClause =
                            FlatWhere.all(
                                    columnName,
                                    Operators.gt(converter.apply(greaterThan)),
                                    columnName,
                                    Operators.lt(converter.apply(lessThan)));

                } else {
                    whereClause =
                            FlatWhere.any(
                                    columnName,
                                    Operators.gt(converter.apply(greaterThan)),
                                    columnName,
                                    Operators.lt(converter.apply(lessThan)));
                }
            }

            if ((greaterThan != null) && (lessThanEqualTo != null)) {
                if (greaterThan.isBefore(lessThanEqualTo)) {
                    whereClause =
                            FlatWhere.all(
                                    columnName,
                                    Operators.gt(converter.apply(greaterThan)),
                                    columnName,
                                    Operators.lteq(converter.apply(lessThanEqualTo)));

                } else {
                    whereClause =
                            FlatWhere.any(
                                    columnName,
                                    Operators.gt(converter.apply(greaterThan)),
                                    columnName,
                                    Operators.lteq(converter.apply(lessThanEqualTo)));
                }
            }

            // A lower bound with no upper bound gives a single comparison.
            if ((greaterThan != null) && (lessThanEqualTo == null) && (lessThan == null)) {
                whereClause = FlatWhere.column(columnName, Operators.gt(converter.apply(greaterThan)));
            }

            if ((greaterThanEqualTo != null) && (lessThan != null)) {
                if (greaterThanEqualTo.isBefore(lessThan)) {
                    whereClause =
                            FlatWhere.all(
                                    columnName,
                                    Operators.gteq(converter.apply(greaterThanEqualTo)),
                                    columnName,
                                    Operators.lt(converter.apply(lessThan)));

                } else {
                    whereClause =
                            FlatWhere.any(
                                    columnName,
                                    Operators.gteq(converter.apply(greaterThanEqualTo)),
                                    columnName,
                                    Operators.lt(converter.apply(lessThan)));
                }
            }

            if ((greaterThanEqualTo != null) && (lessThanEqualTo != null)) {
                // Inclusive ends may be equal here: gteq and lteq both at 10:00 still use AND.
                if (!greaterThanEqualTo.isAfter(lessThanEqualTo)) {
                    whereClause =
                            FlatWhere.all(
                                    columnName,
                                    Operators.gteq(converter.apply(greaterThanEqualTo)),
                                    columnName,
                                    Operators.lteq(converter.apply(lessThanEqualTo)));

                } else {
                    whereClause =
                            FlatWhere.any(
                                    columnName,
                                    Operators.gteq(converter.apply(greaterThanEqualTo)),
                                    columnName,
                                    Operators.lteq(converter.apply(lessThanEqualTo)));
                }
            }

            if ((greaterThanEqualTo != null) && (lessThanEqualTo == null) && (lessThan == null)) {
                whereClause =
                        FlatWhere.column(columnName, Operators.gteq(converter.apply(greaterThanEqualTo)));
            }

            if ((greaterThan != null) && (lessThanEqualTo == null) && (lessThan == null)) {
                whereClause = FlatWhere.column(columnName, Operators.gt(converter.apply(greaterThan)));
            }

            // An upper bound with no lower bound gives a single comparison.
            if ((lessThanEqualTo != null) && (greaterThanEqualTo == null) && (greaterThan == null)) {
                whereClause =
                        FlatWhere.column(columnName, Operators.lteq(converter.apply(lessThanEqualTo)));
            }

            if ((lessThan != null) && (greaterThanEqualTo == null) && (greaterThan == null)) {
                whereClause = FlatWhere.column(columnName, Operators.lt(converter.apply(lessThan)));
            }
        }

        // The result is null when no bound is set, which LogicalWhere.and and or treat as no
        // condition.
        return whereClause;
    }
}
