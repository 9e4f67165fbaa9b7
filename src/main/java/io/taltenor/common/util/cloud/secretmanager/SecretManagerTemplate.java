package io.taltenor.common.util.cloud.secretmanager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

/**
 * Contract for secrets that are string maps kept in a cloud secret store. getSecret parses the
 * stored value into a map. getRawSecretString returns the stored JSON text, and getRawSecretBinary
 * returns stored bytes. A missing secret yields an empty Optional. createSecret and updateSecret
 * are meant for names known to be absent or present. setSecret is the deprecated write-either-way
 * form. Versions are optional: getSecret with a version and getCurrentVersion depend on the store
 * keeping them, and the in-memory mock keeps none.
 */
public interface SecretManagerTemplate {
    /**
     * Returns the resource name for the secret.  Secrets may only be queried by name, but may be referenced elsewhere
     * in the cloud provider using the resource name.  This may be an ARN, full URI, or other name depending on the
     * cloud provider's implementation.
     * @param secretName Secret name to look up
     * @return The resource name, if the secret exists
     */
    Optional<String> getResourceName(String secretName);

    /**
     * Fetches a secret value.  Results will be returned as a Map and will always attempt to parse any values as a JSON
     * string.
     * @param secretName Name of the secret to fetch
     * @return The value of the secret, or empty if the secret was not set
     */
    Optional<Map<String, String>> getSecret(String secretName);

    /**
     * Fetches a given version of a secret value.
     * @param secretName Name of the secret to fetch
     * @param version Version of the secret to fetch
     * @return The value of the secret, or empty if the secret was not set
     */
    Optional<Map<String, String>> getSecret(String secretName, String version);

    /**
     * Fetches a secret value as a JSON String.  The raw string as saved in the Secrets Manager store will be returned.
     * @param secretName Name of the secret to fetch
     * @return The value of the secret as JSON, or empty if the secret was not set
     */
    Optional<String> getRawSecretString(String secretName);

    /**
     * Fetches a secret value as binary data.  The data as saved in the Secrets Manager store will be returned.
     * @param secretName Name of the secret to fetch
     * @return The value of the secret as binary data, or empty if the secret was not set
     */
    Optional<ByteBuffer> getRawSecretBinary(String secretName);

    /**
     * Creates a new secret.
     * @param secretName Name of the secret to create
     * @param value Value of the secret to set
     * @return The secret name, if set successfully
     */
    Optional<String> createSecret(String secretName, Map<String, String> value);

    /**
     * Updates an existing secret.
     * @param secretName Name of the secret to update
     * @param value Value of the secret to set
     * @return The secret name, if set successfully
     */
    Optional<String> updateSecret(String secretName, Map<String, String> value);

    /**
     * Writes a secret.  This should only be used in rare occasions where it is not known if the secret exists.
     * @param secretName Name of the secret to set
     * @param value Value of the secret to set
     * @return The secret name, if set successfully
     */
    @Deprecated
    Optional<String> setSecret(String secretName, Map<String, String> value);

    /**
     * Fetches the current latest version ID for a secret.
     * @param secretName Name of the secret to load current version for
     * @return The current version ID
     */
    Optional<String> getCurrentVersion(String secretName);

    /**
     * Deletes a secret.  If the secret does not exist, no error will be thrown.
     * @param secretName Name of the secret
     */
    void deleteSecret(String secretName);
}
