/*
 * Builds Spring JDBC RowMapper and ResultSetExtractor instances that create objects by calling a
 * chosen constructor. Each constructor parameter is filled from a result-set column, a
 * per-argument row mapper or a supplier, and the value is then converted through a Spring
 * DefaultConversionService. A builder records per-argument directives in maps, and each build
 * method validates them and turns them into one initializer function per constructor parameter. It
 * hands that array, with a constructor MethodHandle, to SingleRowPerInstance, which makes one
 * object per row, or to MultiRowPerInstance, which groups consecutive rows with equal identity
 * arguments and collects one value from each into a single Collection or Map parameter. Static
 * helpers also map a single column, or combine two row mappers into a map entry.
 */
package io.taltenor.common.util.jdbc.orm;

import io.taltenor.common.util.converter.BytesToJsonNodeConverter;
import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.ClobToStringConverter;
import io.taltenor.common.util.converter.JsonToObjectConverter;
import io.taltenor.common.util.converter.LocalDateTimeToInstantConverter;
import io.taltenor.common.util.converter.LongToBooleanConverter;
import io.taltenor.common.util.converter.SemverConverter;
import io.taltenor.common.util.converter.StringToJsonNodeConverter;
import io.taltenor.common.util.converter.StringToUuidConverter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Supplies the logger that the builder's error helpers use to log each failure as FATAL before
 * throwing it.
 */
@Slf4j
public class MapperFactory {

    /**
     * These converters are added to every conversion service made here, both by the static
     * single-column mapper and by each builder. Set.of gives no iteration order, so their
     * registration order is not fixed.
     */
    private static final Set<Converter<?, ?>> DEFAULT_CONVERTERS = Set.of(
        new StringToUuidConverter(),
        new BytesToUuidConverter(),
        new LongToBooleanConverter(),
        new ClobToStringConverter(),
        new SemverConverter(),
        new LocalDateTimeToInstantConverter(),
        new BytesToJsonNodeConverter(),
        new StringToJsonNodeConverter()
    );

    /**
     * These generic converters are added only to the builder's conversion service, not to the one
     * made by the static single-column buildRowMapper.
     */
    private static final Set<GenericConverter> DEFAULT_GENERIC_CONVERTERS = Set.of(
        new JsonToObjectConverter()
    );

    /**
     * Default containers for a collected argument, looked up by the exact declared parameter type.
     * A parameter declared as List gets an ArrayList, but one declared as Collection has no entry
     * here and fails validation unless a supplier is configured.
     */
    private static final Map<Class<?>, Supplier<?>> MULTI_VALUE_DEFAULT_IMPLEMENTATIONS = Map.of(
        SortedMap.class, TreeMap::new,
        Map.class, HashMap::new,
        SortedSet.class, TreeSet::new,
        Set.class, HashSet::new,
        List.class, ArrayList::new,
        Queue.class, LinkedList::new,
        Deque.class, LinkedList::new
    );

    /**
     * Picks the constructor with findConstructor and resolves it through the public lookup, so the
     * class and constructor must be public for the builder to obtain a method handle.
     */
    public static <T> ConstructorMapperBuilder<T> usingConstructorOf(Class<T> type) {
        return new ConstructorMapperBuilderImpl<>(findConstructor(type), MethodHandles.publicLookup());
    }

    /**
     * Same selection, but the handle is resolved through the given lookup, which lets a caller
     * that can see a non-public class or constructor pass its own lookup.
     */
    public static <T> ConstructorMapperBuilder<T> usingConstructorOf(Class<T> type, MethodHandles.Lookup lookup) {
        return new ConstructorMapperBuilderImpl<>(findConstructor(type), lookup);
    }

    /**
     * Skips automatic selection, which is needed for types with several public constructors or
     * none; the constructor is still resolved through the public lookup.
     */
    public static <T> ConstructorMapperBuilder<T> usingConstructor(Constructor<T> constructor) {
        return new ConstructorMapperBuilderImpl<>(constructor, MethodHandles.publicLookup());
    }

    /**
     * Uses the explicit constructor and resolves it through the caller's lookup.
     */
    public static <T> ConstructorMapperBuilder<T> usingConstructor(Constructor<T> constructor, MethodHandles.Lookup lookup) {
        return new ConstructorMapperBuilderImpl<>(constructor, lookup);
    }

    /**
     * Both mappers read the same row with the same row number. A map-collecting extractor needs an
     * argument row mapper that produces entries, and this is one way to build it.
     */
    public static <K,V> RowMapper<Map.Entry<K,V>> buildMapEntryRowMapper(RowMapper<K> keyMapper, RowMapper<V> valueMapper) {
        return (resultSet, rowNum) -> new AbstractMap.SimpleEntry<K,V>(keyMapper.mapRow(resultSet, rowNum), valueMapper.mapRow(resultSet, rowNum));
    }

    /**
     * Single-column mapper with no pre-conversion step.
     */
    public static <T> RowMapper<T> buildRowMapper(String columnName, Class<T> targetType) {
        return buildRowMapper(columnName, targetType, null);
    }

    /**
     * Each call makes its own conversion service holding only the default converters, without the
     * generic ones, and the returned lambda captures it. For each row the column is read by name,
     * the optional raw-typed converter runs first, and the service then converts its result to
     * targetType.
     */
    public static <T> RowMapper<T> buildRowMapper(String columnName, Class<T> targetType, Converter converter) {
        final DefaultConversionService conversionService = new DefaultConversionService();
        DEFAULT_CONVERTERS.forEach(conversionService::addConverter);

        return (resultSet, rowNum) -> {
            Object value = resultSet.getObject(columnName);
            // Returns null, skipping both conversions, when the reference is null or the driver
            // reports the last read as SQL NULL.
            if (value == null || resultSet.wasNull()) {
                return null;
            }
            if (converter != null) {
                value = converter.convert(value);
            }
            // Spring returns the value unchanged when it is already assignable to targetType.
            // Otherwise a matching converter must exist, or the call throws while the row is being
            // mapped.
            return conversionService.convert(value, targetType);
        };
    }

    /**
     * A type with exactly one declared constructor uses it whatever its visibility, while a type
     * with several must have exactly one public constructor. A type with no declared constructors,
     * such as an interface, fails immediately.
     */
    private static <T> Constructor<T> findConstructor(Class<T> type) {
        final Constructor<T>[] constructors = (Constructor<T>[]) type.getDeclaredConstructors();

        if (constructors == null || constructors.length == 0) {
            throw new IllegalStateException(
                "Invalid Bean type: " + type + "  Expected class with a valid constructor.");
        }

        if (constructors.length == 1) {
            return constructors[0];
        }

        Constructor<T> constructor = null;
        for (final Constructor<T> candidate : constructors) {
            if (Modifier.isPublic(candidate.getModifiers())) {
                // A second public candidate makes the choice ambiguous, so selection stops instead
                // of picking one.
                if (constructor != null) {
                    throw new IllegalStateException("Can not auto-select Bean constructor, expected at most 1 public constructor on type: " + type
                        + "  Consider calling `usingConstructor()` factory method with an explicit constructor argument. ");
                }
                constructor = candidate;
            }
        }

        // Reached when every constructor is non-public, for example in a class with two private
        // constructors.
        if (constructor == null) {
            throw new IllegalStateException("Can not auto-select Bean constructor, expected at least 1 public constructor on type: " + type
                + "  Consider calling `usingConstructor()` factory method with an explicit constructor argument. ");
        }

        return constructor;
    }

    /**
     * Configuration methods record directives per constructor-parameter name and return the same
     * builder; build methods validate those directives and produce the mapper. Each Enum overload
     * forwards the constant's name(), so the constants must spell the parameter names exactly.
     */
    public interface ConstructorMapperBuilder<T> {
        /**
         * A supplied value replaces reading from the result set. For a collected argument, the
         * supplier provides the empty container instead of the default one.
         */
        ConstructorMapperBuilder<T> initArgFromSupplier(String constructorArgumentName, Supplier<?> argValueSupplier);
        default ConstructorMapperBuilder<T> initArgFromSupplier(Enum<?> constructorArgumentName, Supplier<?> argValueSupplier) {
            return this.initArgFromSupplier(constructorArgumentName.name(), argValueSupplier);
        }
        /**
         * The prefix applies only to implicit column names, meaning argument names with no
         * explicit column. A name given to mapArgFromColumn is used as given.
         */
        ConstructorMapperBuilder<T> prefixImplicitColumnNamesWith(String prefix);
        /**
         * Reads the argument from this column instead of its own name. Validation rejects
         * combining this with a row mapper for the same argument.
         */
        ConstructorMapperBuilder<T> mapArgFromColumn(String constructorArgumentName, String columnName);
        default ConstructorMapperBuilder<T> mapArgFromColumn(Enum<?> constructorArgumentName, String columnName) {
            return this.mapArgFromColumn(constructorArgumentName.name(), columnName);
        }
        /**
         * The built mapper always calls this row mapper with row number 0. For a collected
         * argument it produces each element, or each Map.Entry for a map.
         */
        ConstructorMapperBuilder<T> mapArgFromRowMapper(String constructorArgumentName, RowMapper<?> argRowMapper);
        default ConstructorMapperBuilder<T> mapArgFromRowMapper(Enum<?> constructorArgumentName, RowMapper<?> argRowMapper) {
            return this.mapArgFromRowMapper(constructorArgumentName.name(), argRowMapper);
        }
        /**
         * The converter runs on the raw value, and the conversion service then converts its output
         * to the argument's type, or to the element or entry type for a collected argument.
         */
        ConstructorMapperBuilder<T> withConverterForArg(Converter<?, ?> converter, String constructorArgumentName);
        default ConstructorMapperBuilder<T> withConverterForArg(Converter<?, ?> converter, Enum<?> constructorArgumentName) {
            return this.withConverterForArg(converter, constructorArgumentName.name());
        }
        /**
         * Adds converters to the builder-wide conversion service. They must be added before the
         * first build, because that service is created once and then cached.
         */
        ConstructorMapperBuilder<T> withConverters(Converter<?,?>... converters);

        /**
         * Describes the columns the mapper would select; it runs no validation.
         */
        MutableSchemaMetadata<T> buildSchemaMetadata();

        /**
         * Creates one instance per row with no grouping. Collection or map parameters are read
         * through their supplier, row mapper or column like any scalar argument.
         */
        RowMapper<T> buildRowMapper();
        /**
         * Extractor form of the same single-row mapping: it walks every row and returns the
         * instances in result-set order.
         */
        ResultSetExtractor<List<T>> buildResultSetExtractor();
        /**
         * Groups consecutive rows whose identity arguments are equal into one instance, and adds
         * one converted element per row to the named collection argument. At least one identity
         * argument is required, and none may be multi-valued.
         */
        ResultSetExtractor<List<T>> buildResultSetExtractor(String collectionArgumentName, Class<?> collectionComponentType, String... identityArgumentNames);
        default ResultSetExtractor<List<T>> buildResultSetExtractor(Enum<?> collectionArgumentName, Class<?> collectionComponentType, String... identityArgumentNames) {
            return this.buildResultSetExtractor(collectionArgumentName.name(), collectionComponentType, identityArgumentNames);
        }
        /**
         * Map form: each row's argument row mapper must yield an entry, which is converted toward
         * Map.Entry of keyType and valueType and put into the map argument.
         */
        ResultSetExtractor<List<T>> buildResultSetExtractor(String mapArgumentName, Class<?> keyType, Class<?> valueType, String... identityArgumentNames);
        default ResultSetExtractor<List<T>> buildResultSetExtractor(Enum<?> mapArgumentName,
                                                                    Class<?> keyType,
                                                                    Class<?> valueType,
                                                                    Enum<?>... identityArgumentNames) {
            // Converts the enum identities to their names; the array is sized to match, so toArray
            // fills it in place.
            return this.buildResultSetExtractor(mapArgumentName.name(),
                keyType,
                valueType,
                Arrays.stream(identityArgumentNames).map(Enum::name).collect(Collectors.toList()).toArray(new String[identityArgumentNames.length]));
        }
    }

    /**
     * Directives are keyed by parameter name and checked against the real names only when a build
     * method runs, so a misspelled name surfaces at build time. The configuration maps are plain
     * HashMaps, and only getConversionService is synchronized.
     */
    private static class ConstructorMapperBuilderImpl<T> implements ConstructorMapperBuilder<T> {
        private final Class<?> beanType;
        /**
         * Handle for the chosen constructor, invoked with one value per parameter in declaration
         * order.
         */
        private final MethodHandle constructorMethodHandle;
        /**
         * Parallel to argumentTypes; a position in either array is also the position of that
         * argument's initializer.
         */
        private final String[] argumentNames;
        private final Class<?>[] argumentTypes;
        /**
         * The constructor's toString, prefixed to error messages.
         */
        private final String loggingDescriptor;
        /**
         * Keyed by parameter name; a later call for the same name replaces the earlier supplier.
         */
        private final Map<String, Supplier<?>> argSuppliers;
        /**
         * Explicit column per parameter; a parameter missing here reads the prefixed parameter
         * name.
         */
        private final Map<String, String> argNameToColNameMapping;
        /**
         * Per-parameter row mappers, which take precedence over any column.
         */
        private final Map<String, RowMapper<?>> argRowMappers;
        /**
         * Per-parameter converters that run before the conversion service.
         */
        private final Map<String, Converter<?, ?>> argConverters;
        private final Map<String, SchemaMetadata<?>> argSchemaMetadata;

        /**
         * Converters from withConverters, copied into the conversion service when it is first
         * built.
         */
        private final Set<Converter<?,?>> typeConverters;

        /**
         * Starts empty, so implicit columns are the parameter names themselves.
         */
        private String implicitColumnNamePrefix;
        /**
         * Built lazily by getConversionService and then reused by every converter function this
         * builder creates.
         */
        private DefaultConversionService conversionService;

        /**
         * Resolves the constructor handle first and fails with a hint about a wider lookup when
         * the given lookup cannot reach it. Parameter names come from Spring's discoverer; if it
         * returns null, the builder cannot map by name and construction fails.
         */
        private ConstructorMapperBuilderImpl(Constructor<T> constructor, MethodHandles.Lookup lookup) {

            argSuppliers = new HashMap<>();
            argNameToColNameMapping = new HashMap<>();
            argRowMappers = new HashMap<>();
            argConverters = new HashMap<>();
            argSchemaMetadata = new HashMap<>();
            typeConverters = new HashSet<>();
            implicitColumnNamePrefix = "";

            // The handle type returns void and takes the constructor's parameter types, which is
            // the form Lookup.findConstructor expects.
            final MethodType methodType = MethodType.methodType(void.class, constructor.getParameterTypes());
            try {
                constructorMethodHandle = lookup.findConstructor(constructor.getDeclaringClass(), methodType);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new IllegalStateException("Unable to access the constructor, " + constructor + ", as required to build instances.  Is the class or constructor private?  Consider passing in a MethodHandles.Lookup() from a scope which can access the class and constructor.", e);
            }

            beanType = constructor.getDeclaringClass();
            argumentNames = new DefaultParameterNameDiscoverer().getParameterNames(constructor);
            if (argumentNames == null) {
                throw new IllegalStateException("Missing parameter names.  Can not auto-map.");
            }
            argumentTypes = constructor.getParameterTypes();
            loggingDescriptor = constructor.toString();
        }

        @Override
        public ConstructorMapperBuilder<T> initArgFromSupplier(String constructorArgumentName, Supplier<?> argValueSupplier) {
            argSuppliers.put(constructorArgumentName, argValueSupplier);
            return this;
        }

        @Override
        public ConstructorMapperBuilder<T> prefixImplicitColumnNamesWith(String prefix) {
            // The prefix is read when a build creates its column readers and when schema metadata
            // is built, so changing it later does not affect mappers already built.
            implicitColumnNamePrefix = prefix;
            return this;
        }

        @Override
        public ConstructorMapperBuilder<T> mapArgFromColumn(String constructorArgumentName, String columnName) {
            argNameToColNameMapping.put(constructorArgumentName, columnName);
            return this;
        }

        @Override
        public ConstructorMapperBuilder<T> mapArgFromRowMapper(String constructorArgumentName, RowMapper<?> argRowMapper) {
            argRowMappers.put(constructorArgumentName, argRowMapper);
            return this;
        }

        @Override
        public ConstructorMapperBuilder<T> withConverters(Converter<?, ?>... converters) {
            // A HashSet, so converters that are equal are kept once.
            typeConverters.addAll(Arrays.asList(converters));
            return this;
        }

        @Override
        public ConstructorMapperBuilder<T> withConverterForArg(Converter<?, ?> converter, String constructorArgumentName) {
            argConverters.put(constructorArgumentName, converter);
            return this;
        }

        /**
         * Checks each directive map against the real parameter names, then looks for conflicting
         * directives, then checks that every multi-valued parameter without a supplier has a
         * container the mapper can create. On an unknown name it first removes the valid names
         * from the offending map, so the message lists only the unknown ones; this changes the
         * builder, but the build fails in any case.
         */
        private void validate(boolean asSingleRowMapper) {
            final Set<String> validArgumentNames = Set.of(argumentNames);

            if (!validArgumentNames.containsAll(argSuppliers.keySet())) {
                argSuppliers.keySet().removeAll(validArgumentNames);
                throwStartupTimeError(loggingDescriptor + " has no arguments named: " + argSuppliers);
            }

            if (!validArgumentNames.containsAll(argNameToColNameMapping.keySet())) {
                argNameToColNameMapping.keySet().removeAll(validArgumentNames);
                throwStartupTimeError(loggingDescriptor + " has no arguments named: " + argNameToColNameMapping.keySet());
            }

            if (!validArgumentNames.containsAll(argRowMappers.keySet())) {
                argRowMappers.keySet().removeAll(validArgumentNames);
                throwStartupTimeError(loggingDescriptor + " has no arguments named: " + argRowMappers.keySet());
            }

            if (!validArgumentNames.containsAll(argConverters.keySet())) {
                argConverters.keySet().removeAll(validArgumentNames);
                throwStartupTimeError(loggingDescriptor + " has no arguments named: " + argConverters.keySet());
            }

            // A column mapping together with a row mapper for one argument would give two raw
            // sources for a single value, so the pair is rejected.
            Set<String> intersection = new HashSet<>(argNameToColNameMapping.keySet());


            intersection.retainAll(argRowMappers.keySet());
            if (!intersection.isEmpty()) {
                throwStartupTimeError(loggingDescriptor + " mapper configuration contains conflicting column mapping and row mapper configuration directives for arguments: " + intersection);
            }

            // Suppliers on collection or map arguments are left out of these checks. There the
            // supplier only provides the container while a column mapping or row mapper supplies
            // the elements, so that combination is allowed.
            final Set<String> singleValueSuppliedArgs = new HashSet<>(argSuppliers.keySet());
            singleValueSuppliedArgs.removeIf(this::isMultiValuedType);

            intersection = new HashSet<>(argNameToColNameMapping.keySet());
            intersection.retainAll(singleValueSuppliedArgs);
            if (!intersection.isEmpty()) {
                throwStartupTimeError(loggingDescriptor + " mapper configuration contains conflicting single-value supplier and column mapping configuration directives for arguments: " + intersection);
            }

            intersection = new HashSet<>(argRowMappers.keySet());
            intersection.retainAll(singleValueSuppliedArgs);
            if (!intersection.isEmpty()) {
                throwStartupTimeError(loggingDescriptor + " mapper configuration contains conflicting single-value supplier and row mapper configuration directives for arguments: " + intersection);
            }

            // For example, a parameter declared as Set has no declared constructors but passes
            // through the HashSet default. One declared as Collection has no constructors and no
            // default, so it fails, and one declared as ArrayList passes because it has a no-arg
            // constructor.
            for (int i = 0; i < argumentTypes.length; i++) {
                Class<?> argType = argumentTypes[i];
                if (isMultiValuedType(argType) && !argSuppliers.containsKey(argumentNames[i])) {
                    final Constructor<?>[] constructors = argType.getDeclaredConstructors();
                    if (constructors.length == 0) {
                        if (!MULTI_VALUE_DEFAULT_IMPLEMENTATIONS.containsKey(argType)) {
                            throwStartupTimeError(loggingDescriptor + " argument "
                                    + argumentNames[i] + " of type " + argType
                                    + " is an interface for which the mapper factory doesn't have a known default implementation.  "
                                    + "Either configure a supplier for this argument or change the declared argument type to a java.util interface.");
                        }
                    } else {
                        if (!Arrays.stream(constructors).anyMatch(constructor -> constructor.getParameterCount() == 0)) {
                            throwStartupTimeError(loggingDescriptor + " argument "
                                    + argumentNames[i] + " of type " + argType
                                    + " is multi-valued but does not have a no-arg constructor that the mapper can use to initialize instances.  "
                                    + "Eiter configure a supploer for this argument or add an accessible no-arg constructor.");
                        }
                    }
                }
            }
        }

        /**
         * Runs after validate for the multi-row builds. The collected argument and every identity
         * name must be real parameters, at least one identity is required, and identities must be
         * single-valued.
         */
        private void validateCollectedMultiValueArguments(String multiValueArgName, String... identityArgumentNames) {
            if (getArgIndex(multiValueArgName) < 0) {
                throwStartupTimeError(loggingDescriptor + " collection or map argument name '" + multiValueArgName + "' not found in the argument list.");
            }

            // Set.of throws IllegalArgumentException on repeated elements, so a duplicate identity
            // name fails here.
            final Set<String> identityArgumentNamesSet = Set.of(identityArgumentNames);

            final Set<String> invalidAdditionalArgNames = new HashSet<>();
            invalidAdditionalArgNames.add(multiValueArgName);
            invalidAdditionalArgNames.addAll(identityArgumentNamesSet);
            invalidAdditionalArgNames.removeAll(Set.of(argumentNames));
            if (!invalidAdditionalArgNames.isEmpty()) {
                throwStartupTimeError(loggingDescriptor + " has no argument(s) named: " + invalidAdditionalArgNames);
            }

            if (identityArgumentNames.length == 0) {
                throwStartupTimeError(loggingDescriptor + " mapper can not be built as a multi-row per instance extractor without at least one identity argument.");
            }

            // isMultiValuedType(String) cannot reach its unknown-name error here, because unknown
            // names were rejected just above.
            Arrays.stream(identityArgumentNames).forEach(identityArg -> {
                if (isMultiValuedType(identityArg)) {
                    throwStartupTimeError(loggingDescriptor + " argument " + identityArg + " can not be used as an identity argument because it is multi-valued.");
                }
            });
        }

        /**
         * Declared to return X so it can stand where a value is expected, as in
         * isMultiValuedType(String); it always throws.
         */
        private <X> X throwStartupTimeError(String message) {
            final IllegalStateException ise = new IllegalStateException(message);
            log.error("FATAL: {}", message, ise);
            throw ise;
        }

        /**
         * Used for failures found while reading rows; the thrown exception ends the current
         * extraction.
         */
        private <X> X throwRunTimeError(String message) {
            final IllegalStateException ise = new IllegalStateException(message);
            log.error("FATAL!  This code path will always fail until the resource-database mapping is fixed.  Details: {}", message, ise);
            throw ise;
        }

        /**
         * Synchronized so that concurrent first calls share one service. The first call fixes its
         * contents: Spring's built-ins, then the defaults, the default generic converters and the
         * converters added so far. For a given source and target pair, Spring tries the most
         * recently added converter first, so withConverters entries take precedence over the
         * defaults.
         */
        private synchronized DefaultConversionService getConversionService() {
            if (this.conversionService != null) {
                return this.conversionService;
            }

            final DefaultConversionService conversionService = new DefaultConversionService();

            DEFAULT_CONVERTERS.forEach(conversionService::addConverter);
            DEFAULT_GENERIC_CONVERTERS.forEach(conversionService::addConverter);

            typeConverters.forEach(conversionService::addConverter);

            this.conversionService = conversionService;

            return this.conversionService;
        }

        @Override
        public MutableSchemaMetadata<T> buildSchemaMetadata() {
            // The table name is the bean's simple class name, and each select-list entry maps a
            // selected name to its source column.
            final String tableName = beanType.getSimpleName();

            // For example, a constructor (id, name, tags) with a supplier on tags and name mapped
            // to "user_name" gives {id=id, user_name=user_name}. Adding prefix "u_" turns the id
            // entry into u_id=id, while user_name stays as it is because explicitly mapped columns
            // are not prefixed.
            final Map<String, String> selectList = new HashMap<>();
            Arrays.stream(argumentNames).forEach(argName -> selectList.put(argName, argName));
            argSuppliers.keySet().forEach(selectList::remove);
            // A mapping for an argument that was already removed as supplied is ignored, so
            // supplied arguments never add a column.
            argNameToColNameMapping.forEach((argName, colName) -> {
                if (selectList.containsKey(argName)) {
                    selectList.remove(argName);
                    selectList.put(colName, colName);
                }
            });
            // Arguments read by a row mapper add no entry, since their columns are not known here.
            argRowMappers.keySet().forEach(selectList::remove);
            // The row mapper reads an implicit column under the prefixed name, so with a prefix the
            // column is selected as that alias; for example, prefix "u_" gives "name as u_name".
            if (!implicitColumnNamePrefix.isEmpty()) {
                Arrays.stream(argumentNames)
                    .filter(argName -> !argNameToColNameMapping.containsKey(argName) && selectList.containsKey(argName))
                    .forEach(argName -> selectList.put(implicitColumnNamePrefix + argName, selectList.remove(argName)));
            }

            final MutableSchemaMetadata<T> result = new MutableSchemaMetadata<>(tableName, selectList, "id");
            argSchemaMetadata.forEach((argName, schemaMetadata) -> result.addAll(schemaMetadata));
            return result;
        }

        @Override
        public RowMapper<T> buildRowMapper() {
            validate(true);

            // -1 matches no parameter index, so every argument is read through its supplier, row
            // mapper or column.
            return new SingleRowPerInstance<T>(createArgumentInitializers(-1), constructorMethodHandle, loggingDescriptor);
        }

        @Override
        public ResultSetExtractor<List<T>> buildResultSetExtractor() {
            validate(true);

            return new SingleRowPerInstance<T>(createArgumentInitializers(-1), constructorMethodHandle, loggingDescriptor);
        }

        @Override
        public ResultSetExtractor<List<T>> buildResultSetExtractor(String mapArgumentName,
                                                                   Class<?> keyType,
                                                                   Class<?> valueType,
                                                                   String... identityArgumentNames) {
            // validate runs before the map-specific checks, so unknown or conflicting directives
            // are reported first.
            validate(false);
            validateCollectedMultiValueArguments(mapArgumentName, identityArgumentNames);

            // The index is valid here because validateCollectedMultiValueArguments already
            // rejected a missing name.
            final int multiValueArgumentIndex = getArgIndex(mapArgumentName);
            final Function<ResultSet, Object>[] argumentInitializers = createArgumentInitializers(multiValueArgumentIndex);

            final int[] identityArgumentIndexes = new int[identityArgumentNames.length];
            for (int i = 0; i < identityArgumentNames.length; i++) {
                identityArgumentIndexes[i] = getArgIndex(identityArgumentNames[i]);
            }

            if (!Map.class.isAssignableFrom(argumentTypes[multiValueArgumentIndex])) {
                throwStartupTimeError(mapArgumentName + " argument is not a Map<k,v> type.  Did you use the wrong build method on the MapperFactory?\n" + this.loggingDescriptor);
            }

            // A single column value cannot supply both a key and a value, so the entries must come
            // from a row mapper.
            if (!argRowMappers.containsKey(mapArgumentName)) {
                throwStartupTimeError(mapArgumentName + " is a Map<k,v> type which requires an argument specific row mapper that produces a Map.Entry<K,V> in order to populate the Map.  Consider using MapperFactory.buildMapEntryRowMapper(..) to build it.");
            }

            // The collector reads the entry through the same row mapper and converts it toward
            // Map.Entry of keyType and valueType.
            final BiConsumer<Object, ResultSet> multiValueArgumentCollector = createMapCollector(mapArgumentName, keyType, valueType);

            return new MultiRowPerInstance<T>(
                argumentInitializers,
                multiValueArgumentIndex,
                multiValueArgumentCollector,
                identityArgumentIndexes,
                constructorMethodHandle,
                loggingDescriptor);
        }

        @Override
        public ResultSetExtractor<List<T>> buildResultSetExtractor(String collectionArgumentName,
                                                                   Class<?> collectionComponentType,
                                                                   String... identityArgumentNames) {
            validate(false);
            validateCollectedMultiValueArguments(collectionArgumentName, identityArgumentNames);

            final int multiValueArgumentIndex = getArgIndex(collectionArgumentName);
            final Function<ResultSet, Object>[] argumentInitializers = createArgumentInitializers(multiValueArgumentIndex);

            final int[] identityArgumentIndexes = new int[identityArgumentNames.length];
            for (int i = 0; i < identityArgumentNames.length; i++) {
                identityArgumentIndexes[i] = getArgIndex(identityArgumentNames[i]);
            }

            // Builds are rejected when the named argument is declared as a Map or any other
            // non-Collection type.
            if (!Collection.class.isAssignableFrom(argumentTypes[multiValueArgumentIndex])) {
                throwStartupTimeError(collectionArgumentName + " argument is not a Collection<v> type.  Did you use the wrong build method on the MapperFactory?\n" + this.loggingDescriptor);
            }

            // Elements come from the argument's row mapper or, without one, from its mapped or
            // implicit column, and each is converted to collectionComponentType after any
            // per-argument converter.
            final BiConsumer<Object, ResultSet> multiValueArgumentCollector = createCollectionCollector(collectionArgumentName, collectionComponentType);

            return new MultiRowPerInstance<T>(
                argumentInitializers,
                multiValueArgumentIndex,
                multiValueArgumentCollector,
                identityArgumentIndexes,
                constructorMethodHandle,
                loggingDescriptor);
        }

        /**
         * Linear search that returns the first matching position, or -1 when the name is not a
         * parameter.
         */
        private int getArgIndex(String argName) {
            for (int i = 0; i < argumentNames.length; i++) {
                if (argumentNames[i].equals(argName)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Builds one function per parameter that takes the current row to the final argument
         * value; multiValueArgIndex is -1 for single-row mappers. Creating the converter functions
         * here also fixes the conversion service at build time.
         */
        private Function<ResultSet, Object>[] createArgumentInitializers(int multiValueArgIndex) {
            final Function<ResultSet, Object>[] argumentInitializers = new Function[argumentNames.length];
            for (int i = 0; i < argumentInitializers.length; i++) {
                final String argName = argumentNames[i];
                final Class<?> argType = argumentTypes[i];

                // The initializer for the collected argument creates its empty container. Its
                // result is still passed through conversion to the declared type, but not through
                // the argument's own converter, which is for the collected elements.
                final Function<ResultSet, Object> rawValueSource = createRawArgumentInitializer(argName, argType, i == multiValueArgIndex);
                final Function<Object,Object> conversion = i == multiValueArgIndex
                    ? value -> getConversionService().convert(value, argType)
                    : createArgumentConverter(argName, argType);

                argumentInitializers[i] = rawValueSource.andThen(conversion);
            }
            return argumentInitializers;
        }

        /**
         * A supplier always wins, even over a row mapper or column. Otherwise the collected
         * argument gets a fresh empty container on each call, from the defaults table or the
         * type's no-arg constructor, and every other argument reads the row.
         */
        private Function<ResultSet, Object> createRawArgumentInitializer(String argName, Class<?> argType, boolean isExpectedMultiValueArg) {
            if (argSuppliers.containsKey(argName)) {
                return resultSetIgnored -> argSuppliers.get(argName).get();
            } else if (isExpectedMultiValueArg) {
                if (!isMultiValuedType(argType)) {
                    throwStartupTimeError(loggingDescriptor + " the specified " + argName + " argument is not a multi-valued argument type.");
                }
                // The exact declared type must be a key, such as List; a concrete type such as
                // ArrayList falls through to reflection.
                if (MULTI_VALUE_DEFAULT_IMPLEMENTATIONS.containsKey(argType)) {
                    Supplier<?> multiValueDefaultSupplier = MULTI_VALUE_DEFAULT_IMPLEMENTATIONS.get(argType);
                    return resultSetIgnored -> multiValueDefaultSupplier.get();
                } else {
                    // Creates a new container for each instance being built, so groups never share
                    // one collection.
                    return resultSetIgnored -> {
                        try {
                            return argType.getDeclaredConstructor().newInstance();
                        } catch (Exception e) {
                            throw new IllegalStateException(loggingDescriptor + " argument " + argName + " of type " + argType + " failed to instanciate via an assumed (required) accessible no-argument constructor.", e);
                        }
                    };
                }
            } else {
                return createRawArgumentMapper(argName);
            }
        }

        /**
         * A row mapper takes precedence over any column; otherwise the column is the explicit
         * mapping or the prefixed argument name. With prefix "u_", parameter "name" reads column
         * "u_name", while mapArgFromColumn("name", "full_name") reads "full_name" without the
         * prefix.
         */
        private Function<ResultSet, Object> createRawArgumentMapper(String argName) {
            if (argRowMappers.containsKey(argName)) {
                RowMapper<?> rowMapper = argRowMappers.get(argName);
                return (resultSet) -> {
                    try {
                        // The row number is always 0 here, whatever the current row is.
                        return rowMapper.mapRow(resultSet, 0);
                    } catch (SQLException e) {
                        throw new IllegalStateException(loggingDescriptor + " argument " + argName + " failed to read from the result set data.  See caused by.", e);
                    }
                };
            } else {
                final String columnName = argNameToColNameMapping.getOrDefault(argName, implicitColumnNamePrefix + argName);
                return (resultSet) -> {
                    try {
                        Object rawValue = resultSet.getObject(columnName);
                        // SQL NULL becomes null, which is then passed on to the conversion step.
                        if (rawValue != null && !resultSet.wasNull()) {
                            return rawValue;
                        } else {
                            return null;
                        }
                    } catch (SQLException e) {
                        // Column names are compared with exact equals, so a column whose name
                        // differs only in case counts as missing. If reading the metadata fails as
                        // well, the first exception stays the cause and the second one's message
                        // is appended.
                        try {
                            // Look the column up in the metadata to tell a missing column apart from other read failures.
                            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                                if (resultSet.getMetaData().getColumnName(i).equals(columnName)) {
                                    throw new IllegalStateException("Unexpected SQL exception trying to read column " + columnName + " for argument " + argName + " in " + loggingDescriptor, e);
                                }
                            }
                            throw new IllegalStateException("No '" + columnName + "' column found in result set for argument '" + argName + "' in " + loggingDescriptor + ".  Either add the column, map the argument to a different column name, or configure a supplier for the argument to prevent looking at the result set for it.", e);
                        } catch (SQLException e2) {
                            throw new IllegalStateException("Unexpected SQL exception trying to read column " + columnName + " for argument " + argName + " in " + loggingDescriptor + "\nFollowed by an exception trying to access result set metadata: " + e2.getMessage(), e);
                        }
                    }
                };
            }
        }

        /**
         * Conversion to a plain class, used for scalar arguments and collection elements.
         */
        private Function<Object, Object> createArgumentConverter(String argName, Class<?> argType) {
            return createArgumentConverter(argName, TypeDescriptor.valueOf(argType));
        }

        /**
         * Builds the target with Spring's ResolvableType, so it carries the key and value types
         * rather than the bare Map.Entry class.
         */
        private Function<Object, Object> createMapArgumentConverter(String argName, Class<?> keyType, Class<?> valueType) {
            final TypeDescriptor entryTypeDescriptor = new TypeDescriptor(ResolvableType.forClassWithGenerics(Map.Entry.class, ResolvableType.forClass(keyType), ResolvableType.forClass(valueType)), null, null);
            return createArgumentConverter(argName, entryTypeDescriptor);
        }

        /**
         * Resolves the conversion service once, when the function is built. With an explicit
         * converter for the argument, the service converts that converter's output instead of the
         * raw value.
         */
        private Function<Object, Object> createArgumentConverter(String argName, TypeDescriptor argType) {
            final DefaultConversionService conversionService = getConversionService();

            if (argConverters.containsKey(argName)) {
                final Converter explicitConverter = argConverters.get(argName);
                return value -> (conversionService.convert(explicitConverter.convert(value), argType));
            } else {
                return value -> (conversionService.convert(value, argType));
            }
        }

        /**
         * For each row, the element is read and converted the same way as a scalar argument and
         * then added to the collection as is, null included.
         */
        private BiConsumer<Object, ResultSet> createCollectionCollector(String argName, Class<?> componentType) {
            final Function<ResultSet, Object> rawValueMapper = createRawArgumentMapper(argName);
            final Function<Object, Object> conversion = createArgumentConverter(argName, componentType);
            final Function<ResultSet, Object> atomicValueMapper = rawValueMapper.andThen(conversion);

            return (multiValueArg, resultSet) -> {
                @SuppressWarnings("unchecked")
                final Collection<Object> collectionArgument = (Collection<Object>) multiValueArg;
                final Object atomicValue = atomicValueMapper.apply(resultSet);
                collectionArgument.add(atomicValue);
            };
        }

        /**
         * Each row's value must be a non-null Map.Entry after conversion, or extraction stops with
         * an error. Each entry is put into the map, so a repeated key keeps only the value from
         * the last row that has it.
         */
        private BiConsumer<Object, ResultSet> createMapCollector(String argName, Class<?> keyType, Class<?> valueType) {
            final Function<ResultSet, Object> rawValueMapper = createRawArgumentMapper(argName);
            final Function<Object, Object> conversion = createMapArgumentConverter(argName, keyType, valueType);
            final Function<ResultSet, Object> atomicValueMapper = rawValueMapper.andThen(conversion);

            return (multiValueArg, resultSet) -> {
                @SuppressWarnings("unchecked")
                final Map<Object, Object> mapArgument = (Map<Object, Object>) multiValueArg;
                final Object atomicValue = atomicValueMapper.apply(resultSet);
                if (atomicValue == null) {
                    throwRunTimeError(loggingDescriptor + " argument " + argName + " is a Map which requires a Map.Entry value, but the current mapper configuration produced a null value.  Unable to proceed.");
                }
                if (!(atomicValue instanceof Map.Entry)) {
                    throwRunTimeError(loggingDescriptor + " argument " + argName + " is a Map which requires a Map.Entry value, but the current mapper configuration produced a " + atomicValue.getClass() + " type value.");
                }
                final Map.Entry entry = (Map.Entry) atomicValue;
                mapArgument.put(entry.getKey(), entry.getValue());
            };
        }

        /**
         * Resolves the name to its declared type; an unknown name is a startup error instead of a
         * false result.
         */
        private boolean isMultiValuedType(String argName) {
            for (int i = 0; i < argumentNames.length; i++) {
                if (argumentNames[i].equals(argName)) {
                    return isMultiValuedType(argumentTypes[i]);
                }
            }
            return throwStartupTimeError(loggingDescriptor + " does not have an argument named " + argName);
        }

        /**
         * Any Collection or Map subtype counts, including concrete ones such as ArrayList.
         */
        private static boolean isMultiValuedType(Class<?> argType) {
            return Collection.class.isAssignableFrom(argType)
                || Map.class.isAssignableFrom(argType);
        }
    }

    /**
     * Builds one instance per row. It also implements RowMapper, so the same object can be used
     * wherever either interface is accepted.
     */
    private static class SingleRowPerInstance<T> implements ResultSetExtractor<List<T>>, RowMapper<T> {
        private final Function<ResultSet, Object>[] argumentInitializers;
        private final MethodHandle constructorMethodHandle;
        private final String loggingDescriptor;

        private SingleRowPerInstance(Function<ResultSet, Object>[] argumentInitializers, MethodHandle constructorMethodHandle, String loggingDescriptor) {
            this.argumentInitializers = argumentInitializers;
            this.constructorMethodHandle = constructorMethodHandle;
            this.loggingDescriptor = loggingDescriptor;
        }

        @Override
        public List<T> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            final List<T> results = new ArrayList<>();
            // Row numbers passed to mapRow start at 1, and mapRow does not use them.
            int i = 0;
            while(resultSet.next()) {
                i++;
                results.add(mapRow(resultSet, i));
            }
            return results;
        }

        @Override
        public T mapRow(ResultSet resultSet, int rowNumber) throws SQLException, DataAccessException {
            final int length = argumentInitializers.length;
            // Initializers run in parameter order, so each supplier or row mapper is called once
            // per row for its argument.
            final Object[] arguments = new Object[length];
            for (int i = 0; i < length; i++) {
                arguments[i] = argumentInitializers[i].apply(resultSet);
            }

            try {
                // invokeWithArguments adapts the Object array to the constructor's parameter
                // types, unboxing where needed. A null for a primitive parameter, or any exception
                // thrown by the constructor, is wrapped together with the argument values.
                return (T) constructorMethodHandle.invokeWithArguments(arguments);
            } catch (Throwable t) {
                throw new IllegalStateException(loggingDescriptor +  " failed when invoking the bean constructor with arguments: " + Arrays.toString(arguments), t);
            }
        }
    }

    /**
     * Rows for the same instance must be adjacent, for example by ordering on the identity
     * columns; an identity value that comes back after a different one starts a second instance.
     */
    private static class MultiRowPerInstance<T> implements ResultSetExtractor<List<T>> {
        private final Function<ResultSet, Object>[] argumentInitializers;
        private final int multiValueArgumentIndex;
        private final BiConsumer<Object, ResultSet> multiValueArgumentCollector;
        private final int[] identityArgumentIndexes;
        private final MethodHandle constructorMethodHandle;
        private final String loggingDescriptor;

        private MultiRowPerInstance(Function<ResultSet, Object>[] argumentInitializers,
                                    int multiValueArgumentIndex,
                                    BiConsumer<Object, ResultSet> multiValueArgumentCollector,
                                    int[] identityArgumentIndexes,
                                    MethodHandle constructorMethodHandle,
                                    String loggingDescriptor) {
            this.argumentInitializers = argumentInitializers;
            this.multiValueArgumentIndex = multiValueArgumentIndex;
            this.identityArgumentIndexes = identityArgumentIndexes;
            this.multiValueArgumentCollector = multiValueArgumentCollector;
            this.constructorMethodHandle = constructorMethodHandle;
            this.loggingDescriptor = loggingDescriptor;
        }

        @Override
        public List<T> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            final List<T> results = new ArrayList<>();

            // One arguments array is reused for every instance. invokeWithArguments passes its
            // elements as separate arguments, and each group overwrites every slot before it is
            // built.
            final int length = argumentInitializers.length;
            final Object[] arguments = new Object[length];

            // For example, rows (id 1, tag a), (1, b), (2, c) with identity id give two instances:
            // id 1 with [a, b] and id 2 with [c]. The first row of a group supplies every
            // non-collected argument, and later rows of that group contribute only their collected
            // value.
            boolean hasRow = resultSet.next();
            while (hasRow) {
                for (int i = 0; i < length; i++) {
                    arguments[i] = argumentInitializers[i].apply(resultSet);
                }

                // Keep collecting rows into the multi-valued argument while the identity arguments stay the same.
                final Object multiValuedArgument = arguments[multiValueArgumentIndex];
                // The group's first row is collected before advancing. When next() lands on a row
                // with a different identity, hasRow stays true and the outer loop starts the next
                // group from that same row, so no row is skipped.
                do {
                    multiValueArgumentCollector.accept(multiValuedArgument, resultSet);
                } while ((hasRow = resultSet.next()) && rowIdentityEquals(arguments, resultSet));

                try {
                    results.add((T) constructorMethodHandle.invokeWithArguments(arguments));
                } catch (Throwable t) {
                    throw new IllegalStateException(loggingDescriptor +  " failed when invoking the bean constructor with arguments: " + Arrays.toString(arguments), t);
                }
            }

            return results;
        }

        /**
         * Re-reads each identity argument from the current row through its full initializer,
         * conversion included, and compares it with equals to the group's value. A null identity
         * never matches, so each row whose identity is null starts its own instance.
         */
        private final boolean rowIdentityEquals(Object[] arguments, ResultSet resultSet) {
            for (int i = 0; i < identityArgumentIndexes.length; i++) {
                final int identityArgIndex = identityArgumentIndexes[i];
                final Object identityArg = argumentInitializers[identityArgIndex].apply(resultSet);
                if (identityArg == null || !identityArg.equals(arguments[identityArgIndex])) {
                    return false;
                }
            }
            return true;
        }
    }
}
