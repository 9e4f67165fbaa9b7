package io.taltenor.common.util.validation;

import capital.scalable.restdocs.OperationAttributeHelper;
import capital.scalable.restdocs.constraints.ConstraintReaderImpl;
import capital.scalable.restdocs.constraints.MethodParameterConstraintResolver;
import capital.scalable.restdocs.constraints.MethodParameterValidatorConstraintResolver;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.metadata.BeanDescriptor;
import jakarta.validation.metadata.ConstraintDescriptor;
import jakarta.validation.metadata.PropertyDescriptor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.restdocs.constraints.Constraint;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultHandler;

/**
 * A {@link MethodParameterValidatorConstraintResolver} that adds support for resolving constraints on fields with
 * the jakarta validation constraint {@link ValidAs}.  Constraints set by this annotation are added directly to the
 * resulting descriptor as if they were copy-pasted on the field itself.  Good usage may be cases where
 * a complex DTO is assigned to a field, but the fields in that complex type should have the constraints of
 * the target object.  Additionally, the {@link ValidAs} constraint can be applied to any field, even for example
 * {@link String} fields, to document the constraints of the same named property on the target class.
 */
public class ValidAsConstraintResolver extends MethodParameterValidatorConstraintResolver {
    /**
     * Used only to read constraint metadata for the target classes, never to validate values.
     */
    private final Validator validator;

    /**
     * Builds its own validator from the default factory, so this resolver does not depend on a
     * Spring context.
     */
    public ValidAsConstraintResolver() {
        this(Validation.buildDefaultValidatorFactory().getValidator());
    }

    public ValidAsConstraintResolver(Validator validator) {
        this.validator = validator;
    }

    @Override
    public List<Constraint> resolveForProperty(String property, Class<?> clazz) {
        List<Constraint> constraints = new ArrayList<>();

        BeanDescriptor beanDescriptor = validator.getConstraintsForClass(clazz);
        PropertyDescriptor propertyDescriptor = beanDescriptor.getConstraintsForProperty(property);

        if (propertyDescriptor != null) {
            for (ConstraintDescriptor<?> constraintDescriptor : propertyDescriptor.getConstraintDescriptors()) {
                if (constraintDescriptor.getAnnotation() instanceof ValidAs) {
                    ValidAs validAs = (ValidAs) constraintDescriptor.getAnnotation();

                    // An empty 'field' attribute means the target property has the same name as
                    // this one.
                    String fieldName = validAs.field() != null && !validAs.field().isEmpty()
                            ? validAs.field()
                            : property;

                    // When the 'on' attribute is NOT explicitly set it defaults to Object.class.
                    // Therefore we'll infer the intended 'on' value to be the 'value' attribute if the
                    // 'on' equals Object.
                    Class<?> onClass = validAs.on() == Object.class
                            ? validAs.value()
                            : validAs.on();

                    // Resolve the target type constraints - this MAY result in zero constraints resolved, meaning
                    // the target class has no constraints or the requested field is not a named field.
                    List<Constraint> targetConstraints = resolveForProperty(fieldName, onClass);

                    // Remove the @NotNull constraint when null is always accepted.
                    if (validAs.acceptNull() == ValidAs.AcceptNull.ALWAYS) {
                        // Removal goes through the iterator so the list can be changed while it is
                        // walked.
                        Iterator<Constraint> targetConstraintsIterator = targetConstraints.iterator();
                        while(targetConstraintsIterator.hasNext()){
                            Constraint constraint = targetConstraintsIterator.next();
                            // Names are fully qualified annotation class names, matching what the
                            // else branch below stores as the constraint name.
                            if (NotNull.class.getName().equals(constraint.getName())) {
                                targetConstraintsIterator.remove();
                            }
                        }
                    }

                    // Finally add the resolved constraints of the target class's property.
                    constraints.addAll(targetConstraints);
                } else {
                    // Reference to Constraint constructor:
                    //   public Constraint(String ruleType, Map<String, Object> configuration)
                    constraints.add(new Constraint(
                            // The name of the annotation type
                            constraintDescriptor.getAnnotation().annotationType().getName(),
                            // ConstraintDescriptor.getAttributes() returns a Map<String, Object>
                            constraintDescriptor.getAttributes()
                    ));
                }
            }
        }

        return constraints;
    }

    public static ResultHandler resultHandler(ObjectMapper objectMapper) {
        return new ResultHandler() {
            @Override
            public void handle(MvcResult result) throws Exception {
                Constructor<ConstraintReaderImpl> constructor = ConstraintReaderImpl.class.getDeclaredConstructor(
                        MethodParameterConstraintResolver.class,
                        ObjectMapper.class
                );

                // Allows the call to succeed even if the constructor is not public.
                constructor.setAccessible(true);

                // A new resolver, with its own default validator, is built for every handled
                // result.
                ConstraintReaderImpl constraintReader = constructor.newInstance(
                        new ValidAsConstraintResolver(),
                        objectMapper
                );

                OperationAttributeHelper.setConstraintReader(result.getRequest(), constraintReader);
            }
        };
    }
}
