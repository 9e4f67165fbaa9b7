package io.taltenor.common.util.view;

import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

import org.springframework.core.ResolvableType;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.ResponseEntity;

@ToString
public class TypeMeta {
    // Class values for types that should be stripped from ResolvableType so that we can get to the underlying delegate type
    public static final Set<Class<?>> wrapperClasses =  Set.of(
        ResponseEntity.class,
        Optional.class,
        EntityModel.class
    );

    /**
     * The type as declared.
     */
    @Getter
    private final ResolvableType declaredType;

    /**
     * If declaredType is an array or an Iterable subtype, then this is declaredType with wrappers stripped off.
     * Null otherwise.
     */
    @Getter
    private final ResolvableType iterableType;

    /**
     * If declaredType is an array or an Iterable subtype then this is the wrapped component type.  Otherwise
     * it's non-iterable declared type stripped of wrappers.
     */
    @Getter
    private final ResolvableType wrappedComponentType;

    /**
     * This is wrappedComponentType with wrappers removed.  If this is a single valued type (not an array or
     * Iterable subtype) then it's the same as wrappedComponentType.
     */
    @Getter
    private final ResolvableType componentType;

    /**
     * Constructor takes the method return ResolvableType as input.
     * @param declaredType the return type of the method that is executing.
     */
    public TypeMeta(ResolvableType declaredType) {
        this.declaredType = declaredType;
        ResolvableType testType = stripWrappers(declaredType);
        // The iterable test comes before the array test. For example,
        // ResponseEntity<List<EntityModel<Foo>>> gives iterableType List<EntityModel<Foo>>,
        // wrappedComponentType EntityModel<Foo> and componentType Foo.
        if (Iterable.class.isAssignableFrom(testType.toClass())) {
            this.iterableType = testType;
            // Resolving through Iterable finds the element type for subtypes as well, such as a
            // Set or a class that fixes the generic parameter.
            this.wrappedComponentType = iterableType.as(Iterable.class).getGeneric(0);
            this.componentType = stripWrappers(wrappedComponentType);
        } else if (testType.isArray()) {
            this.iterableType = testType;
            this.wrappedComponentType = iterableType.getComponentType();
            this.componentType = stripWrappers(wrappedComponentType);
        } else {
            this.iterableType = null;
            this.wrappedComponentType = testType;
            this.componentType = testType;
        }
    }

    /**
     * indicates if declaredType is void for the unique case where the method returns no result.
     * @return true if the method returns void
     */
    public boolean isVoid() {
        // Only the primitive void counts, so a boxed Void or ResponseEntity<Void> is not reported
        // as void.
        return void.class.equals(declaredType.getRawClass());
    }

    /**
     * Determines if the declared type is multi-valued.  A type is considered multi-valued if we can extract an
     * Iterable({@code *}) or an array out of it.  For instance, Optional(EntityModel(MyClass)) is not multi-valued, where
     * Iterable(Optional(EntityModel(myClass))) is.
     * @return true if the declared type is an array or an Iterable subtype once wrappers are stripped
     */
    public boolean isMultiValued() {
        return iterableType != null;
    }

    private ResolvableType stripWrappers(ResolvableType inType) {
        boolean wasWrapped;
        ResolvableType unwrappedType = inType;
        // Repeats until a pass matches no wrapper, so nested wrappers in any order are removed.
        // For example, Optional<ResponseEntity<Foo>> becomes Foo. A subtype of a wrapper class is
        // stripped as well, its generic resolved through the wrapper class.
        do {
            wasWrapped = false;
            for (Class<?> wrapperClass: wrapperClasses) {
                // An unresolvable type, such as the body of a raw ResponseEntity, counts as Object.
                if (wrapperClass.isAssignableFrom(unwrappedType.toClass())) {
                    unwrappedType = unwrappedType.as(wrapperClass).getGeneric(0);
                    wasWrapped = true;
                }
            }
        } while (wasWrapped);

        return unwrappedType;
    }
}
