package io.taltenor.common.util.validation;

import io.taltenor.common.util.HttpUtil;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ElementKind;
import jakarta.validation.Path;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;
import jakarta.validation.metadata.PropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.hibernate.validator.internal.engine.path.PathImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * {@link ConstraintValidator} implementation for the {@link ValidAs} annotation.
 */
@Lazy
@Component
public class ValidAsValidator implements ConstraintValidator<ValidAs, Object> {
    /**
     * Static so that instances created through the no-arg constructor still reach the validator
     * set on the Spring-created instance or through the setter.
     */
    private static Validator VALIDATOR;

    /**
     * Set in initialize from the annotation. validAsFields is built once, on the first non-null
     * value of a type-level annotation; the rest of the per-element state is resolved on each
     * isValid call into an {@link Element}, as one instance may validate several elements from
     * several threads at once.
     */
    private Class<?> on;
    private String validAsField;
    private volatile Map<Field, Class<?>> validAsFields;
    private String messageOverride;
    private ValidAs.AcceptNull acceptNull;
    private Set<HttpMethod> httpMethods;
    private Set<String> excludes;
    private Class<?>[] groups;

    public ValidAsValidator() {
        // Leaves VALIDATOR untouched, so initialize fails unless it was set elsewhere first.
        super();
    }

    /**
     * Sets the {@link Validator} shared by all instances of this class.
     *
     * WARNING: Setting this dependency is CRITICAL to the correct operation of this class.  It must be set
     * via dependency injection or explicitly via {@link #setValidator(Validator)} before use.
     *
     * @param validator The {@link Validator} to use.
     */
    @Autowired
    public ValidAsValidator(Validator validator) {
        super();
        VALIDATOR = validator;
    }

    public void setValidator(Validator validator) {
        VALIDATOR = validator;
    }

    @Override
    public void initialize(ValidAs validAs) {
        if (VALIDATOR == null) {
            throw new IllegalStateException("ValidAsValidator not properly configured.  'validator' property must be set " +
                    "via dependency injection (if in a Spring context) or explicitly via post-construct setter.");
        }

        if (validAs.on() == validAs.value() && validAs.on() == Object.class) {
            throw new IllegalStateException(
                    validAs + " must specify a target class via either the 'on' or 'value' attribute.");
        }

        // At most one group besides Default. {} , {A} and {Default, A} pass, while {A, B} and
        // {Default, A, B} are rejected.
        if ((ArrayUtils.contains(validAs.groups(), Default.class) && validAs.groups().length > 2)
                || (!ArrayUtils.contains(validAs.groups(), Default.class) && validAs.groups().length > 1)) {
            throw new IllegalStateException(
                    "Can only validate a single group using @ValidAs or Default + a single group");
        }

        // When the 'on' attribute is NOT explicitly set it defaults to Object.class.
        // Therefore we'll infer the intended 'on' value to be the 'value' attribute if the
        // 'on' equals Object.
        this.on = validAs.on();
        if (this.on == Object.class) {
            this.on = validAs.value();
        }

        this.validAsField = validAs.field();
        this.messageOverride = validAs.message();
        this.acceptNull = validAs.acceptNull();
        this.httpMethods = Arrays.stream(validAs.httpMethod())
                .map(HttpMethod::valueOf)
                .collect(Collectors.toSet());

        this.groups = validAs.groups();

        // Names of fields on the annotated class that are skipped in bean-level validation.
        this.excludes = new HashSet<>(Arrays.asList(validAs.excludes()));

        // Enforce the httpMethod value when using an acceptNull HTTP_METHOD strategy
        if (acceptNull == ValidAs.AcceptNull.HTTP_METHOD && httpMethods.isEmpty()) {
            throw new IllegalStateException(
                    "Can not specify an acceptNull HTTP_METHOD strategy on a @ValidAs constraint without one or more httpMethod values.");
        }
    }

    /**
     * The annotated element of one isValid call: its kind, and for a property-level annotation
     * the target property and its type.
     */
    @Value
    private static class Element {
        ElementKind kind;
        String propertyName;
        Class<?> targetType;
    }

    /**
     * Runs in two stages. The name and kind of the annotated element are read, and the target
     * property resolved, on every call. The field map for a type-level annotation is built once,
     * on the first non-null value.
     * Reading the path relies on Hibernate Validator internal classes, and any cast failure
     * becomes an IllegalStateException.
     */
    private Element initializeWithContext(ConstraintValidatorContext context, @Nullable Class<?> valueType) {
        final String name;
        final ElementKind kind;

        try {
            // The first creation context carries the path of the element being validated.
            PathImpl path = ((ConstraintValidatorContextImpl) context)
                    .getConstraintViolationCreationContexts().get(0).getPath();

            Object node = null;
            // Walks to the last node, which is the annotated element itself.
            for (Object n : path) {
                node = n;
            }

            name = ((Path.Node) node).getName();
            kind = ((Path.Node) node).getKind();
        } catch (Exception e){
            throw new IllegalStateException("Either update the service dependencies to support Hibernate " +
                    "Validator v6.1.0 (or possibly later), OR explicitly name the 'field' in all usage " +
                    "of the @" + ValidAs.class.getSimpleName() + " annotation.", e);
        }

        // A type-level annotation validates each field of the value against the same-named
        // property of the target class.
        if (kind == ElementKind.BEAN) {
            // Only the class of the first non-null value is used. Later values, even of other
            // classes, are read through the same Field objects.
            if (this.validAsFields == null && valueType != null) {
                buildValidAsFields(valueType);
            }
            return new Element(ElementKind.BEAN, null, null);
        }

        // If the 'field' attribute of this annotation was explicitly provided, that name is used,
        // otherwise the name of the annotated element.
        String propertyName = validAsField != null && !validAsField.isEmpty()
                ? validAsField
                : name;

        // There can be no exclude fields for 'field' level annotations.  These annotations (on field level)
        // can only mark a field as valid 'as' the same named field on the 'on' instance.  There should not
        // be a need to explicitly exclude those.  If this check is triggered it is a programming violation.
        if (!excludes.isEmpty()) {
            throw new IllegalStateException("Can not specify exclude fields on a field level " +
                    "@" + ValidAs.class.getSimpleName() + " annotation.");
        }

        // Resolve the type of the target property, defaulting to Object.
        Class<?> targetType = Object.class;
        // Returns null when the target property has no constraints. targetType then stays
        // Object, and resolveValue passes any value through.
        PropertyDescriptor targetContainerDescriptor = VALIDATOR.getConstraintsForClass(this.on)
                .getConstraintsForProperty(propertyName);
        if (targetContainerDescriptor != null) {
            targetType = targetContainerDescriptor.getElementClass();
        }
        return new Element(ElementKind.PROPERTY, propertyName, targetType);
    }

    private synchronized void buildValidAsFields(Class<?> valueType) {
        // Another thread may have built the map while this one waited.
        if (this.validAsFields != null) return;

        Map<String, Class<?>> onClassPropertyNames = new HashMap<>();
        try {
            // Introspect the target class for its set of property names
            BeanInfo onClassBeanInfo = Introspector.getBeanInfo(this.on);
            Arrays.stream(onClassBeanInfo.getPropertyDescriptors())
                    .forEach(pd -> onClassPropertyNames.put(pd.getName(), pd.getPropertyType()));
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Failed to introspect target class, "
                    + this.on + ", of @ValidOn annotation.", e);
        }

        // Introspect the source class for its set of declared fields, skipping:
        //   - Synthetic fields
        //   - excluded fields
        //   - fields having the @ValidAs annotation (their value type will evaluate itself, recursively)
        // Fields NOT having a same named property on the target class are a fatal error.
        this.validAsFields = Arrays.stream(valueType.getDeclaredFields())
                .filter(f -> !f.isSynthetic())
                .filter(f -> !this.excludes.contains(f.getName()))
                .filter(f -> f.getAnnotation(ValidAs.class) == null)
                .peek(field -> {
                    // Verify that the field exists on the target class.  If it doesn't, this IS a
                    // fatal error.  The developer of the endpoint / usage of this annotation can,
                    // and should, explicitly exclude the field in the 'excludes' attribute of the
                    // annotation.
                    if ( !onClassPropertyNames.containsKey(field.getName()) ) {
                        throw new IllegalStateException("There is no '" + field.getName() + "' property on "
                        + this.on + ".  Either exclude the field in the @" + ValidAs.class.getSimpleName()
                        + " declaration on " + valueType + " or change the names to match.");
                    }
                    // Configure the fields.
                    field.setAccessible(true);
                })
                // Build a map of field / target type.
                .collect(Collectors.toMap(
                        Function.identity(),
                        f -> onClassPropertyNames.get(f.getName())
                ));
    }

    /**
     * Validate the provided instance if the value is of a type where only a single 'field' is being validated,
     * otherwise using the objects fields to validate their associated 'on' / 'as' fields against the argument type.
     *
     * @param value The value to validate.  Can be ANY type.
     * @param context The context in which the constraint is evaluated.
     *
     * @return Returns true if the value is valid, otherwise false.
     */
    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // Initialize the object with just enough context to know if we have a field target, or whole
        // complex object target.
        Element element = initializeWithContext(context, value == null ? null : value.getClass());

        // Looked up at most once per call, and only when a null value needs it.
        HttpMethod method = null;
        // With AS_ON, a null is passed on to the target's own constraints, such as @NotNull, to
        // decide.
        if (value == null && acceptNull != ValidAs.AcceptNull.AS_ON) {
            if (acceptNull == ValidAs.AcceptNull.ALWAYS) {
                // This field is always allowed to have a 'null' value, just return early.
                return true;
            } else if (acceptNull == ValidAs.AcceptNull.NEVER) {
                // Fails with the default message of the annotation.
                return false;
            } else if (acceptNull == ValidAs.AcceptNull.HTTP_METHOD) {
                // When the current method is not listed, the null falls through and is validated
                // against the target constraints.
                method = getHttpMethod();
                if (httpMethods.contains(method)) {
                    // The HTTP method in effect is specified to NOT perform validation, just return early.
                    return true;
                }
            } else {
                throw new IllegalStateException("Unhandled AcceptNull condition: " + acceptNull);
            }
        }

        if (element.getKind() == ElementKind.PROPERTY) {
            // Validate the provided value as the named property of the target class.
            AtomicBoolean isValid = new AtomicBoolean(true);
            // The default violation is disabled only on the first target violation. With no
            // violations it stays enabled and the result is true.
            VALIDATOR.validateValue(this.on, element.getPropertyName(), resolveValue(value, element.getTargetType()), this.groups).stream()
                    .peek(cv -> { if (isValid.getAndSet(false)) context.disableDefaultConstraintViolation(); })
                    .forEach(cv -> {
                        // An empty message attribute means the target constraint's own
                        // interpolated message is reported.
                        String message = this.messageOverride.isEmpty()
                                ? cv.getMessage()
                                : this.messageOverride;

                        // Property-level violations are reported on the annotated element itself,
                        // without an added node.
                        context.buildConstraintViolationWithTemplate(message)
                                .addConstraintViolation();

                    });

            return isValid.get();
        } else {
            // Each field's null handling follows the same AcceptNull rules as the whole value
            // above.
            AtomicBoolean isValid = new AtomicBoolean(true);

            // Evaluate each field of the object against the same named property of the 'on' class.
            for (Map.Entry<Field, Class<?>> entry : validAsFields.entrySet()) {
                Field field = entry.getKey();
                Class<?> targetType = entry.getValue();
                String fieldName = field.getName();

                // Read the value of the field
                Object fieldValue = null;
                try {
                    // A null value reached here, under AS_ON or an unlisted HTTP method, has every
                    // field treated as null.
                    if (value != null) {
                        fieldValue = field.get(value);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to read field value.", e);
                }

                if (fieldValue == null && acceptNull != ValidAs.AcceptNull.AS_ON) {
                    if (acceptNull == ValidAs.AcceptNull.ALWAYS) {
                        // Null is allowed, skip further validation of this field.
                        continue;
                    } else if (acceptNull == ValidAs.AcceptNull.HTTP_METHOD) {
                        if (method == null) method = getHttpMethod();
                        if (httpMethods.contains(method)) {
                            // The HTTP method in effect is specified to skip validation of this field
                            continue;
                        }
                    } else if (acceptNull == ValidAs.AcceptNull.NEVER) {
                        // No value, and the field is never allowed to be null - add the violation itself instead
                        // of validating against the constraints of the target type.
                        if (isValid.getAndSet(false)) {
                            // Only the first violation disables the default one, matching the peek
                            // below.
                            context.disableDefaultConstraintViolation();
                        }
                        context.buildConstraintViolationWithTemplate("{jakarta.validation.constraints.NotNull.message}")
                                .addPropertyNode(fieldName)
                                .addConstraintViolation();
                        continue;
                    } else {
                        throw new IllegalStateException("Unhandled AcceptNull condition: " + acceptNull);
                    }
                }

                // Violations are reported under the field's own name.
                this.VALIDATOR.validateValue(this.on, fieldName, resolveValue(fieldValue, targetType), this.groups).stream()
                    // Do not remove this 'peek' unless you also remove the declaration of 'isValid'
                    .peek(cv -> {
                        if (isValid.getAndSet(false)) context.disableDefaultConstraintViolation();
                    })
                    .forEach(cv -> {
                        if (messageOverride.isEmpty()) {
                            context.buildConstraintViolationWithTemplate(cv.getMessage())
                                    .addPropertyNode(fieldName)
                                    .addConstraintViolation();
                        } else {
                            context.buildConstraintViolationWithTemplate(messageOverride)
                                    .addPropertyNode(fieldName)
                                    .addConstraintViolation();
                        }
                    });
            }

            return isValid.get();
        }
    }

    private Object resolveValue(@Nullable Object source, @NonNull Class<?> targetType) {
        // Can never resolve a non-null value for *any* type if the source is null
        if (source == null) return null;

        // If the source is already the type or a subtype of the target, short-circuit, nothing to resolve.
        if (targetType.isAssignableFrom(source.getClass())) {
            return source;
        }

        // If the source is a Supplier, resolve it, even if that resolution yields a null value.
        if (source instanceof Supplier) {
            source = ((Supplier<?>) source).get();
        }

        // If the source type is still not the same or a subtype of the target type no value will be evaluated,
        // so throw an error.
        if (source != null && !targetType.isAssignableFrom(source.getClass())) {
            throw new IllegalStateException("@" + ValidAs.class.getSimpleName() + " annotation of a field whose "
                    + "type (or resolved type) is " + source.getClass().getName() + " can not be validated against "
                    + "a target property of type " + targetType.getName() + " on the target class " + this.on.getName());
        }

        return source;
    }

    /**
     * Reached only for null values under the HTTP_METHOD strategy, so only that case needs a
     * current web request.
     */
    private static HttpMethod getHttpMethod() {
        return HttpUtil.getServletWebRequest().getHttpMethod();
    }
}
