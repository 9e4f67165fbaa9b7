/*
 * Writes any response value except problem details as text/csv with a Jackson CsvMapper; it never
 * reads a request body. A single value is wrapped as a one-element collection. The first non-null
 * element decides the columns, after any ResourceWrapper or MetaDirectiveResponseWrapper around it
 * is unwrapped. The columns come from that class's properties, filtered by
 * ConditionalIncludePropertiesUtil, CsvIgnore and whether each field has a simple type or is an
 * array or collection of one. Writers are cached per class and per requested property selection.
 */
package io.taltenor.common.util.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.jackson.SemverDeserializer;
import io.taltenor.common.util.jackson.SemverSerializer;
import io.taltenor.common.util.jackson.SupplierDeserializer;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesFilter;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesUtil;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ResolvableType;
import org.springframework.hateoas.mediatype.problem.Problem;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.converter.AbstractHttpMessageConverter;

@Slf4j
public class CsvHttpMessageConverter extends AbstractHttpMessageConverter<Object> implements ViewSupport {

    /**
     * Configured once in the constructor and shared by every cached writer.
     */
    private final CsvMapper csvMapper = new CsvMapper();
    /**
     * The key is the bean class plus the request's included and ("!"-marked) excluded property names
     * joined by "_", so each distinct property selection gets its own writer.
     */
    private final Map<Pair<Class, String>, ObjectWriter> writersByClassAndProperties = new ConcurrentHashMap<>();

    public CsvHttpMessageConverter() {
        super(new MediaType("text", "csv"));
        // Modules found on the classpath are registered first, then Java time, Semver and Supplier
        // handling. The INCLUDE_PROPERTIES filter is set up, and the mix-ins attach it to sets,
        // maps, lists, collections and DomainResource.
        csvMapper.findAndRegisterModules();
        csvMapper.registerModules(new JavaTimeModule(),
                new SimpleModule()
                        .addDeserializer(Semver.class, new SemverDeserializer())
                        .addSerializer(Semver.class, new SemverSerializer()),

                new SimpleModule()
                        .addDeserializer(Supplier.class, new SupplierDeserializer()))
                .setFilterProvider(new SimpleFilterProvider()
                        .addFilter(INCLUDE_PROPERTIES, new ConditionalIncludePropertiesFilter()))
                .setMixIns(Map.of(Set.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                        Map.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                        List.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                        Collection.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                        DomainResource.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class));
        // Java time values are written as text rather than numeric timestamps. IGNORE_UNKNOWN lets
        // the generator skip properties that have no column instead of failing.
        csvMapper
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(JsonGenerator.Feature.IGNORE_UNKNOWN);
    }

    @Override
    protected boolean canRead(MediaType mediaType) {
        // Reading is never offered, so readInternal below is not reached through normal content
        // negotiation.
        return false;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Declines ProblemDetail, Problem and their subclasses, so error bodies are never CSV.
        if (ProblemDetail.class.isAssignableFrom(clazz)
                || Problem.class.isAssignableFrom(clazz)) {
            return false;
        }
        return true;
    }

    @Override
    protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeInternal(Object value, HttpOutputMessage outputMessage) throws IOException {
        // A null value leaves the body empty, with no header row.
        if (value == null) {
            return;
        }

        if (!(value instanceof Iterable)) {
            value = Collections.singleton(value);
        }
        Iterable<?> iterable = (Iterable<?>) value;
        Iterator<?> iterator = iterable.iterator();
        // An empty collection also produces an empty body with no header row.
        if (!iterator.hasNext()) {
            return;
        }

        Object bean = iterator.next();
        // Leading nulls are skipped to find a bean whose class can define the columns; if every
        // element is null, nothing is written.
        while (bean == null && iterator.hasNext()) {
            bean = iterator.next();
        }
        if (bean == null) {
            return;
        }

        // For a ResourceWrapper or a MetaDirectiveResponseWrapper, one possibly inside the other,
        // the columns come from the class of the wrapped resource.
        while (bean instanceof ResourceWrapper || bean instanceof MetaDirectiveResponseWrapper) {
            bean = bean instanceof ResourceWrapper ? ((ResourceWrapper) bean).getResource()
                    : ((MetaDirectiveResponseWrapper<?>) bean).getResource();
        }
        // Only the unwrapped class shapes the schema; the value written below is the original
        // value, wrappers included.
        ObjectWriter writer = getWriter(bean.getClass());

        // Closing the writer at the end of the try block flushes the CSV and closes the response
        // body stream.
        try (Writer out = new OutputStreamWriter(outputMessage.getBody())) {
            writer.writeValue(out, value);
        }
    }

    private ObjectWriter getWriter(Class<? extends Object> beanType) {
        // The requested included and excluded property names are read again on every write, so the
        // writer key follows the current request.
        Set<String> allProperties = Optional.ofNullable(getPostRequestIncludedProperties())
                .map(HashSet::new)
                .orElseGet(HashSet::new);
        // Excluded names are marked with "!", so excluding a selection never reuses the writer made
        // for including it.
        Optional.ofNullable(getPostRequestExcludedProperties())
                .ifPresent(excluded -> excluded.forEach(property -> allProperties.add("!" + property)));

        // For included {id, name} and excluded {secret}, the key string is the three entries "id",
        // "name" and "!secret" joined with "_", in HashSet order.
        String properties = String.join("_", allProperties);

        return writersByClassAndProperties.computeIfAbsent(Pair.of(beanType, properties), (key) -> {
            // The starting schema lists every property Jackson finds on the bean class; only some
            // of its columns are copied into the new builder.
            CsvSchema schema = csvMapper.schemaFor(key.getLeft());

            List<String> sortBy = new ArrayList<>();

            CsvSchema.Builder schemaBuilder = CsvSchema.builder()
                    .setUseHeader(true);
            schema.forEach(column -> {
                // Columns for which matches returns false get no column in the output.
                if (ConditionalIncludePropertiesUtil.matches(column.getName())) {
                    try {
                        // getDeclaredField looks only at the class itself. A property from a
                        // superclass, or one backed by a getter with no field, throws here and is
                        // copied below without any type check.
                        Field field = key.getLeft().getDeclaredField(column.getName());
                        if (field.isAnnotationPresent(CsvIgnore.class)) {
                            log.debug("Ignoring field {} due to CsvIgnore annotation", column.getName());
                        } else {
                            log.debug("Checking if schema supports {}", field.getType());
                            if (isSupportedType(field.getType())) {
                                schemaBuilder.addColumn(column);
                                sortBy.add(column.getName());
                            } else if (isSupportedCollection(field)) {
                                // An array or collection of simple values is written as one column
                                // holding all the values.
                                schemaBuilder.addArrayColumn(column.getName());
                                sortBy.add(column.getName());
                            } else {
                                log.debug("Ignoring field {} because it's not a simple type", column.getName());
                            }
                        }
                    } catch (NoSuchFieldException | SecurityException e) {
                        log.debug("No field found for schema column {}, copying it to the new schema", column.getName());
                        schemaBuilder.addColumn(column);
                        sortBy.add(column.getName());
                    }
                }
            });

            schema.sortedBy(sortBy.toArray(String[]::new));
            // Columns appear in the order they were added, which follows the order of the starting
            // schema.
            return csvMapper.writer(schemaBuilder.build());
        });
    }

    /**
     * True for an array whose element type is supported, or for a collection whose generic
     * argument resolves to a supported type.
     */
    private boolean isSupportedCollection(Field field) {
        if (field.getType().isArray() && isSupportedType(field.getType().getComponentType())) {
            log.debug("Schema supports an array of {}", field.getType().getComponentType());
            return true;
        } else if (Collection.class.isAssignableFrom(field.getType())) {
            ResolvableType resolvableType = ResolvableType.forField(field);
            Class<?> containedType = resolvableType.resolveGeneric();
            if (containedType != null && isSupportedType(containedType)) {
                log.debug("Schema supports a collection of {} with a generic type", containedType);
                return true;
            } else if (isSupportedType(resolvableType.getComponentType().getClass())) {
                log.debug("Schema supports a collection of {} without generic type", field.getType().getComponentType());
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts primitives, java.lang types other than Object (String and the boxed numbers, for
     * example), java.time types, and Semver, Date and UUID. A List, from java.util, is not
     * accepted here.
     */
    private boolean isSupportedType(Class type) {
        return type.isPrimitive()
                || (String.class.getPackage().equals(type.getPackage())
                        && !Object.class.equals(type))
                || Instant.class.getPackage().equals(type.getPackage())
                || Semver.class.equals(type)
                || Date.class.equals(type)
                || UUID.class.equals(type);
    }

}
