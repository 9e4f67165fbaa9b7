/*
 * Around advice for methods annotated with @RateReduce: a call is skipped while a Redis lock for
 * it is held, so the body runs at most once per configured duration for each lock name. The
 * duration in milliseconds is worked out once per Method and kept in a Caffeine cache that expires
 * and is size-bounded. On each call the advice binds the arguments as SpEL variables, evaluates
 * the lock and execution names, and hands the invocation to RateReducer, carrying the result or
 * throwable back out.
 */
package io.taltenor.common.util.support;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.Assert;
import org.springframework.util.StringValueResolver;

/**
 * The aspect definition for reducing how many times each pointcut actually takes place while using the given RateReduce
 * method annotation.
 */
@Aspect
@Slf4j
public class RateReduceConfiguration implements BeanFactoryAware, EmbeddedValueResolverAware {


    private final RateReducer rateReducer;
    /**
     * Per-Method duration in milliseconds; a zero or negative value means the method runs without
     * throttling.
     */
    private final LoadingCache<Method, Long> cache;
    private final ExpressionParser parser;

    @Setter
    private BeanFactory        beanFactory;

    /**
     * Resolves ${...} placeholders in durationString; when it is null, the string is parsed as
     * written.
     */
    @Setter
    private StringValueResolver embeddedValueResolver;

    /**
     * @param redissonClient                  only needed for the @{@link RateReducer}
     * @param ttlReflectionCacheMinutes       the TTL in minutes of the cached reflection data
     * @param maxReflectionCacheSize          the maximum number of items to cache for reflection data.
     */
    public RateReduceConfiguration(
            final RedissonClient redissonClient,
            @Value("${ratereduce.reflection.cache.ttlMinutes:60}") final int ttlReflectionCacheMinutes,
            @Value("${ratereduce.reflection.cache.maxSize:100}") final int maxReflectionCacheSize ) {

        this.rateReducer = new RateReducer(redissonClient);

        this.parser = new SpelExpressionParser();

        // The loader runs on a method's first interception, not here, so getDuration sees whatever
        // resolver is set by then; entries are recomputed after the TTL and evicted beyond
        // maxSize.
        this.cache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(ttlReflectionCacheMinutes))
                .maximumSize(maxReflectionCacheSize)
                .build(method -> {
                    final RateReduce rateReduce = AnnotationUtils.getAnnotation(method, RateReduce.class);
                    return getDuration(rateReduce);
                });
    }


    /**
     * @param joinPoint wrapper for the actual method required to instruct this aspect hook of the real method to proceed.
     * @return the object returned by joinPoint.proceed()
     * @throws Throwable the exception if joinPoint.proceed() throws an exception.
     */
    @Around("@annotation(io.taltenor.common.util.support.RateReduce)")
    public Object execute(final ProceedingJoinPoint joinPoint)  throws Throwable {
        final MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        final Long duration = cache.get(signature.getMethod());

        // The default duration of -1 converts to a negative millisecond value, so an annotation
        // with no duration lands here and the method runs unthrottled.
        if (duration == null || duration <= 0) {
            log.debug("Method {} has @RateReduce without a valid duration, executing immediately, probably not intended",
                    signature.toShortString());
            return joinPoint.proceed();
        }

        final Method method = signature.getMethod();
        final RateReduce rateReduce = AnnotationUtils.getAnnotation(method, RateReduce.class);
        final StandardEvaluationContext context = new StandardEvaluationContext(beanFactory);
        context.setBeanResolver(new BeanFactoryResolver(beanFactory));

        // Each argument becomes a SpEL variable, for example a parameter id with value 7 is #id;
        // these are the declared names only if the class was compiled with parameter metadata,
        // otherwise arg0, arg1 and so on.
        IntStream.range(0, method.getParameterCount()).forEach(index ->
                context.setVariable(method.getParameters()[index].getName(), joinPoint.getArgs()[index]));

        // A blank lockName falls back to one fixed name, so every such method shares a single
        // lock; the execution name defaults to the lock name plus "-execution".
        final String lockName = evaluateOrDefault(context, StringUtils.trimToNull(rateReduce.lockName()),"rate-reducer-lock");
        final String name = evaluateOrDefault(context, StringUtils.trimToNull(rateReduce.name()), lockName + "-execution");


        // The lambda can only capture effectively final locals, and a Runnable cannot throw
        // checked exceptions, so the result and the throwable are passed out through these
        // holders.
        final AtomicReference<Throwable> exception = new AtomicReference<>();
        final AtomicReference<Object> response = new AtomicReference<>();

        // This runs synchronously on the calling thread, so both holders are settled before the
        // checks below; when the lock is held, the body is skipped and null is returned.
        rateReducer.doIfLockAvailable(name, lockName, duration, () -> {
            try {
                response.set(joinPoint.proceed());
            } catch (final Throwable e) {
                exception.set(e);
            }
        });

        if (exception.get() != null) {
            throw exception.get();
        }
        return response.get();
    }

    /**
     * The attribute is SpEL, so a literal name needs quotes: "'reports'" yields reports; a null
     * expression or a null result gives the default.
     */
    private String evaluateOrDefault(final EvaluationContext context, final String expression, final String defaultValue){
        if (expression == null) {
            return defaultValue;
        }
        final Expression expr = parser.parseExpression(expression);
        final String value = expr.getValue(context, String.class);
        return Optional.ofNullable(value).orElse(defaultValue);
    }

    private long getDuration(final RateReduce rateReduce) {
        long duration = convertToMillis(rateReduce.duration(), rateReduce.timeUnit());
        String durationString = rateReduce.durationString();
        if (StringUtils.isNotBlank(durationString)) {
            // durationString is allowed only when duration is left negative, as by default;
            // otherwise the IllegalArgumentException propagates out of execute.
            Assert.isTrue(duration < 0, "Specify 'duration' or 'durationString', not both");
            if (embeddedValueResolver != null) {
                durationString = embeddedValueResolver.resolveStringValue(durationString);
            }
            // A placeholder that resolves to blank leaves the negative duration, so the method
            // runs unthrottled.
            if (StringUtils.isNotBlank(durationString)) {
                try {
                    // For example, "PT20.345S" gives 20345, and "5" with timeUnit SECONDS gives
                    // 5000.
                    duration = convertToMillis(durationString, rateReduce.timeUnit());
                }
                catch (RuntimeException ex) {
                    throw new IllegalArgumentException(
                            String.format("Invalid durationString value \"%s\" - cannot parse into long",
                                    durationString));
                }
            }
        }
        return duration;
    }

    private static long convertToMillis(final long value, final TimeUnit timeUnit) {
        // TimeUnit.convert saturates at Long.MIN_VALUE or Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MILLISECONDS.convert(value, timeUnit);
    }

    private static long convertToMillis(final String value, final TimeUnit timeUnit) {
        if (isDurationString(value)) {
            return Duration.parse(value).toMillis();
        }

        return convertToMillis(Long.parseLong(value), timeUnit);
    }

    /**
     * A P in the first or second character sends signed forms such as "-PT5S" to Duration.parse;
     * any single-character string is treated as a plain number.
     */
    private static boolean isDurationString(final String value) {
        if (value.length() > 1) {
            return (isP(value.charAt(0)) || isP(value.charAt(1)));
        }
        return false;
    }

    private static boolean isP(final char ch) {
        return ch == 'P' || ch == 'p';
    }

}
