/*
 * Builds SQL WHERE-clause fragments from a small tree of operand and operator objects. Static
 * factories return right-partial operators that hold a comparison and its right side, and
 * leftOperand binds a column, JSON path or column range to one of them, giving an Operator whose
 * toSql appends text to a StringBuilder. Each bound value or JSON path is written as a named
 * placeholder ":name#n", where n comes from an AtomicInteger shared by the whole render, and the
 * key and value are passed to keyedParamSink, so the order of toSql calls fixes the numbering.
 * Values are converted to database-friendly types before binding, and not() negates any Notable by
 * flipping its operator or applying De Morgan's rules.
 */
package io.taltenor.common.util.jdbc.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import io.taltenor.common.util.RangeUtil;
import io.taltenor.common.util.converter.UuidToBytesConverter;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@SuppressWarnings("unused")
public class Operators {
    /**
     * The constant's name() is used unchanged as the column name, so the enum constant must be
     * spelled exactly like the column.
     */
    public static JsonValueOperand valueAt(@NonNull Enum<?> column, @NonNull String jsonPath) {
        return valueAt(column.name(), jsonPath);
    }
    
    /**
     * A JsonValueOperand treats the path result as one scalar: scalar comparisons cast it to
     * SIGNED when the parameter is a Boolean, and LIKE first checks that its JSON_TYPE is STRING.
     */
    public static JsonValueOperand valueAt(@NonNull String columnName, @NonNull String jsonPath) {
        return new JsonValueOperand(columnName, jsonPath);
    }
    
    public static JsonArrayOperand arrayAt(@NonNull Enum<?> column, @NonNull String jsonPath) {
        return arrayAt(column.name(), jsonPath);
    }
    
    /**
     * A JsonArrayOperand expects the path to lead to an array, and operators render it with
     * JSON_OVERLAPS, JSON_SEARCH, JSON_TABLE or JSON_ARRAY equality instead of plain comparisons.
     */
    public static JsonArrayOperand arrayAt(@NonNull String columnName, @NonNull String jsonPath) {
        return new JsonArrayOperand(columnName, jsonPath);
    }
    
    /**
     * Emitted as raw SQL with six fractional-second digits; being a DatabaseOperand, it binds no
     * parameter.
     */
    public static DatabaseOperand NOW() {
        return new DatabaseOperand("CURRENT_TIMESTAMP(6)");
    }
    
    /**
     * Writes the literal NULL into the SQL; tests for IS NULL come from isNull(), not from
     * comparing with this operand.
     */
    public static DatabaseOperand NULL() {
        return new DatabaseOperand("NULL");
    }
    
    /**
     * The name is written into the SQL as given, and a ParameterOperand compared against it takes
     * the name as its key prefix, so column("age") with gt(18) binds the key "age#0" when the
     * sequence starts at 0.
     */
    public static DatabaseOperand column(@NonNull String columnName) {
        return new DatabaseOperand(columnName);
    }
    
    public static DatabaseOperand column(@NonNull Enum<?> column) {
        return new DatabaseOperand(column.name());
    }
    
    /**
     * Pairs a lower-bound and an upper-bound column into one range operand. Scalar comparisons,
     * eq(Range), in(..), between and null checks rewrite it into tests on the two columns; any
     * other operator reaches DatabaseRangeOperand.toSql, which throws.
     */
    public static DatabaseRangeOperand range(
            @NonNull String fromColumn,
            @NonNull String toColumn
    ) {
        return new DatabaseRangeOperand(column(fromColumn), column(toColumn));
    }
    
    public static DatabaseRangeOperand range(
            @NonNull Enum<?> fromColumn,
            @NonNull Enum<?> toColumn
    ) {
        return new DatabaseRangeOperand(column(fromColumn), column(toColumn));
    }
    
    public static DatabaseRangeOperand range(
            @NonNull JsonValueOperand fromValue,
            @NonNull JsonValueOperand toValue
    ) {
        return new DatabaseRangeOperand(fromValue, toValue);
    }
    
    /**
     * Converts the value with typeCheck before wrapping it, so every bound parameter built here
     * already holds its database form.
     */
    public static ParameterOperand param(Object value) {
        return value == null ? null : new ParameterOperand(typeCheck(value));
    }
    
    /**
     * favorColumn is false, so a String argument becomes a bound parameter rather than a column
     * reference; an Operand argument is used as is and a Range argument throws
     * IllegalStateException.
     */
    public static ScalarRightPartialOperator gt(Object value) {
        return value == null ? null : new ScalarRightPartialOperator(ScalarOp.GT, toOperand(value, false));
    }
    
    public static ScalarRightPartialOperator gteq(Object value) {
        return value == null ? null : new ScalarRightPartialOperator(ScalarOp.GTEQ, toOperand(value, false));
    }
    
    public static ScalarRightPartialOperator lt(Object value) {
        return value == null ? null : new ScalarRightPartialOperator(ScalarOp.LT, toOperand(value, false));
    }
    
    public static ScalarRightPartialOperator lteq(Object value) {
        return value == null ? null : new ScalarRightPartialOperator(ScalarOp.LTEQ, toOperand(value, false));
    }
    
    /**
     * The runtime instanceof check is needed because a Range passed through a variable typed
     * Object selects this overload, not eq(Range); all other values become an EQ comparison.
     */
    public static Notable eq(Object value) {
        return value == null ? null : (value instanceof Range ?
                        eq((Range<?>) value)
                                     : new ScalarRightPartialOperator(ScalarOp.EQ, toOperand(value, false)));
    }
    
    /**
     * An unbounded side gets a null operand and counts as inclusive. Example: Range.atMost(9)
     * against range("valid_from", "valid_to") renders "(valid_from IS NULL AND valid_to =
     * :valid_to#0)", because the parameter takes its key from the column it is compared with.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RangesEqualRightPartialOperator eq(Range<?> range) {
        return range == null ? null : new RangesEqualRightPartialOperator(
                false,
                param(range.hasLowerBound() ? range.lowerEndpoint() : null),
                !range.hasLowerBound() || range.lowerBoundType() == BoundType.CLOSED,
                param(range.hasUpperBound() ? range.upperEndpoint() : null),
                !range.hasUpperBound() || range.upperBoundType() == BoundType.CLOSED
        );
    }
    
    /**
     * The string is bound as a parameter, so any % or _ wildcards must already be in the value.
     */
    public static LikeRightPartialOperator like(String value) {
        return value == null ? null : new LikeRightPartialOperator(false, toOperand(value, false));
    }
    
    /**
     * Both bounds are inclusive. A null bound turns the test one-sided: between(null, 10) is
     * lteq(10), between(5, null) is gteq(5), and between(null, null) ends in lteq(null), which
     * returns null.
     */
    public static Notable between(Object low, Object high) {
        return low == null ?
                        lteq(high)
                           : high == null ?
                                          gteq(low) : new IntersectRightPartialOperator(
                                                  false,
                                                  toOperand(low, false),
                                                  true,
                                                  toOperand(high, false),
                                                  true
                           );
    }
    
    /**
     * Turns a Guava Range into the narrowest operator: an identity test, a single comparison, or a
     * two-sided intersection. Example: Range.closedOpen(5, 10) bound to column("age") renders
     * "(age >= :age#0 AND age < :age#1)" with a sequence starting at 0.
     */
    public static Notable in(Range<?> range) {
        if (range == null) {
            return null;
        }
        
        // Range.all() has no bounds at all, so the identity operator is returned; on a DB range it
        // renders TRUE.
        if (Range.all().equals(range)) {
            return new IdentityRightPartialOperator(false);
        }
        
        // An empty range that RangeUtil.isEmptyRange accepts yields the negated identity, which
        // renders FALSE on a DB range.
        if (range.isEmpty() && RangeUtil.isEmptyRange(range)) {
            return new IdentityRightPartialOperator(true);
        }
        
        // An empty range that RangeUtil.isRangeNotEqualTo accepts becomes a != comparison against
        // its lower endpoint, since eq(..).not() maps EQ to NOT_EQ.
        if (range.isEmpty() && RangeUtil.isRangeNotEqualTo(range)) {
            return eq(range.lowerEndpoint()).not();
        }
        
        // With one side unbounded, the other bound's type picks the inclusive or exclusive
        // comparison; Range.lessThan(3) gives lt(3) and Range.atLeast(3) gives gteq(3).
        if (!range.hasLowerBound()) {
            return range.upperBoundType() == BoundType.CLOSED ?
                           lteq(range.upperEndpoint())
                                                              : lt(range.upperEndpoint());
        } else if (!range.hasUpperBound()) {
            return range.lowerBoundType() == BoundType.CLOSED ?
                           gteq(range.lowerEndpoint())
                                                              : gt(range.lowerEndpoint());
        } else {
            // Both bounds present: the intersection keeps each bound's own inclusiveness, and it
            // renders as two comparisons joined by AND.
            return new IntersectRightPartialOperator(
                    false,
                    toOperand(range.lowerEndpoint(),
                    false
                    ),
                    range.lowerBoundType() == BoundType.CLOSED,
                    toOperand(range.upperEndpoint(), false),
                    range.upperBoundType() == BoundType.CLOSED
            );
        }
    }
    
    /**
     * Returns null for a null or empty collection. A null element adds an IS NULL alternative: [1,
     * null, 3] bound to column("n") with alias t renders "(n IS NULL OR n IN ( :t#0 ))", binding
     * [1, 3] under t#0.
     */
    public static Notable in(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        
        // did they intend to include NULL?
        boolean includesNull = false;
        
        try {
            includesNull = values.contains(null);
        } catch (NullPointerException npe) {
            // Collections that do not permit null elements throw here,
            // so they cannot contain a NULL.
        }
        
        if (includesNull) {
            // strip out the NULL value
            values = new ArrayList<>(values);
            values.removeIf(Objects::isNull);
            if (values.isEmpty()) {
                // If there are no actual (non-null) values, then
                // return an operator that will match null values.
                return isNull();
            }
        }
        
        // Only the first remaining element is inspected, so a collection is handled as ranges only
        // when that element is a Range. The ranges are first reduced by RangeUtil.minimize, then
        // each becomes in(Range), and the results are joined with OR.
        if (values.iterator().next() instanceof Range) {
            @SuppressWarnings("unchecked")
            List<Range<Comparable>> ranges = RangeUtil.minimize((Collection) values);
            List<Notable> operators = ranges.stream()
                                            .map(Operators::in)
                                            .collect(Collectors.toList());
            
            Notable result = new AndOrRightPartialOperator(false, operators);
            return includesNull ? isNullOr(result) : result;
        }
        
        // typeCheck(Collection) converts every element according to the type of the first element,
        // and the whole collection is bound as one parameter when rendered.
        InRightPartialOperator inOperator = new InRightPartialOperator(false,
                                                                       typeCheck(values)
        );
        return includesNull ? isNullOr(inOperator) : inOperator;
    }
    
    /**
     * The sub-select must also implement InlineSql, otherwise IllegalStateException is thrown. It
     * renders as "left IN ( ... )" and is rendered with a null alias.
     */
    public static RightPartialOperator in(ParameterizedSqlBuilder.Select subSelect) {
        if (subSelect == null) {
            return null;
        }
        
        if (!(subSelect instanceof InlineSql)) {
            throw new IllegalStateException("subSelect is not an InlineSql.");
        }
        
        return new InSubSelectRightPartialOperator(false, (InlineSql) subSelect);
    }
    
    /**
     * On a DB range left operand this becomes the constant FALSE; elsewhere it renders "left IS
     * NULL".
     */
    public static NullRightPartialOperator isNull() {
        return new NullRightPartialOperator(false);
    }
    
    /**
     * On a DB range left operand this becomes the constant TRUE; elsewhere it renders "left IS NOT
     * NULL".
     */
    public static NullRightPartialOperator isNotNull() {
        return new NullRightPartialOperator(true);
    }
    
    /**
     * Always returns an OR whose first branch is IS NULL, so a row with a NULL left operand
     * matches in addition to whatever the given operator matches.
     */
    public static AndOrRightPartialOperator isNullOr(Notable operator) {
        
        if (operator == null) {
            // special case handling - if we're asked to add a null check
            // to a null operator... well... match _everything_
            operator = new IdentityRightPartialOperator(false);
        }
        
        // Only an OR is flattened; an AND is kept whole as the second branch, because putting IS
        // NULL inside an AND would change its meaning.
        if (
                operator instanceof AndOrRightPartialOperator &&
                !((AndOrRightPartialOperator) operator).isAnd
        ) {
            
            // special case handling - if we're asked to add a null check to
            // an 'or' too - let's simplify it by flattening into one 'or'.
            
            List<Notable> notables = new ArrayList<>(
                    ((AndOrRightPartialOperator) operator)
                            .operators
                            .size() + 1);
            notables.add(isNull());
            notables.addAll(((AndOrRightPartialOperator) operator).operators);
            
            return new AndOrRightPartialOperator(
                    false,
                    notables
            );
        } else {
            return new AndOrRightPartialOperator(
                    false,
                    List.of(isNull(), operator)
            );
        }
    }
    
    /**
     * Renders JSON_CONTAINS_PATH against the left operand's path; binding it to anything but a
     * JSON operand throws.
     */
    public static ExistsRightPartialOperator exists() {
        return new ExistsRightPartialOperator(false);
    }
    
    /**
     * Same conversion rules as toRightPartialOperator, then negation; a Notable argument is
     * negated directly, and null input, or a conversion that yields null such as an empty
     * collection, returns null.
     */
    public static Notable not(Object value) {
        if (value == null) {
            return null;
        }
        
        if (value instanceof Notable) {
            return ((Notable) value).not();
        }
        
        RightPartialOperator operator = toRightPartialOperator(value);
        if (operator == null) {
            return null;
        }
        
        if (operator instanceof Notable) {
            return ((Notable) operator).not();
        }
        
        throw new IllegalStateException(operator.getClass() + " is not Notable!");
    }
    
    /**
     * Maps a plain value to an operator: a Supplier is unwrapped once, then null becomes IS NULL,
     * a Range or Collection becomes in(..), a sub-select becomes IN ( sub-select ), and anything
     * else becomes eq(..). A direct null argument returns null, while a Supplier that yields null
     * becomes isNull().
     */
    static RightPartialOperator toRightPartialOperator(Object value) {
        if (value == null) {
            return null;
        }
        
        if (value instanceof RightPartialOperator) {
            return (RightPartialOperator) value;
        } else {
            if (value instanceof Supplier) {
                value = ((Supplier<?>) value).get();
            }
            
            if (value == null) {
                return isNull();
            }
            
            if (value instanceof Range) {
                return in((Range<?>) value);
            }
            
            if (value instanceof Collection) {
                return in((Collection<?>) value);
            }
            
            if (value instanceof ParameterizedSqlBuilder.Select) {
                return in((ParameterizedSqlBuilder.Select) value);
            }
            
            return eq(value);
        }
    }
    
    /**
     * With favorColumn true, a String or enum argument names a column instead of becoming a
     * parameter, as with toOperand("id", true) for the JSON_TABLE sub-select. Other values become
     * parameters, except a Range, which is rejected because only in(..) knows how to intersect it.
     */
    static Operand toOperand(Object value, boolean favorColumn) {
        if (value == null) {
            return null;
        } else {
            if (value instanceof Operand) {
                return (Operand) value;
            }
            
            if (favorColumn && (value instanceof String)) {
                return column(value.toString());
            }
            
            if (favorColumn && value.getClass().isEnum()) {
                return column(((Enum<?>) value).name());
            }
            
            if (value instanceof Range) {
                throw new IllegalStateException(
                        "A Range can not be used as a parameter to this operator.  " +
                        "Range parameters are supported by the in(..) operator, against " +
                        "either a point value or range'd left operand, where the " +
                        "operator acts as an intersection of the two operands."
                );
            }
            
            return param(value);
        }
    }
    
    /**
     * Converts one value to the form bound to the statement: a DbTypeConvertable is asked first
     * and its result is returned without further conversion; an enum becomes its name(); an
     * Instant becomes a java.sql.Timestamp. Values of any other type pass through unchanged.
     */
    static Object typeCheck(Object value) {
        if (value instanceof DbTypeConvertable) {
            return ((DbTypeConvertable) value).toDbType();
        }
        
        if (value instanceof UUID) {
            // UUIDs are bound as their binary form
            UuidToBytesConverter converter = new UuidToBytesConverter();
            
            return converter.convert((UUID) value);
        } else if (value instanceof Enum<?>) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Instant) {
            return Timestamp.from((Instant) value);
        } else if (value != null && Objects.equals(
                value.getClass().getName(),
                "com.vdurmont.semver4j.Semver"
        )) {
            // Recognised by its class name, so no compile-time reference to that type exists here,
            // and bound as its toString() text.
            return value.toString();
        } else if (value instanceof JsonNode) {
            // A Jackson JsonNode is bound as the JSON text that toString() produces.
            return value.toString();
        } else {
            return value;
        }
    }
    
    /**
     * The collection must not be empty, because iterator().next() throws NoSuchElementException;
     * in(Collection) checks this before calling. The first element picks the conversion and each
     * later element is cast to that same type, so a mixed collection throws ClassCastException. A
     * new list is returned when elements are converted; otherwise the original collection is
     * returned.
     */
    @SuppressWarnings("rawtypes")
    private static Collection<?> typeCheck(Collection<?> values) {
        
        Iterator<?> valuesIterator = values.iterator();
        Object value = valuesIterator.next();
        
        if (value instanceof DbTypeConvertable) {
            List<Object> dbValues = new ArrayList<>(values.size());
            dbValues.add(((DbTypeConvertable) value).toDbType());
            while (valuesIterator.hasNext()) {
                dbValues.add(((DbTypeConvertable) valuesIterator.next()).toDbType());
            }
            return dbValues;
        }
        
        if (value instanceof UUID) {
            // One converter instance serves every element of the collection, instead of one per
            // value as in typeCheck(Object).
            UuidToBytesConverter converter = new UuidToBytesConverter();
            List<byte[]> ids = new ArrayList<>(values.size());
            ids.add(converter.convert((UUID) value));
            while (valuesIterator.hasNext()) {
                ids.add(converter.convert((UUID) valuesIterator.next()));
            }
            
            return ids;
        } else if (value instanceof Enum<?>) {
            Function<Object, String> converter = e -> ((Enum<?>) e).name();
            List<String> strings = new ArrayList<>(values.size());
            strings.add(converter.apply(value));
            while (valuesIterator.hasNext()) {
                strings.add(converter.apply(valuesIterator.next()));
            }
            return strings;
        } else if (value instanceof Instant) {
            Function<Object, Timestamp> converter =
                    instant -> Timestamp.from((Instant) instant);
            List<Timestamp> dates =
                    new ArrayList<>(values.size());
            dates.add(converter.apply(value));
            while (valuesIterator.hasNext()) {
                dates.add(converter.apply(valuesIterator.next()));
            }
            return dates;
        } else if (Objects.equals(
                value.getClass().getName(),
                "com.vdurmont.semver4j.Semver"
        )) {
            // Unlike the other branches, this one maps a null element to null instead of calling a
            // method on it.
            return values.stream().map(
                    o -> o != null ? o.toString() : null
            ).collect(Collectors.toList());
        } else if (value instanceof JsonNode) {
            List<String> strings = new ArrayList<>(values.size());
            strings.add(value.toString());
            while (valuesIterator.hasNext()) {
                strings.add(valuesIterator.next().toString());
            }
            return strings;
        } else {
            return values;
        }
    }
    
    /**
     * Lets a domain value choose its own bound form; typeCheck consults it before every other
     * conversion.
     */
    public interface DbTypeConvertable {
        Object toDbType();
    }
    
    /**
     * Marks a finished predicate with both sides bound, ready to render through InlineSql.toSql.
     */
    interface Operator extends InlineSql {
    
    }
    
    /**
     * computeName returns the name that is passed as the second argument of this operand's own
     * toSql, given the operand on the other side. ParameterOperand uses it as its key prefix,
     * JsonOperand uses it as the prefix for its path key, and DatabaseOperand ignores it.
     */
    interface Operand extends InlineSql {
        String computeName(Operand other, String tableAlias);
    }
    
    /**
     * Holds an operator and its right side; leftOperand supplies the missing left side and returns
     * the renderable Operator.
     */
    interface RightPartialOperator {
        Operator leftOperand(Operand left);
    }
    
    /**
     * not() returns a new operator that matches the complement; every implementation here builds a
     * fresh instance and leaves the original unchanged.
     */
    interface Notable extends RightPartialOperator {
        Notable not();
    }
    
    /**
     * Raw SQL text such as a column name or a function call, appended verbatim; it binds nothing.
     */
    @Data
    @AllArgsConstructor
    private static final class DatabaseOperand implements Operand {
        private final String sql;
        
        @Override
        public String computeName(Operand left, String tableAlias) {
            return tableAlias;
        }
        
        @Override
        public void toSql(StringBuilder sqlOut, String tableAlias, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            sqlOut.append(sql);
        }
    }
    
    /**
     * Only a holder for the two bound operands; operators that support ranges take it apart into
     * from and to in leftOperand, before rendering.
     */
    @Data
    @AllArgsConstructor
    private static final class DatabaseRangeOperand implements Operand {
        private final Operand from;
        private final Operand to;
        
        @Override
        public String computeName(Operand left, String tableAlias) {
            return tableAlias;
        }
        
        @Override
        public void toSql(StringBuilder sqlOut, String tableAlias, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            // We don't support db ranges in many operations.  But we don't
            // throw until we need to have the SQL.  If we have a bad db range
            // with something that doesn't permit it, we will throw an exception
            // here, not at the time of the call.
            throw new IllegalStateException(
                    "The selected operator does not work with a DB range(..).  " +
                    "Either change the operator or specify a matching valid " +
                    "operand ... like a single column or perhaps a JSON " +
                    "valueAt(..) or arrayAt(..)"
            );
        }
    }
    
    /**
     * A value bound as a named parameter; its key prefix comes from computeName.
     */
    @Data
    private static final class ParameterOperand implements Operand {
        private final Object value;
        
        @Override
        public String computeName(Operand left, String tableAlias) {
            // When the other side is a column, the key names that column, e.g. "age#3"; against
            // JSON operands, other parameters or a null context the prefix is the fixed "param".
            if (left instanceof DatabaseOperand) {
                return ((DatabaseOperand) left).sql;
            } else {
                return "param";
            }
        }
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // getAndIncrement makes each key unique within one render even when the same operand
            // is written more than once; the same key is used in the SQL text and given to the
            // sink.
            String paramKey = name + "#" + paramSeq.getAndIncrement();
            sqlOut.append(":")
                  .append(paramKey);
            keyedParamSink.accept(paramKey, value);
        }
    }
    
    /**
     * A column plus a JSON path. Rendering binds the path as a parameter and wraps the column in
     * JSON_EXTRACT; its subclasses only tell operators which SQL form to choose.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    private static class JsonOperand implements Operand {
        private final String columnName;
        private final String jsonPath;
        
        @Override
        public String computeName(Operand other, String tableAlias) {
            return tableAlias;
        }
        
        @Override
        public void toSql(StringBuilder sqlOut, String tableAlias, AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink) {
            // The key prefix is the name argument, which computeName sets to the table alias. Each
            // rendering binds the path again under a new number, so an operand written twice binds
            // two keys.
            String paramKey = tableAlias + "#" + paramSeq.getAndIncrement();
            keyedParamSink.accept(paramKey, jsonPath);
            sqlOut.append("JSON_EXTRACT(")
                  .append(columnName)
                  .append(", :")
                  .append(paramKey)
                  .append(")");
        }
        
        /**
         * Declares the constructor's parameter names for java.beans tools, since Lombok does not
         * generate a constructor for this class.
         */
        @ConstructorProperties({"columnName", "jsonPath"})
        public JsonOperand(String columnName, String jsonPath) {
            this.columnName = columnName;
            this.jsonPath = jsonPath;
        }
    }
    
    /**
     * Adds no behaviour; the subtype tells operators that the path yields a single value.
     */
    private static class JsonValueOperand extends JsonOperand  {
        public JsonValueOperand(@NonNull String columnName, @NonNull String jsonPath) {
            super(columnName, jsonPath);
        }
    }
    
    /**
     * Adds no behaviour; the subtype tells operators that the path yields a JSON array.
     */
    private static class JsonArrayOperand extends JsonOperand  {
        public JsonArrayOperand(@NonNull String columnName, @NonNull String jsonPath) {
            super(columnName, jsonPath);
        }
    }
    
    /**
     * Target types for SQL CAST, written with their enum names.
     */
    private enum CastOp {
        DATE,
        DATETIME,
        DECIMAL,
        TIME,
        CHAR,
        NCHAR,
        SIGNED,
        UNSIGNED,
        BINARY,
    }
    
    /**
     * Wraps a JSON extraction in a CAST so that the comparison is made on the converted value.
     */
    @Data
    @AllArgsConstructor
    private static final class CastOperand implements Operand {
        private final CastOp cast;
        private final JsonOperand jsonOp;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String name,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // With alias t, SIGNED and column data this renders "CAST(JSON_EXTRACT(data, :t#0) AS
            // SIGNED)", binding the path under t#0.
            sqlOut.append("CAST(");
            jsonOp.toSql(sqlOut, name, paramSeq, keyedParamSink);
            sqlOut.append(" AS ").append(cast.toString()).append(")");
        }
        
        @Override
        public String computeName(Operand other, String tableAlias) {
            return tableAlias;
        }
    }
    
    /**
     * Renders LIKE in one of three forms, chosen by the kind of left operand: a JSON scalar, a
     * JSON array, or anything else.
     */
    @Data
    @AllArgsConstructor
    private static final class LikeOperator implements Operator {
        private final Operand left;
        private final boolean isNot;
        private final Operand right;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // The path key is reserved once and then used in both -> and ->>, so one bound value
            // serves two places in the SQL. The ->> form yields the unquoted string that LIKE
            // compares.
            if (left instanceof JsonValueOperand) {
                JsonOperand leftJson = (JsonOperand) left;
                
                String jsonPathParamKey = leftJson.computeName(
                        leftJson,
                        tableAlias
                ) + "#" + paramSeq.getAndIncrement();
                keyedParamSink.accept(jsonPathParamKey, leftJson.jsonPath);
                
                // * LIKE returns NULL when left is not a string. We wrap the
                // test in a check for string data type, ensuring non-strings
                // always return FALSE.
                sqlOut.append("(JSON_TYPE(")
                      .append(leftJson.columnName)
                      .append("->:")
                      .append(jsonPathParamKey)
                      .append(") = 'STRING' AND ")
                      .append(leftJson.columnName)
                      .append("->>:")
                      .append(jsonPathParamKey)
                      .append(isNot ? " NOT LIKE " : " LIKE ");
                
                // With a null context, a ParameterOperand names its key "param", e.g. ":param#1".
                right.toSql(sqlOut, right.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
                
                sqlOut.append(")");
            } else if (left instanceof JsonArrayOperand) {
                // * JSON_SEARCH only searches strings.  It ignores non-string parts of JSON.
                
                JsonOperand leftJson = (JsonOperand) left;
                String jsonPathParamKey = leftJson.computeName(
                        leftJson,
                        tableAlias
                ) + "#" + paramSeq.getAndIncrement();
                keyedParamSink.accept(jsonPathParamKey, leftJson.jsonPath);
                
                // Renders "JSON_SEARCH(col, 'one', :param#n+1, null, :alias#n) IS NOT NULL". The
                // path key gets the lower number because it is reserved before the pattern is
                // rendered; NOT LIKE turns the test into IS NULL, meaning no element matched.
                sqlOut.append("JSON_SEARCH(")
                      .append(leftJson.columnName)
                      .append(
                              ", 'one', ");
                right.toSql(sqlOut, right.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
                sqlOut.append(", null, :")
                      .append(jsonPathParamKey)
                      .append(isNot ? ") IS NULL" : ") IS NOT NULL");
            } else {
                // A non-JSON left side gets a plain "left LIKE right", each side named with a null
                // context.
                left.toSql(sqlOut, left.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
                sqlOut.append(isNot ? " NOT LIKE " : " LIKE ");
                right.toSql(sqlOut, right.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
            }
        }
    }
    
    /**
     * Keeps the pattern operand and a negation flag; not() only flips the flag, so LIKE becomes
     * NOT LIKE.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class LikeRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        private final Operand right;
        
        @Override
        public LikeRightPartialOperator not() {
            return new LikeRightPartialOperator(!isNot, right);
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            return new LikeOperator(left, isNot, right);
        }
    }
    
    /**
     * The SQL comparison symbols; not() returns the complement, e.g. NOT (a < b) is a >= b, so
     * negating a comparison never needs an extra NOT.
     */
    private enum ScalarOp {
        EQ("="),
        NOT_EQ("!="),
        LT("<"),
        GT(">"),
        LTEQ("<="),
        GTEQ(">=");

        private final String operator;

        ScalarOp(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
        
        public ScalarOp not() {
            return switch (this) {
                case EQ -> NOT_EQ;
                case NOT_EQ -> EQ;
                case LT -> GTEQ;
                case GT -> LTEQ;
                case LTEQ -> GT;
                case GTEQ -> LT;
                default ->
                        throw new IllegalStateException("Unexpected scalar.");
            };
        }
    }
    
    /**
     * Writes "left op right", giving each side the other as computeName context, so a parameter
     * compared with a column is keyed by that column's name.
     */
    @Data
    @AllArgsConstructor
    private static final class ScalarOperator implements Operator {
        private final Operand left;
        private final ScalarOp operator;
        private final Operand right;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            left.toSql(sqlOut, left.computeName(
                    right,
                    tableAlias
            ), paramSeq, keyedParamSink);
            sqlOut.append(" ")
                  .append(operator.getOperator())
                  .append(" ");
            right.toSql(
                    sqlOut,
                    right.computeName(left, tableAlias),
                    paramSeq,
                    keyedParamSink
            );
        }
    }
    
    /**
     * The left half of an element-wise JSON array comparison. Its text ends at the value column,
     * so the ScalarOperator that holds it appends the comparison and the parameter, and
     * SameTableInSubSelectOperator wraps the whole thing.
     */
    @Data
    @AllArgsConstructor
    private static final class JsonTableOperand implements Operand {
        private final JsonArrayOperand left;
        private final ParameterOperand param;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // Boolean parameters compare against an INTEGER column; every other parameter is
            // compared with the element as JSON.
            String type = "JSON";
            if (param.getValue() instanceof Boolean) {
                type = "INTEGER";
            }
            
            String jsonPathParamKey = left.computeName(
                    left,
                    tableAlias
            ) + "#" + paramSeq.getAndIncrement();
            keyedParamSink.accept(jsonPathParamKey, left.getJsonPath());
            
            // tableAlias serves as both the table name and the alias, so the sub-select reads the
            // same table that the outer IN filters by id.
            sqlOut.append("SELECT DISTINCT ")
                  .append(tableAlias)
                  .append(".id FROM ")
                  .append(tableAlias)
                  .append(" CROSS JOIN JSON_TABLE(")
                  .append(tableAlias)
                  .append(".")
                  .append(left.getColumnName())
                  .append(", :")
                  .append(jsonPathParamKey)
                  .append(" COLUMNS(jsonTableValue ")
                  .append(type)
                  .append(" PATH \"$\") ) JsonDataTable WHERE JsonDataTable.jsonTableValue");
        }
        
        @Override
        public String computeName(Operand other, String tableAlias) {
            return tableAlias;
        }
    }
    
    /**
     * Compares the whole JSON array with a List parameter, e.g. "JSON_EXTRACT(tags, :t#0) =
     * JSON_ARRAY(:param#1)"; the order of elements matters.
     */
    @Data
    @AllArgsConstructor
    private static final class JsonArrayEqualsParamOperator implements Operator {
        private final boolean isNot;
        private final JsonArrayOperand left;
        private final ParameterOperand right;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            left.toSql(sqlOut, left.computeName(
                    right,
                    tableAlias
            ), paramSeq, keyedParamSink);
            sqlOut.append(" ")
                  .append(isNot ? ScalarOp.NOT_EQ.getOperator() : ScalarOp.EQ
                          .getOperator())
                  .append(" ");
            sqlOut.append("JSON_ARRAY(");
            right.toSql(
                    sqlOut,
                    right.computeName(left, tableAlias),
                    paramSeq,
                    keyedParamSink
            );
            sqlOut.append(")");
        }
    }
    
    /**
     * Holds a comparison and its right operand; not() swaps in the complementary ScalarOp.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class ScalarRightPartialOperator implements RightPartialOperator, Notable {
        private final ScalarOp operator;
        private final Operand right;
        
        @Override
        public ScalarRightPartialOperator not() {
            return new ScalarRightPartialOperator(operator.not(), right);
        }
        
        /**
         * The final SQL depends on the left operand: a DB range becomes tests on its endpoints, a
         * JSON array becomes whole-array equality or a JSON_TABLE sub-select, a JSON scalar
         * compared with a Boolean is cast, and anything else is a plain comparison.
         */
        @Override
        public Operator leftOperand(Operand left) {
            
            if (left instanceof DatabaseRangeOperand) {
                
                DatabaseRangeOperand dbRange = (DatabaseRangeOperand) left;
                
                // Equality with a DB range means the range contains the point, so it is treated as
                // the intersection with [right, right]: "((from IS NULL OR from <= :from#0) AND
                // (to IS NULL OR to >= :to#1))"; NOT_EQ gives the negated intersection.
                if (operator == ScalarOp.EQ || operator == ScalarOp.NOT_EQ) {
                    return new IntersectRightPartialOperator(
                            operator == ScalarOp.NOT_EQ,
                            right,
                            true,
                            right,
                            true
                    ).leftOperand(left);
                } else {
                    // For <= and >=, a NULL endpoint counts as unbounded and the range matches if
                    // any part of it meets the bound; < and > test only the far endpoint, to for <
                    // and from for >.
                    return switch (operator) {
                        // from == NULL || from <= right
                        case LTEQ -> new AndOrOperator(
                                false,
                                List.of(
                                        new NullOperator(dbRange.from, false),
                                        new ScalarOperator(dbRange.from, ScalarOp.LTEQ, right)
                                )
                        );
                        
                        // to == NULL || to >= right
                        case GTEQ -> new AndOrOperator(
                                false,
                                List.of(
                                        new NullOperator(dbRange.to, false),
                                        new ScalarOperator(dbRange.to, ScalarOp.GTEQ, right)
                                )
                        );
                        
                        // to < right
                        case LT -> new ScalarOperator(dbRange.to, ScalarOp.LT, right);
                        
                        // from > right
                        case GT -> new ScalarOperator(dbRange.from, ScalarOp.GT, right);
                        default ->
                                throw new IllegalStateException("Unexpected operator: " + operator);
                    };
                }
            } else if (left instanceof JsonArrayOperand) {
                
                if (right instanceof ParameterOperand) {
                    ParameterOperand rightParameterOperand = (ParameterOperand) right;
                    
                    if (rightParameterOperand.value instanceof Set<?>) {
                        // Sets are not ordered collections - so an == test
                        // that is order sensitive won't make any sense with
                        // a `Set` unless it has the same ordering ... so the
                        // test would likely not accomplish what the developer
                        // is trying to accomplish.
                        throw new IllegalStateException(
                                "JSON Array equality requires an ordered List " +
                                "as the parameter, because the equality check " +
                                "against a JSON array is order sensitive."
                        );
                    }
                    
                    // A List parameter compares the whole array, which supports only = and !=;
                    // other operators throw at binding time.
                    if (rightParameterOperand.value instanceof List<?>) {
                        if (operator != ScalarOp.EQ && operator != ScalarOp.NOT_EQ) {
                            throw new IllegalStateException(
                                    "MySQL does not support an efficient way of searching a JSON column's array property "
                                    +
                                    "for any element which is " + operator.getOperator() + " a specified value."
                            );
                        }
                        return new JsonArrayEqualsParamOperator(
                                operator == ScalarOp.NOT_EQ,
                                (JsonArrayOperand) left,
                                rightParameterOperand
                        );
                    }
                    
                    // Any other parameter is compared per element. With alias t and column tags,
                    // eq(5) renders "id IN ( SELECT DISTINCT t.id FROM t CROSS JOIN
                    // JSON_TABLE(t.tags, :t#0 COLUMNS(jsonTableValue JSON PATH "$") )
                    // JsonDataTable WHERE JsonDataTable.jsonTableValue = :param#1 )".
                    JsonTableOperand jsonTableOperand =
                            new JsonTableOperand(
                                    (JsonArrayOperand) left,
                                    rightParameterOperand
                            );
                    Operator jsonArrayOperator = new ScalarOperator(
                            jsonTableOperand,
                            operator,
                            right
                    );
                    
                    // So we only want a single row for every entity row - but the JSON forces
                    // there to be multiple rows to check the json array, and then we check
                    // whether any json array rows match a condition.  So - we can't return
                    // a LIMIT of 1 (as that would possibly miss an entity that had 10 rows
                    // and only the 5th row matched the filter.
                    // This means that we need to wrap the result in the `In` operator
                    // so that only 1 entity (no dups) will ever match this expression.
                    return new SameTableInSubSelectOperator(toOperand(
                            "id",
                            true
                    ), false, jsonArrayOperator);
                }
            } else if (
                    left instanceof JsonValueOperand
            ) {
                if (right instanceof ParameterOperand) {
                    ParameterOperand rightParameterOperand = (ParameterOperand) right;
                    if (rightParameterOperand.getValue() instanceof Boolean) {
                        
                        // Compare JSON values against a boolean parameter
                        // as signed integers.
                        
                        left = new CastOperand(CastOp.SIGNED, (JsonOperand) left);
                    }
                }
                
            }
            // Also reached by a JSON array whose right side is not a parameter, which then gets a
            // plain comparison.
            return new ScalarOperator(left, operator, right);
        }
    }
    
    /**
     * Renders "JSON_CONTAINS_PATH(col, 'one', :alias#n) = 1"; negation compares with 0, so a
     * missing path matches.
     */
    @Data
    @AllArgsConstructor
    private static final class ExistsOperator implements Operator {
        private final JsonOperand left;
        private final boolean isNot;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            
            String jsonPathParamKey = left.computeName(
                    left,
                    tableAlias
            ) + "#" + paramSeq.getAndIncrement();
            keyedParamSink.accept(jsonPathParamKey, left.jsonPath);
            
            sqlOut.append("JSON_CONTAINS_PATH(")
                  .append(left.columnName)
                  .append(", 'one', :")
                  .append(jsonPathParamKey)
                  .append(")")
                  .append(isNot ? " = 0" : " = 1");
        }
    }
    
    /**
     * The JSON check runs in leftOperand, so a misuse throws when the operator is bound, not later
     * when the SQL is rendered.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class ExistsRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        
        @Override
        public ExistsRightPartialOperator not() {
            return new ExistsRightPartialOperator(!isNot);
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            if (left instanceof JsonOperand) {
                return new ExistsOperator((JsonOperand) left, isNot);
            } else {
                throw new IllegalStateException(
                        "exists(..) is only appliable to JSON Columns.  " +
                        "Did you forget to wrap the left operand with " +
                        "valueAt(column, \"$.path.to.check\") ?"
                );
            }
        }
    }
    
    /**
     * Renders "left IS NULL" or "left IS NOT NULL".
     */
    @Data
    @AllArgsConstructor
    private static final class NullOperator implements Operator {
        private final Operand left;
        private final boolean isNot;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            
            // A JSON operand is read with JSON_VALUE instead of going through JsonOperand.toSql,
            // e.g. "JSON_VALUE(data, :t#0) IS NULL", with the path bound under t#0.
            if (left instanceof JsonOperand) {
                JsonOperand jsonOperand = (JsonOperand) left;
                
                String jsonPathParamKey =
                        left.computeName(
                                jsonOperand,
                                tableAlias
                        ) + "#" + paramSeq.getAndIncrement();
                keyedParamSink.accept(jsonPathParamKey, jsonOperand.jsonPath);
                
                sqlOut.append("JSON_VALUE(")
                      .append(jsonOperand.columnName)
                      .append(", :")
                      .append(jsonPathParamKey)
                      .append(")");
            } else {
                left.toSql(sqlOut, left.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
            }
            
            sqlOut.append(isNot ? " IS NOT NULL" : " IS NULL");
        }
    }
    
    /**
     * Holds only the negation flag; the left operand decides the SQL form.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class NullRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        
        @Override
        public NullRightPartialOperator not() {
            return new NullRightPartialOperator(!isNot);
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            if (left instanceof DatabaseRangeOperand) {
                // A column range is never treated as null: IS NULL becomes the constant FALSE and
                // IS NOT NULL the constant TRUE.
                return new IdentityRightPartialOperator(!isNot).leftOperand(left);
            }
            
            return new NullOperator(left, isNot);
        }
    }
    
    /**
     * Writes "left IN ( sub-select )" and renders the sub-select with the same alias as the outer
     * query, so the inner SQL can name the outer table, as JsonTableOperand does.
     */
    @Data
    @AllArgsConstructor
    private static final class SameTableInSubSelectOperator implements Operator {
        private final Operand left;
        private final boolean isNot;
        private final InlineSql subSelect;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            String tableName = left.computeName(null, tableAlias);
            left.toSql(sqlOut, tableName, paramSeq, keyedParamSink);
            sqlOut.append(isNot ? " NOT IN ( " : " IN ( ");
            subSelect.toSql(sqlOut, tableName, paramSeq, keyedParamSink);
            sqlOut.append(" )");
        }
    }
    
    /**
     * Unlike SameTableInSubSelectOperator, the sub-select is rendered with a null alias, so it
     * names its own tables.
     */
    @Data
    @AllArgsConstructor
    private static final class InSubSelectOperator implements Operator  {
        private final Operand left;
        private final boolean isNot;
        private final InlineSql subSelect;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            left.toSql(sqlOut, left.computeName(
                    null,
                    tableAlias
            ), paramSeq, keyedParamSink);
            sqlOut.append(isNot ? " NOT IN ( " : " IN ( ");
            subSelect.toSql(sqlOut, null, paramSeq, keyedParamSink);
            sqlOut.append(" )");
        }
    }
    
    /**
     * Keeps the sub-select and a negation flag; not() turns IN into NOT IN.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class InSubSelectRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        private final InlineSql subSelect;
        
        @Override
        public InSubSelectRightPartialOperator not() {
            return new InSubSelectRightPartialOperator(!isNot, subSelect);
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            return new InSubSelectOperator(left, isNot, subSelect);
        }
    }
    
    /**
     * Binds the whole collection under one key instead of one key per element.
     */
    @Data
    @AllArgsConstructor
    private static final class InOperator implements Operator  {
        private final Operand left;
        private final boolean isNot;
        private final Collection<?> values;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // A JSON array can't be compared with IN, so JSON_OVERLAPS tests
            // whether the array shares one or more elements with the values.
            if (left instanceof JsonArrayOperand) {
                // Renders e.g. "NOT JSON_OVERLAPS(JSON_EXTRACT(tags, :t#0), JSON_ARRAY(:t#1))";
                // the path key is taken first, so the values key is the next number.
                if (isNot) {
                    sqlOut.append("NOT ");
                }
                sqlOut.append("JSON_OVERLAPS(");
                left.toSql(sqlOut, left.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
                sqlOut.append(", JSON_ARRAY(");
                
                String paramKey = left.computeName(
                        null,
                        tableAlias
                ) + "#" + paramSeq.getAndIncrement();
                keyedParamSink.accept(paramKey, values);
                sqlOut.append(":")
                      .append(paramKey);
                sqlOut.append("))");
            } else {
                // The values key is reserved before the left side is rendered, so a JSON left side
                // gets a higher number for its path; a column left renders "status IN ( :t#0 )",
                // because a DatabaseOperand names keys after the alias.
                String paramKey = left.computeName(
                        null,
                        tableAlias
                ) + "#" + paramSeq.getAndIncrement();
                keyedParamSink.accept(paramKey, values);
                left.toSql(sqlOut, left.computeName(
                        null,
                        tableAlias
                ), paramSeq, keyedParamSink);
                sqlOut.append(isNot ? " NOT IN ( :" : " IN ( :")
                      .append(paramKey)
                      .append(" )");
            }
        }
    }
    
    /**
     * Keeps the already converted values and a negation flag; binding to a DB range expands it
     * into per-value tests.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class InRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        private final Collection<?> values;
        
        @Override
        public InRightPartialOperator not() {
            return new InRightPartialOperator(!isNot, values);
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            if (left instanceof DatabaseRangeOperand) {
                // if left is a db range, we're going to make
                // a sequence of "=" comparisons, (with the same
                // left operand, which is the range) that match
                // for any of the values.
                
                List<Notable> eqOperators = new ArrayList<>(values.size());
                for (Object value : values) {
                    eqOperators.add(eq(value));
                }
                Notable eqSequence = new AndOrRightPartialOperator(false, eqOperators);
                
                // not() turns the OR of equalities into an AND of negated equalities, so NOT IN on
                // a range means no listed value falls inside it.
                if (isNot) {
                    eqSequence = eqSequence.not();
                }
                
                return eqSequence.leftOperand(left);
            }
            return new InOperator(left, isNot, values);
        }
    }
    
    /**
     * Renders "(left >= low AND left <= high)" for closed bounds; when negated, each comparison is
     * complemented and the join becomes OR, e.g. "(left < low OR left > high)". The left side is
     * rendered twice, so a JSON left side binds its path twice.
     */
    @Data
    @AllArgsConstructor
    private static final class IntersectOperator implements Operator {
        private final Operand left;
        private final boolean isNot;
        private final Operand low;
        private final boolean lowInclusive;
        private final Operand high;
        private final boolean highInclusive;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            sqlOut.append("(");
            
            ScalarOp lowOp = lowInclusive ? ScalarOp.GTEQ : ScalarOp.GT;
            if (isNot) {
                lowOp = lowOp.not();
            }
            left.toSql(sqlOut, left.computeName(
                    low,
                    tableAlias
            ), paramSeq, keyedParamSink);
            
            sqlOut.append(" ")
                  .append(lowOp.getOperator())
                  .append(" ");
            low.toSql(sqlOut, low.computeName(
                    left,
                    tableAlias
            ), paramSeq, keyedParamSink);
            
            sqlOut.append(isNot ? " OR " : " AND ");
            
            ScalarOp highOp = highInclusive ? ScalarOp.LTEQ : ScalarOp.LT;
            if (isNot) {
                highOp = highOp.not();
            }
            left.toSql(sqlOut, left.computeName(
                    high,
                    tableAlias
            ), paramSeq, keyedParamSink);
            
            sqlOut.append(" ")
                  .append(highOp.getOperator())
                  .append(" ");
            high.toSql(sqlOut, high.computeName(
                    left,
                    tableAlias
            ), paramSeq, keyedParamSink);
            
            sqlOut.append(")");
        }
    }
    
    /**
     * Holds both bounds with their inclusiveness; not() flips only the negation flag and leaves
     * the bounds unchanged.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class IntersectRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        private final Operand low;
        private final boolean lowInclusive;
        private final Operand high;
        private final boolean highInclusive;
        
        @Override
        public IntersectRightPartialOperator not() {
            return new IntersectRightPartialOperator(
                    !isNot,
                    low,
                    lowInclusive,
                    high,
                    highInclusive
            );
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            // Rejected at binding time, since the comparison cannot be expressed element by
            // element for an array.
            if (left instanceof JsonArrayOperand) {
                throw new IllegalStateException(
                        "MySQL does not support an efficient way of searching an array from a JSON column " +
                        "for any element which is between specified values nor any other form of inequality testing."
                );
            } else if (left instanceof DatabaseRangeOperand) {
                // Two ranges overlap when from is at most high and to is at least low, with a NULL
                // endpoint treated as unbounded. When negated, each condition is negated and the
                // two are joined with OR instead of AND.
                DatabaseRangeOperand dbRange = (DatabaseRangeOperand) left;
                
                Notable fromCondition = new AndOrRightPartialOperator(
                        false,
                        List.of(
                                isNull(),
                                highInclusive ? lteq(high) : lt(high)
                        ));
                if (isNot) {
                    fromCondition = fromCondition.not();
                }
                
                Notable toCondition = new AndOrRightPartialOperator(
                        false,
                        List.of(
                                isNull(),
                                lowInclusive ? gteq(low) : gt(low)
                        ));
                if (isNot) {
                    toCondition = toCondition.not();
                }
                
                return new AndOrOperator(
                        !isNot,
                        List.of(
                                fromCondition.leftOperand(dbRange.from),
                                toCondition.leftOperand(dbRange.to)
                        )
                );
            } else {
                // Any other left operand, including a single JSON value, gets the two-comparison
                // form.
                return new IntersectOperator(
                        left,
                        isNot,
                        low,
                        lowInclusive,
                        high,
                        highInclusive
                );
            }
        }
    }
    
    /**
     * Tests whether a column range equals the given range exactly, including which of its ends are
     * open; it is only usable against range(..) operands.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class RangesEqualRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isNot;
        private final Operand low;
        private final boolean lowInclusive;
        private final Operand high;
        private final boolean highInclusive;
        
        @Override
        public RangesEqualRightPartialOperator not() {
            return new RangesEqualRightPartialOperator(
                    !isNot,
                    low,
                    lowInclusive,
                    high,
                    highInclusive
            );
        }
        
        @Override
        public Operator leftOperand(Operand left) {
            if (left instanceof DatabaseRangeOperand) {
                DatabaseRangeOperand dbRange = (DatabaseRangeOperand) left;
                
                if (lowInclusive && highInclusive) {
                    
                    // Both sides unbounded: equality needs both columns NULL, and the negation
                    // needs either column to be NOT NULL.
                    if (low == null && high == null) {
                        // Open range
                        return new AndOrOperator(
                                !isNot,
                                List.of(
                                        new NullOperator(dbRange.from, isNot),
                                        new NullOperator(dbRange.to, isNot)
                                )
                        );
                    } else if (low == null) {
                        
                        if (!isNot) {
                            // from == NULL && to == high
                            return new AndOrOperator(
                                    true,
                                    List.of(
                                            new NullOperator(dbRange.from, false),
                                            new ScalarOperator(dbRange.to, ScalarOp.EQ, high)
                                    )
                            );
                        } else {
                            // from is not NULL || to is NULL || to != high
                            return new AndOrOperator(
                                    false,
                                    List.of(
                                            new NullOperator(dbRange.from, true),
                                            new NullOperator(dbRange.to, false),
                                            new ScalarOperator(dbRange.to, ScalarOp.NOT_EQ, high)
                                    )
                            );
                        }
                    } else if (high == null) {
                        
                        if (!isNot) {
                            // from == low && to == NULL
                            return new AndOrOperator(
                                    true,
                                    List.of(
                                            new ScalarOperator(dbRange.from, ScalarOp.EQ, low),
                                            new NullOperator(dbRange.to, false)
                                    )
                            );
                        } else {
                            return new AndOrOperator(
                                    // from != low || from is NULL || to is not NULL
                                    false,
                                    List.of(
                                            new ScalarOperator(dbRange.from, ScalarOp.NOT_EQ, low),
                                            new NullOperator(dbRange.from, false),
                                            new NullOperator(dbRange.to, true)
                                    )
                            );
                        }
                    } else {
                        // Both bounds present: both columns must equal them. The negation adds IS
                        // NULL tests because != against a NULL column is not true in SQL, so a
                        // NULL endpoint would otherwise match neither form.
                        if (!isNot) {
                            return new AndOrOperator(
                                    true,
                                    List.of(
                                            new ScalarOperator(dbRange.from, ScalarOp.EQ, low),
                                            new ScalarOperator(dbRange.to, ScalarOp.EQ, high)
                                    )
                            );
                        } else {
                            return new AndOrOperator(
                                    false,
                                    List.of(
                                            new ScalarOperator(dbRange.from, ScalarOp.NOT_EQ, low),
                                            new NullOperator(dbRange.from, false),
                                            new ScalarOperator(dbRange.to, ScalarOp.NOT_EQ, high),
                                            new NullOperator(dbRange.to, false)
                                    )
                            );
                        }
                    }
                } else {
                    // a range with an exclusive bound never equals a DB range
                    return new IdentityRightPartialOperator(
                            !isNot).leftOperand(dbRange);
                }
            } else {
                // Any left operand other than range(..) throws when the operator is bound.
                throw new IllegalStateException(
                        "The eq(Range) operator is only usable when comparing " +
                        "the range parameter to a DB Range left operand via the " +
                        "range(from,to) left operand."
                );
            }
        }
    }
    
    /**
     * A list of operators joined with AND or OR; not() applies De Morgan, flipping the join and
     * negating each child.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class AndOrRightPartialOperator implements RightPartialOperator, Notable {
        private final boolean isAnd;
        private final List<Notable> operators;
        
        @Override
        public Notable not() {
            return new AndOrRightPartialOperator(
                    !isAnd,
                    operators.stream().map(Notable::not).collect(Collectors.toList())
            );
        }
        
        /**
         * The same left operand is bound to every child, so an OR of ranges, for example, tests
         * one column against each range.
         */
        @Override
        public AndOrOperator leftOperand(Operand left) {
            return new AndOrOperator(
                    isAnd,
                    operators.stream()
                             .map(op -> op.leftOperand(left))
                             .collect(Collectors.toList())
            );
        }
    }
    
    /**
     * The operator list must not be empty: rendering calls iterator().next() and throws
     * NoSuchElementException otherwise. Every child is rendered with the same alias and shares the
     * parameter sequence.
     */
    @Data
    @AllArgsConstructor
    private static final class AndOrOperator implements Operator {
        private final boolean isAnd;
        private final List<Operator> operators;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq,
                BiConsumer<String, Object> keyedParamSink
        ) {
            // The parentheses keep the AND or OR grouped when this expression is nested inside
            // another.
            sqlOut.append("(");
            Iterator<Operator> iterator = operators.iterator();
            Operator operator = iterator.next();
            operator.toSql(sqlOut, tableAlias, paramSeq, keyedParamSink);
            while (iterator.hasNext()) {
                operator = iterator.next();
                
                sqlOut.append(isAnd ? " AND " : " OR ");
                
                operator.toSql(
                        sqlOut,
                        tableAlias,
                        paramSeq,
                        keyedParamSink
                );
            }
            
            sqlOut.append(")");
        }
    }
    
    /**
     * Matches everything, or nothing when negated, without binding a value; in(Range) and null
     * checks on ranges use it.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private static final class IdentityRightPartialOperator implements Notable {
        private final boolean isNot;
        
        @Override
        public IdentityRightPartialOperator not() {
            return new IdentityRightPartialOperator(!isNot);
        }
        
        @Override
        public IdentityOperator leftOperand(Operand left) {
            return new IdentityOperator(isNot, left);
        }
    }
    
    @Data
    @AllArgsConstructor
    private static final class IdentityOperator implements Operator {
        private final boolean isNot;
        private final Operand operand;
        
        @Override
        public void toSql(
                StringBuilder sqlOut,
                String tableAlias,
                AtomicInteger paramSeq, BiConsumer<String, Object> keyedParamSink
        ) {
            if (operand instanceof DatabaseRangeOperand) {
                // query never selects anything or always matches everything
                sqlOut.append(isNot ? "FALSE" : "TRUE");
            } else {
                // For any other operand, the operand is compared with itself, e.g. "age = age"; it
                // is rendered twice, so any parameters it holds are bound twice.
                operand.toSql(sqlOut, operand.computeName(
                        operand,
                        tableAlias
                ), paramSeq, keyedParamSink);
                sqlOut.append(isNot ? " != " : " = ");
                operand.toSql(sqlOut, operand.computeName(
                        operand,
                        tableAlias
                ), paramSeq, keyedParamSink);
            }
        }
    }
}
