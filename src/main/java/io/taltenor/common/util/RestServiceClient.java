/*
 * Sends JSON HTTP requests and parses the JSON replies into a generic type the caller chooses,
 * with one shared Jackson mapper doing all conversion. Each public verb method calls one of two
 * doService overloads, chosen by whether the body is a single Command or a collection. These build
 * headers through createHeaders and serialize the body's exposed form. A third doService then
 * performs the exchange, applies an optional hush predicate, runs validate and unmarshals. The
 * RestTemplate never throws on status codes, so the hush predicates and validate decide how each
 * status is handled.
 */
package io.taltenor.common.util;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.jackson.SemverDeserializer;
import io.taltenor.common.util.jackson.SemverSerializer;
import io.taltenor.common.util.jackson.SupplierDeserializer;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.Timeout;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.lang.Nullable;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/** A client of REST services, exchanging JSON payloads via a Spring RestTemplate.
 *
 * Request bodies are given as {@link Command} instances whose secret properties are masked whenever they are
 * printed or logged, and only exposed when the request is actually sent.
 */
@Slf4j
public class RestServiceClient {

    /**
     * Built once in the constructor and used by every exchange; callers can also reach it through
     * the generated getter.
     */
    @Getter
    private final RestTemplate restTemplate;

    /**
     * Shared by marshal, unmarshal, Command.of and the logging of bodies, so the static block's
     * settings decide both the wire format and what appears in logs.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Fields of any visibility are read and written while getters and setters are ignored, so
        // plain objects map by field. Command still works because its fields are @JsonIgnore and
        // its content comes from its @JsonAnyGetter method, which is found by annotation. Unknown
        // JSON properties are skipped instead of failing, and output is indented, which also
        // shapes logged bodies.
        mapper
                .findAndRegisterModules()  // find and register all modules on class path
                .registerModules(      // register modules "by-hand"
                        new SimpleModule() // this module provides the semver based deserialization
                                .addDeserializer(Semver.class, new SemverDeserializer())
                                .addSerializer(Semver.class, new SemverSerializer()),
                        new SimpleModule() // this module provides the supplier based deserialization
                                .addDeserializer(Supplier.class, new SupplierDeserializer()))
                .setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                        .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                        .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withCreatorVisibility(JsonAutoDetect.Visibility.ANY))
                .enable(SerializationFeature.INDENT_OUTPUT)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    //*** structure
    public RestServiceClient(RestTemplateBuilder restTemplateBuilder) {
        // Uses the pooled Apache client from defaultHttpComponentsClientHttpRequestFactory, which
        // has no socket read timeout.
        this(restTemplateBuilder, defaultHttpComponentsClientHttpRequestFactory());
    }

    public RestServiceClient(RestTemplateBuilder restTemplateBuilder, ClientHttpRequestFactory httpRequestFactory) {
        // Only a StringHttpMessageConverter is installed, so bodies travel as raw strings and all
        // JSON conversion happens through the static mapper rather than Spring's converters.
        this.restTemplate = restTemplateBuilder
                .requestFactory(()-> httpRequestFactory)
                .errorHandler(new ResponseErrorHandler(){
                    // Left empty so that RestTemplate throws nothing for 4xx or 5xx and returns
                    // the response to doService, where the hush predicate and validate decide the
                    // outcome.
                    @Override
                    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) {}

                    @Override
                    public boolean hasError(ClientHttpResponse response) throws IOException {
                        HttpStatusCode httpStatus = response.getStatusCode();
                        return httpStatus.is4xxClientError() || httpStatus.is5xxServerError();
                    }
                })
                .messageConverters(List.of(new StringHttpMessageConverter()))
                .build();
    }

    public static HttpComponentsClientHttpRequestFactory defaultHttpComponentsClientHttpRequestFactory(){
        // Timeout.DISABLED removes the socket read timeout, so a call waits on a silent server
        // until the connection drops; the other socket settings are copied from the defaults.
        var socketConfig = SocketConfig.copy(SocketConfig.DEFAULT).setSoTimeout(Timeout.DISABLED).build();

        // A pooled manager lets the client reuse connections across calls; pool sizes stay at the
        // library defaults.
        var connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultSocketConfig(socketConfig);

        var httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager).build();

        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

    //*** bindings
    /** service exchange methods. */
    public void get(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders) {
        // GET overloads without a predicate hush 404, so a missing resource yields null instead of
        // an IllegalStateException. The (Command) cast picks the single-body overload, since a
        // bare null would match both the Command and Collection overloads.
        doService((Command) null, HttpMethod.GET, serviceUri, doWithRequestHeaders, null, hush(HttpStatus.NOT_FOUND));
    }

    public <RES> RES get(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType) {
        return doService((Command) null, HttpMethod.GET, serviceUri, doWithRequestHeaders, resultType, hush(HttpStatus.NOT_FOUND));
    }

    public <RES> RES get(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType,
                         Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService((Command) null, HttpMethod.GET, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES post(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType) {
        // Sends a POST with no body; Content-Type is then not defaulted, though Accept still is.
        return doService((Command) null, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public void post(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders) {
        doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, null, null);
    }

    public void post(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders) {
        doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders,null, null);
    }

    public <RES> RES post(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES post(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES post(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType,
                          Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES post(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType,
                          Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    @Deprecated
    public <RES> RES postWithHushed401(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                          ParameterizedTypeReference<RES> resultType) {
        // Hushes 401 so an unauthorized reply returns null instead of reaching validate's
        // exception.
        return doService(requestBody, HttpMethod.POST, serviceUri, doWithRequestHeaders, resultType,
                hush(HttpStatus.UNAUTHORIZED));
    }

    public <RES> RES put(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.PUT, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES put(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.PUT, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES put(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType,
                         Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.PUT, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES put(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                         ParameterizedTypeReference<RES> resultType,
                         Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.PUT, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES patch(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                           ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.PATCH, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES patch(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                           ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.PATCH, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES patch(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                           ParameterizedTypeReference<RES> resultType,
                           Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.PATCH, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES patch(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                           ParameterizedTypeReference<RES> resultType,
                           Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.PATCH, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public void delete(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders) {
        // Unlike the GET overloads, body-less DELETE passes no predicate, so a 404 reaches
        // validate and throws.
        doService((Command) null, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, null, null);
    }

    public <RES> RES delete(URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                            ParameterizedTypeReference<RES> resultType) {
        return doService((Command) null, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES delete(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                            ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES delete(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                            ParameterizedTypeReference<RES> resultType) {
        return doService(requestBody, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, resultType, null);
    }

    public <RES> RES delete(Command requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                            ParameterizedTypeReference<RES> resultType,
                            Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    public <RES> RES delete(Collection<Command> requestBody, URI serviceUri, Consumer<HttpHeaders> doWithRequestHeaders,
                            ParameterizedTypeReference<RES> resultType,
                            Predicate<ResponseEntity<String>> isHushOnStatus) {
        return doService(requestBody, HttpMethod.DELETE, serviceUri, doWithRequestHeaders, resultType, isHushOnStatus);
    }

    //*** bindings to doService
    private <RES> RES doService(@Nullable Command requestBody, HttpMethod method, URI serviceUri,
                                @Nullable Consumer<HttpHeaders> doWithRequestHeaders,
                                @Nullable ParameterizedTypeReference<RES> resultType,
                                @Nullable Predicate<ResponseEntity<String>> isHushOnResponse) {

        // Headers are built before the body so that hasContent can decide whether the JSON
        // Content-Type default is added.
        HttpHeaders headers = createHeaders(requestBody!=null, doWithRequestHeaders);

        HttpEntity<String> requestEntity;

        if(requestBody == null) {
            requestEntity = new HttpEntity<>(headers);
        }
        else {
            // The exposed copy, with secrets unmasked, is what is serialized onto the wire.
            requestEntity = new HttpEntity<>(marshal(requestBody.expose()), headers);
        }

        // The original requestBody, not the exposed one, goes on for logging, so its toString and
        // serialization show secret properties masked.
        return doService(requestBody, headers, requestEntity, method, serviceUri, doWithRequestHeaders,
                resultType, isHushOnResponse);
    }

    private <RES> RES doService(@Nullable Collection<Command> requestBody, HttpMethod method, URI serviceUri,
                                @Nullable Consumer<HttpHeaders> doWithRequestHeaders,
                                @Nullable ParameterizedTypeReference<RES> resultType,
                                @Nullable Predicate<ResponseEntity<String>> isHushOnResponse) {

        HttpHeaders headers = createHeaders(requestBody!=null, doWithRequestHeaders);

        HttpEntity<String> requestEntity;

        if(requestBody == null) {
            requestEntity = new HttpEntity<>(headers);
        }
        else {
            // Each command is exposed on its own and the list is serialized as a JSON array; an
            // empty collection still counts as content and is sent as an empty array with a JSON
            // Content-Type.
            List<Command> commands = new ArrayList<>(requestBody.size());
            for (Command command : requestBody) {
                commands.add(command.expose());
            }
            requestEntity = new HttpEntity<>(marshal(commands), headers);
        }

        return doService(requestBody, headers, requestEntity, method, serviceUri, doWithRequestHeaders,
                resultType, isHushOnResponse);
    }

    private HttpHeaders createHeaders(boolean hasContent, @Nullable Consumer<HttpHeaders> doWithRequestHeaders) {

        // The caller's callback runs first on empty headers, so any Content-Type or Accept it sets
        // wins over the JSON defaults added after it.
        HttpHeaders headers = new HttpHeaders();

        if(doWithRequestHeaders != null) {
            doWithRequestHeaders.accept(headers);
        }

        // Content-Type is defaulted only when a body exists; body-less requests carry none unless
        // the callback set one.
        if(hasContent && ! headers.containsKey("Content-Type")) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }

        if(! headers.containsKey("Accept")) {
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        }

        // Checked after the defaults are applied, so if the callback added two Accept values, such
        // as JSON and XML, the call fails with IllegalStateException before anything is sent.
        if(headers.get("Content-Type") !=null && headers.get("Content-Type").size() > 1 ) {
            throw new IllegalStateException("Too many Content Type header values set.");
        }

        if(headers.get("Accept") !=null && headers.get("Accept").size() > 1 ) {
            throw new IllegalStateException("Too many Accept header values set.");
        }

        return headers;
    }

    /**
     * requestBody is a Command, a collection of them or null, and serves only for logging here;
     * requestEntity already holds the serialized exposed body.
     */
    private <RES> RES doService(@Nullable Object requestBody, HttpHeaders headers, HttpEntity<String> requestEntity,
                                HttpMethod method, URI serviceUri, @Nullable Consumer<HttpHeaders> doWithRequestHeaders,
                                @Nullable ParameterizedTypeReference<RES> resultType,
                                @Nullable Predicate<ResponseEntity<String>> isHushOnResponse) {

        // At trace level the headers pass through masked and the body through its toString, so
        // Authorization and secret properties show as four stars; otherwise only method and URI
        // are logged at debug.
        if (log.isTraceEnabled()) {
            log.trace("Performing {} to {} with headers {} and request body {}",
                    method, serviceUri, masked(headers), requestBody);
        }
        else {
            log.debug("Performing {} to {}", method, serviceUri);
        }

        long start = System.currentTimeMillis();

        // With the no-op error handler this returns normally for 4xx and 5xx as well; transport
        // failures such as a refused connection still propagate as RestTemplate exceptions.
        ResponseEntity<String> response = restTemplate.exchange(serviceUri, method, requestEntity, String.class);

        // Elapsed wall-clock milliseconds narrowed to int for logging; a call taking 1.5 seconds
        // logs 1500.
        int reqRespTimeMS = (int)(System.currentTimeMillis() - start);

        HttpStatusCode responseStatus = response.getStatusCode();

        // The predicate sees every response, errors included, before validate runs. This lets a
        // Capture record it, and a true result returns null even for a 500.
        boolean isHushed = isHushOnResponse == null ? false : isHushOnResponse.test(response);

        if(log.isTraceEnabled()) {
            log.trace("{} to {} responded in {}ms with status {} and response body: \n{}\n{}",
                    method, serviceUri, reqRespTimeMS, responseStatus, response.getBody(),
                    isHushed ?"Response hushed by calling code (null result and no exception.)" :"");
        }
        else {
            log.debug("{} to {} responded in {}ms with status {}.{}",
                    method, serviceUri, reqRespTimeMS, responseStatus,
                    isHushed ? "  Response hushed by calling code (null result and no exception.)" : ""
            );
        }

        // A hushed response skips validation and parsing, so from the return value alone a caller
        // cannot tell a hushed status from an empty success.
        if(isHushed) {
            return null;
        }

        // Throws IllegalStateException for any status from 100 to 599 outside 2xx, so the code
        // below only handles successful responses.
        validate(response, method, serviceUri, requestEntity.getHeaders(), requestBody);

        try {
            // Returns null without parsing when no type was requested, on 204, or when the body is
            // absent, so a 200 with no body also yields null.
            if(resultType == null) {
                return null;
            }
            else if(HttpStatus.NO_CONTENT == responseStatus) {
                return null;
            }
            else if(! response.hasBody()) {
                return null;
            }

            // Parses with the shared mapper, which ignores unknown properties, so extra fields in
            // the reply do not cause a failure.
            return unmarshal(response.getBody(), resultType);
        }
        catch (JsonParseException jpe) {  // a subclass of JsonProcessingException (which is a sub of IOException)
            // JsonParseException and JsonMappingException both extend IOException, so they must be
            // caught before the general IOException handler. Each handler logs the raw body and
            // rethrows an IllegalStateException with the cause attached.
            log.warn("The response body {} does not appear to be valid JSON (per Jackson parser).  " +
                            "The parse error location (per Jackson) is {}.  " +
                            "That response body was the result of the service {} {} which responded with the status {}.  " +
                            "Since the response can not be parsed as expected, an IllegalStateException will be generated.",
                    response.getBody(), jpe.getLocation(), method, serviceUri, responseStatus
            );

            throw new IllegalStateException("The service response body does not appear to be valid JSON.", jpe);
        }
        catch (JsonMappingException jme) {
            log.warn("The json response {} fails to map to type {} (per Jackson parser).  " +
                            "The mapping failure occurred at the json-source location {} " +
                            "and the type's path {}.  " +
                            "That response body was the result of the service {} {} which responded with the status {}.  " +
                            "Since the response can not be mapped as expected, an IllegalStateException will be generated.",
                    response.getBody(), resultType.getType(), jme.getLocation(), jme.getPathReference(),
                    method, serviceUri, responseStatus
            );
            throw new IllegalStateException("The service response body could not be mapped to the target type.", jme);
        }
        catch (IOException ioe) {
            // Reached for any other IOException raised while reading the body.
            log.warn("An IOException occurred while trying to convert a service response into a result type.  " +
                            "The service {} {} responded with the status {} and body {}.  " +
                            "Since the response mapping failed, an IllegalStateException will be generated.",
                    method, serviceUri, responseStatus, response.getBody()
            );
            throw new IllegalStateException("Failed to build result due to the following IO Exception.", ioe);
        }
    }

    private void validate(ResponseEntity<String> response, HttpMethod method, URI serviceUri,
                          HttpHeaders requestHeaders, Object requestBody) {

        // Maps each status class to a logged warning and an IllegalStateException, while 2xx
        // returns quietly. A status outside 100 to 599 matches no branch and returns, so the
        // caller goes on to parse whatever body came back.
        HttpStatusCode status = response.getStatusCode();

        if(status.is2xxSuccessful()) {
            return;
        }
        else if(status.is1xxInformational()) {
            log.warn("Unexpected response status of {} from {} {} with response body {}",
                    status, method, serviceUri, response.getBody());
            throw new IllegalStateException("A service call resulted in an informational (1xx) status, which this " +
                    "service does not know how to handle.");
        }
        else if(status.is3xxRedirection()) {
            log.warn("Unexpected response status of {} from {} {} with response body {}",
                    status, method, serviceUri, response.getBody());
            throw new IllegalStateException("A service call resulted in a redirect (3xx) status, which this " +
                    "service is not expecting from an HTTP service call.");
        }
        else if(status == HttpStatus.UNAUTHORIZED) {  // an exact matcher
            // 401 is matched by identity against the HttpStatus constant and gets its own message
            // showing the masked Authorization value; other 4xx statuses fall through to the next
            // branch.
            HttpHeaders loggedHeaders = masked(requestHeaders);
            log.warn("The remote service {} {} responded with status {} indicating that the request is not properly " +
                            "authenticated or authorized to use that service.  " +
                            "The request passed an Authorization header value of {} among the request headers {}.",
                    method, serviceUri, status, loggedHeaders.getFirst("Authorization"), loggedHeaders
            );
            throw new IllegalStateException("A remote service has rejected this server's request as unauthorized, " +
                    "which indicates that this server is passing an erroneous token (missing, expired, not " +
                    "permissioned properly, etc.)");
        }
        else if(status.is4xxClientError()) {
            // The request body is logged through marshal of the unexposed Command or collection,
            // so secret properties print as four stars; a body-less request logs as the JSON
            // literal null.
            log.warn("The remote service {} {} responded with status {} and response body {} indicating a client " +
                            "(this server) error.  The request that triggered this response had request headers {} and " +
                            "request body {}",
                    method, serviceUri, status, response.getBody(), masked(requestHeaders), marshal(requestBody)
            );
            throw new IllegalStateException("A remote service has rejected this server's request as invalid, due to " +
                    "an issue under this servers control.");
        }
        else if(status.is5xxServerError()) {
            // The response body is logged but not the request, since a 5xx is treated as the
            // remote side's fault.
            log.warn("The remote service {} {} reported an internal error, responding with status {} and response body {}",
                    method, serviceUri, status, response.getBody()
            );
            throw new IllegalStateException("A remote service had an internal error which prevented it from " +
                    "responding to a service request from this server.");
        }
    }

    /** a copy of the headers for logging, with the Authorization value replaced by 4 stars. */
    private static HttpHeaders masked(HttpHeaders headers) {
        HttpHeaders result = new HttpHeaders();
        // The masking works on a copy, so the request's own headers keep the real Authorization
        // value.
        result.addAll(headers);
        if(result.containsKey("Authorization")) {
            // set replaces every Authorization value with one masked value, so a header added
            // twice still logs as a single four-star entry.
            result.set("Authorization", "****");
        }
        return result;
    }

    //*** types
    public static class Command implements SecuredPayload<Command> {

        @JsonIgnore private Map<String,Object> properties;
        /**
         * Created lazily by setSecret, and null means no secrets. A key stays secret even if a
         * later set call overwrites its value.
         */
        @JsonIgnore private Set<String> secretPropertyKeys;

        private Command() {
            properties = new HashMap<>();
        }

        public static Command of() {
            return new Command();
        }

        public static Command of(Object pojo) {
            Command command = new Command();

            // Converts the object through the shared mapper, so its fields, not its getters,
            // become entries, with nested objects turned into maps and lists; the result replaces
            // the empty map from the constructor.
            command.properties = mapper.convertValue(pojo, new TypeReference<Map<String, Object>>() {});

            return command;
        }

        /**
         * Returns this for chaining; setting an existing key overwrites its value and keeps its
         * secret status.
         */
        public Command set(String property, Object value) {

            properties.put(property, value);

            return this;
        }

        /**
         * Marks the key secret before storing the value. For example,
         * of().set("user","a").setSecret("pin","1234") prints as {"user":"a","pin":"****"}, while
         * the body sent carries 1234.
         */
        public Command setSecret(String property, Object value) {

            if(secretPropertyKeys == null) {
                secretPropertyKeys = new HashSet<>();
            }

            secretPropertyKeys.add(property);

            set(property, value);

            return this;
        }

        @JsonAnyGetter
        public Map<String,Object> getProperties() {

            // With no secret keys the live internal map is returned, not a copy, so a caller that
            // changes it changes the command.
            if(secretPropertyKeys == null || secretPropertyKeys.isEmpty()) {
                return properties;
            }

            Map<String,Object> results = new HashMap<>(properties); // copy and replace values with 4 stars.

            // computeIfPresent only replaces keys that hold a non-null value, so a secret set to
            // null still shows as null, and no entry is added for a secret key that was never set.
            secretPropertyKeys.forEach(securedKey -> results.computeIfPresent(securedKey, (k, v)-> "****"));

            return results;
        }

        @Override
        public String toString() {
            return marshal(this);
        }

        @Override
        public Command expose() {
            // The anonymous subclass gets its own empty map from the private constructor but reads
            // this captured map, so properties set on the original after expose still appear in
            // the exposed output.
            var exposedProperties = properties;

            return new Command(){
                // Setters are blocked because writes would land in the subclass's own map, which
                // its getProperties never reads.
                @Override public Command set(String property, Object value) {
                    throw new UnsupportedOperationException("Can not set properties on an exposed command.");
                }
                @Override public Command setSecret(String property, Object value) {
                    throw new UnsupportedOperationException("Can not set properties on an exposed command.");
                }
                @JsonAnyGetter
                @Override public Map<String, Object> getProperties() {
                    Map<String,Object> results = new HashMap<>(exposedProperties);

                    // Values that are SecuredPayload are swapped for their exposed form. A nested
                    // Command's exposed form does the same when serialized, so directly nested
                    // Commands are unmasked at every depth. A Command inside a list value is not
                    // itself a SecuredPayload and serializes masked.
                    exposedProperties.forEach((k,v)->{
                        if(v instanceof SecuredPayload) {
                            results.replace(k, ((SecuredPayload<?>)v).expose());
                        }
                    });

                    return results;
                }
            };
        }
    }

    /**
     * Implemented by payloads that have both a masked and an unmasked form; expose returns the
     * form used when sending, and Command.expose unwraps property values of this type.
     */
    public interface SecuredPayload<T> {
        T expose();
    }

    //*** utilities

    private static String marshal(Object source) {
        StringWriter stringWriter = new StringWriter(1024);

        try {
            // The mapper's settings apply, so a Command is written through its masking any-getter
            // and the output is indented.
            mapper.writeValue(stringWriter, source);
        } catch (Throwable t) {
            log.warn("Jackson threw an exception when asked to marshal this {} to JSON.", source);

            // Any failure, including an Error, is rethrown as IllegalArgumentException with the
            // source's toString in the message.
            throw new IllegalArgumentException("Failed to convert an instance of " + source +
                    " to JSON using Jackson marshaller.  Jackson threw the following exception while attempting " +
                    "to write to a local StringWriter.", t);
        }

        return stringWriter.toString();
    }

    private static <RES> RES unmarshal(String source, ParameterizedTypeReference<RES> resultType)
            throws IOException {
        // Bridges Spring's ParameterizedTypeReference to a Jackson TypeReference by overriding
        // getType, so a full generic type such as List<Foo> reaches Jackson instead of the erased
        // RES.
        return mapper.readValue(source, new TypeReference<RES>() { @Override public Type getType() {
                return resultType.getType(); }} );
    }

    public static Predicate<ResponseEntity<String>> hush(HttpStatus... status) {
        return r -> {
            HttpStatusCode  responseStatus = r.getStatusCode();

            for (HttpStatus hushStatus : status) {
                // Compares by identity with the given enum constants. hush(NOT_FOUND, CONFLICT) is
                // true only for 404 or 409, and with no arguments the predicate is always false.
                if(hushStatus == responseStatus) {
                    return true;
                }
            }

            return false;
        };
    }

    /**
     * Keeps the last response seen by one of its predicates, so after a call the caller can read
     * the raw response, even when validate then threw for an error status; an instance reused
     * across calls holds only the latest response.
     */
    @Getter
    public static class Capture {

        public Capture() {}

        private ResponseEntity<String> response;

        /**
         * Parses the stored body with the shared mapper; before any predicate has run the stored
         * response is null and this throws NullPointerException.
         */
        public <RES> RES getResponseAs(ParameterizedTypeReference<RES> resultType) throws IOException {
            return unmarshal(response.getBody(), resultType);
        }

        /**
         * Records the response and never hushes, so error statuses still throw but stay
         * inspectable through getResponse.
         */
        public Predicate<ResponseEntity<String>> noHush() {
            return r -> {
                response = r;
                return false;
            };
        }

        public Predicate<ResponseEntity<String>> andHush(HttpStatus... status) {
            return andHush(hush(status));
        }

        /**
         * Records the response first and then lets the delegate decide; a hushed call returns null
         * while its response stays available here.
         */
        public Predicate<ResponseEntity<String>> andHush(Predicate<ResponseEntity<String>> delegate) {
            return r -> {
                response = r;
                return delegate.test(r);
            };
        }
    }
}
