/*
 * Reads and writes AWS Secrets Manager secrets through the v1 AWSSecretsManager client, storing a
 * Map<String, String> as a JSON secret string. Every read goes through getSecretValue, which wraps
 * GetSecretValue in a Failsafe retry policy and returns an empty Optional on any final failure.
 * The ARN, version, raw and parsed getters all derive from that single result. createSecret and
 * updateSecret call CreateSecret and PutSecretValue directly, setSecret reads first to choose
 * between them, and deleteSecret reads first to find the ARN it deletes. Service errors on writes
 * become empty results, while delete failures are thrown.
 */
package io.taltenor.common.util.cloud.aws.secretmanager;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.CreateSecretRequest;
import com.amazonaws.services.secretsmanager.model.CreateSecretResult;
import com.amazonaws.services.secretsmanager.model.DecryptionFailureException;
import com.amazonaws.services.secretsmanager.model.DeleteSecretRequest;
import com.amazonaws.services.secretsmanager.model.EncryptionFailureException;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.secretsmanager.model.InternalServiceErrorException;
import com.amazonaws.services.secretsmanager.model.InvalidParameterException;
import com.amazonaws.services.secretsmanager.model.InvalidRequestException;
import com.amazonaws.services.secretsmanager.model.LimitExceededException;
import com.amazonaws.services.secretsmanager.model.MalformedPolicyDocumentException;
import com.amazonaws.services.secretsmanager.model.PreconditionNotMetException;
import com.amazonaws.services.secretsmanager.model.PutSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.PutSecretValueResult;
import com.amazonaws.services.secretsmanager.model.ResourceExistsException;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AwsSecretManagerTemplate implements SecretManagerTemplate {

    private static final int DEFAULT_MAX_ATTEMPTS = 5;
    private final AWSSecretsManager secretsClient;
    /**
     * Plain mapper with no registered modules; in this class it only converts Map<String, String>
     * to and from JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final int maxAttempts;

    public AwsSecretManagerTemplate(String awsRegion) {
        this(awsRegion, DEFAULT_MAX_ATTEMPTS);
    }

    public AwsSecretManagerTemplate(String awsRegion, int maxAttempts) {
        this.maxAttempts = maxAttempts;
        // standard() uses the SDK default credential provider chain and client configuration; only
        // the region is set here.
        this.secretsClient = AWSSecretsManagerClientBuilder
                .standard()
                .withRegion(awsRegion)
                .build();
    }

    /**
     * Lets subclasses supply a prebuilt client and keeps the default attempt limit.
     */
    protected AwsSecretManagerTemplate(AWSSecretsManager secretsClient) {
        this(secretsClient, DEFAULT_MAX_ATTEMPTS);
    }

    protected AwsSecretManagerTemplate(AWSSecretsManager secretsClient, int maxAttempts) {
        this.maxAttempts = maxAttempts;
        this.secretsClient = secretsClient;
    }

    @Override
    public Optional<String> getResourceName(String name) {
        // Passing a null version reads the version the service treats as current, and the ARN is
        // taken from that response.
        return getSecretValue(name, null)
                .map(GetSecretValueResult::getARN);
    }

    @Override
    public Optional<Map<String, String>> getSecret(String secretName) {
        return getParsedSecret(secretName, null);
    }

    @Override
    public Optional<Map<String, String>> getSecret(String secretName, String version) {
        return getParsedSecret(secretName, version);
    }

    @Override
    public Optional<String> getRawSecretString(String secretName) {
        // Secrets stored as binary have no secret string, so this returns empty for them;
        // getRawSecretBinary covers that case.
        return getSecretValue(secretName, null)
                .flatMap(getSecretValueResult -> Optional.ofNullable(getSecretValueResult.getSecretString()));
    }

    @Override
    public Optional<ByteBuffer> getRawSecretBinary(String secretName) {
        return getSecretValue(secretName, null)
                .flatMap(getSecretValueResult -> Optional.ofNullable(getSecretValueResult.getSecretBinary()));
    }

    private Optional<Map<String, String>> getParsedSecret(String secretName, String version) {
        return getSecretValue(secretName, version)
                .flatMap(result -> {
                    try {
                        // Binary secrets have a null secret string and yield empty rather than a
                        // decoded map.
                        if (result.getSecretString() != null) {
                            log.trace("Read string secret ARN {} with version {}", result.getARN(), result.getVersionId());
                            // The secret must be a JSON object that Jackson can map to Map<String,
                            // String>, such as {"user":"app"}, which gives user -> app. Any other
                            // text throws and is reported as empty, and the stored text null also
                            // gives empty.
                            return Optional.ofNullable(objectMapper.readValue(result.getSecretString(), new TypeReference<Map<String, String>>() {
                            }));
                        } else {
                            log.trace("Secret ARN {} exists but has no value", result.getARN());
                            return Optional.empty();
                        }
                    } catch (JsonProcessingException e) {
                        log.trace("Secret ARN {} exists but can't be parsed", result.getARN(), e);
                        return Optional.empty();
                    }
                });
    }

    @Override
    public Optional<String> getCurrentVersion(String secretName) {
        // Returns the version ID from a read with no version pinned, which is the version the
        // service marks as current.
        return getSecretValue(secretName, null)
                .map(GetSecretValueResult::getVersionId);
    }

    @Override
    public Optional<String> createSecret(String secretName, Map<String, String> value) {
        try {
            // Serialization runs before any service call, so a map that Jackson can't write fails
            // without contacting the service.
            String secretString = objectMapper.writeValueAsString(value);
            CreateSecretRequest createSecretRequest = new CreateSecretRequest()
                    .withName(secretName)
                    .withSecretString(secretString);

            // CreateSecret throws ResourceExistsException when the name is already taken, and the
            // catch below returns it as empty.
            CreateSecretResult result = secretsClient.createSecret(createSecretRequest);
            log.trace("Created secret ARN {} with version {}", result.getARN(), result.getVersionId());
            return Optional.of(result.getARN());

        } catch (InvalidParameterException | InvalidRequestException | LimitExceededException |
                 EncryptionFailureException | ResourceExistsException | ResourceNotFoundException |
                 MalformedPolicyDocumentException | InternalServiceErrorException | PreconditionNotMetException e) {
            log.info("Failed to create the secret with name {}", secretName, e);
            return Optional.empty();
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the secret with name {}", secretName, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> updateSecret(String secretName, Map<String, String> value) {
        try {
            String secretString = objectMapper.writeValueAsString(value);

            PutSecretValueRequest putSecretRequest = new PutSecretValueRequest()
                    .withSecretId(secretName)
                    .withSecretString(secretString);

            // PutSecretValue adds a new version to an existing secret, and by default the service
            // moves the current label to it. A missing secret throws ResourceNotFoundException,
            // which is returned as empty.
            PutSecretValueResult result = secretsClient.putSecretValue(putSecretRequest);
            log.trace("Updated secret ARN {} with version {}", result.getARN(), result.getVersionId());
            return Optional.of(result.getARN());

        } catch (InvalidParameterException | InvalidRequestException | LimitExceededException |
                 EncryptionFailureException | ResourceExistsException | ResourceNotFoundException |
                 MalformedPolicyDocumentException | InternalServiceErrorException | PreconditionNotMetException e) {
            log.info("Failed to update the secret with name {}", secretName, e);
            return Optional.empty();
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the secret with name {}", secretName, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> setSecret(String secretName, Map<String, String> value) {
        try {
            String secretString = objectMapper.writeValueAsString(value);
            // Existence is judged by the retried read, so this choice can wait through the backoff
            // delays. An empty read selects create; a secret that is found gets a new version
            // instead.
            if (getSecretValue(secretName, null).isEmpty()) {

                CreateSecretRequest createSecretRequest = new CreateSecretRequest()
                        .withName(secretName)
                        .withSecretString(secretString);

                CreateSecretResult result = secretsClient.createSecret(createSecretRequest);
                log.trace("Created secret ARN {} with version {}", result.getARN(), result.getVersionId());
                return Optional.of(result.getARN());

            } else {

                PutSecretValueRequest putSecretRequest = new PutSecretValueRequest()
                        .withSecretId(secretName)
                        .withSecretString(secretString);

                PutSecretValueResult result = secretsClient.putSecretValue(putSecretRequest);
                log.trace("Updated secret ARN {} with version {}", result.getARN(), result.getVersionId());
                return Optional.of(result.getARN());
            }
        } catch (InvalidParameterException | InvalidRequestException | LimitExceededException |
                 EncryptionFailureException | ResourceExistsException | ResourceNotFoundException |
                 MalformedPolicyDocumentException | InternalServiceErrorException | PreconditionNotMetException e) {
            log.info("Failed to create or update the secret with name {}", secretName, e);
            return Optional.empty();
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the secret with name {}", secretName, e);
            return Optional.empty();
        }
    }

    @Override
    public void deleteSecret(String secretName) {
        // The lookup supplies the full ARN for the delete. When it returns empty, whether for a
        // missing secret or a failed read, nothing is deleted and no error is raised.
        getSecretValue(secretName, null)
                .ifPresent(secret -> {
                    // ForceDeleteWithoutRecovery removes the secret at once with no recovery
                    // window, so it cannot be restored afterwards.
                    DeleteSecretRequest deleteSecretRequest = new DeleteSecretRequest()
                            .withForceDeleteWithoutRecovery(true)
                            .withSecretId(secret.getARN());

                    try {
                        secretsClient.deleteSecret(deleteSecretRequest);
                    } catch (ResourceNotFoundException e) {
                        log.debug("Secret {} does not exist, ignoring delete request", secretName);
                    } catch (InternalServiceErrorException | InvalidRequestException |
                             InvalidParameterException e) {
                        // Service and request errors are rethrown as IllegalStateException; other
                        // SDK exceptions propagate unchanged.
                        throw new IllegalStateException("Failed to delete secret", e);
                    }
                });
    }

    private Optional<GetSecretValueResult> getSecretValue(String secretName, String version) {

        GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest()
                .withSecretId(secretName);

        // A null or blank version leaves VersionId unset, so the service returns the current
        // version. A non-blank value pins that exact version.
        if (StringUtils.isNotBlank(version)) {
            getSecretValueRequest.withVersionId(version);
        }

        try {
            // Decryption, server and request errors abort at once. Other failures, including a
            // missing secret or throttling, are retried with exponential backoff from 100 ms
            // capped at 5000 ms, for at most maxAttempts tries. For example, 5 tries wait 100,
            // 200, 400 and 800 ms.
            RetryPolicy<GetSecretValueResult> retryPolicy = new RetryPolicy<GetSecretValueResult>()
                    .withBackoff(100, 5000, ChronoUnit.MILLIS)
                    .withMaxAttempts(maxAttempts)
                    .abortOn(DecryptionFailureException.class,
                            InternalServiceErrorException.class,
                            InvalidParameterException.class,
                            InvalidRequestException.class)
                    .onFailedAttempt(event -> log.trace("Retrying secret {}, attempt {}", secretName, event.getAttemptCount()))
                    .onRetriesExceeded(event -> log.warn("Unable to get secret {} after max retry attempts {}: {}",
                            secretName, maxAttempts, event.getFailure().getMessage()));

            // Failsafe rethrows the aborting or final exception, and ofNullable guards against a
            // null result.
            return Optional.ofNullable(Failsafe.with(retryPolicy)
                    .get(executionContext -> secretsClient.getSecretValue(getSecretValueRequest)));
        } catch (Exception exception) {
            // Every failure, including a missing secret after its retries, reaches callers as an
            // empty Optional, the same as any other read error.
            log.warn("Exception getting secret {}: {}", secretName, exception.getMessage());
            return Optional.empty();
        }
    }

}
