/*
 * Checks that request-body examples in the generated OpenAPI document get their values from
 * snippet files. The first test does this through the full application and the /v3/api-docs
 * endpoint. The second calls TalteNorOpenApiCustomizer directly on a hand-built model whose
 * snippet sits in a temporary jar on the context class loader. The jar entry path shows the layout
 * the lookup uses in that case: generated-snippets, then the media type with its slash replaced by
 * a dash, then the operation id, then request.json.
 */
package io.taltenor.common.util.openapi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.responses.ApiResponses;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = OpenApiExampleTest.App.class)
@AutoConfigureMockMvc
class OpenApiExampleTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableOpenApi
    @Import(Widgets.class)
    static class App {
    }

    @RestController
    public static class Widgets {
        /**
         * There are three example kinds: one with no value, which the snippet is expected to fill;
         * one whose externalValue names a snippet that cannot be found; and one with an inline
         * value, which must survive unchanged.
         */
        @PostMapping(path = "/widgets", consumes = "application/json")
        public Map<String, String> createWidget(@io.swagger.v3.oas.annotations.parameters.RequestBody(content = @Content(examples = {
                @ExampleObject(name = "fromSnippet", summary = "filled from the snippet"),
                @ExampleObject(name = "missing", summary = "no snippet", externalValue = "noSuchSnippet"),
                @ExampleObject(name = "inline", value = "{\"name\":\"inline\"}")})) @RequestBody Map<String, String> body) {
            return body;
        }
    }

    @Autowired
    MockMvc mvc;

    @Test
    void apiDocsShowExampleFilledFromSnippetFile() throws Exception {
        String json = mvc.perform(get("/v3/api-docs")).andReturn().getResponse().getContentAsString();
        // In JSON Pointer, ~1 stands for a slash inside a key, so the pointer reaches the /widgets
        // path and the application/json media type.
        JsonNode examples = new ObjectMapper().readTree(json)
                .at("/paths/~1widgets/post/requestBody/content/application~1json/examples");
        // The expected value keeps the file's trailing newline, so the snippet text is used as
        // read, with no trimming.
        assertThat(examples.at("/fromSnippet/value").asText()).isEqualTo("{\"name\":\"from-snippet\"}\n");
        assertThat(examples.at("/inline/value").toString()).contains("inline");
        // An example whose snippet cannot be found is removed rather than left empty.
        assertThat(examples.has("missing")).isFalse();
    }

    @Test
    void exampleFilledFromSnippetInsideJar(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("snippets.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("generated-snippets/application-json/jarWidget/request.json"));
            out.write("{\"name\":\"jar\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The Example starts with no value so that the customizer has something to fill.
        MediaType json = new MediaType().addExamples("fromJar", new Example());
        OpenAPI api = new OpenAPI().path("/jar", new PathItem().post(new Operation().operationId("jarWidget")
                .responses(new ApiResponses()).requestBody(new io.swagger.v3.oas.models.parameters.RequestBody()
                        .content(new io.swagger.v3.oas.models.media.Content().addMediaType("application/json", json)))));
        // The customizer is given the jar only through the thread's context class loader, so the
        // loader is swapped for the call and restored in finally for the tests that follow.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, previous)) {
            thread.setContextClassLoader(loader);
            new TalteNorOpenApiCustomizer().customise(api);
        } finally {
            thread.setContextClassLoader(previous);
        }
        // No trailing newline is expected here because the jar entry was written without one.
        assertThat(json.getExamples().get("fromJar").getValue()).isEqualTo("{\"name\":\"jar\"}");
    }
}
