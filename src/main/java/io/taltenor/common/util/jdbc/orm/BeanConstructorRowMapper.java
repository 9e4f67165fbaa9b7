/*
 * Turns each result row into a bean by calling one constructor of the bean class through a
 * MethodHandle. When the mapper is built, each constructor parameter name gets a ParameterMapper.
 * Map and Collection parameters get an empty stub; every other parameter reads a column, renamed
 * through nameMapping, and converts its value by a per-parameter named converter or by a
 * conversion service. The mappers are held in parameter order, and mapRow runs them in that order
 * to build the argument array it passes to the constructor. Every public from overload ends in the
 * private constructor.
 */
package io.taltenor.common.util.jdbc.orm;

import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.ClobToStringConverter;
import io.taltenor.common.util.converter.LocalDateTimeToInstantConverter;
import io.taltenor.common.util.converter.LongToBooleanConverter;
import io.taltenor.common.util.converter.SemverConverter;
import io.taltenor.common.util.converter.StringToUuidConverter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.RowMapper;

/**
 * Assumes a single public constructor, inspects parameter names, and assumes that the data input to the constructor is 1:1 with the column name.
 * Supports a look-up of constructor parameters for collection types to "stub" mapping when the parameter is in fact a Map, a Set, or a List, which
 * requires that we bypass the constructor with the defaults: new HashMap(), new HashSet(), or new ArrayList(), respectively.  Interfaces of Map,
 * Set, and List are only supported in this way if not explicitly mapped with a converter.
 */
public class BeanConstructorRowMapper<T> implements RowMapper<T> {

	/**
	 * Produces the value for one constructor argument from the row the ResultSet is positioned on.
	 */
	private interface ParameterMapper<P> {
		public P map(final ResultSet rs) throws SQLException;
	}

	private static class ColumnMapper<P> implements ParameterMapper<P> {
		private final String columnName;
		private final Class<P> parameterType;
		private final BiFunction<TypeDescriptor, TypeDescriptor, GenericConverter> converterFactory;
		/**
		 * Built on the first non-null value from the runtime type of that value, then reused for
		 * every later row of this mapper whatever type those values have.
		 */
		private Function<Object, P> converter;
		private ColumnMapper(final String columnName, final Class<P> parameterType, final BiFunction<TypeDescriptor, TypeDescriptor, GenericConverter> converterFactory) {
			this.columnName = columnName;
			this.parameterType = parameterType;
			this.converterFactory = converterFactory;
		}

		@Override
		public P map(final ResultSet rs) throws SQLException {
			Object value = rs.getObject(columnName);
			// A SQL NULL yields a null argument without consulting any converter, so a converter
			// is only ever built from a real value.
			if(value != null && !rs.wasNull()) {
				return getConverter(value).apply(value);
			}
			else return null;
		}
		private final Function<Object, P> getConverter(final Object value) {
			if(converter != null) { return converter; }

			// The source type comes from the value the driver returned, not from column metadata,
			// so the same parameter type can need different converters under different drivers.
			final var sourceType = TypeDescriptor.forObject(value);
			final TypeDescriptor targetType = TypeDescriptor.valueOf(parameterType);
			final var genericConverter = converterFactory.apply(sourceType, targetType);
			// Raised when the factory finds no converter for the pair, naming the column and both
			// types to show which mapping is missing.
			if(genericConverter == null) { throw new IllegalStateException("Unable to convert '" + columnName + "' column's '" + sourceType + "' source type to the '" + targetType + "' target type."); }
			converter = v -> (P)genericConverter.convert(v, sourceType, targetType);
			return converter;
		}
	}

	/**
	 * Ignores the row and calls the supplier on every mapRow, so each bean gets its own new
	 * collection rather than sharing one instance.
	 */
	private static class StubMapper<T> implements ParameterMapper<T> {
		private final Supplier<T> stubSupplier;
		private StubMapper(final Supplier<T> stubSupplier) {
			this.stubSupplier = stubSupplier;
		}
		@Override
		public T map(final ResultSet rs) {
			return stubSupplier.get();
		}
	}

	/**
	 * GenericConversionService declares getConverter as protected; this override makes it public
	 * so the constructor can pass it as a method reference to the column mappers.
	 */
	private static class PermissiveConversionService extends DefaultConversionService {
		@Override
	    public GenericConverter getConverter(TypeDescriptor sourceType, TypeDescriptor targetType) {
			return super.getConverter(sourceType, targetType);
	    }
	}

	/**
	 * Lets a plain Converter stand in for a GenericConverter inside a ColumnMapper. Its convert
	 * method ignores both type descriptors. This adapter is only handed to a column mapper and
	 * never registered with a conversion service, so nothing here calls getConvertibleTypes.
	 */
	private static class ConverterGenericConverterAdapter implements GenericConverter {
		private final Converter<Object, Object> converter;
		public ConverterGenericConverterAdapter(final Converter<Object, Object> converter) {
			this.converter = converter;
		}
		@Override
		public Set<ConvertiblePair> getConvertibleTypes() {
			throw new UnsupportedOperationException();
		}
		@Override
		public Object convert(final Object source, final TypeDescriptor ignoredSource, final TypeDescriptor ignoredTarget) {
			return converter.convert(source);
		}
	}

	/**
	 * The public lookup only reaches public constructors of public classes; the overloads that
	 * take a Lookup let the caller supply one with wider access.
	 */
	@SuppressWarnings("unchecked")
	public static <T> BeanConstructorRowMapper<T> from(final Class<T> type, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from(type, MethodHandles.publicLookup(), Collections.emptyMap(), converters);
	}

	@SuppressWarnings("unchecked")
	public static <T> BeanConstructorRowMapper<T> from(final Class<T> type, final Map<String, String> nameMapping, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from(type, MethodHandles.publicLookup(), nameMapping, converters);
	}

	@SuppressWarnings("unchecked")
	public static <T> BeanConstructorRowMapper<T> from(final Class<T> type, final Lookup lookup, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from(type, lookup, Collections.emptyMap(), converters);
	}

	@SuppressWarnings("unchecked")
	public static <T> BeanConstructorRowMapper<T> from(final Class<T> type, final Lookup lookup, final Map<String, String> nameMapping, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		// Uses the first element of getDeclaredConstructors, which is why the bean class is
		// expected to declare a single constructor.
		return from((Constructor<T>)type.getDeclaredConstructors()[0], lookup, nameMapping, converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Class<T> type, final Lookup lookup, final Map<String, String> nameMapping, final Map<String, Converter<?, ?>> namedConverters, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from((Constructor<T>)type.getDeclaredConstructors()[0], lookup, nameMapping, namedConverters, converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Constructor<T> constructor, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from(constructor, MethodHandles.publicLookup(), Collections.emptyMap(), converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Constructor<T> constructor, final Lookup lookup, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return BeanConstructorRowMapper.from(constructor, lookup, Collections.emptyMap(), converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Constructor<T> constructor, final Map<String, String> nameMapping, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return BeanConstructorRowMapper.from(constructor, MethodHandles.publicLookup(), nameMapping, converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Constructor<T> constructor, final Lookup lookup, final Map<String, String> nameMapping, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return from(constructor, lookup, nameMapping, Collections.emptyMap(), converters);
	}

	public static <T> BeanConstructorRowMapper<T> from(final Constructor<T> constructor, final Lookup lookup, final Map<String, String> nameMapping, final Map<String, Converter<?, ?>> namedConverters, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {
		return new BeanConstructorRowMapper<>(constructor, lookup, nameMapping, namedConverters, converters);
	}

	private final List<ParameterMapper<? extends Object>> parameterMappings;

	private final MethodHandle beanConstructor;

	private BeanConstructorRowMapper(final Constructor<T> constructor, final Lookup lookup, final Map<String, String> nameMapping, final Map<String, Converter<?, ?>> namedConverters, final Converter<?, ?>... converters) throws IllegalAccessException, NoSuchMethodException {

		// findConstructor expects a method type with a void return and the constructor's exact
		// parameter types.
		final var methodType = MethodType.methodType(void.class, constructor.getParameterTypes());
		this.beanConstructor = lookup.findConstructor(constructor.getDeclaringClass(), methodType);

		// Built per mapper, so converters passed to one mapper do not affect any other.
		final var conversionService = new PermissiveConversionService();
		// Override the built-in converters where we have enough information to do better
		conversionService.addConverter(new StringToUuidConverter());
		conversionService.addConverter(new BytesToUuidConverter());
		conversionService.addConverter(new LongToBooleanConverter());
		conversionService.addConverter(new ClobToStringConverter());
		conversionService.addConverter(new SemverConverter());
		conversionService.addConverter(new LocalDateTimeToInstantConverter());
		// Caller converters are added after the built-in ones, and the conversion service tries
		// later-added converters for the same type pair first, so these can replace a built-in
		// conversion.
		for(final var converter : converters) {
			conversionService.addConverter(converter);
		}

		final var discoverer = new DefaultParameterNameDiscoverer();
		final var parameterNames = discoverer.getParameterNames(constructor);
		// Names are needed because parameters are matched to columns by name; the discoverer
		// returns null when the class carries no parameter-name metadata.
		if(parameterNames == null) { throw new IllegalStateException("Missing parameter names.  Can not auto-map."); }
		final var parameterTypes = constructor.getParameterTypes();

		// Index i in this list is constructor parameter i, and mapRow depends on that order.
		this.parameterMappings = new ArrayList<>(parameterNames.length);
		for(int i = 0; i < parameterNames.length; i++) {
			final var name = parameterNames[i];
			final Class<?> parameterType = parameterTypes[i];

			// Only a Map parameter without a named converter gets an empty HashMap; an Object
			// parameter is read from its column.
			if(!namedConverters.containsKey(name) && Map.class.equals(parameterType)) {
				// The test is exact equality, so a parameter declared as HashMap or another Map
				// subtype is not stubbed and is read from its column instead.
				parameterMappings.add(new StubMapper<>(HashMap::new));
			} else if(!namedConverters.containsKey(name) && Collection.class.isAssignableFrom(parameterType)) {
				// Collections without a named converter are not read from a column; they get an empty stub.
				// Generic parameter types are not checked.
				if(parameterType.isAssignableFrom(Set.class)) {
					parameterMappings.add(new StubMapper<>(HashSet::new));
				} else if(parameterType.isAssignableFrom(List.class)) {
					parameterMappings.add(new StubMapper<>(ArrayList::new));
				} else {
					throw new IllegalStateException("Collection type not supported: " + parameterType);
				}
			} else { // Fallthrough to the more typical "read the column" case
				// The named converter takes precedence over the conversion service and is used for
				// every value of that parameter, whatever its source type.
				BiFunction<TypeDescriptor, TypeDescriptor, GenericConverter> converterFactory = conversionService::getConverter;
				final Converter namedConverter = namedConverters.get(name);
				if(namedConverter != null) {
					final var gc = new ConverterGenericConverterAdapter(namedConverter);
					converterFactory = (s, t) -> gc;
				}
				// Column name defaults to the parameter name, so a nameMapping entry is only
				// needed when they differ; for example, "createdAt" mapped to "created_at" reads
				// that column.
				parameterMappings.add(new ColumnMapper(nameMapping.getOrDefault(name, name), parameterType, converterFactory));
			}
		}
	}

	@Override
	public T mapRow(final ResultSet rs, int rowNum) throws SQLException {
		// A new argument array is built for each row, so concurrent calls share no mutable state
		// apart from each ColumnMapper's cached converter.
		final Object[] args = new Object[parameterMappings.size()];
		for(var i = 0; i < args.length; i++) {
			args[i] = parameterMappings.get(i).map(rs);
		}
		try {
			return (T)beanConstructor.invokeWithArguments(args);
		} catch(Throwable t) {
			// Any failure inside the constructor is reported as a SQLException that lists the
			// arguments used, so the row that broke can be seen from the message.
			throw new SQLException("Bean constructor threw exception.  args=" + Arrays.toString(args), t);
		}
	}

}
