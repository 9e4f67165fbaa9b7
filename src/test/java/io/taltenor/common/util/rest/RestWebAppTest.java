/*
 * Starts the application on a random port with the about endpoint, exception handler, error
 * controller, diagnostics filter and a test controller, then calls it through RestServiceClient.
 * This shows the server's error mapping and the client's hush, capture and retry handling working
 * together. Each controller endpoint produces one case: a found or missing item, an echo of body
 * and content type, a 401 followed by a 200, a chosen exception, a validation failure, a raw
 * sendError, and a read-back of the MDC. The problem helper turns a failing call into its
 * ProblemDetail through ClientUtils.withRetryProblemDetails.
 */
package io.taltenor.common.util.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.common.util.HttpUtil;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.common.util.rest.about.AboutController;
import io.taltenor.common.util.rest.errors.*;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;

/** The web parts registered as a caller's service registers them, called over a live port. */
@SpringBootTest(classes = RestWebAppTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.application.name=rest-app", "build.project.version=1.2.3", "build.timestamp=today",
                "taltenor.view.exception.enabled=true"})
@ExtendWith(OutputCaptureExtension.class)
class RestWebAppTest {

    // A type token so that response bodies deserialize as string-keyed maps rather than raw types.
    static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {};

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({AboutController.class, CommonExceptionHandler.class, CommonErrorController.class,
            DiagnosticsServletFilter.class, Api.class})
    static class App {
        @Bean
        RestServiceClient restServiceClient(RestTemplateBuilder builder) {
            return new RestServiceClient(builder);
        }
    }

    record Named(@NotBlank String name) {}

    @RestController
    @RequestMapping("/t")
    static class Api {
        /**
         * The counter lives on the singleton controller, so only the very first request to
         * /t/flaky in this context gets a 401.
         */
        final AtomicInteger flaky = new AtomicInteger();

        @GetMapping("/items/{id}")
        Map<String, Object> get(@PathVariable String id) {
            // The handler turns this into a 404 with a fixed detail text, which the client's
            // default GET hushes into null.
            if (id.equals("missing")) throw new ResourceNotFoundException();
            return Map.of("id", id);
        }

        @DeleteMapping("/items/{id}")
        Map<String, Object> delete(@PathVariable String id) { return Map.of("deleted", id); }

        @RequestMapping(value = "/echo", method = {RequestMethod.POST, RequestMethod.PUT, RequestMethod.PATCH})
        Map<String, Object> echo(@RequestBody Object body, @RequestHeader("Content-Type") String type) {
            return Map.of("body", body, "type", type);
        }

        @GetMapping("/flaky")
        ResponseEntity<Map<String, Object>> flaky() {
            int attempt = flaky.incrementAndGet();
            return ResponseEntity.status(attempt == 1 ? 401 : 200).body(Map.of("attempt", attempt));
        }

        @GetMapping("/throw/{kind}")
        void raise(@PathVariable String kind) {
            // Each kind has an expected status in the statuses map; any other kind, such as
            // "other", falls to the default branch and is expected to give 500.
            switch (kind) {
                case "denied" -> throw new PermissionDeniedException();
                case "conflict" -> throw new OperationConflictException();
                case "busy" -> throw new TooManyRequestsException();
                case "client" -> throw new ApiClientException(List.of("a bad", "b bad"));
                case "problem" -> throw new ProblemDetailsException("teapot", ProblemDetail.forStatus(418));
                case "bare-arg" -> throw new IllegalArgumentException();
                case "bare-state" -> throw new IllegalStateException();
                default -> throw new IllegalStateException("boom");
            }
        }

        @PostMapping("/valid")
        void valid(@Valid @RequestBody Named named) {}

        @GetMapping("/send-error")
        void sendError(HttpServletResponse response) throws IOException { response.sendError(503); }

        @GetMapping("/mdc")
        Map<String, String> mdc() {
            // Map.of throws on a null value, so this endpoint answers only when the filter has set
            // every MDC key and the request carries the NF-UserId header.
            return Map.of("org", MDC.get("context.organizationId"), "user", MDC.get("context.userId"),
                    "service", MDC.get("SERVICE"), "path", MDC.get("PATH"),
                    "header", HttpUtil.getServletWebRequest().getHeader("NF-UserId"));
        }
    }

    @LocalServerPort int port;
    @Autowired RestServiceClient client;

    // Builds an absolute URI for the server's random port.
    URI uri(String path) { return URI.create("http://127.0.0.1:" + port + path); }

    // ClientUtils supplies the hush predicate to the call; a ProblemDetailsException yields its
    // detail, and a call that returns normally fails the test.
    ProblemDetail problem(Function<Predicate<ResponseEntity<String>>, ?> call) {
        try {
            ClientUtils.withRetryProblemDetails(call);
        } catch (ProblemDetailsException e) {
            return e.getProblemDetail();
        }
        throw new AssertionError("no problem detail");
    }

    @Test
    void clientExchangesEveryVerbAndSendsSecretsMaskedOnlyInLogs() throws IOException {
        assertThat(client.get(uri("/t/items/7"), null, MAP)).isEqualTo(Map.of("id", "7"));
        assertThat(client.delete(uri("/t/items/7"), null, MAP)).isEqualTo(Map.of("deleted", "7"));

        // setSecret masks the value only in toString; the echo shows that the real value is sent.
        Command command = Command.of(Map.of("user", "ann")).setSecret("password", "s3cret");
        assertThat(command.toString()).contains("\"password\" : \"****\"").doesNotContain("s3cret");
        assertThat(client.post(command, uri("/t/echo"), null, MAP))
                .isEqualTo(Map.of("body", Map.of("user", "ann", "password", "s3cret"), "type", "application/json"));
        // A header customizer can replace the default JSON content type, and the echo reports what
        // the server actually received.
        assertThat(client.put(command, uri("/t/echo"), h -> h.set("Content-Type", "application/json;charset=UTF-8"), MAP))
                .containsEntry("type", "application/json;charset=UTF-8");
        assertThat(client.patch(List.of(command), uri("/t/echo"), null, MAP))
                .containsEntry("body", List.of(Map.of("user", "ann", "password", "s3cret")));

        // the default GET hushes a 404 into null; no hush makes a 4xx throw, with the response captured first
        assertThat(client.get(uri("/t/items/missing"), null, MAP)).isNull();
        // One Capture is reused: it records the latest response even when the call throws, and
        // noHush makes the 409 raise instead of being hushed.
        Capture capture = new Capture();
        assertThatThrownBy(() -> client.get(uri("/t/throw/conflict"), null, MAP, capture.noHush()))
                .isInstanceOf(IllegalStateException.class);
        assertThat(capture.getResponse().getStatusCode().value()).isEqualTo(409);
        assertThat(capture.getResponseAs(MAP)).containsEntry("status", 409);
        // andHush(CONFLICT) hushes only 409, which is not needed for this successful call, and the
        // capture moves on to the 200 response.
        assertThat(client.get(uri("/t/items/9"), null, MAP, capture.andHush(HttpStatus.CONFLICT))).containsEntry("id", "9");
        assertThat(capture.getResponse().getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void withRetryRetriesOnceOn401() {
        // withRetry repeats the call after the first 401, so the result comes from the second
        // attempt.
        Map<String, Object> result = ClientUtils.withRetry(hush -> client.get(uri("/t/flaky"), null, MAP, hush));
        assertThat(result).isEqualTo(Map.of("attempt", 2));
    }

    @Test
    void exceptionHandlerTurnsLibraryExceptionsIntoProblemDetails() {
        // A bare IllegalArgumentException maps to 400, while a bare IllegalStateException maps to
        // 500 like the default "boom" case.
        Map<String, Integer> statuses = Map.of("denied", 403, "conflict", 409, "busy", 429, "client", 400,
                "problem", 418, "other", 500, "bare-arg", 400, "bare-state", 500);
        statuses.forEach((kind, status) -> assertThat(problem(h -> client.get(uri("/t/throw/" + kind), null, MAP, h))
                .getStatus()).as(kind).isEqualTo(status));

        ProblemDetail notFound = problem(h -> client.get(uri("/t/items/missing"), null, MAP, h));
        assertThat(notFound.getDetail()).isEqualTo("No such resource with the specified id.");
        // The detail text is also placed, as a one-element list, under the errors property.
        assertThat(notFound.getProperties()).containsEntry("errors", List.of("No such resource with the specified id."));
        assertThat(problem(h -> client.get(uri("/t/throw/client"), null, MAP, h)).getProperties().get("errors"))
                .asList().containsExactlyInAnyOrder("a bad", "b bad");
        assertThat(problem(h -> client.get(uri("/t/throw/problem"), null, MAP, h)).getDetail()).isEqualTo("teapot");

        // A blank name fails @NotBlank, and the detail names the field by its JSON path, as in
        // $.name.
        ProblemDetail invalid = problem(h -> client.post(Command.of().set("name", " "), uri("/t/valid"), null, MAP, h));
        assertThat(invalid.getStatus()).isEqualTo(400);
        assertThat(invalid.getDetail()).isEqualTo("$.name: must not be blank");
    }

    @Test
    void errorControllerAnswersGeneric500AndLogsServletErrorAttributes(CapturedOutput output) {
        Capture capture = new Capture();
        // The predicate hushes every status, so the call does not throw. The client sees a generic
        // 500 even though the controller sent 503, and the original 503 appears only in the logged
        // servlet error attributes.
        client.get(uri("/t/send-error"), null, MAP, capture.andHush(r -> true));
        assertThat(capture.getResponse().getStatusCode().value()).isEqualTo(500);
        assertThat(capture.getResponse().getBody()).contains("An unknown server error occurred.");
        assertThat(output).contains("jakarta.servlet.error.status_code=503");
    }

    @Test
    void aboutReturnsApplicationNameAndVersion() {
        // All three values come from the properties set on @SpringBootTest.
        assertThat(client.get(uri("/about"), null, MAP))
                .containsEntry("applicationName", "rest-app").containsEntry("buildVersion", "1.2.3")
                .containsEntry("buildTimestamp", "today");
    }

    @Test
    void diagnosticsFilterPutsContextHeadersIntoMdcAndAudits(CapturedOutput output) {
        Map<String, Object> mdc = client.get(uri("/t/mdc?x=1"),
                h -> { h.add("NF-OrganizationId", "org-1"); h.add("NF-UserId", "user-1"); }, MAP);
        // SERVICE comes from the application name, and PATH holds the path without its query
        // string.
        assertThat(mdc).isEqualTo(Map.of("org", "org-1", "user", "user-1", "service", "rest-app", "path", "/t/mdc",
                "header", "user-1"));
        // The audit line logs the path together with its query string.
        assertThat(output).contains("HTTP GET to /t/mdc?x=1 returned with a 200 response status");
        // Outside a request no servlet request is bound to the test thread, so the lookup throws.
        assertThatThrownBy(HttpUtil::getServletWebRequest).isInstanceOf(IllegalStateException.class);
    }
}
