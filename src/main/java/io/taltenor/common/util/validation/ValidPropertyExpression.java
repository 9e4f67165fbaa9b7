/*
 * Enforces a field-level Bean Validation check written as a SpEL boolean expression, evaluated
 * against the field's value. The nested validator keeps the annotation from initialize. Each
 * isValid call builds an evaluation context with the value as root object, Spring bean references
 * resolvable when a bean factory was injected, and the validation context as variable #context. A
 * null field value or a null expression result both count as valid.
 */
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

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Documented
@Constraint(validatedBy = ValidPropertyExpression.Validator.class)
@Repeatable(ValidPropertyExpression.List.class)
public @interface ValidPropertyExpression {

    // SpEL evaluated with the field value as root, and its result is converted to Boolean.
    String expression();

    // Has no default, so each use supplies one, and it can refer to the field value through the
    // expression variable value added in isValid.
    String message();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        ValidPropertyExpression[] value();
    }

    @Component
    @NoArgsConstructor(onConstructor = @__({@Autowired}))
    class Validator implements ConstraintValidator<ValidPropertyExpression, Object>,
            BeanFactoryAware {
        @Setter
        private BeanFactory beanFactory;
        // The parser is shared, but the expression is parsed again on every isValid call.
        private final SpelExpressionParser parser = new SpelExpressionParser();
        private ValidPropertyExpression annotation;

        @Override
        public void initialize(final ValidPropertyExpression constraintAnnotation) {
            this.annotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(Object value, final ConstraintValidatorContext context) {
            // Null passes, so pair with @NotNull when a value is required.
            if (value == null) {
                return true;
            }

            // The constructor argument becomes the root object, and the next line replaces it with
            // the field value.
            final StandardEvaluationContext evaluationContext = new StandardEvaluationContext(
                    beanFactory
            );
            evaluationContext.setRootObject(value);
            // Without an injected bean factory, @beanName references in the expression cannot be
            // resolved.
            if (beanFactory != null) evaluationContext.setBeanResolver(new BeanFactoryResolver(beanFactory));
            evaluationContext.setVariable("context", context);

            // Needs Hibernate Validator as the provider, since the context must unwrap to its
            // type.
            context.unwrap(HibernateConstraintValidatorContext.class)
                    .addExpressionVariable("value", value);

            final Expression expr = parser.parseExpression(this.annotation.expression());
            final Boolean retval = expr.getValue(evaluationContext, Boolean.class);

            // A null result counts as valid: with expression "length() > 3", "ab" fails and "abcd"
            // passes.
            return Optional.ofNullable(retval).orElse(true);
        }
    }
}
