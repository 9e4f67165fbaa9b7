package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Optional;

import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * Custom validation framework extension annotation.  Allows the specification of a Spring Expression Language (SpEL)
 * that can evaluate to the Boolean value representing if the object is valid or invalid.  This would be very useful
 * to define conditional constraints between properties in a DTO.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Constraint(
        validatedBy = ValidObjectExpression.Validator.class
)
@Repeatable(ValidObjectExpression.List.class)
public @interface ValidObjectExpression {
    /**
     * The Spring Expression Language (SpEL) that should evaluate to a Boolean true or false representing whether
     * the constrained object is valid.
     */
    String expression();
    /**
     * Used for the default class-level violation, or for the node violation when 'node' is set.
     */
    String message();
    /**
     * When non-blank, the violation is reported on this property instead of on the class.
     */
    String node() default "";

    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    /**
     * Container for multiple class constraint annotations.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        ValidObjectExpression[] value();
    }

    /**
     * Custom constraint validator implementation.  Evaluates the expression with the validated object as root,
     * resolving bean references through the {@link BeanFactory}.  A null result is treated as valid.
     */
    @Component
    @NoArgsConstructor(onConstructor = @__(@Autowired))
    class Validator implements ConstraintValidator<ValidObjectExpression, Object>, BeanFactoryAware
    {
        /**
         * Set by Spring through BeanFactoryAware. It stays null when the validator is created
         * outside Spring.
         */
        private @Setter BeanFactory beanFactory;

        private final SpelExpressionParser parser = new SpelExpressionParser();
        private ValidObjectExpression annotation;

        @Override
        public void initialize(ValidObjectExpression constraintAnnotation) {
            this.annotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(Object value, final ConstraintValidatorContext validatorContext) {
            if (value == null) { return true; }

            // The validated value replaces the constructor argument as root, so bare property
            // names in the expression refer to the validated object.
            final StandardEvaluationContext context = new StandardEvaluationContext(this.beanFactory);
            context.setRootObject(value);
            if (this.beanFactory != null) context.setBeanResolver(new BeanFactoryResolver(this.beanFactory));
            // The expression can reach the validator context as #context, for example to add its
            // own violations.
            context.setVariable("context", validatorContext);

            // unwrap throws when the provider is not Hibernate Validator.
            HibernateConstraintValidatorContext hibContext = validatorContext.unwrap(HibernateConstraintValidatorContext.class);
            // Expose the validated value to message interpolation as an expression variable.
            hibContext.addExpressionVariable("value", value);

            // Parsed again on every call.
            final Expression expr = this.parser.parseExpression(this.annotation.expression());
            // A null result counts as valid.
            final Boolean valid = Optional.ofNullable(expr.getValue(context, Boolean.class)).orElse(true);
            if ( !valid ) {
                // With a blank node, the default violation, carrying the message, stays on the
                // class.
                if ( StringUtils.isNotBlank(this.annotation.node()) ) {
                    validatorContext.disableDefaultConstraintViolation();
                    validatorContext.buildConstraintViolationWithTemplate(this.annotation.message())
                            .addPropertyNode(this.annotation.node())
                            .addConstraintViolation();
                }
            }

            return valid;
        }
    }
}
