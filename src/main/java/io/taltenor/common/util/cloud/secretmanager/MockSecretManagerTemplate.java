/*
 * Keeps secrets in memory as JSON text keyed by name. createSecret, updateSecret and setSecret all
 * serialize the given map and overwrite any existing entry, so they behave the same. Reads either
 * parse that text back into a string map or return it as stored, as a String or as UTF-8 bytes.
 * Versions are not tracked: the version argument is ignored and getCurrentVersion always returns
 * empty.
 */
package io.taltenor.common.util.cloud.secretmanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MockSecretManagerTemplate implements SecretManagerTemplate {
    private final Map<String, String> secrets = new HashMap<>();
    /**
     * A plain mapper with no extra modules, which is enough because values are only maps of
     * strings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Optional<String> getResourceName(String secretName) {
        if (secrets.containsKey(secretName)) {
            // The resource name is "/arn/" plus the secret name, returned only when the secret
            // exists.
            return Optional.of("/arn/" + secretName);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Map<String, String>> getSecret(String secretName) {
        // Text that cannot be read as a map of strings raises JsonProcessingException, which is
        // rethrown unchecked instead of giving empty.
        return Optional.ofNullable(secrets.get(secretName)).flatMap(s -> {
            try {
                return Optional.of(objectMapper.readValue(s, new TypeReference<Map<String, String>>() {}));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Optional<Map<String, String>> getSecret(String secretName, String version) {
        // The version is ignored, so this always returns the latest stored value.
        return getSecret(secretName);
    }

    @Override
    public Optional<String> getRawSecretString(String secretName) {
        if (secrets.containsKey(secretName)) {
            return Optional.ofNullable(secrets.get(secretName));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ByteBuffer> getRawSecretBinary(String secretName) {
        if (secrets.containsKey(secretName)) {
            // The bytes are the UTF-8 encoding of the stored JSON text. Each call wraps a new
            // array, so reading the buffer leaves the stored secret unchanged.
            return Optional.ofNullable(secrets.get(secretName)).map(s -> ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> setSecret(String secretName, Map<String, String> value) {
        try {
            // Overwrites without checking whether the secret exists.
            secrets.put(secretName, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return Optional.ofNullable(secretName);
    }

    @Override
    public Optional<String> createSecret(String secretName, Map<String, String> value) {
        try {
            // Unlike the parameter store's create, this does not reject an existing name and
            // simply replaces it.
            secrets.put(secretName, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return Optional.ofNullable(secretName);
    }

    @Override
    public Optional<String> updateSecret(String secretName, Map<String, String> value) {
        try {
            secrets.put(secretName, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return Optional.ofNullable(secretName);
    }

    @Override
    public Optional<String> getCurrentVersion(String secretName) {
        // Logged only at debug level, so callers get empty without any visible warning.
        log.debug("MockSecretManagerTemplate does not support versions - returning empty");
        return Optional.empty();
    }

    @Override
    public void deleteSecret(String secretName) {
        // Removing an absent name does nothing.
        secrets.remove(secretName);
    }
}
