/*
 * Provides generic DynamoDB reads, scans, queries, saves and deletes for one entity class. The
 * table name and key attribute come from the class's @Table and @Key annotations and are resolved
 * once, at construction. Writes serialize the entity with Jackson and turn the JSON into an
 * attribute map through JsonAttributeValueConverter. Reads go the other way, from attribute map to
 * JSON tree to entity. Keys become a one-entry key map through the per-type converters in
 * TO_CONVERTERS, and each request asks the supplier for a client again.
 */
package io.taltenor.common.util.cloud.aws.dynamodb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.Condition;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.paginators.ScanIterable;
import software.amazon.awssdk.utils.CollectionUtils;

@Slf4j
public class BaseRepository<TYPE, KEY> {

    /**
     * Called once in the constructor as a null check and again for every request, so each
     * operation uses whatever client the supplier returns at that moment.
     */
    private final Supplier<DynamoDbClient> clientProvider;
    @Getter
    private final Class<TYPE> type;
    @Getter
    private final String table;
    /**
     * Made accessible once in findKeyField so save can read the key reflectively; its name is also
     * the attribute name used in key maps.
     */
    private final Field keyField;
    private final JsonAttributeValueConverter jsonAttributeValueConverter;
    private final ObjectMapper objectMapper;

    public BaseRepository(Supplier<DynamoDbClient> clientProvider, Class<TYPE> type) {
        this(clientProvider, type, new ObjectMapper());
    }

    public BaseRepository(Supplier<DynamoDbClient> clientProvider, Class<TYPE> type, ObjectMapper objectMapper) {
        this.clientProvider = clientProvider;
        // The client obtained here is only checked for null and then discarded.
        var client = this.clientProvider.get();
        Assert.notNull(client, "Supplier must return a DynamoDBClient - got null");

        this.type = type;
        this.table = findTableName(type);
        this.keyField = findKeyField(type);

        // clone to make sure our serialization properties are set correctly, regardless of what the caller gave us.
        this.objectMapper = objectMapper.copy().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        this.jsonAttributeValueConverter = new JsonAttributeValueConverter(objectMapper);
    }

    /**
     * Builders come pre-filled with the table name so callers add only keys, conditions or limits;
     * for example, find expects a request started from queryRequestBuilder.
     */
    public GetItemRequest.Builder itemRequestBuilder() {
        return GetItemRequest.builder().tableName(this.table);
    }

    public GetItemRequest.Builder itemRequestBuilderWithKey(KEY key) {
        return itemRequestBuilder().key(buildKey(key));
    }

    public QueryRequest.Builder queryRequestBuilder() {
        return QueryRequest.builder().tableName(this.table);
    }

    public ScanRequest.Builder scanRequestBuilder() {
        return ScanRequest.builder().tableName(this.table);
    }

    /**
     * Rebuilds an entity from an item: attributes become a JSON tree, then Jackson binds the tree
     * to this.type; a binding failure surfaces as IllegalStateException.
     */
    protected TYPE newInstanceFrom(Map<String, AttributeValue> value) {
        var jsonNode = jsonAttributeValueConverter.fromAttributeValue(value);
        try {
            return objectMapper.treeToValue(jsonNode, this.type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to convert json to object of type %s".formatted(type), e);
        }
    }

    protected String findTableName(Class<TYPE> type) {
        return Optional.ofNullable(AnnotationUtils.getAnnotation(type, Table.class))
                .map(annotation -> {
                    String name = null;
                    if (annotation.value() != null) {
                        log.trace("@Table annotation found, name() value is '{}'", annotation.value());
                        name = annotation.value();
                    }

                    if (name == null || name.isEmpty()) {
                        log.trace("@Table annotation missing 'value', defaulting to simple class name '{}'",
                                type.getSimpleName());
                        name = type.getSimpleName();
                    }
                    return name;
                })
                .orElseGet(() -> {
                    log.trace("No @Table annotation found, defaulting to simple class name '{}'",
                            type.getSimpleName());
                    return type.getSimpleName();
                });
    }

    protected Field findKeyField(Class<TYPE> entityType) {
        var keyField = new AtomicReference<Field>();
        ReflectionUtils.doWithFields(entityType, keyField::set, field -> field.isAnnotationPresent(Key.class));
        Assert.notNull(keyField.get(), "No property marked with @Key");
        ReflectionUtils.makeAccessible(keyField.get());
        return keyField.get();
    }

    protected String getKeyPropertyName() {
        return keyField.getName();
    }

    /**
     * The key's runtime class must be one of the TO_CONVERTERS keys, since no fallback converter
     * exists. For example, Long 42 with key field id gives {id: N "42"}, and enum Status.OPEN
     * gives {id: S "OPEN"}.
     */
    protected Map<String, AttributeValue> buildKey(KEY key) {
        // enum keys are looked up under Enum.class, since their runtime class is the concrete enum type
        Class<?> keyClass = key instanceof Enum<?> ? Enum.class : key.getClass();
        @SuppressWarnings("unchecked")
        ToConverter<KEY> converter = (ToConverter<KEY>) TO_CONVERTERS.get(keyClass);
        var attr = converter.convert(key);
        return Map.of(getKeyPropertyName(), attr);
    }

    /**
     * Returns empty both when the item is absent and when DynamoDB raises
     * ResourceNotFoundException, such as for a missing table, which is logged at debug level.
     */
    public Optional<TYPE> getByKey(KEY key) {
        GetItemResponse itemResponse;
        try {
            itemResponse = clientProvider.get().getItem(itemRequestBuilderWithKey(key).build());
        } catch (ResourceNotFoundException e) {
            log.debug("Item not found for key '{}'", key);
            return Optional.empty();
        }
        // A GetItem for an unknown key succeeds with no item, so hasItem separates a miss from a
        // hit.
        if (itemResponse.hasItem()) {
            return Optional.of(newInstanceFrom(itemResponse.item()));
        } else {
            return Optional.empty();
        }
    }

    public List<TYPE> getAll() {
        return getAll(Map.of());
    }

    /**
     * An empty filter scans the whole table unfiltered; conditions are only attached when at least
     * one is given.
     */
    public List<TYPE> getAll(Map<String, Condition> filter) {
        var builder = scanRequestBuilder();
        if (CollectionUtils.isNotEmpty(filter)) {
            builder.scanFilter(filter);
        }
        // The paginator requests every page of the scan, not only the first 1 MB.
        ScanIterable response = clientProvider.get().scanPaginator(builder.build());
        return response.items().stream().map(this::newInstanceFrom).collect(Collectors.toList());
    }

    /**
     * The expression-based variant of the scan; names and values maps are attached only when
     * non-empty, since an expression without placeholders needs neither.
     */
    public List<TYPE> getAll(String filterExpression, Map<String, String> expressionAttributeNames, Map<String, AttributeValue> expressionAttributeValues) {
        var builder = scanRequestBuilder().filterExpression(filterExpression);
        if (CollectionUtils.isNotEmpty(expressionAttributeNames)) {
            builder.expressionAttributeNames(expressionAttributeNames);
        }
        if (CollectionUtils.isNotEmpty(expressionAttributeValues)) {
            builder.expressionAttributeValues(expressionAttributeValues);
        }
        ScanIterable response = clientProvider.get().scanPaginator(builder.build());
        return response.items().stream().map(this::newInstanceFrom).collect(Collectors.toList());
    }

    /**
     * Issues one Query call and maps only the items of that single response; paging through
     * LastEvaluatedKey is left to the caller's request.
     */
    public List<TYPE> find(QueryRequest request) {
        QueryResponse response = clientProvider.get().query(request);
        if (response.hasItems()) {
            return response.items().stream().map(this::newInstanceFrom).collect(Collectors.toList());
        } else {
            return List.of();
        }
    }

    /**
     * The key must be set before saving, and the returned object is a fresh read by key, so it
     * reflects what DynamoDB stored rather than the passed instance.
     */
    public TYPE save(TYPE instance) {
        var key = (KEY) ReflectionUtils.getField(keyField, instance);
        Assert.notNull(key, "Unable to save instance because key %s is null".formatted(keyField.getName()));

        Map<String, AttributeValue> attributeValueMap;
        try {
            // The entity is written to a JSON string first, so Jackson annotations and the
            // dates-as-text setting shape the stored item; the converter returns a map attribute
            // whose m() holds the item's top-level attributes.
            AttributeValue attributeValue = jsonAttributeValueConverter.toAttributeValue(objectMapper.writeValueAsString(instance));
            attributeValueMap = attributeValue.m();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to convert object of type %s to json".formatted(type), e);
        }

        PutItemRequest request = PutItemRequest.builder()
                .tableName(this.table)
                .item(attributeValueMap)
                .build();

        PutItemResponse response = clientProvider.get().putItem(request);

        // A successful put that cannot be read back by key is still reported as a failure.
        if (response.sdkHttpResponse().isSuccessful()) {
            return getByKey(key).orElseThrow(() -> new IllegalStateException("Unable to save object of type %s".formatted(type)));
        } else {
            throw new IllegalStateException("Unable to save object of type %s".formatted(type));
        }
    }

    /**
     * Deletes only after a successful getByKey, so a missing item is a logged no-op rather than an
     * error; an unsuccessful DeleteItem response throws IllegalStateException.
     */
    public void delete(@NonNull KEY key) {
        getByKey(key).ifPresentOrElse(t -> {
            DeleteItemRequest request = DeleteItemRequest.builder()
                    .tableName(this.table)
                    .key(buildKey(key))
                    .build();

            log.debug("Deleting {} from {}", key, this.table);
            DeleteItemResponse response = clientProvider.get().deleteItem(request);

            if (response.sdkHttpResponse().isSuccessful()) {
                log.debug("Deleted {} from {}", key, this.table);
            } else {
                throw new IllegalStateException("Unable to delete " + key + " from table " + this.table);
            }
        }, () -> {
            log.debug("Table {} does not have an entry for {}, nothing to delete", this.table, key);
        });
    }

    /**
     * Maps a key class to how it becomes an attribute: enums and strings become S values, booleans
     * BOOL, and numbers N values through toString, such as 2.5 becoming N "2.5".
     */
    @SuppressWarnings("rawtypes")
    private static final Map<?, ToConverter<?>> TO_CONVERTERS = Map.ofEntries(
            Map.entry(Enum.class, (ToConverter<Enum>) value -> AttributeValue.builder().s(value.name()).build()),

            Map.entry(String.class, (ToConverter<String>) value -> AttributeValue.builder().s(value).build()),

            Map.entry(boolean.class, (ToConverter<Boolean>) value -> AttributeValue.builder().bool(value).build()),
            Map.entry(Boolean.class, (ToConverter<Boolean>) value -> AttributeValue.builder().bool(value).build()),

            Map.entry(long.class, (ToConverter<Long>) value -> AttributeValue.builder().n(value.toString()).build()),
            Map.entry(Long.class, (ToConverter<Long>) value -> AttributeValue.builder().n(value.toString()).build()),

            Map.entry(float.class, (ToConverter<Float>) value -> AttributeValue.builder().n(value.toString()).build()),
            Map.entry(Float.class, (ToConverter<Float>) value -> AttributeValue.builder().n(value.toString()).build()),

            Map.entry(double.class, (ToConverter<Double>) value -> AttributeValue.builder().n(value.toString()).build()),
            Map.entry(Double.class, (ToConverter<Double>) value -> AttributeValue.builder().n(value.toString()).build()),

            Map.entry(int.class, (ToConverter<Integer>) value -> AttributeValue.builder().n(value.toString()).build()),
            Map.entry(Integer.class, (ToConverter<Integer>) value -> AttributeValue.builder().n(value.toString()).build())
    );

    /**
     * Single-method converter from a key value to one DynamoDB attribute, selected by buildKey
     * according to the key's class.
     */
    private interface ToConverter<V> {
        AttributeValue convert(V value);
    }
}
