/*
 * Keeps parameters in memory as strings keyed by name and implements the parameter store
 * operations over that one map. Every write goes through setParameter, which stores a String
 * unchanged and serializes any other value to JSON with the shared ObjectMapper. Reads either
 * return the stored text or parse it back with the same mapper. The encrypt flag and tags are
 * accepted but have no effect on what is stored.
 */
package io.taltenor.common.util.cloud.parameterstore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.Assert;

public class MockParameterStoreTemplate implements ParameterStoreTemplate {
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * Registers any Jackson modules found on the classpath, so the types that can be written are
     * also the types that can be read back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();

    @Override
    public Optional<String> getResourceName(String name) {
        if (parameters.containsKey(name)) {
            // The resource name depends only on whether the name is present, so "db" gives
            // "/arn/db".
            return Optional.of("/arn/" + name);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Map<String, Object>> getParameter(String name) {
        return getParameter(name, new TypeReference<Map<String, Object>>() {});
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getParameter(String name, TypeReference<T> type) {
        // A missing name yields empty without any parsing.
        return Optional.ofNullable(parameters.get(name)).flatMap(s -> {
            // Plain strings are returned as stored instead of being parsed as JSON
            if (String.class.equals(type.getType())) {
                return Optional.of((T) s);
            }
            try {
                // Text that is not valid JSON for the requested type makes the call throw instead
                // of returning empty.
                return Optional.of(objectMapper.readValue(s, type));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Optional<String> getRawParameter(String name) {
        return Optional.ofNullable(parameters.get(name));
    }

    @Override
    public <T> Optional<String> createParameter(String name, T value, boolean encrypt) {
        return createParameter(name, value, encrypt, null);
    }

    @Override
    public <T> Optional<String> createParameter(String name, T value, boolean encrypt, Map<String, String> tags) {
        // Spring's Assert throws IllegalArgumentException when the name is already taken, and
        // nothing is written in that case.
        Assert.isTrue(!parameters.containsKey(name), "Parameter with name " + name + " already exists");
        setParameter(name, value);
        return Optional.ofNullable(name);
    }

    @Override
    public <T> Optional<String> updateParameter(String name, T value, boolean encrypt) {
        // No existence check is made, so this both creates and overwrites.
        setParameter(name, value);
        return Optional.ofNullable(name);
    }

    private void setParameter(String name, Object value) {
        try {
            String parameterString;
            // A String is stored as given, so a String that already holds JSON is not quoted
            // again. A null value fails here with NullPointerException.
            if (String.class.isAssignableFrom(value.getClass())) {
                parameterString = (String) value;
            } else {
                // For example, a map of "a" to 1 is stored as {"a":1}.
                parameterString = objectMapper.writeValueAsString(value);
            }

            parameters.put(name, parameterString);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteParameter(String name) {
        // Removing an absent name does nothing.
        parameters.remove(name);
    }
}
