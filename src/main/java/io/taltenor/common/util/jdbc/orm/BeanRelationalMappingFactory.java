/*
 * Builds a BeanRelationalMapping for a bean class from one of its constructors. Each ordinary
 * parameter becomes a selected column, read by position from a ResultSet and converted to the
 * parameter type. Map, Set and List parameters get a fresh empty collection instead. The fluent
 * setters record table, id, parent and owner column names, property-to-column renames and extra
 * converters, and they must be called before a build method. The build methods freeze that
 * configuration into an anonymous mapping that holds the select list, the row mapper and the id
 * accessor.
 */
package io.taltenor.common.util.jdbc.orm;

import io.taltenor.common.util.converter.BytesToUuidConverter;
import io.taltenor.common.util.converter.ClobToStringConverter;
import io.taltenor.common.util.converter.LocalDateTimeToInstantConverter;
import io.taltenor.common.util.converter.LongToBooleanConverter;
import io.taltenor.common.util.converter.SemverConverter;
import io.taltenor.common.util.converter.StringToUuidConverter;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.RowMapper;

public class BeanRelationalMappingFactory<BEAN, ID> {
	private final Class<BEAN> beanType;
	private String tableName;
	private String idColumnName = "id";
	private String parentIdColumnName;
	private String ownerIdentityIdColumnName;
	private Function<BEAN, ID> getId;
	/**
	 * Keyed by constructor parameter name with the column name as value, so mapping the same
	 * property twice keeps only the last column.
	 */
	private Map<String, String> propertyToColumnNames = new HashMap<>();
	/**
	 * A HashSet, so converters that are equal collapse to one entry and are registered in no
	 * particular order.
	 */
	private final Set<Converter<?, ?>> converters = new HashSet<>();

	private BeanRelationalMappingFactory(Class<BEAN> beanType) {
		this.beanType = beanType;
		// Defaults to the simple class name: a class Widget maps to table "Widget" unless
		// fromTable is called.
		this.tableName = beanType.getSimpleName();
		try {
			// Finds only a public getId, including an inherited one. If there is none, the
			// exception is swallowed and getId stays null until withBeanIdAccessor sets it or
			// buildUsing rejects the configuration.
			final Method getIdMethod = beanType.getMethod("getId");
			MethodHandle methodHandle = MethodHandles.lookup().unreflect(getIdMethod);
			getId = (bean) -> {
				try {
					return (ID) methodHandle.invoke(bean);
				} catch (Throwable t) {
					throw new IllegalStateException("Exception while getting id from bean.  See caused by.", t);
				}
			};

		} catch (Exception ignored) {}
	}

	/**
	 * Fixes the id type parameter to UUID without checking what the bean's getId actually returns.
	 */
	public static <BEAN> BeanRelationalMappingFactory<BEAN, UUID> of(Class<BEAN> beanType) {
		return new BeanRelationalMappingFactory<>(beanType);
	}

	/**
	 * idType only fixes the generic ID parameter and is otherwise unused.
	 */
	public static <BEAN, ID> BeanRelationalMappingFactory<BEAN, ID> of(Class<BEAN> beanType, Class<ID> idType) {
		return new BeanRelationalMappingFactory<>(beanType);
	}

	public BeanRelationalMappingFactory<BEAN, ID> fromTable(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> withIdColumn(String columnName) {
		this.idColumnName = columnName;
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> withParentIdColumn(String columnName) {
		this.parentIdColumnName = columnName;
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> withOwnerIdentityIdColumn(String columnName) {
		this.ownerIdentityIdColumnName = columnName;
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> withBeanIdAccessor(Function<BEAN, ID> getId) {
		this.getId = getId;
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> andMapColumnToProperty(String columnName, String propertyName) {
		this.propertyToColumnNames.put(propertyName, columnName);
		return this;
	}

	public BeanRelationalMappingFactory<BEAN, ID> andUseConverter(Converter<?, ?> converter) {
		this.converters.add(converter);
		return this;
	}

	public BeanRelationalMapping<BEAN, ID> build() {
		final var constructors = beanType.getConstructors();
		// getConstructors returns only public constructors, so a class with one public and several
		// non-public constructors still builds with the public one.
		if (constructors.length == 1) {
			return buildUsing((Constructor<BEAN>) constructors[0], MethodHandles.publicLookup());
		} else if (constructors.length > 1) {
			throw new IllegalStateException(beanType + " declares more than one public constructor."
					+ "  Change the bean relation mapping configuration to indicate which constructor to use, by"
					+ " calling buildUsing(constructor) instead of build().");
		} else {
			throw new IllegalStateException(beanType + " has no public constructor."
					+ "  Change the bean relation mapping configuration to indicate which constructor to use, by"
					+ " calling buildUsing(constructor, lookup) instead of build(), or add a public constructor.");
		}
	}

	public BeanRelationalMapping<BEAN, ID> buildUsing(Constructor<BEAN> constructor) {
		// The public lookup used below cannot unreflect a non-public constructor, so this check
		// reports the problem with a clearer message first.
		if (!Modifier.isPublic(constructor.getModifiers())) {
			throw new IllegalStateException(constructor + " is not public.  Change the bean relation mapping"
					+ " configuration to include a MethodLookup that can access the constructor via"
					+ " buildUsing(constructor, lookup), or use a public constructor.");
		}
		return buildUsing(constructor, MethodHandles.publicLookup());
	}

	public BeanRelationalMapping<BEAN, ID> buildUsing(Constructor<BEAN> constructor, MethodHandles.Lookup lookup) {
		// Null when the bean has no public getId and no accessor was supplied.
		if (getId == null) {
			throw new IllegalStateException("Invalid BeanRelationalMapping configuration for " + beanType + "."
					+ "  There is no bean id accessor configurd and this factory was unable to discover an id getter method.");
		}
		// A new conversion service is created for each build, with Spring's default converters
		// plus the project converters; user converters are registered after these.
		final var conversionService = new PermissiveConversionService();
		conversionService.addConverter(new StringToUuidConverter());
		conversionService.addConverter(new BytesToUuidConverter());
		conversionService.addConverter(new LongToBooleanConverter());
		conversionService.addConverter(new ClobToStringConverter());
		conversionService.addConverter(new SemverConverter());
		conversionService.addConverter(new LocalDateTimeToInstantConverter());

		for (final Converter<?, ?> converter : converters) {
			conversionService.addConverter(converter);
		}

		// Returns null when the constructor's parameter names are not available at runtime, and
		// without names no parameter can be matched to a column.
		final var parameterNames = new DefaultParameterNameDiscoverer().getParameterNames(constructor);
		if (parameterNames == null) {
			throw new IllegalStateException("Missing parameter names.  Can not auto-map.");
		}
		final var parameterTypes = constructor.getParameterTypes();
		final List<ParameterMapper<?>> parameterMappings = new ArrayList<>(parameterNames.length);
		final List<String> selects = new ArrayList<>(parameterNames.length);
		for (int i = 0; i < parameterNames.length; i++) {
			final var name = parameterNames[i];
			final var parameterType = parameterTypes[i];
			// True for a parameter declared as Map itself; such parameters read no column and get
			// an empty HashMap.
			if (parameterType.isAssignableFrom(Map.class)) {
				parameterMappings.add(new StubMapper<>(HashMap::new));
			} else if (Collection.class.isAssignableFrom(parameterType)) {
				// Checked before List, so a parameter declared as Collection gets a HashSet. A
				// concrete type such as ArrayList matches neither branch and is rejected.
				if (parameterType.isAssignableFrom(Set.class)) {
					parameterMappings.add(new StubMapper<>(HashSet::new));
				} else if (parameterType.isAssignableFrom(List.class)) {
					parameterMappings.add(new StubMapper<>(ArrayList::new));
				} else {
					throw new IllegalStateException("Collection type not supported: " + parameterType);
				}
			} else {
				// Without a mapping, the parameter name itself is used as the column name.
				final String columnName = propertyToColumnNames.getOrDefault(name, name);
				selects.add(columnName);
				// The column number is the 1-based position in selects, matching JDBC indexing.
				// For example, constructor (UUID id, List tags, String name) selects [id, name],
				// so id is column 1 and name is column 2, and tags reads nothing.
				parameterMappings.add(new ColumnMapper<>(columnName, selects.size(), parameterType, conversionService::getConverter));
			}
		}

		MethodHandle unreflectedConstructor = null;
		try {
			unreflectedConstructor = lookup.unreflectConstructor(constructor);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to access the specified constructor with the provided lookup. See caused by.", e);
		}
		final var beanConstructor = unreflectedConstructor;
		// A single row mapper instance serves every row, so each ColumnMapper's cached converter
		// carries over from row to row.
		final RowMapper<BEAN> rowMapper = new RowMapper<>() {
			@Override
			public BEAN mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Arguments are filled in constructor parameter order, so stubs and column values
				// line up with the constructor signature.
				Object[] args = new Object[parameterMappings.size()];
				for (int i = 0; i < args.length; i++) {
					args[i] = parameterMappings.get(i).map(rs);
				}

				try {
					return (BEAN) beanConstructor.invokeWithArguments(args);
				} catch (Throwable t) {
					// Includes the argument values in the message. For example, a null passed to a
					// primitive parameter fails here when the constructor is invoked.
					throw new SQLException("Bean constructor threw exception.  args=" + Arrays.toString(args), t);
				}
			}
		};

		// Copied into locals so that later fluent calls on this factory do not change a mapping
		// that has already been built.
		final var tableName = this.tableName;
		final var idColumnName = this.idColumnName;

		// Parent and owner column names are resolved once, at build time.
		final var parentIdColumnName = getParentIdColumnName();
		final var ownerIdentityIdColumnName = getOwnerIdentityColumnName();
		final var getId = this.getId;
		return new BeanRelationalMapping<>() {

			@Override
			public Class<BEAN> getBeanType() {
				return beanType;
			}

			@Override
			public String getTableName() {
				return tableName;
			}

			@Override
			public String getIdColumnName() {
				return idColumnName;
			}

			@Override
			public String getParentIdColumnName() {
				return parentIdColumnName;
			}

			@Override
			public String getOwnerIdentityIdColumnName() {
				return ownerIdentityIdColumnName;
			}

			@Override
			public ID getIdValueFromBean(BEAN bean) {
				return getId.apply(bean);
			}

			@Override
			public SqlSelectBuilder.Where getSelect() {
				// Builds a new select on each call from the captured column list, in the same
				// order the ColumnMappers use for their column numbers.
				return SqlSelectBuilder.select(selects).from(tableName);
			}

			@Override
			public RowMapper<BEAN> getRowMapper() {
				return rowMapper;
			}

		};
	}

	/**
	 * Resolution order: an explicit column name first; otherwise, if the bean has a public
	 * getOwnerIdentityId, the mapped column for property ownerIdentityId or that name itself;
	 * otherwise null.
	 */
	private String getOwnerIdentityColumnName() {
		if (this.ownerIdentityIdColumnName != null) {
			return this.ownerIdentityIdColumnName;
		}
		try {
			beanType.getMethod("getOwnerIdentityId");
			return propertyToColumnNames.getOrDefault("ownerIdentityId", "ownerIdentityId");
		} catch (Exception ignored) {}
		return null;
	}

	private String getParentIdColumnName() {
		if (this.parentIdColumnName != null) {
			return this.parentIdColumnName;
		}

		Class<? extends Annotation> authResourceTypeClass = null;
		try {
			// Loaded by name, so when the annotation class is not on the classpath there is simply
			// no parent id column.
			authResourceTypeClass = (Class<? extends Annotation>) Class.forName("io.taltenor.auth.clientv2.annotation.AuthResourceType");
		} catch (ClassNotFoundException ignored) {
			return null;
		}

		// Spring's findAnnotation also searches superclasses, interfaces and meta-annotations.
		final var authAnnotation = AnnotationUtils.findAnnotation(beanType, authResourceTypeClass);
		if (authAnnotation == null) {
			return null;
		}

		var parentId = AnnotationUtils.getValue(authAnnotation, "parentId");
		// A missing or empty parentId attribute means there is no parent column.
		if ((parentId == null) || parentId.toString().isEmpty()) {
			return null;
		}
		return parentId.toString();
	}

	// Makes the converter lookup available as a method reference for the column mappers.
	private static class PermissiveConversionService extends DefaultConversionService {
		@Override
		public GenericConverter getConverter(TypeDescriptor sourceType, TypeDescriptor targetType) {
			// Widens the inherited protected lookup to public without changing how it works.
			return super.getConverter(sourceType, targetType);
		}
	}

	private static class StubMapper<T> implements ParameterMapper<T> {
		private final Supplier<T> stubSupplier;

		private StubMapper(Supplier<T> stubSupplier) {
			this.stubSupplier = stubSupplier;
		}

		@Override
		public T map(ResultSet rs) {
			// Ignores the row and returns a new empty instance each time, so no two beans share a
			// collection.
			return stubSupplier.get();
		}
	}

	private static class ColumnMapper<P> implements ParameterMapper<P> {
		private final String columnName;
		private final int columnNumber;
		private final Class<P> parameterType;
		private final BiFunction<TypeDescriptor, TypeDescriptor, GenericConverter> converterFactory;
		/**
		 * Set lazily from the runtime class of the first non-null value. Later rows reuse it even
		 * if their values have a different runtime class.
		 */
		private Function<Object, P> converter;

		private ColumnMapper(String columnName, int columnNumber, Class<P> parameterType, BiFunction<TypeDescriptor, TypeDescriptor, GenericConverter> converterFactory) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
			this.parameterType = parameterType;
			this.converterFactory = converterFactory;
		}

		@Override
		public P map(ResultSet rs) throws SQLException {
			var columnValue = rs.getObject(columnNumber);
			// SQL NULL becomes null without looking up any converter.
			return (columnValue == null) || rs.wasNull()
					? null
					: getConverter(columnValue).apply(columnValue);
		}

		private final Function<Object, P> getConverter(Object columnValue) {
			if (this.converter != null) {
				return converter;
			}
			final var sourceType = TypeDescriptor.forObject(columnValue);
			final var targetType = TypeDescriptor.valueOf(parameterType);
			final GenericConverter converter = converterFactory.apply(sourceType, targetType);

			if (converter == null) {
				// The column number in this message is the 1-based select position.
				throw new IllegalStateException("Unable to convert column " + columnNumber + ", '" + columnName + "', from '" + sourceType + "' source type to the '" + targetType + "' target type.");
			}
			this.converter = (v) -> (P) converter.convert(v, sourceType, targetType);
			return this.converter;
		}
	}

	/**
	 * One mapper per constructor parameter, each turning the current row into that parameter's
	 * argument.
	 */
	private interface ParameterMapper<P> {
		P map(ResultSet rs) throws SQLException;
	}

}
