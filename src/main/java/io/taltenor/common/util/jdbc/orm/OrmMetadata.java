/*
 * Describes how a bean class maps to a table by reflecting over one of its constructors. Parameter
 * names become property names, split into collection-typed and other properties. Each name is
 * paired with the same-named field found up the superclass chain. Instances then expose column and
 * collection names and read id, property and collection values from beans through those fields.
 * computePropertyAsFunction moves a property out of the plain columns into a map of computed
 * select expressions, which MutableSchemaMetadata later reads.
 */
package io.taltenor.common.util.jdbc.orm;

import java.beans.ConstructorProperties;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.convert.TypeDescriptor;

@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"type", "idField", "tableName", "properties", "collections"})})
public class OrmMetadata<T> {

    private Class<T> type;
    private Field idField;
    private String tableName;
    private Map<String, Field> properties;
    private Map<String, Field> collections;
    // Maps a select alias to its SQL expression. The map is filled only by
    // computePropertyAsFunction.
    private final Map<String, String> computedProperties = new HashMap<>();

    public static <T> OrmMetadata<T> fromConstructor(Class<T> type) throws NoSuchFieldException, IllegalAccessException {
        return fromConstructor(type, "id");
    }
    public static <T> OrmMetadata<T> fromConstructor(Class<T> type, String idFieldName) throws NoSuchFieldException, IllegalAccessException {
        return fromConstructor(type, idFieldName, type.getSimpleName());
    }

    public static <T> OrmMetadata<T> fromConstructor(Class<T> type, String idFieldName, String tableName) throws NoSuchFieldException, IllegalAccessException {
        // Reflection returns declared constructors in no particular order, so for a class with
        // several constructors the overload that takes a constructor gives a fixed choice.
        Constructor<T> constructor = (Constructor<T>)type.getDeclaredConstructors()[0];
        return fromConstructor(type, constructor, idFieldName, tableName);
    }

    public static <T> OrmMetadata<T> fromConstructor(Class<T> type, Constructor<T> constructor, String idFieldName, String tableName) throws NoSuchFieldException, IllegalAccessException {
        // The id field is searched up the superclass chain and does not have to be a constructor
        // parameter.
        Field idField = getField(type, idFieldName);
        if (idField == null) {
            throw new NoSuchFieldException(type + " has no id field named " + idFieldName);
        }
        // Made accessible once here, which getId relies on; property and collection fields are
        // instead made accessible on each read.
        idField.setAccessible(true);
        String[] parameterNames = new DefaultParameterNameDiscoverer().getParameterNames(constructor);
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Map<String, TypeDescriptor> propertyTypeDescriptors = new HashMap<>();
        for (int i = 0; i < parameterNames.length; i++) {
            propertyTypeDescriptors.put(parameterNames[i], TypeDescriptor.valueOf(parameterTypes[i]));
        }

        Map<String, Field> properties = new HashMap<>();
        Map<String, Field> collections = new HashMap<>();

        for (final var entry : propertyTypeDescriptors.entrySet()) {
            // TypeDescriptor counts only Collection subtypes as collections, so a Map parameter
            // ends up among the plain properties.
            if (entry.getValue().isCollection()) {
                collections.put(entry.getKey(), getField(type, entry.getKey()));
            } else {
                // getField returns null when no field has the parameter's name. The name is still
                // listed as a column, but reading it through getProperty fails as "no property".
                properties.put(entry.getKey(), getField(type, entry.getKey()));
            }
        }
        return new OrmMetadata<>(type, idField, tableName, properties, collections);
    }

    private static Field getField(Class<?> type, String name) {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException ignored) {
            // Reaching Object ends the search up the superclass chain with no field found.
            if (type.equals(Object.class)) {
                return null;
            } else {
                return getField(type.getSuperclass(), name);
            }
        }
    }

    public void computePropertyAsFunction(String propertyName, String selectFunction) {
        computePropertyAsFunction(propertyName, selectFunction, propertyName);
    }
    public void computePropertyAsFunction(String propertyName, String selectFunction, String asName) {
        computedProperties.put(asName, selectFunction);
        // Removing the property drops it from getColumnNames and getProperty. For example,
        // ("total", "SUM(x)") leaves computed {total=SUM(x)}, and total is no longer a plain
        // column.
        properties.remove(propertyName);
    }

    public Class<T> getType() {
        return type;
    }

    public Set<String> getColumnNames() {
        // Returns the live key view, so a later computePropertyAsFunction also removes the name
        // from a set obtained earlier.
        return properties.keySet();
    }

    public Set<String> getCollectionNames() {
        return collections.keySet();
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, String> getComputedColumns() {
        return computedProperties;
    }

    public String getIdColumnName() {
        // The id column is always the id field's name; no renaming is applied.
        return idField.getName();
    }

    public <ID> ID getId(T bean) {
        try {
            return (ID) idField.get(bean);
        } catch (Exception e) {
            throw new IllegalStateException("Exception getting id from bean.", e);
        }
    }

    public <P> P getProperty(T bean, String property) {
        Field propertyField = properties.get(property);
        if (propertyField == null) {
            throw new IllegalStateException(type + " has no property named " + property);
        }
        try {
            propertyField.setAccessible(true);
            return (P) propertyField.get(bean);
        } catch (Exception e) {
            throw new IllegalStateException("Exception getting " + property + " from bean of type " + type, e);
        }

    }

    public <P> Collection<P> getCollection(T bean, String property) {
        Field collectionField = collections.get(property);
        if (collectionField == null) {
            throw new IllegalStateException(type + " has no collection property named " + property);
        }
        try {
            collectionField.setAccessible(true);
            return (Collection<P>) collectionField.get(bean);
        } catch (Exception e) {
            throw new IllegalStateException("Exception getting " + property + " from bean of type " + type, e);
        }
    }
}
