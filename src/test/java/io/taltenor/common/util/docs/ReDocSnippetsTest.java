/*
 * Spring REST Docs test that builds MockMvc by hand so every request passes through the Jackson
 * preparation and the ValidAs constraint resolver, with ReDoc capture, the HTTP request,
 * auto-documented request fields and parameters, and model logging as default snippets. One
 * documented POST to /widgets must then log the captured model, write auto-request-fields.adoc
 * with constraint text taken from Target through @ValidAs, render redoc.json from the redoc-model
 * template, and write the JSON request and response bodies. A second call names a template that
 * does not exist and expects the failure to mention its name.
 */
package io.taltenor.common.util.docs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.restdocs.mockmvc.MockMvcRestDocumentation.document;
import static org.springframework.restdocs.mockmvc.MockMvcRestDocumentation.documentationConfiguration;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import capital.scalable.restdocs.AutoDocumentation;
import capital.scalable.restdocs.jackson.JacksonResultHandlers;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.taltenor.common.util.openapi.JsonRequestResponseSnippet;
import io.taltenor.common.util.validation.ValidAs;
import io.taltenor.common.util.validation.ValidAsConstraintResolver;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import java.nio.file.Files;
import java.nio.file.Path;
import lombok.Getter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.restdocs.RestDocumentationContextProvider;
import org.springframework.restdocs.RestDocumentationExtension;
import org.springframework.restdocs.http.HttpDocumentation;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest(classes = ReDocSnippetsTest.App.class)
@ExtendWith(OutputCaptureExtension.class)
class ReDocSnippetsTest {

    /**
     * All output lands under this directory: REST Docs snippets below build/snippets and the JSON
     * bodies below src/main/resources/generated-snippets.
     */
    static final Path OUT = Path.of("target/valid-docs");

    /**
     * Registered statically so REST Docs writes to the directory given here rather than its
     * default.
     */
    @RegisterExtension
    static RestDocumentationExtension restDocumentation = new RestDocumentationExtension(OUT.resolve("build/snippets").toString());

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Widgets.class)
    static class App {
    }

    @Getter
    public static class Target {
        @NotNull @Size(max = 3) String name;
    }

    public static class Widget {
        /**
         * The constraints on Target.name, not on this field, are what the docs report for name.
         */
        @ValidAs(Target.class) public String name;
        @Min(1) public Integer size;
    }

    @RestController
    public static class Widgets {
        @PostMapping("/widgets")
        public Widget createWidget(@RequestParam Integer copies, @RequestBody Widget widget) {
            return widget;
        }
    }

    @Autowired
    WebApplicationContext context;

    @Autowired
    ObjectMapper objectMapper;

    @Test
    void snippetsFromMockMvcDocumentationTest(RestDocumentationContextProvider provider, CapturedOutput output) throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context)
                .alwaysDo(JacksonResultHandlers.prepareJackson(objectMapper))
                .alwaysDo(ValidAsConstraintResolver.resultHandler(objectMapper))
                .apply(documentationConfiguration(provider).snippets().withDefaults(ReDoc.capture(),
                        HttpDocumentation.httpRequest(), AutoDocumentation.requestFields(),
                        AutoDocumentation.requestParameters(), ReDoc.logModel()))
                .build();

        mvc.perform(post("/widgets").param("copies", "2").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"abc\",\"size\":2}"))
                .andDo(document("createWidget", ReDoc.reDocAs("redoc-model", "redoc", "json"), new JsonRequestResponseSnippet()));

        // ReDoc.logModel prints the model to standard output, which the capture extension records.
        assertThat(output).contains("createWidget model: {").contains("\"method\":\"POST\"");
        // Widget.name carries no @Size of its own, so this text can only come from Target's
        // constraint.
        assertThat(Files.readString(OUT.resolve("build/snippets/createWidget/auto-request-fields.adoc")))
                .contains("Size must be between 0 and 3 inclusive");
        // In this text block \\n puts a backslash and n into the expected file, a JSON newline
        // escape, and the backslash at the end of the fields line joins it to the next; the
        // closing delimiter on its own line makes the file end with a newline.
        assertThat(Files.readString(OUT.resolve("build/snippets/createWidget/redoc.json"))).isEqualTo("""
                {"contentType":"application/json",
                "fields":[{"path":"name","type":"STRING","description":"Must not be null. +\\nSize must be between 0 and 3 inclusive."},\
                {"path":"size","type":"NULL","description":"Must be at least 1."}],
                "parameters":["String"]}
                """);
        assertThat(Files.readString(OUT.resolve("src/main/resources/generated-snippets/application-json/createWidget/request.json")))
                .isEqualTo("{\"name\":\"abc\",\"size\":2}");
        assertThat(Files.readString(OUT.resolve("src/main/resources/generated-snippets/application-json/createWidget/response.json")))
                .isEqualTo("{\"name\":\"abc\",\"size\":2}");

        // Rendering a missing template fails inside perform, and the exception chain must name the
        // template.
        assertThatThrownBy(() -> mvc.perform(post("/widgets").param("copies", "2").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andDo(document("noTemplate", ReDoc.reDocAs("no-such-template", "redoc", "json"))))
                .hasStackTraceContaining("no-such-template");
    }
}
