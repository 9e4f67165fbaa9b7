/*
 * Starts the test app on a random port with the CSV switch turned off. It then checks over real
 * HTTP that a CSV request to the items endpoint is refused with 406, while a JSON request to the
 * same endpoint still answers 200.
 */
package io.taltenor.common.util.view;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(classes = ViewTestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "taltenor.view.csv.enabled=false")
class ViewProcessingCsvOffTest {

    @LocalServerPort
    int port;

    int status(String accept) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/items")).header("Accept", accept).build();
        // Only the status code matters here, so the body is discarded, and each call builds a
        // fresh client.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void csvSwitchedOffLeavesTheRestOn() throws Exception {
        assertThat(status("text/csv")).isEqualTo(406);
        assertThat(status("application/json")).isEqualTo(200);
    }
}
