package io.taltenor.common.util.validation;

import com.google.common.collect.Streams;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Validation object for a Pageable.sort to ensure it only contains values from an enum.
 *
 * Annotate parameter to a Validated method with this annotation and it will validate each sort property and inversely the match
 * to the value values, specified.
 *
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidSort.Validator.class)
@Documented
public @interface ValidSort {

    String message() default "Invalid sort property: {sort}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Enum type valid sort params will be derived from.
     *
     * @return enum type
     */
    Class<? extends Enum<?>> value();

    /**
     * Static property names for Sort.
     * @return property names
     */
    String[] include() default {};

    /**
     * Used to limit valid sort properties down from the enum into a sub-set.
     * @return property names
     */
    String[] exclude() default {};

    // Matches sort properties case-insensitively against enum constant names plus include(), minus
    // exclude().
    class Validator implements ConstraintValidator<ValidSort, Pageable> {

        String messageTemplate;
        /**
         * Maps each lowercased property name to its original spelling. Names that differ only in
         * case keep the last one added, and include() entries are added after the enum names.
         */
        Map<String,String> validSorts = new HashMap<>();

        @Override
        public void initialize(final ValidSort validationAnnotation) {
            this.messageTemplate = validationAnnotation.message();

            //insert all enum names and included properties, keyed by lower case
            Streams.concat(
                    Arrays.stream(validationAnnotation.value().getEnumConstants()).map(Enum::name),
                    Arrays.stream(validationAnnotation.include())
            ).forEach(fieldName -> validSorts.put(fieldName.toLowerCase(), fieldName));

            //remove excluded properties using case-insensitive comparison
            Arrays.stream(validationAnnotation.exclude())
                    .map(String::toLowerCase)
                    .forEach(validSorts::remove);
        }

        /**
         * The validation provider needs a public no-arg constructor to create this validator.
         */
        public Validator(){}

        @Override
        public boolean isValid(final Pageable pageable, final ConstraintValidatorContext context) {
            if (pageable == null) {
                return true;
            }

            final Sort sort = pageable.getSort();
            // A pageable with no sort passes, and so does a null one.
            if (sort.isUnsorted()) {
                return true;
            }

            // The loop never stops early, so every unknown property gets its own violation. The
            // flag is an AtomicBoolean because the lambda cannot assign a local variable.
            final AtomicBoolean valid = new AtomicBoolean(true);
            sort.forEach(order -> {
                String property = order.getProperty();
                // Matching ignores case, so a sort on "Name" is accepted for an enum constant
                // NAME.
                if (!validSorts.containsKey(property.toLowerCase())) {
                    valid.set(false);
                    // Each violation sets {sort} to the offending property. The default violation
                    // is not disabled.
                    context.unwrap(HibernateConstraintValidatorContext.class)
                            .addMessageParameter("sort", property)
                            .buildConstraintViolationWithTemplate(messageTemplate)
                            .addConstraintViolation();
                }
            });

            return valid.get();
        }
    }

}
