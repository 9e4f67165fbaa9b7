/*
 * Maps DynamoDB items to Jackson trees and JSON text to attribute values, recursing through nested
 * maps and lists in both directions. Numbers are read in as BigDecimal so their digits and scale
 * are kept. Any kind the reader does not match, binary included, becomes a JSON null.
 */
package io.taltenor.common.util.cloud.aws.dynamodb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Converts between JSON and DynamoDB attribute values: object and M, array and L, string and S,
 * number and N, boolean and BOOL, null and NUL. String and number sets are read back as arrays.
 */
public class JsonAttributeValueConverter {
    private final ObjectMapper objectMapper;

    public JsonAttributeValueConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JsonNode fromAttributeValue(Map<String, AttributeValue> item) {
        ObjectNode node = objectMapper.createObjectNode();
        // Each attribute becomes a field of the same name, and an empty item gives an empty
        // object.
        item.forEach((name, value) -> node.set(name, fromAttributeValue(value)));
        return node;
    }

    public AttributeValue toAttributeValue(String json) throws JsonProcessingException {
        // Malformed JSON throws JsonProcessingException. Any top-level value is accepted; for
        // example, [1,"a"] becomes an L holding N "1" and S "a".
        return toAttributeValue(objectMapper.readTree(json));
    }

    private JsonNode fromAttributeValue(AttributeValue value) {
        // The scalar getters return null when unset, but the SDK's collection getters return empty
        // auto-constructed collections. That is why maps, lists and sets are tested with the has
        // methods instead.
        if (value.s() != null) {
            return objectMapper.getNodeFactory().textNode(value.s());
        } else if (value.n() != null) {
            // N "1.50" becomes 1.50, keeping its scale, and a non-numeric N throws
            // NumberFormatException.
            return objectMapper.getNodeFactory().numberNode(new BigDecimal(value.n()));
        } else if (value.bool() != null) {
            return objectMapper.getNodeFactory().booleanNode(value.bool());
        } else if (value.hasM()) {
            return fromAttributeValue(value.m());
        } else if (value.hasL()) {
            ArrayNode array = objectMapper.createArrayNode();
            value.l().forEach(element -> array.add(fromAttributeValue(element)));
            return array;
        } else if (value.hasSs()) {
            // Sets come back as plain arrays, so a round trip turns an SS or NS into an L.
            ArrayNode array = objectMapper.createArrayNode();
            value.ss().forEach(array::add);
            return array;
        } else if (value.hasNs()) {
            ArrayNode array = objectMapper.createArrayNode();
            value.ns().forEach(n -> array.add(new BigDecimal(n)));
            return array;
        }
        return objectMapper.getNodeFactory().nullNode();
    }

    private AttributeValue toAttributeValue(JsonNode node) {
        if (node.isObject()) {
            Map<String, AttributeValue> map = new LinkedHashMap<>();
            node.fields().forEachRemaining(field -> map.put(field.getKey(), toAttributeValue(field.getValue())));
            return AttributeValue.builder().m(map).build();
        } else if (node.isArray()) {
            List<AttributeValue> list = StreamSupport.stream(node.spliterator(), false)
                    .map(this::toAttributeValue)
                    .collect(Collectors.toList());
            return AttributeValue.builder().l(list).build();
        } else if (node.isTextual()) {
            return AttributeValue.builder().s(node.textValue()).build();
        } else if (node.isNumber()) {
            // A BigDecimal is written with toPlainString, so 1E+3 becomes "1000" rather than
            // exponent form. Other number nodes use their text, so 42 gives "42".
            return AttributeValue.builder().n(node.numberValue() instanceof BigDecimal
                    ? ((BigDecimal) node.numberValue()).toPlainString()
                    : node.asText()).build();
        } else if (node.isBoolean()) {
            return AttributeValue.builder().bool(node.booleanValue()).build();
        }
        return AttributeValue.builder().nul(true).build();
    }
}
