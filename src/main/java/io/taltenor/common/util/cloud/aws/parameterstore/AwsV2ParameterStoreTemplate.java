/*
 * Reads and writes AWS Systems Manager Parameter Store entries through an SsmClient, converting
 * values to and from JSON with a Jackson ObjectMapper. Every read goes through readParameter,
 * which wraps GetParameter in a Failsafe retry policy and turns any final failure into an empty
 * Optional. getParameterValue, getResourceName and the parsed getters all build on it. Writes go
 * through setParameter, which serializes the value, issues PutParameter and then reads the
 * parameter back to return its ARN. The client, mapper and attempt limit are fixed at construction
 * and shared by every call.
 */
package io.taltenor.common.util.cloud.aws.parameterstore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;

import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.springframework.util.CollectionUtils;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.DeleteParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.InternalServerErrorException;
import software.amazon.awssdk.services.ssm.model.Parameter;
import software.amazon.awssdk.services.ssm.model.ParameterAlreadyExistsException;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import software.amazon.awssdk.services.ssm.model.ParameterType;
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;
import software.amazon.awssdk.services.ssm.model.Tag;

@Slf4j
public class AwsV2ParameterStoreTemplate implements ParameterStoreTemplate {

    /**
     * Attempt limit for the constructors that take none. With the backoff in readParameter, 5
     * attempts wait about 100, 200, 400 and 800 ms between tries.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 5;
    private final SsmClient ssmClient;
    private final ObjectMapper objectMapper;
    private final int maxAttempts;

    public AwsV2ParameterStoreTemplate(String awsRegion) {
        this(awsRegion, DEFAULT_MAX_ATTEMPTS);
    }

    public AwsV2ParameterStoreTemplate(String region, int maxAttempts) {
        this(Region.of(region), maxAttempts);
    }

    public AwsV2ParameterStoreTemplate(Region region, int maxAttempts) {
        // findAndRegisterModules adds the Jackson modules it can discover on the classpath, so
        // extra types such as java.time values serialize when their module is present.
        this(region, maxAttempts, new ObjectMapper().findAndRegisterModules());
    }

    public AwsV2ParameterStoreTemplate(Region region, int maxAttempts, ObjectMapper objectMapper) {
        this.maxAttempts = maxAttempts;

        // Only the region is set, so credentials come from the AWS SDK default provider chain.
        this.ssmClient = SsmClient.builder()
                .region(region)
                .build();
        this.objectMapper = objectMapper;
    }

    public AwsV2ParameterStoreTemplate(SsmClient ssmClient) {
        this(ssmClient, DEFAULT_MAX_ATTEMPTS);
    }

    public AwsV2ParameterStoreTemplate(SsmClient ssmClient, int maxAttempts) {
        this(ssmClient, maxAttempts, new ObjectMapper().findAndRegisterModules());
    }

    public AwsV2ParameterStoreTemplate(SsmClient ssmClient, int maxAttempts, ObjectMapper objectMapper) {
        this.ssmClient = ssmClient;
        this.maxAttempts = maxAttempts;
        this.objectMapper = objectMapper;
    }

    @Override
    public Optional<String> getResourceName(String name) {
        // Returns the parameter's ARN rather than its value. The result is empty when the
        // parameter is missing or the read fails.
        return readParameter(name)
                .map(getParameterResponse -> getParameterResponse.parameter().arn());
    }

    @Override
    public Optional<String> getRawParameter(String name) {
        return getParameterValue(name)
                .flatMap(parameter -> Optional.of(parameter.value()));
    }

    @Override
    public Optional<Map<String, Object>> getParameter(String name) {
        // The diamond infers TypeReference<Map<String, Object>>, so a stored {"a":1} comes back as
        // a map with a -> 1.
        return getParsedParameter(name, new TypeReference<>() {
        });
    }

    @Override
    public <T> Optional<T> getParameter(String name, TypeReference<T> type) {
        return getParsedParameter(name, type);
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> getParsedParameter(String name, TypeReference<T> type) {

        return getParameterValue(name)
                .flatMap(parameter -> {
                    // String targets get the stored value as is, without JSON parsing
                    if (String.class.equals(type.getType())) {
                        return Optional.of((T) parameter.value());
                    } else {
                        try {
                            log.trace("Read string parameter ARN {} with version {}", parameter.arn(), parameter.version());
                            // Jackson returns null for the stored text null, which ofNullable
                            // turns into empty. A parse failure is also reported as empty, so
                            // callers see the same result as for a missing parameter.
                            return Optional.ofNullable(objectMapper.readValue(parameter.value(), type));
                        } catch (JsonProcessingException e) {
                            log.trace("Parameter ARN {} exists but can't be parsed", parameter.arn(), e);
                            return Optional.empty();
                        }
                    }
                })
                .or(() -> {
                    // Reached whenever the chain above is empty, which includes the case where the
                    // value failed to parse.
                    log.trace("Parameter {} does not exist", name);
                    return Optional.empty();
                });
    }

    @Override
    public <T> Optional<String> createParameter(String parameterName, T value, boolean encrypt) {
        // Create passes overwrite false, so an existing name makes the service throw
        // ParameterAlreadyExistsException, which setParameter returns as empty.
        return setParameter(parameterName, value, encrypt, false, null);
    }

    @Override
    public <T> Optional<String> createParameter(String parameterName, T value, boolean encrypt, Map<String, String> tags) {
        return setParameter(parameterName, value, encrypt, false, tags);
    }

    @Override
    public <T> Optional<String> updateParameter(String parameterName, T value, boolean encrypt) {
        // Update passes overwrite true and no tags. PutParameter then replaces an existing value
        // or creates the parameter.
        return setParameter(parameterName, value, encrypt, true, null);
    }

    private <T> Optional<String> setParameter(String parameterName, T value, boolean encrypt, boolean overwrite, Map<String, String> tags) {
        try {
            String parameterString;
            // Strings are stored verbatim and anything else is JSON-serialized. For example,
            // Map.of("k", 1) is stored as {"k":1}, while the String abc stays abc rather than
            // becoming "abc".
            if (String.class.isAssignableFrom(value.getClass())) {
                parameterString = (String) value;
            } else {
                parameterString = objectMapper.writeValueAsString(value);
            }

            // encrypt selects SecureString; readParameter decrypts such values because it sets
            // withDecryption.
            PutParameterRequest.Builder putParameterRequestBuilder = PutParameterRequest.builder()
                    .name(parameterName)
                    .value(parameterString)
                    .dataType("text")
                    .overwrite(overwrite)
                    .type(encrypt ? ParameterType.SECURE_STRING : ParameterType.STRING);

            // Tags are attached only when the map is non-empty, so a null or empty map sends none.
            if (!CollectionUtils.isEmpty(tags)) {
                List<Tag> awsTags = tags.entrySet().stream()
                        .map(entry -> Tag.builder()
                                .key(entry.getKey())
                                .value(entry.getValue())
                                .build())
                        .toList();

                putParameterRequestBuilder.tags(awsTags);
            }
            ssmClient.putParameter(putParameterRequestBuilder.build());

            // Reads the parameter back, with full retries, to get its ARN. The map yields
            // Optional<Optional<String>> and orElseGet unwraps it, so a failed read-back returns
            // empty even though the put went through.
            return getParameterValue(parameterName)
                    .map(parameter -> {
                        log.trace("Created parameter ARN {} with version {}", parameter.arn(), parameter.version());
                        return Optional.of(parameter.arn());
                    })
                    .orElseGet(Optional::empty);
        } catch (ParameterNotFoundException | ParameterAlreadyExistsException | InternalServerErrorException e) {
            // Only these three service errors are turned into empty. Any other SDK exception from
            // putParameter propagates to the caller.
            log.info("Failed to create the parameter with name {}", parameterName, e);
            return Optional.empty();
        } catch (JsonProcessingException e) {
            log.info("Failed to serialize the parameter with name {}", parameterName, e);
            return Optional.empty();
        }
    }

    @Override
    public void deleteParameter(String parameterName) {
        // Deletes without reading first, so a failing read can't pass for a missing parameter
        // and skip the delete.
        DeleteParameterRequest deleteParameterRequest = DeleteParameterRequest.builder()
                .name(parameterName)
                .build();

        try {
            ssmClient.deleteParameter(deleteParameterRequest);
        } catch (ParameterNotFoundException e) {
            // A missing parameter is treated as done.
            log.debug("Parameter {} does not exist, ignoring delete request", parameterName);
        } catch (InternalServerErrorException e) {
            // Server errors are rethrown as IllegalStateException, whereas reads report them as
            // empty. Other SDK exceptions from the delete propagate unchanged.
            throw new IllegalStateException("Failed to delete parameter", e);
        }
    }

    private Optional<Parameter> getParameterValue(String name) {
        // Drops the response wrapper and keeps the Parameter, which carries the value, ARN and
        // version.
        return readParameter(name).map(GetParameterResponse::parameter);
    }

    private Optional<GetParameterResponse> readParameter(String name) {
        // withDecryption(true) makes SecureString values come back as plain text, so they can be
        // parsed like ordinary strings.
        GetParameterRequest getParameterRequest = GetParameterRequest.builder()
                .withDecryption(true)
                .name(name)
                .build();

        try {
            // A missing parameter or a server error aborts at once. Any other failure, such as
            // throttling, is retried with exponential backoff starting at 100 ms and capped at
            // 5000 ms, for at most maxAttempts tries in total.
            RetryPolicy<GetParameterResponse> retryPolicy = new RetryPolicy<GetParameterResponse>()
                    .withBackoff(100, 5000, ChronoUnit.MILLIS)
                    .withMaxAttempts(maxAttempts)
                    .abortOn(ParameterNotFoundException.class, InternalServerErrorException.class)
                    .onFailedAttempt(event -> log.trace("Retrying parameter {}, attempt {}", name, event.getAttemptCount()))
                    .onRetriesExceeded(event -> log.warn("Unable to get parameter {} after max retry attempts {}: {}", name, maxAttempts, event.getFailure().getMessage()));

            // Failsafe rethrows the aborting or final exception unchanged, and the catches below
            // turn it into empty.
            return Optional.ofNullable(Failsafe.with(retryPolicy)
                    .get(executionContext -> ssmClient.getParameter(getParameterRequest)));
        } catch (ParameterNotFoundException exception) {
            log.debug("Parameter does not exist {}", name);
            return Optional.empty();
        } catch (Exception exception) {
            // Covers server errors and exhausted retries, so every read failure reaches callers as
            // an empty Optional.
            log.warn("Exception getting parameter {}: {}", name, exception.getMessage());
            return Optional.empty();
        }
    }
}
