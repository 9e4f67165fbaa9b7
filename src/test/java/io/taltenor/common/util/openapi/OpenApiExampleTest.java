package io.taltenor.common.util.openapi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import java.util.Map;
import org.junit.jupiter.api.Test;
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
        JsonNode examples = new ObjectMapper().readTree(json)
                .at("/paths/~1widgets/post/requestBody/content/application~1json/examples");
        assertThat(examples.at("/fromSnippet/value").asText()).isEqualTo("{\"name\":\"from-snippet\"}\n");
        assertThat(examples.at("/inline/value").toString()).contains("inline");
        assertThat(examples.has("missing")).isFalse();
    }
}
