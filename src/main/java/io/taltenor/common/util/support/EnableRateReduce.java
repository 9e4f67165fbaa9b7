/*
 * Annotation for a configuration class that imports RateReduceConfiguration, which registers the
 * aspect that throttles methods annotated with @RateReduce.
 */
package io.taltenor.common.util.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Import(RateReduceConfiguration.class)
public @interface EnableRateReduce {
}
