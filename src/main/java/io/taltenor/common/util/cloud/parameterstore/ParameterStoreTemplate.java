package io.taltenor.common.util.cloud.parameterstore;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.Optional;

/**
 * Contract for a named string store. Each value is saved as one string, either given directly or
 * serialized to JSON. Reads either return that text unchanged (getRawParameter) or parse it into a
 * type (getParameter). A missing name yields an empty Optional rather than an exception. Creating
 * and updating differ only in that create refuses an existing name. The returned Optional holds
 * the name that was written.
 */
public interface ParameterStoreTemplate {
    /**
     * Returns the resource name for the parameter.  Parameters may only be queried by name, but may be referenced
     * elsewhere in the cloud provider using the resource name.  This may be an ARN, full URI, or other name depending
     * on the cloud provider's implementation.
     * @param key Parameter name to look up
     * @return The resource name, if the parameter exists
     */
    Optional<String> getResourceName(String key);

    /**
     * Returns the parameter as a Java object.  This function will attempt to parse the parameter as JSON and deserialize
     * into a Map
     * @param key Parameter name to load
     * @return The parameter value, parsed into a map.
     */
    Optional<Map<String, Object>> getParameter(String key);

    /**
     * Returns the parameter as an object of the given type.  This function will attempt to parse the parameter as JSON
     * and deserialize into the desired type.  If the parameter was not valid JSON for the desired object, an exception
     * will be thrown.
     * @param key Parameter name to load
     * @param type TypeReference for the desired object, ex. new TypeReference<Map<String, Object>>() for Map
     * @param <T> Type to deserialize into
     * @return The parameter value, parsed into the desired type.
     */
    <T> Optional<T> getParameter(String key, TypeReference<T> type);

    /**
     * Returns the parameter as a raw string.  The parameter will not be automatically deserialized into another type.
     * @param key Parameter name to load
     * @return The raw string value
     */
    Optional<String> getRawParameter(String key);

    /**
     * Creates a parameter.  If the parameter exists, an exception will be thrown.
     * @param key Parameter name
     * @param value The value to store, either as a serialized string or as an object that may be cast to JSON
     * @param shouldEncrypt Should this be stored as an encrypted secret value.
     * @param <T> Any type that can be converted to JSON
     * @return The parameter name, if successfully written
     */
    <T> Optional<String> createParameter(String key, T value, boolean shouldEncrypt);

    /**
     * Creates a parameter.  If the parameter exists, an exception will be thrown.
     * @param key Parameter name
     * @param value The value to store, either as a serialized string or as an object that may be cast to JSON
     * @param shouldEncrypt Should this be stored as an encrypted secret value.
     * @param tags Optional map of tags to apply to the value.
     * @param <T> Any type that can be converted to JSON
     * @return The parameter name, if successfully written
     */
    <T> Optional<String> createParameter(String key, T value, boolean shouldEncrypt, Map<String, String> tags);

    /**
     * Updates a parameter.  This should write regardless if the parameter was previously set.
     * @param key Parameter name
     * @param value The value to store, either as a serialized string or as an object that may be cast to JSON
     * @param shouldEncrypt Should this be stored as an encrypted secret value.
     * @param <T> Any type that can be converted to JSON
     * @return The parameter name, if successfully written
     */
    <T> Optional<String> updateParameter(String key, T value, boolean shouldEncrypt);

    /**
     * Deletes a parameter.  If the parameter does not exist, no error will be thrown.
     * @param key Parameter name
     */
    void deleteParameter(String key);
}
