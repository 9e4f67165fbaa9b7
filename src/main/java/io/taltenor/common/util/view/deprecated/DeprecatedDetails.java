package io.taltenor.common.util.view.deprecated;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Details reported alongside {@link Deprecated}: when the element goes away, where to read about
 * it, and, for a deprecated parameter of an endpoint without a request body, the type it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Documented
public @interface DeprecatedDetails {
    String removal();

    String link();

    Class<?> type() default Object.class;
}
