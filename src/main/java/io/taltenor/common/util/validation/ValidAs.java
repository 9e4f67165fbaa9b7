package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates a value against the constraints of a property of another class: on a field or
 * parameter, as the same-named (or {@link #field()}) property of the target class; on a type, each
 * field of the value as the same-named property of the target class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER})
@Documented
@Constraint(validatedBy = ValidAsValidator.class)
public @interface ValidAs {
    /**
     * The target class, unless {@link #on()} is given.
     */
    Class<?> value() default Object.class;

    /**
     * The target class; takes precedence over {@link #value()}.
     */
    Class<?> on() default Object.class;

    /**
     * The target property, when it is named differently from the annotated element.
     */
    String field() default "";

    /**
     * Fields of an annotated type that are not validated.
     */
    String[] excludes() default {};

    /**
     * How a null value is treated.
     */
    AcceptNull acceptNull() default AcceptNull.AS_ON;

    /**
     * The HTTP methods under which {@link AcceptNull#HTTP_METHOD} accepts a null value.
     */
    String[] httpMethod() default {};

    /**
     * Replaces the messages of the target constraints when not empty.
     */
    String message() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    enum AcceptNull {
        /** A null value is always valid. */
        ALWAYS,
        /** A null value is never valid. */
        NEVER,
        /** A null value is valid under the HTTP methods of {@link ValidAs#httpMethod()}, else validated as the target. */
        HTTP_METHOD,
        /** A null value is validated by the target's own constraints. */
        AS_ON
    }
}
