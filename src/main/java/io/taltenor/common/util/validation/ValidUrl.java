package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Jakarta Bean Validation constraint annotation for URL fields.
 *
 * <p>The constraint passes for {@code null}, blank strings, and absolute URLs using one of
 * the configured schemes and including a host. When a port is present, it must be between
 * {@code 1} and {@code 65535}.</p>
 *
 * <p>By default, {@code http} and {@code https} are allowed schemes.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE_USE})
@Documented
@Constraint(validatedBy = ValidUrl.Validator.class)
public @interface ValidUrl {

    /**
     * Default Jakarta Bean Validation message.
     *
     * @return constraint violation message
     */
    String message() default "URL must use an allowed scheme, include a host, and use a port between 1 and 65535 if specified";

    /**
     * Jakarta Bean Validation groups.
     *
     * @return validation groups
     */
    Class<?>[] groups() default {};

    /**
     * Jakarta Bean Validation payloads.
     *
     * @return validation payloads
     */
    Class<? extends Payload>[] payload() default {};

    /**
     * Allowed URL schemes. Values are compared case-insensitively.
     *
     * @return allowed URL schemes
     */
    String[] schemes() default {"http", "https"};

    // Checks, in order: well-formed syntax, allowed scheme, non-blank host, then port range. Each
    // failure replaces the default message with its own specific one.
    class Validator implements ConstraintValidator<ValidUrl, String> {

        private static final int MIN_PORT = 1;
        private static final int MAX_PORT = 65535;

        private Set<String> allowedSchemes;

        @Override
        public void initialize(final ValidUrl annotation) {
            // Scheme names are trimmed and lowercased, and blank entries are dropped. {"HTTP", "
            // http"} becomes {"http"}. If every entry is blank, the set is empty and every
            // non-blank URL fails the scheme check.
            allowedSchemes = Arrays.stream(annotation.schemes())
                    .filter(StringUtils::isNotBlank)
                    .map(String::trim)
                    .map(String::toLowerCase)
                    .collect(Collectors.toUnmodifiableSet());
        }

        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context) {
            if (StringUtils.isBlank(value)) {
                return true;
            }

            final URI uri;
            try {
                // java.net.URI also accepts relative references such as "/path", which have no
                // scheme. The scheme check below rejects them.
                uri = new URI(value);
            } catch (URISyntaxException e) {
                return violation(context, "URL is not well-formed");
            }

            final String scheme = uri.getScheme();
            if (scheme == null || !allowedSchemes.contains(scheme.toLowerCase())) {
                // The set has no fixed order, so the listed schemes may appear in any order.
                return violation(context, "URL must use one of the following schemes: " + String.join(", ", allowedSchemes));
            }

            // URI reports a null host when there is no authority, as in "http:/path". It also does
            // so when the authority is not a valid server name, for example one containing an
            // underscore.
            if (StringUtils.isBlank(uri.getHost())) {
                return violation(context, "URL must include a host");
            }

            final int port = uri.getPort();
            // -1 means no port was given. Port 0 is rejected because MIN_PORT is 1.
            if (port != -1 && (port < MIN_PORT || port > MAX_PORT)) {
                return violation(context, "URL port must be between %d and %d".formatted(MIN_PORT, MAX_PORT));
            }

            return true;
        }

        /**
         * The message is used as a template, so any braces or dollar signs in it would be
         * interpolated.
         */
        private boolean violation(final ConstraintValidatorContext context, final String message) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(message)
                    .addConstraintViolation();
            return false;
        }
    }
}
