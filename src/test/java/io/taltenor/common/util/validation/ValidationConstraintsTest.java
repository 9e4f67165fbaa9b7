/*
 * Validates sample beans with the application's Validator and compares the sorted violation lines,
 * each a property path then a message, with expected text. Form collects field-level and
 * class-level constraints. ValidAs fields take the constraints of the same-named field on Target,
 * or of the field given by name, and acceptNull controls whether Target's @NotNull applies.
 * ValidPattern reads its regex from the app.code-pattern property, and the expression constraints
 * call the checker bean. Further tests cover concurrent ValidAs use, ValidAs without a target
 * class, and ValidSort on a parameter of the @Validated Lister proxy.
 */
package io.taltenor.common.util.validation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.common.util.validation.ValidAs.AcceptNull;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ValidationException;
import jakarta.validation.Validator;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@SpringBootTest(classes = ValidationConstraintsTest.App.class, properties = "app.code-pattern=[A-Z]{2}[0-9]{3}")
class ValidationConstraintsTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Checker.class, Lister.class})
    static class App {
    }

    @Component("checker")
    public static class Checker {
        public boolean allowed(String s) {
            // Rejects any value starting with x, which both expression constraints rely on.
            return !s.startsWith("x");
        }
    }

    @Component
    @Validated
    public static class Lister {
        /**
         * Allowed sort properties are the SortBy constants plus "created"; Name is accepted
         * against the constant NAME, so matching ignores case.
         */
        public void list(@ValidSort(value = SortBy.class, include = "created") Pageable pageable) {
        }
    }

    enum SortBy { NAME }

    @Getter
    public static class Target {
        @NotNull @Size(max = 3) String name;
        @NotNull @Min(1) Integer age;
        @Pattern(regexp = "[a-z]+") String nick;
    }

    @XorProperties({"email", "phone"})
    @ValidObjectExpression(expression = "name == null or @checker.allowed(name)", message = "name not allowed", node = "name")
    public static class Form {
        @ValidAs(Target.class) public String name = "abc";
        @ValidAs(Target.class) public String nick = "ab";
        // Borrows Target.name's constraints; ALWAYS lets null pass despite @NotNull.
        @ValidAs(value = Target.class, field = "name", acceptNull = AcceptNull.ALWAYS) public String alias;
        // The value names a property key, and the pattern is read from that property.
        @ValidPattern(regexpString = "app.code-pattern")
        @ValidPropertyExpression(expression = "@checker.allowed(#root)", message = "code not allowed")
        public String code = "AB123";
        // A low-high range string in which each end must be a valid port and low must not exceed
        // high.
        @ValidPort public String ports = "80-443";
        @ValidPort public Integer port = 8080;
        @ValidUri public String uri = "https://example.com";
        @ValidUrl public String url = "http://example.com:8080/x";
        public String email = "a@b.c";
        public String phone;
    }

    @AllArgsConstructor
    @ValidAs(value = Target.class, acceptNull = AcceptNull.NEVER)
    static class Patch {
        String name;
        Integer age;
    }

    static class NoTarget {
        /**
         * With no target class, validate fails with a ValidationException instead of reporting a
         * violation.
         */
        @ValidAs String name = "a";
    }

    @Autowired
    Validator validator;

    @Autowired
    Lister lister;

    private String violations(Object bean) {
        // validate returns a set, so sorting the lines gives a stable order for exact string
        // comparison.
        return validator.validate(bean).stream().map(v -> v.getPropertyPath() + ": " + v.getMessage())
                .sorted().collect(Collectors.joining("\n"));
    }

    @Test
    void constraintsPassValidValuesAndReportInvalidOnes() {
        assertThat(violations(new Form())).isEmpty();

        Form form = new Form();
        form.name = "xabc";
        form.alias = "abcd";
        form.nick = "AB";
        form.code = "x1";
        form.ports = "443-80";
        form.port = 0;
        form.uri = "ftp://example.com";
        form.url = "http:/path";
        form.phone = "555";
        // Each line pairs a field with one broken rule; for example, xabc breaks both the checker
        // expression and Target's size limit of 3, and setting phone beside email reports the xor
        // rule on both fields.
        assertThat(violations(form)).isEqualTo(String.join("\n",
                "alias: size must be between 0 and 3",
                "code: code not allowed",
                "code: must match \"[A-Z]{2}[0-9]{3}\"",
                "email: Only one may be set: email, phone",
                "name: name not allowed",
                "name: size must be between 0 and 3",
                "nick: must match \"[a-z]+\"",
                "phone: Only one may be set: email, phone",
                "port: Port must be between 1 and 65535",
                "ports: Port range low must not exceed high",
                "uri: Invalid URI, https, http required.",
                "url: URL must include a host"));
    }

    @Test
    void validAsNullHandling() {
        Form form = new Form();
        form.name = null;
        // Under the default acceptNull, Target's @NotNull applies to a null name.
        assertThat(violations(form)).isEqualTo("name: must not be null");

        assertThat(violations(new Patch("ab", 2))).isEmpty();
        assertThat(violations(new Patch("abcd", null))).isEqualTo("age: must not be null\nname: size must be between 0 and 3");
    }

    @Test
    void validAsFromSeveralThreadsAtOnce() throws Exception {
        // name and nick carry equal @ValidAs annotations, so one validator instance serves both
        Form badName = new Form();
        badName.name = "abcd";
        Form badNick = new Form();
        badNick.nick = "AB";
        // Eight threads each validate both forms 1500 times and count any result that differs from
        // the expected line; every count must be zero.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Long>> wrong = new ArrayList<>();
            for (int t = 0; t < 8; t++) {
                wrong.add(pool.submit(() -> IntStream.range(0, 1500).filter(i ->
                        !violations(badName).equals("name: size must be between 0 and 3")
                                || !violations(badNick).equals("nick: must match \"[a-z]+\"")).count()));
            }
            for (Future<Long> w : wrong) {
                assertThat(w.get()).isZero();
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void validAsWithoutTargetClassFails() {
        assertThatThrownBy(() -> validator.validate(new NoTarget()))
                .isInstanceOf(ValidationException.class)
                .rootCause().hasMessageContaining("must specify a target class");
    }

    @Test
    void validSortOnPageableParameter() {
        lister.list(PageRequest.of(0, 10, Sort.by("Name", "created")));
        // Only secret is reported, because name matches NAME.
        assertThatThrownBy(() -> lister.list(PageRequest.of(0, 10, Sort.by("name", "secret"))))
                .isInstanceOf(ConstraintViolationException.class)
                .hasMessageContaining("Invalid sort property: secret");
    }
}
