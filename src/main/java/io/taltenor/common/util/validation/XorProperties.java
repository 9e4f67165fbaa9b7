package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;
import jakarta.validation.ReportAsSingleViolation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.util.ReflectionUtils;

/**
 * Validation for an object with complex types, which requires one and only one of the referenced properties, or none of them.
 * No other fields mentioned may/must be present.
 *
 * Annotate the enclosing object/class with this annotation and it will validate the fields included in the declaration, match
 * any specified property names.
 *
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = XorProperties.XorPropertiesValidator.class)
@ReportAsSingleViolation
@Repeatable(XorProperties.UnrelatedSet.class)
public @interface XorProperties
{
    // Both parameters are filled in by the validator. For value {"a","b"} with allowAllNull true,
    // the message reads "Only one may be set: a, b".
    String message() default "{allNullOrNot} be set: {properties}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     *
     * @return property names from any of nested Properties class to validate
     */
    String[] value();

    // When true, having none of the fields set is valid. When false, exactly one must be set.
    boolean allowAllNull() default true;

    class XorPropertiesValidator implements ConstraintValidator<XorProperties, Object>
    {
        private XorProperties annotation;

        @Override
        public void initialize(XorProperties annotation)
        {
            this.annotation = annotation;
        }

        /**
         * Assumes a non-null object, because value.getClass() is called without a check.
         */
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {


            // These parameters are added before any check, so they apply to every violation built
            // below.
            context.unwrap(HibernateConstraintValidatorContext.class)
                    .addMessageParameter("properties", String.join(", ", this.annotation.value()))
                    .addMessageParameter("allNullOrNot", this.annotation.allowAllNull() ? "Only one may" : "Exactly one must");

            // findField also searches superclasses. Names that are not found are dropped here, and
            // the count comparison below detects them.
            final List<Field> fields = Arrays.stream(annotation.value()).map(fieldName ->
                    ReflectionUtils.findField(value.getClass(), fieldName))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // A wrong declaration throws instead of reporting a violation. A name listed twice is
            // found twice, so it passes this check and its value is counted twice.
            if (fields.size() != annotation.value().length) {
                final String properties = String.join(",", annotation.value());
                throw new IllegalStateException(String.format("Invalid Xor annotation declaration.  Not all declared xor properties (%s) exist on %s", properties, value.getClass()));
            }

            // Only null counts as unset. An empty string or empty collection counts as set.
            final List<Object> values = fields.stream().map(field -> {
                ReflectionUtils.makeAccessible(field);
                return ReflectionUtils.getField(field, value);
            }).filter(Objects::nonNull).collect(Collectors.toList());


            if (
                    (this.annotation.allowAllNull() && values.isEmpty()) //allowed to have no fields set
                            || (values.size() == 1) //has only 1 set
            ) {
                return true;
            } else {
                //this is not valid, add violations for where values were found so specific fields can be addressed
                context.disableDefaultConstraintViolation();

                // Reaching this branch with no values means allowAllNull is false. Every declared
                // field is marked so the caller can see which ones could be set.
                if(values.isEmpty()) {
                    fields.forEach(field -> {
                        context.buildConstraintViolationWithTemplate(annotation.message())
                                .addPropertyNode(field.getName())
                                .addConstraintViolation();
                    });
                } else {
                    // Two or more fields are set, so each field that holds a value is marked. The
                    // fields were already made accessible above.
                    for (Field field : fields) {
                        final Object data = ReflectionUtils.getField(field, value);
                        if (data != null) {
                            context.buildConstraintViolationWithTemplate(annotation.message())
                                    .addPropertyNode(field.getName())
                                    .addConstraintViolation();
                        }
                    }
                }

                return false;
            }
        }
    }

    // Container for repeated use. Each XorProperties is checked on its own, with its own property
    // list and message.
    @Target({ ElementType.TYPE })
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface UnrelatedSet
    {
        XorProperties[] value();
    }
}
