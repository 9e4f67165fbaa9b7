/*
 * Wraps calls made through RestServiceClient so that a 401 or 403 response is retried once. Each
 * helper creates a RestServiceClient.Capture, gives the caller's request function a predicate
 * built from it, and then reads the response recorded in the capture. withRetry returns whatever
 * the last attempt produced. withRetryProblemDetails returns only on a 2xx status and otherwise
 * throws, turning an application/problem+json body into a ProblemDetailsException.
 */
package io.taltenor.common.util.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.rest.errors.ProblemDetailsException;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.ProblemDetailJacksonMixin;

@Slf4j
@UtilityClass
public class ClientUtils {

    /**
     * Registering Spring's ProblemDetail mixin lets this mapper, which has no other Spring setup,
     * read problem bodies the way Spring's own message converters do.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .addMixIn(ProblemDetail.class, ProblemDetailJacksonMixin.class);

    /**
     * False when no response was captured, so a request that never produced one is not retried.
     */
    private static final Predicate<RestServiceClient.Capture> IS_AUTH_ERROR = capture -> capture.getResponse() != null
        && (capture.getResponse().getStatusCode().isSameCodeAs(HttpStatus.UNAUTHORIZED)
        || capture.getResponse().getStatusCode().isSameCodeAs(HttpStatus.FORBIDDEN));

    /**
     * Execute an API work, re-attempting the operation in case of 401s and 403s
     */
    public static <T> T withRetry(Function<Predicate<ResponseEntity<String>>, T> apiRequest) {

        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        // andHush is given exactly the two statuses that trigger the retry below; the same Capture
        // is reused for the second attempt through noHush.
        T apiResult = apiRequest.apply(capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

        if (IS_AUTH_ERROR.test(capture)) {
            // Only one retry is made, and its result is returned even if it fails again.
            apiResult = apiRequest.apply(capture.noHush());
        }

        return apiResult;
    }

    public static <T> T withRetryProblemDetails(Function<Predicate<ResponseEntity<String>>, T> apiRequest) {
        // TODO: rethink this implementation.
        //  - Probably there's an interceptor design {HTTP call} -> {Auth Filtering, Retry, Problem Details parsing} -> {business logic}
        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        // Every non-2xx status is passed to andHush here, since this method checks the status
        // itself afterwards.
        T apiResult = apiRequest.apply(capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));

        HttpStatusCode statusCode = capture.getResponse().getStatusCode();
        if (statusCode.is2xxSuccessful()) {
            return apiResult;
        } else if (statusCode.isSameCodeAs(HttpStatus.UNAUTHORIZED) || statusCode.isSameCodeAs(HttpStatus.FORBIDDEN)) {
            // The retry uses the same predicate, so a second failure falls through to the error
            // handling below instead of being returned.
            apiResult = apiRequest.apply(capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
            statusCode = capture.getResponse().getStatusCode();
            if (statusCode.is2xxSuccessful()) {
                return apiResult;
            }
        }

        // The raw header list serves as a null guard and is printed in the log message below.
        final List<String> contentTypes = capture.getResponse().getHeaders().get(HttpHeaders.CONTENT_TYPE);

        // The match is on type and subtype, so "application/problem+json;charset=UTF-8" counts as
        // problem JSON too.
        if (contentTypes != null && MediaType.APPLICATION_PROBLEM_JSON.equalsTypeAndSubtype(capture.getResponse().getHeaders().getContentType())) {
            try {
                // A parsed problem body is thrown as ProblemDetailsException, carrying the
                // server's ProblemDetail to the caller.
                throw new ProblemDetailsException(
                    OBJECT_MAPPER.readValue(
                        capture.getResponse().getBody(),
                        ProblemDetail.class));
            } catch (JsonProcessingException e) {
                log.info("Remote Service reported the content type as {} but the response body failed to parse into a ProblemDetail instance.\nHas the definition of the ProblemDetail class changed? Is this client and the server out of version sync?\nIgnoring ProblemDetail parsing exception, and throwing a generic IllegalStateException instead.", contentTypes, e);
                throw new IllegalStateException("Service reported an error but it could not be parsed. "+ capture.getResponse().getBody(), e);
            }
        }

        // Any other failure ends here with the status and raw body in the message. This includes a
        // 401 or 403 that failed twice without a problem body.
        throw new IllegalStateException("Service responded with status %s and response body: %s".formatted(
            capture.getResponse().getStatusCode(), capture.getResponse().getBody()));

    }

}
