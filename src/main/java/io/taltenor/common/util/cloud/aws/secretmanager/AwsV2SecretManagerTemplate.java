/*
 * Reads, creates, updates and deletes secrets in AWS Secrets Manager through the SDK v2 client,
 * storing map-valued secrets as JSON strings. Every read goes through the private getSecretValue,
 * which wraps the GetSecretValue call in a Failsafe retry policy with exponential backoff and
 * turns a missing secret or any other failure into an empty Optional. The public getters then take
 * the ARN, the version id, the raw string, the raw binary or the JSON-parsed map from that one
 * response. Writes serialise the map with the shared ObjectMapper and return the ARN, or empty
 * when serialisation fails or the SDK raises one of the listed service errors. Delete looks the
 * secret up first, so it acts on the ARN and does nothing when the lookup comes back empty.
 */
package io.taltenor.common.util.cloud.aws.secretmanager;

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
import net.jodah.failsafe.event.ExecutionAttemptedEvent;
import net.jodah.failsafe.event.ExecutionCompletedEvent;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.CreateSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.CreateSecretResponse;
import software.amazon.awssdk.services.secretsmanager.model.DecryptionFailureException;
import software.amazon.awssdk.services.secretsmanager.model.DeleteSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.EncryptionFailureException;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.InternalServiceErrorException;
import software.amazon.awssdk.services.secretsmanager.model.InvalidParameterException;
import software.amazon.awssdk.services.secretsmanager.model.InvalidRequestException;
import software.amazon.awssdk.services.secretsmanager.model.LimitExceededException;
import software.amazon.awssdk.services.secretsmanager.model.MalformedPolicyDocumentException;
import software.amazon.awssdk.services.secretsmanager.model.PreconditionNotMetException;
import software.amazon.awssdk.services.secretsmanager.model.PutSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.PutSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ResourceExistsException;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

@Slf4j
public class AwsV2SecretManagerTemplate implements SecretManagerTemplate {

    /**
     * Number of attempts per read used by the constructors that take no count; Failsafe counts the
     * first call, so 5 means one call plus up to four retries.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 5;

    private final SecretsManagerClient secretsClient;
    /**
     * Total GetSecretValue attempts per read, first call included; creates, updates and deletes
     * call the client once with no retry.
     */
    private final int maxAttempts;
    private final ObjectMapper objectMapper;

    /**
     * The public constructors build their own SecretsManagerClient for the given region, while the
     * protected ones accept a ready client; all of them end in the three-argument protected
     * constructor.
     */
    public AwsV2SecretManagerTemplate(String awsRegion) {
        this (awsRegion, DEFAULT_MAX_ATTEMPTS);
    }

    public AwsV2SecretManagerTemplate(String region, int maxAttempts) {
        this(Region.of(region), maxAttempts);
    }

    public AwsV2SecretManagerTemplate(Region region, int maxAttempts) {
        // findAndRegisterModules adds every Jackson module found on the classpath, so the default
        // mapper's behaviour depends on what is deployed.
        this(region, maxAttempts, new ObjectMapper().findAndRegisterModules());
    }

    public AwsV2SecretManagerTemplate(Region region, int maxAttempts, ObjectMapper objectMapper) {
        this(SecretsManagerClient.builder().region(region).build(), maxAttempts, objectMapper);
    }

    protected AwsV2SecretManagerTemplate(SecretsManagerClient secretsClient) {
        this (secretsClient, DEFAULT_MAX_ATTEMPTS);
    }

    protected AwsV2SecretManagerTemplate(SecretsManagerClient secretsClient, int maxAttempts) {
        this(secretsClient, maxAttempts, new ObjectMapper().findAndRegisterModules());
    }

    protected AwsV2SecretManagerTemplate(SecretsManagerClient secretsClient, int maxAttempts, ObjectMapper objectMapper) {
        this.maxAttempts = maxAttempts;
        this.secretsClient = secretsClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public Optional<String> getResourceName(String name) {
        // A null version leaves VersionId unset, so Secrets Manager returns the AWSCURRENT
        // version, and its ARN is read from that full value response.
        return getSecretValue(name, null).map(GetSecretValueResponse::arn);
    }

    @Override
    public Optional<String> getRawSecretString(String secretName) {
        // secretString is null for a secret stored as binary, so ofNullable turns that case into
        // empty instead of failing.
        return getSecretValue(secretName, null)
                .flatMap(getSecretValueResult -> Optional.ofNullable(getSecretValueResult.secretString()));
    }

    @Override
    public Optional<ByteBuffer> getRawSecretBinary(String secretName) {
        // secretBinary is null for a string secret, which gives empty; otherwise the SdkBytes are
        // exposed as a ByteBuffer.
        return getSecretValue(secretName, null)
                .flatMap(getSecretValueResult -> Optional
                        .ofNullable(getSecretValueResult.secretBinary())
                        .flatMap(sdkBytes -> Optional.of(sdkBytes.asByteBuffer())));
    }

    @Override
    public Optional<Map<String,String>> getSecret(String secretName) {
        return getParsedSecret(secretName, null);
    }

    @Override
    public Optional<Map<String,String>> getSecret(String secretName, String version) {
        return getParsedSecret(secretName, version);
    }

    /**
     * Expects the secret string to be a flat JSON object, e.g. {"user":"a","pass":"b"} gives a
     * two-entry map. Plain text or a nested object fails to parse and gives empty, and the JSON
     * text null parses to null, which ofNullable also turns into empty.
     */
    private Optional<Map<String,String>> getParsedSecret(String secretName, String version) {
        return getSecretValue(secretName, version).flatMap(result -> {
            try {
                if (result.secretString() != null) {
                    log.trace("Read string secret ARN {} with version {}", result.arn(), result.versionId());
                    return Optional.ofNullable(
                            objectMapper.readValue(result.secretString(), new TypeReference<Map<String, String>>() {
                            }));
                }
                else {
                    log.trace("Secret ARN {} exists but has no value", result.arn());
                    return Optional.empty();
                }
            }
            catch (JsonProcessingException e) {
                // Parse failures, binary-only secrets and missing secrets all return empty, so
                // callers cannot tell these cases apart from the result.
                log.trace("Secret ARN {} exists but can't be parsed", result.arn(), e);
                return Optional.empty();
            }
        });
    }

    @Override
    public Optional<String> getCurrentVersion(String secretName) {
        // Version id of the AWSCURRENT version, since no version is requested.
        return getSecretValue(secretName, null).map(GetSecretValueResponse::versionId);
    }

    @Override
    public Optional<String> createSecret (String secretName, Map<String, String> value) {
        try {
            final String secretString = objectMapper.writeValueAsString(value);
            final CreateSecretRequest createSecretRequest = CreateSecretRequest.builder()
                    .name(secretName)
                    .secretString(secretString)
                    .build();
            // A name that already exists raises ResourceExistsException, which the catch below
            // turns into empty. Service errors not in that list, and client-side SDK errors,
            // propagate to the caller.
            final CreateSecretResponse result = secretsClient.createSecret(createSecretRequest);
            log.trace("Created secret ARN {} with version {}", result.arn(), result.versionId());
            return Optional.of(result.arn());
        }
        catch (
                InvalidParameterException |
                InvalidRequestException |
                LimitExceededException |
                EncryptionFailureException |
                ResourceExistsException |
                ResourceNotFoundException |
                MalformedPolicyDocumentException |
                InternalServiceErrorException |
                PreconditionNotMetException e) {
            log.info("Failed to create the secret with name {}", secretName, e);
            return Optional.empty() ;
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the secret with name {}", secretName, e);
            return Optional.empty() ;
        }
    }

    /**
     * PutSecretValue adds a new version to an existing secret, which becomes AWSCURRENT, and the
     * secret id may be a name or an ARN. A secret that does not exist raises
     * ResourceNotFoundException and gives empty.
     */
    @Override
    public Optional<String> updateSecret (String secretName, Map<String, String> value) {
        try{
            final String secretString = objectMapper.writeValueAsString(value);
            final PutSecretValueRequest putSecretRequest = PutSecretValueRequest.builder()
                    .secretId(secretName)
                    .secretString(secretString)
                    .build();
            final PutSecretValueResponse result = secretsClient.putSecretValue(putSecretRequest);
            log.trace("Updated secret ARN {} with version {}", result.arn(), result.versionId());
            return Optional.of(result.arn());
        } catch (
                InvalidParameterException |
                        InvalidRequestException |
                        LimitExceededException |
                        EncryptionFailureException |
                        ResourceExistsException |
                        ResourceNotFoundException |
                        MalformedPolicyDocumentException |
                        InternalServiceErrorException |
                        PreconditionNotMetException e) {
            log.info("Failed to update the secret with name {}", secretName, e);
            return Optional.empty() ;
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the secret with name {}", secretName, e);
            return Optional.empty() ;
        }
    }

    @Override
    @Deprecated
    public Optional<String> setSecret(String secretName, Map<String,String> value) {
        // Always throws, so callers must choose createSecret or updateSecret explicitly.
        throw new UnsupportedOperationException("Use createSecret or updateSecret");
    }

    @Override
    public void deleteSecret(String secretName) {
        // The lookup runs with the full retry policy. If it returns empty for any reason, whether
        // not found or another failure, nothing is deleted and no error is raised.
        getSecretValue(secretName, null).ifPresent(secret -> {
            final DeleteSecretRequest deleteSecretRequest = DeleteSecretRequest.builder()
                    .forceDeleteWithoutRecovery(true)
                    .secretId(secret.arn())
                    .build();
            try {
                secretsClient.deleteSecret(deleteSecretRequest);
            } catch (ResourceNotFoundException e) {
                // Covers a secret that disappears between the lookup and the delete call.
                log.debug("Secret {} does not exist, ignoring delete request", secretName);
            } catch (InternalServiceErrorException | InvalidRequestException | InvalidParameterException e) {
                // These errors surface as IllegalStateException; SDK errors not listed here
                // propagate unchanged.
                throw new IllegalStateException("Failed to delete secret", e);
            }
        });
    }

    /**
     * Passing a null versionId leaves the field unset, so the current version is read.
     */
    private Optional<GetSecretValueResponse> getSecretValue(String secretName, String versionId) {
        final GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                .versionId(versionId)
                .secretId(secretName)
                .build();
        // withBackoff doubles the delay from 100 ms up to 5000 ms, so five attempts wait 100, 200,
        // 400 and 800 ms between calls. ResourceNotFoundException is not in abortOn, so a missing
        // secret uses every attempt before Failsafe rethrows it to the catch below.
        try {
            // Retries with backoff, except for errors that a retry cannot resolve
            return Optional.ofNullable(Failsafe.with(
                    new RetryPolicy<GetSecretValueResponse>()
                            .withBackoff(100, 5000, ChronoUnit.MILLIS)
                            .withMaxAttempts(maxAttempts)
                            .abortOn(DecryptionFailureException.class, InternalServiceErrorException.class,
                                    InvalidParameterException.class, InvalidRequestException.class)
                            .onFailedAttempt((ExecutionAttemptedEvent<GetSecretValueResponse> attemptedEvent) -> {
                                // Fires after every failed attempt, the last one included, so it
                                // also logs on an attempt that will not be retried.
                                log.trace("Retrying secret {}, attempt {}", secretName, attemptedEvent.getAttemptCount());
                            })
                            .onRetriesExceeded((ExecutionCompletedEvent<GetSecretValueResponse> completedEvent) -> {
                                // Runs only when all attempts fail with a retryable error, not
                                // when one of the abortOn errors stops the policy early.
                                log.info("Unable to get secret {} after max retry attempts {}: {}", secretName, maxAttempts, completedEvent.getFailure().getMessage());
                            })
                    ).get(executionContext ->
                            secretsClient.getSecretValue(getSecretValueRequest)
                    ));

        } catch (ResourceNotFoundException e) {
            // Reached after the retries are used up, since Failsafe rethrows runtime failures as
            // they are.
            log.info("Secret {} does not exist", secretName);
            return Optional.empty();

        } catch (Exception exception){
            // Catches the aborted errors, any other runtime failure and Failsafe's wrapping of
            // checked ones. Each becomes empty with only the message logged, not the stack trace.
            log.warn("Exception getting secret {}: {}", secretName, exception.getMessage());
            return Optional.empty();
        }
    }
}
