package io.taltenor.common.util.view;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation to enable View Processing into the Spring Context.  This annotation needs to be explicitly
 * added to a @Configuration class to enable this package into your context.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(ViewProcessingConfig.class)
public @interface EnableViewProcessing {
}
