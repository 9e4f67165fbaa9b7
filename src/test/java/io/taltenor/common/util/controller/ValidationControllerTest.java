/*
 * Spring Boot MockMvc tests of the request validation behind ValidationController and the
 * CreateValidation and UpdateValidation interfaces. A Thing's name is validated as Target's name
 * through @ValidAs, so Target's @NotNull and @Size(max = 3) rules apply to it. With the
 * nf-validate header the endpoint answers with a JSON list of violations, each with path, label
 * and message, and the handler does not run; without the header the request reaches the handler.
 * The last test calls Tools.checkValidationErrors directly to show that a non-empty set becomes an
 * ApiClientException.
 */
package io.taltenor.common.util.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNoException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.taltenor.common.util.controller.Validation.Tools;
import io.taltenor.common.util.controller.Validation.ValidationError;
import io.taltenor.common.util.rest.errors.ApiClientException;
import io.taltenor.common.util.validation.ValidAs;
import io.taltenor.common.util.validation.ValidAs.AcceptNull;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import lombok.Getter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = ValidationControllerTest.App.class)
@AutoConfigureMockMvc
class ValidationControllerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Things.class, Commands.class})
    static class App {
    }

    @Getter
    public static class Target {
        @NotNull @Size(max = 3) String name;
    }

    public static class Thing {
        @ValidAs(value = Target.class, acceptNull = AcceptNull.HTTP_METHOD, httpMethod = "PATCH")
        public String name;
    }

    @RestController
    @RequestMapping("/things")
    public static class Things extends ValidationController<Thing, Thing, Thing> {
        /**
         * Records what the POST handler received, letting tests see whether validation stopped the
         * call.
         */
        final List<Thing> saved = new ArrayList<>();

        @PostMapping
        public Thing create(@RequestBody Thing thing) {
            saved.add(thing);
            return thing;
        }
    }

    @RestController
    @RequestMapping("/commands")
    public static class Commands implements CreateValidation<Thing>, UpdateValidation<Thing> {
        @Autowired
        @Getter
        Validator validator;
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    Things things;

    /**
     * Sends the body as JSON and returns the response text, failing the test unless the status is
     * 200.
     */
    private String send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void validateHeaderAnswersViolationsAndChangesNothing() throws Exception {
        // abcd has four characters, one above the limit of 3, so exactly one violation comes back
        // for $.name.
        assertThat(send(post("/things").header("nf-validate", "true"), "{\"name\":\"abcd\"}"))
                .isEqualTo("[{\"path\":\"$.name\",\"label\":\"name\",\"message\":\"size must be between 0 and 3\"}]");
        assertThat(things.saved).isEmpty();

        send(post("/things"), "{\"name\":\"abc\"}");
        assertThat(things.saved).extracting(t -> t.name).containsExactly("abc");
    }

    @Test
    void updateValidationAcceptsNullOnlyForListedHttpMethod() throws Exception {
        String id = "/things/7b0c5b5e-3c9a-4a5e-9c51-0a6d5b1f2c3d";
        // An empty body leaves name null, which PATCH accepts, so the list is empty; PUT to the
        // same path reports the null.
        assertThat(send(patch(id).header("nf-validate", "1"), "{}")).isEqualTo("[]");
        assertThat(send(put(id).header("nf-validate", "1"), "{}")).contains("\"message\":\"must not be null\"");
    }

    @Test
    void createAndUpdateValidationInterfaces() throws Exception {
        // Strict JSON comparison: the response must hold exactly these fields and no more.
        mvc.perform(post("/commands").header("nf-validate", "1").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"abcd\"}"))
                .andExpect(content().json("[{\"path\":\"$.name\",\"label\":\"name\",\"message\":\"size must be between 0 and 3\"}]", true));
        assertThat(send(put("/commands/7b0c5b5e-3c9a-4a5e-9c51-0a6d5b1f2c3d").header("nf-validate", "1"), "{\"name\":\"ab\"}"))
                .isEqualTo("[]");
    }

    @Test
    void checkValidationErrorsThrowsApiClientException() {
        assertThatNoException().isThrownBy(() -> Tools.checkValidationErrors(Set.of()));
        // The message joins path and message with a colon and a space.
        assertThatThrownBy(() -> Tools.checkValidationErrors(Set.of(ValidationError.builder().path("$.name").message("bad").build())))
                .isInstanceOf(ApiClientException.class)
                .hasMessage("$.name: bad");
    }
}
