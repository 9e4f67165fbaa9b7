/*
 * Checks strings against Apache Commons UrlValidator, always allowing https and also http unless
 * allowHttp is false. initialize builds the scheme list once per validator instance. isValid lets
 * blank values through and gives the message the allowed schemes as ${scheme}.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE_USE})
@Documented
@Deprecated
@Constraint(validatedBy = ValidUri.Validator.class)
public @interface ValidUri {
    String message() default "Invalid URI, ${scheme} required.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
    boolean allowHttp() default true;

    class Validator implements ConstraintValidator<ValidUri, String> {

        private UrlValidator validator;
        private final List<String> schemes = new ArrayList<>();

        @Override
        public void initialize(ValidUri validUri) {

            schemes.add("https");
            if (validUri.allowHttp()) {
                schemes.add("http");
            }

            validator = new UrlValidator(schemes.toArray(new String[0]));
        }

        @Override
        public boolean isValid(final String value, ConstraintValidatorContext context) {

            // Null, empty and whitespace-only strings pass.
            if (StringUtils.isBlank(value)) {
                return true;
            }

            // The type check lets the validator run under contexts that are not Hibernate's.
            if (context instanceof HibernateConstraintValidatorContext) {
                ((HibernateConstraintValidatorContext)context).addExpressionVariable("scheme", String.join(", ", schemes));
            }

            // The scheme list was fixed in initialize, so only https and optionally http are
            // accepted.
            return validator.isValid(value);
        }

    }
}
