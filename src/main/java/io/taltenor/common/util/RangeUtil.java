package io.taltenor.common.util;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

/**
 * A collection of static utility methods for working with
 * Guava {@link Range} classes.
 *
 */
@Slf4j
public class RangeUtil {

    private RangeUtil() {
    }

    /**
     * Creates the range (notValue, notValue], which is empty and has a lower bound type of
     * {@link BoundType#OPEN}; it stands for every value except <code>notValue</code>.
     * Empty ranges are told apart by their lower bound type: {@link BoundType#OPEN} means
     * "not equal to", {@link BoundType#CLOSED} means an empty range.
     *
     * @param <C> spec.
     * @param notValue the value to be excluded from the created range
     * @return a range that is not equal to <code>notValue</code>.
     *
     */
    public static <C extends Comparable<C>> Range<C> createRangeNotEqualTo(C notValue) {
        // Guava accepts (v, v] and [v, v) as empty ranges, so the OPEN lower bound is the only
        // thing that marks "not equal to".
        return Range.openClosed(notValue, notValue);
    }

    /**
     * Checks whether this range stands for "not equal to".
     *
     * @param <C> spec.
     * @param range a guava {@link Range}
     * @return true if the range object represents the "not equal to" semantic (empty, but with lowerBoundType as OPEN).
     *
     */
    public static <C extends Comparable<C>> boolean isRangeNotEqualTo(Range<C> range) {
        // Both checks are needed, because non-empty ranges such as (3, 5] also have an OPEN lower
        // bound. isEmpty comes first: lowerBoundType throws on a range with no lower bound, and an
        // empty range always has one.
        return range.isEmpty() && range.lowerBoundType() == BoundType.OPEN;
    }

    /**
     * Creates the empty range [emptyValue, emptyValue).
     *
     * @param <C> spec.
     * @param emptyValue the value to be empty
     * @return a range which represents the empty case
     */
    public static <C extends Comparable<C>> Range<C> createEmptyRange(C emptyValue) {
        return Range.closedOpen(emptyValue, emptyValue);
    }

    /**
     * Checks whether this range is empty with a lower bound type of CLOSED.
     *
     * @param <C> spec.
     * @param range a guava {@link Range}
     * @return true if the range represents the empty case
     */
    public static <C extends Comparable<C>> boolean isEmptyRange(Range<C>range) {
        // Same order as isRangeNotEqualTo, for the same reason; [3, 5] is CLOSED but not empty.
        return range.isEmpty() && range.lowerBoundType() == BoundType.CLOSED;
    }

    /**
     * Normalizes the given ranges, then minimizes the result.
     *
     * @param <C> spec.
     * @param options the ranges to process
     * @return the normalized and minimized ranges
     */
    public static <C extends Comparable<C>> List<Range<C>> normAndMin(Collection<Range<C>> options) {
        // normalize must run first: minimize sees a "not equal to" marker as an ordinary empty
        // range and would not split it into its two halves.
        return minimize(normalize(options));
    }

    /**
     * Normalizes the given ranges: empty ranges become [v, v), "not equal to" ranges are split into
     * a less-than and a greater-than part, and the ranges unbounded on one side are merged.
     * @param <C> spec.
     * @param options to be normalized
     * @return the normalized options
     */
    public final static <C extends Comparable<C>> List<Range<C>> normalize(Collection<Range<C>> options) {
        // Null in gives null out; an empty collection gives an empty list.
        if (options == null) {
            return null;
        }
        List<Range<C>> results = new ArrayList<>();
        List<Range<C>> infiniteNegativeRanges = new ArrayList<>();
        List<Range<C>> infinitePositiveRanges = new ArrayList<>();

        //
        // We're splitting ranges up into two categories:  ranges that have a lower bound
        // and ranges that don't (hint, they're < x), and keep all ranges that have two explicit
        // endpoint values in tact.  In other words, we're not enforcing widening and breaking ranges
        // into smaller things.
        //
        for (Range<C> range : options) {
            // Null entries are passed through; minimize later keeps at most one, first.
            if (range == null) {
                results.add(null);
                continue;
            }

            if (isEmptyRange(range)) {
                results.add(Range.closedOpen(range.lowerEndpoint(), range.upperEndpoint()));
                continue;
            }
            // Example: "not equal to 5", stored as (5, 5], becomes (-inf, 5) and (5, +inf). Each
            // half joins the matching bucket of one-sided ranges.
            if (isRangeNotEqualTo(range)) {
                infiniteNegativeRanges.add(Range.lessThan(range.lowerEndpoint()));
                infinitePositiveRanges.add(Range.greaterThan(range.upperEndpoint()));
                continue;
            }

            // Guava builds empty ranges only as [v, v) or (v, v], and both are handled above, so
            // this branch runs only if those checks stop matching.
            if (range.isEmpty()) {
                /*
                 * An empty range that matched neither form above; fall back to an
                 * empty range.
                 */
                results.add(Range.closedOpen(range.lowerEndpoint(), range.upperEndpoint()));
                log.warn("Did the definition of 'not equal to' an 'empty' change without updating this normalization code?  The following range is empty per the Range type definition, but did not match our non-normalized versions of an empty range.  This needs developer intervention.  Until then, normalizing this to an empty range.\n\nRange in question:  {}", range);
                continue;
            }

            // Ranges bounded on both sides are kept unchanged; merging them is left to minimize.
            if (range.hasLowerBound() && range.hasUpperBound()) {
                results.add(range);
                continue;
            }
            // Range.all() has neither bound and would otherwise fall into the else branch and the
            // lower-unbounded bucket.
            if (Range.all().equals(range)) {
                results.add(range);
                continue;
            }

            /*
             * else the range is less-than or greater-than.
             */
            if (range.hasLowerBound()) {
                infinitePositiveRanges.add(range);
            } else {
                /*
                 * then range.hasUpperBound() must be true and this is a the range
                 * which is considered negative infinity to start with.
                 */
                infiniteNegativeRanges.add(range);
            }
        }
        //
        // Three list buckets: ranges w/ lower and upper bounds, ranges w/ only a lowerbound
        // and ranges w/ upper bound only.
        //

        Range<C> infiniteNegativeRange = null;
        // Ranges unbounded below are nested, so keeping any that encloses the current one leaves
        // the widest. Example: (-inf, 3) and (-inf, 7] give (-inf, 7].
        for (Range<C> range : infiniteNegativeRanges) {
            infiniteNegativeRange = (infiniteNegativeRange == null || range.encloses(infiniteNegativeRange) ? range : infiniteNegativeRange); // always take the biggest range
        }
        Range<C> infinitePositiveRange = null;
        for (Range<C> range : infinitePositiveRanges) {
            infinitePositiveRange = (infinitePositiveRange == null || range.encloses(infinitePositiveRange) ? range : infinitePositiveRange); // always take the biggest range
        }
        // Example: (-inf, 7] and (3, +inf) are connected, and their intersection (3, 7] is kept.
        // The two halves of "not equal to 5" are not connected, so both are kept below.
        if (infiniteNegativeRange != null && infinitePositiveRange != null && infiniteNegativeRange.isConnected(infinitePositiveRange)) {
            /*
             * The infinite negative and infinite positive ranges are connected, so collapse
             * them into their intersection.
             */
            Range<C> intersectRange = infiniteNegativeRange.intersection(infinitePositiveRange);
            // Adjacent halves such as (-inf, 5] and (5, +inf) meet in the empty (5, 5]. It is
            // rebuilt as [5, 5) so it reads as an empty range, not as "not equal to".
            if (intersectRange.isEmpty()) {
                /*
                 * then, using the explicit bounds of this range, normalize it to an
                 * empty range.
                 */
                results.add(Range.closedOpen(intersectRange.lowerEndpoint(), intersectRange.upperEndpoint()));
            } else {
                /*
                 * Otherwise keep the non-empty intersection.
                 */
                results.add(intersectRange);
            }
        } else {
            // Reached when the two sides are not connected or only one exists; each is added on
            // its own.
            if (infiniteNegativeRange != null) {
                /*
                 * then the range starts at negative infinity and every range in this list
                 * is a subset of this range.
                 */
                results.add(infiniteNegativeRange);
            }
            if (infinitePositiveRange != null) {
                /*
                 * then the range ends at positive infinity and every range in this list
                 * is a subset of this range.
                 */
                results.add(infinitePositiveRange);
            }
        }
        return results;
    }

    /**
     * Sorts the given ranges and merges connected ones into their span, so the result holds
     * ranges that are not connected to each other. A null range, if present, is kept first.
     *
     * @param <C> spec.
     * @param source_ranges the ranges to minimize
     * @return the minimized ranges
     *
     */
    public final static <C extends Comparable<C>> List<Range<C>> minimize(Collection<Range<C>> source_ranges) {
        // Null in gives null out, and an empty collection gives an empty list.
        if (source_ranges == null) {
            return null;
        }

        List<Range<C>> results = new LinkedList<>();
        if (source_ranges.isEmpty()) {
            return results;
        }
        // A single element is returned unsorted and unchecked, so a lone null comes back as
        // [null].
        if (source_ranges.size() == 1) {
            results.add(source_ranges.iterator().next());
            return results;
        }

        /*
             * The comparator orders the ranges in the TreeSet: null ranges and missing
             * bounds sort first, then ranges are ordered by lower endpoint; for equal lower
             * endpoints a closed lower bound comes first, then the range with the larger upper
             * endpoint (closed before open).
             *
             * This lets adjacent ranges be merged, and ranges enclosed by another be dropped.
             * The result is a number of non-intersecting ranges.
             */
        Comparator<Range<C>> lowerBoundSort = new Comparator<Range<C>>() {

            // Example order: null, (-inf, +inf), (-inf, 9), (-inf, 2), [1, +inf), [1, 8], [1, 3),
            // [4, 6]. Equal endpoints go by bound type, the closed one first: [1, 3] before (1, 3).
            @Override
            public int compare(Range<C> leftRange, Range<C> rightRange) {
                if (leftRange == null && rightRange == null) {
                    return 0;
                }
                if (leftRange == null ^ rightRange == null) {
                    return leftRange == null ? -1 : 1;
                }
                C leftLowerBound = leftRange.hasLowerBound() ? leftRange.lowerEndpoint() : null;
                C rightLowerBound = rightRange.hasLowerBound() ? rightRange.lowerEndpoint() : null;
                if (leftLowerBound == null && rightLowerBound == null) {
                    C leftUpperBound = leftRange.hasUpperBound() ? leftRange.upperEndpoint() : null;
                    C rightUpperBound = rightRange.hasUpperBound() ? rightRange.upperEndpoint() : null;
                    if (leftUpperBound == null && rightUpperBound == null) {
                        return 0;
                    }
                    if (leftUpperBound == null ^ rightUpperBound == null) {
                        return leftUpperBound == null ? -1 : 1;
                    }
                    int upper = -1 * leftUpperBound.compareTo(rightUpperBound);
                    return 0 != upper ? upper : rightRange.upperBoundType().compareTo(leftRange.upperBoundType());
                }
                if (leftLowerBound == null ^ rightLowerBound == null) {
                    return leftLowerBound == null ? -1 : 1;
                }

                int comp = leftLowerBound.compareTo(rightLowerBound);
                if (0 == comp) {
                    comp = rightRange.lowerBoundType().compareTo(leftRange.lowerBoundType());
                }
                if (0 != comp) {
                    return comp;
                }

                C leftUpperBound = leftRange.hasUpperBound() ? leftRange.upperEndpoint() : null;
                C rightUpperBound = rightRange.hasUpperBound() ? rightRange.upperEndpoint() : null;
                if (leftUpperBound == null && rightUpperBound == null) {
                    return 0;
                }
                if (leftUpperBound == null ^ rightUpperBound == null) {
                    return leftUpperBound == null ? -1 : 1;
                }
                int upper = -1 * leftUpperBound.compareTo(rightUpperBound);
                return 0 != upper ? upper : rightRange.upperBoundType().compareTo(leftRange.upperBoundType());
            }
        };

        //
        // not worried about normalization of the range over-all here, as the upstream code
        // already did that ...
        //
        TreeSet<Range<C>> orderedRanges = new TreeSet<>(lowerBoundSort);
        // The TreeSet keeps only the first of any ranges the comparator finds equal, so repeated
        // nulls collapse to one.
        orderedRanges.addAll(source_ranges);

        Iterator<Range<C>> iterator = orderedRanges.iterator();

        // The comparator sorts null first, so a null can only be the first element.
        Range<C> lastValue = iterator.next();
        if (lastValue == null) {
            results.add(null);
            if (!iterator.hasNext()) {
                return results;
            }
            lastValue = iterator.next();
        }

        while (iterator.hasNext()) {
            Range<C> nextValue = iterator.next();

            // Connected includes touching ranges. Example: [1, 3) and [3, 5] span to [1, 5], and
            // an empty [5, 5) next to them is absorbed as well. [1, 2] and [4, 5] are not
            // connected, so [1, 2] is emitted.
            if (lastValue.isConnected(nextValue)) {
                //
                // we sorted the elements by the lower bound, so lastValue can only ever be
                // less than nextValue.
                //
                lastValue = lastValue.span(nextValue);
            } else {
                //
                // The next range is not connected to this one, so keep the current one
                // and continue from the next.
                //
                results.add(lastValue);
                lastValue = nextValue;
            }
        }
        // lastValue is never null here: a null was taken off above, and a TreeSet holding only
        // null already returned.
        results.add(lastValue); // add the trailing edge
        return results;
    }

}
