/*
 * Defines a port constraint backed by two validators, one for String values and one for Integer
 * values, with null passing both. The String validator takes a single port or, when allowRange is
 * true, a "low-high" range. parsePort turns any non-numeric or out-of-range text into a
 * NumberFormatException, which isValid reports with the default message.
 */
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

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Documented
@Constraint(
        validatedBy = {ValidPort.Validator.class, ValidPort.IntegerValidator.class}
)
public @interface ValidPort {
    String message() default "Port must be between 1 and 65535";

    boolean allowRange() default true;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValidPort, String> {
        private boolean allowRange;

        @Override
        public void initialize(ValidPort annotation) {
            this.allowRange = annotation.allowRange();
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            if (value == null) return true;
            try {
                // A leading minus is not a range separator: "-5" goes to the single-port path and
                // fails as out of range. "8000-8080" splits into 8000 and 8080; "80-" yields an
                // empty high part, which fails to parse.
                if (value.contains("-") && !value.startsWith("-")) {
                    if (!this.allowRange) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate("Must be a single port (1-65535), ranges are not allowed")
                                .addConstraintViolation();
                        return false;
                    }
                    // The limit of 2 keeps any later dash in the high part, so "1-2-3" fails to
                    // parse "2-3" and is rejected.
                    String[] parts = value.split("-", 2);
                    int low = parsePort(parts[0]);
                    int high = parsePort(parts[1]);
                    // Equal ends pass, so "80-80" is a valid one-port range, while "9000-8000"
                    // gets its own message.
                    if (low > high) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate("Port range low must not exceed high")
                                .addConstraintViolation();
                        return false;
                    }
                    return true;
                }
                parsePort(value);
                return true;
            } catch (NumberFormatException e) {
                // Both malformed numbers and out-of-range ports arrive here and keep the default
                // violation message.
                return false;
            }
        }

        private static int parsePort(String port) {
            int parsed = Integer.parseInt(port);
            if (parsed < 1 || parsed > 65535) {
                throw new NumberFormatException("Port out of range: %d".formatted(parsed));
            }
            return parsed;
        }
    }

    class IntegerValidator implements ConstraintValidator<ValidPort, Integer> {
        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context) {
            if (value == null) return true;
            // The same inclusive 1 to 65535 bounds as parsePort; allowRange has no effect on
            // Integer values.
            return value >= 1 && value <= 65535;
        }
    }
}
