package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;
import jakarta.validation.constraints.Pattern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Optional;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * This annotation is a drop-in replacement for the jakarta.validation {@link Pattern} annotation, plus the ability
 * to resolve regexp values from Spring environment properties.
 */
@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ValidPattern.ValueList.class)
@Documented
@Constraint(validatedBy = ValidPattern.Validator.class)
public @interface ValidPattern {

    /**
     * @return The regular expression to match
     */
    String regexp() default "";

    /**
     * Define the regexp by the key of a Spring environment property.  A useful example of this would be where used
     * with computed values.  For example, the client application can be set with properties such as:
     *
     *   client.termIdPrefix=def110
     *   client.termIdSuffixPattern=[0-9]{6}
     *   client.termIdPattern=${client.termIdPrefix}-${client.termIdSuffixPattern}
     *
     * then in a DTO you could reference it by its key:
     *
     *   @ValidPattern(
     *       regexpString = "client.termIdPattern",
     *       message = "The term id is not a valid id format."
     *   )
     *   private String termId;
     *
     * @return The property key of the regular expression to match
     */
    String regexpString() default "";

    // This is just Pattern.Flag - nothing is different here.
    Pattern.Flag[] flags() default {};

    String message() default "{jakarta.validation.constraints.Pattern.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface ValueList {
        ValidPattern[] value();
    }

    @Slf4j
    @Component
    class Validator implements ConstraintValidator<ValidPattern, String> {

        /**
         * Matches a backslash, a curly brace or a dollar sign, the characters the message
         * interpolator would otherwise interpret.
         */
        private static final java.util.regex.Pattern ESCAPE_MESSAGE_PARAMETER_PATTERN = java.util.regex.Pattern.compile( "([\\\\{}$])" );
        private final Environment environment;

        /**
         * Both fields are set once in initialize and then reused for every value.
         */
        private java.util.regex.Pattern pattern;
        private String escapedRegexp;

        @Autowired
        public Validator(Environment environment) {
            this.environment = environment;
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
            // Null passes, as with @Pattern. Combine with @NotNull to require a value.
            if ( value == null ) {
                return true;
            }

            // Makes {regexp} in the message show the pattern, escaped so that interpolation prints
            // it literally.
            if ( constraintValidatorContext instanceof HibernateConstraintValidatorContext ) {
                constraintValidatorContext
                        .unwrap( HibernateConstraintValidatorContext.class )
                        .addMessageParameter( "regexp", escapedRegexp );
            }

            Matcher matcher = pattern.matcher( value );
            // matches() requires the whole value to match. With [0-9]{6}, "123456" passes and
            // "a123456" fails.
            return matcher.matches();
        }

        @Override
        public void initialize(ValidPattern parameters) {
            // Exactly one of 'regexp' and 'regexpString' must be non-blank. Assert throws
            // IllegalArgumentException at initialization otherwise.
            Assert.isTrue(StringUtils.isNotBlank(parameters.regexp()) || StringUtils.isNotBlank(parameters.regexpString()), "@ValidPattern must have one of 'regexp' or 'regexpString' set.");
            Assert.isTrue(StringUtils.isBlank(parameters.regexp()) || StringUtils.isBlank(parameters.regexpString()), "@ValidPattern must have only one of 'regexp' or 'regexpString' set, not both.");

            int flags = getFlags( parameters.flags() );
            if (StringUtils.isNotBlank(parameters.regexp())) {
                pattern = java.util.regex.Pattern.compile(parameters.regexp(), flags);
                escapedRegexp = escapeMessageParameter(parameters.regexp());
            } else {
                // Read once at initialization, with placeholders resolved by the Environment. A
                // missing or blank property fails the next assertion.
                String regexp = environment.getProperty(parameters.regexpString(), String.class);
                Assert.isTrue(StringUtils.isNotBlank(regexp), "@ValidPattern regexpString '" + parameters.regexpString() + "' does not evaluate to a regexp");
                pattern = java.util.regex.Pattern.compile(regexp, flags);
                escapedRegexp = escapeMessageParameter(regexp);
            }
        }

        private int getFlags(Pattern.Flag[] flags) {
            int intFlag = 0;

            for ( Pattern.Flag flag : Optional.ofNullable( flags ).orElse( new Pattern.Flag[] {} ) ) {
                // Combines the flag bits, so no flags gives 0.
                intFlag = intFlag | flag.getValue();
            }

            return intFlag;
        }

        /**
         * Escape the message parameter so curly braces, dollar signs, and backslashes will not be interpreted by the
         * underlying message formatting algorithm.
         */
        public static String escapeMessageParameter(String messageParameter) {
            // Puts a backslash before each matched character. For example, a{1,3}$ becomes
            // a\{1,3\}\$. Null stays null.
            return ( messageParameter == null ) ? null : ESCAPE_MESSAGE_PARAMETER_PATTERN.matcher( messageParameter )
                    .replaceAll( Matcher.quoteReplacement( String.valueOf( '\\' ) ) + "$1" );
        }
    }
}
