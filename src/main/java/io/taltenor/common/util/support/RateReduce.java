package io.taltenor.common.util.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

import org.springframework.core.annotation.AliasFor;

/**
 * Runtime retention is required because the aspect reads this annotation through reflection on
 * every call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface RateReduce {

    /**
     * Alias for 'lockName'.
     */
    @AliasFor("lockName")
    String value() default "";

    /**
     * A spel expression to evaluate to get the name of the execution.
     */
    String name() default "";

    /**
     * A spel expression to evaluate to get the name of the lock.
     */
    String lockName() default "";

    /**
     * The duration of time to hold the lock, in 'timeUnit'. A negative value means it is not set.
     */
    int duration() default -1;

    /**
     * The duration that the lock should be held, after resolving property placeholders. It is either parsed by
     * {@link java.time.Duration#parse} (eg. 'PT20.345S' -> parses as "20.345 seconds") or as a number in 'timeUnit'.<br>
     * If not specified, 'duration' field is used
     */
    String durationString() default "";

    /**
     * The {@link java.util.concurrent.TimeUnit} of 'duration', and of 'durationString' when it is a plain number.
     */
    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;

}
