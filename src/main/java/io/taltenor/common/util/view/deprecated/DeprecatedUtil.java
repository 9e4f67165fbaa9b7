/*
 * Finds @Deprecated markers on a class's bean properties, or on a Spring handler method and its
 * parameters, and turns each into a Deprecation entry whose link and removal come from an optional
 * @DeprecatedDetails. It then narrows such lists to the entries that a request body or servlet
 * request actually uses. The findDeprecations methods build the full lists. The findUsages methods
 * filter only PROPERTY entries from those lists and keep every other type unchanged. The class
 * holds no state, so the same list can be filtered again for each request.
 */
package io.taltenor.common.util.view.deprecated;

import jakarta.servlet.http.HttpServletRequest;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;

@UtilityClass
@Slf4j
public class DeprecatedUtil {

    public List<Deprecation> findDeprecations(Class<?> clz) {
        List<Deprecation> deprecations = new ArrayList<>();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(clz);
        } catch (IntrospectionException e) {
            log.debug("Failed to get bean info for {}", clz);
            return List.of();
        }

        // AnnotationUtils also accepts @Deprecated when it is present as a meta-annotation, which
        // plain Class.getAnnotation would not.
        Deprecated clzAnnotation = AnnotationUtils.getAnnotation(clz, Deprecated.class);
        Optional.ofNullable(clzAnnotation)
                .ifPresent(ignored -> {

                    DeprecatedDetails clzDetailsAnnotation = AnnotationUtils.getAnnotation(clz, DeprecatedDetails.class);
                    String clzLink = getLink(clzDetailsAnnotation, Deprecation.DeprecationType.CLASS, clz);
                    String clzRemoval = getRemoval(clzDetailsAnnotation, Deprecation.DeprecationType.CLASS, clz);

                    deprecations.add(Deprecation.builder()
                            .deprecationType(Deprecation.DeprecationType.CLASS)
                            .targetType(clz)
                            .name(clz.getSimpleName())
                            .link(clzLink)
                            .removal(clzRemoval)
                            .build());
                });


        // Introspector lists every readable or writable property, inherited ones included. A
        // property backed by a field of the same name, searched up the superclass chain by
        // ReflectionUtils.findField, becomes PROPERTY, and any other becomes METHOD. For example,
        // the "class" property from getClass has no field, so it is METHOD, and it yields no entry
        // because getClass is not deprecated.
        for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {

            Field field = ReflectionUtils.findField(clz, propertyDescriptor.getName());

            Deprecation.DeprecationType type = Optional.ofNullable(field)
                    .map(ignored -> Deprecation.DeprecationType.PROPERTY)
                    .orElse(Deprecation.DeprecationType.METHOD);

            // The field is read with plain getAnnotation, while the getter goes through
            // AnnotationUtils, which also resolves bridge methods and meta-annotations. A
            // setter-only property with no field has no getter to inspect and is skipped.
            Deprecated fieldDeprecatedAnnotation = type == Deprecation.DeprecationType.PROPERTY ?
                    field.getAnnotation(Deprecated.class) : propertyDescriptor.getReadMethod() == null ? null :
                    AnnotationUtils.getAnnotation(propertyDescriptor.getReadMethod(), Deprecated.class);

            // Only deprecated properties produce an entry. returnType is the property's declared
            // type and targetType is the introspected class, so a subclass reports its own class
            // even for properties it inherits.
            if ( fieldDeprecatedAnnotation != null) {

                DeprecatedDetails fieldDeprecatedDetailsAnnotation = type == Deprecation.DeprecationType.PROPERTY ?
                        field.getAnnotation(DeprecatedDetails.class) :
                        AnnotationUtils.getAnnotation(propertyDescriptor.getReadMethod(), DeprecatedDetails.class);

                // When @DeprecatedDetails is missing, both link and removal stay null and each
                // lookup logs its own warning.
                String fieldLink = getLink(fieldDeprecatedDetailsAnnotation, type, field);
                String fieldRemoval = getRemoval(fieldDeprecatedDetailsAnnotation, type, field);

                Optional.ofNullable(fieldDeprecatedAnnotation)
                        .ifPresent(ignored -> deprecations.add(Deprecation.builder()
                                .deprecationType(type)
                                .returnType(propertyDescriptor.getPropertyType())
                                .targetType(clz)
                                .name(propertyDescriptor.getName())
                                .link(fieldLink)
                                .removal(fieldRemoval)
                                .build()));
            }
        }
        return deprecations;
    }


    /**
     * Produces at most one ENDPOINT entry, named by requestPath rather than the Java method name,
     * followed by one PROPERTY entry per deprecated parameter in declaration order.
     */
    public static List<Deprecation> findDeprecations(HandlerMethod method, String requestPath) {
        List<Deprecation> deprecations = new ArrayList<>();

        Deprecated endpointDeprecatedAnnotation = method.getMethodAnnotation(Deprecated.class);
        Optional.ofNullable(endpointDeprecatedAnnotation)
                .ifPresent(ignored -> {

                    DeprecatedDetails endpointDeprecatedDetailsAnnotation = method.getMethodAnnotation(DeprecatedDetails.class);
                    String endpointLink = getLink(endpointDeprecatedDetailsAnnotation, Deprecation.DeprecationType.ENDPOINT, method);
                    String endpointRemoval = getRemoval(endpointDeprecatedDetailsAnnotation, Deprecation.DeprecationType.ENDPOINT, method);


                    deprecations.add(Deprecation.builder()
                            .deprecationType(Deprecation.DeprecationType.ENDPOINT)
                            .targetType(method.getBeanType())
                            .returnType(method.getReturnType().getParameterType())
                            .name(requestPath)
                            .link(endpointLink)
                            .removal(endpointRemoval)
                            .build());
                });

        // Only the first @RequestBody parameter counts; its type becomes the targetType of every
        // deprecated parameter entry built for this method.
        Optional<MethodParameter> requestBody = Arrays.stream(method.getMethodParameters())
                .filter(methodParameter -> methodParameter.getParameterAnnotation(RequestBody.class) != null)
                .findFirst();

        Arrays.stream(method.getMethodParameters())
                .forEach(methodParameter -> {

                    Deprecated parameterDeprecatedAnnotation = methodParameter.getParameterAnnotation(Deprecated.class);
                    Optional.ofNullable(parameterDeprecatedAnnotation)
                            .ifPresent(ignored -> {
                                DeprecatedDetails parameterDeprecatedDetailsAnnotation = methodParameter.getParameterAnnotation(DeprecatedDetails.class);
                                String parameterLink = getLink(parameterDeprecatedDetailsAnnotation, Deprecation.DeprecationType.PROPERTY, methodParameter);
                                String parameterRemoval = getRemoval(parameterDeprecatedDetailsAnnotation, Deprecation.DeprecationType.PROPERTY, methodParameter);
                                String parameterName = getParameterName(methodParameter);


                                // With no request body, getType runs lazily through orElseGet, so
                                // the type warning is logged only in that case. The targetType is
                                // null when @DeprecatedDetails is also missing.
                                deprecations.add(Deprecation.builder()
                                        .deprecationType(Deprecation.DeprecationType.PROPERTY)
                                        .returnType(methodParameter.getParameterType())
                                        .targetType(requestBody.map(MethodParameter::getParameterType)
                                                .orElseGet(() -> getType(parameterDeprecatedDetailsAnnotation, Deprecation.DeprecationType.PROPERTY, methodParameter)))
                                        .name(parameterName)
                                        .link(parameterLink)
                                        .removal(parameterRemoval)
                                        .build());
                            });

                });
        return deprecations;
    }

    /**
     * A PROPERTY entry survives only if the body's class exposes a property of that name whose
     * getter returns non-null for this body; every other type passes untouched. For example, an
     * entry named "code" is kept when getCode() returns "x" and dropped when it returns null. body
     * must be non-null whenever a PROPERTY entry is present, because getClass is called on it.
     */
    public static List<Deprecation> findUsages(List<Deprecation> deprecations, Object body) {
        //keep only deprecated properties that are set on the body
        return deprecations.stream()
                .filter(deprecation -> {
                    switch (deprecation.getDeprecationType()) {
                        case PROPERTY -> {
                            BeanInfo beanInfo;
                            try {
                                beanInfo = Introspector.getBeanInfo(body.getClass());
                            } catch (IntrospectionException e) {
                                log.debug("Failed to get bean info for {}", body.getClass());
                                return false;
                            }

                            // A property the body's class does not expose, or has no getter for, is
                            // dropped.
                            return Arrays.stream(beanInfo.getPropertyDescriptors())
                                    .filter(pd -> pd.getName().equals(deprecation.getName()))
                                    .findFirst()
                                    .map(pd -> pd.getReadMethod() != null && ReflectionUtils.invokeMethod(pd.getReadMethod(), body) != null)
                                    .orElseGet(() -> {
                                        log.trace("Failed to find property {} on class {}", deprecation.getName(), body.getClass());
                                        return false;
                                    });
                        }
                    }

                    return true;
                }).collect(Collectors.toList());
    }

    public List<Deprecation> findUsages(List<Deprecation> deprecations, HttpServletRequest request, HandlerMethod method) {
        // Collectors.toMap throws IllegalStateException if two parameters resolve to the same
        // name, so names must be unique within one handler.
        Map<String, MethodParameter> parameters = Arrays.stream(method.getMethodParameters())
                .collect(Collectors.toMap(DeprecatedUtil::getParameterName, Function.identity()));

        return deprecations.stream()
                .filter(deprecation -> {
                    switch (deprecation.getDeprecationType()) {
                        case PROPERTY:
                            return Optional.ofNullable(parameters.get(deprecation.getName()))
                                    .map(methodParameter -> {
                                        String value = request.getParameter(getParameterName(methodParameter));
                                        if (value == null) {
                                            log.trace("Failed to find parameter with name {} on method {}", deprecation.getName(), method.getMethod());
                                            return false;
                                        }
                                        return true;
                                    })
                                    .orElse(false);
                    }
                    return true;
                }).collect(Collectors.toList());
    }

    private static String getParameterName(MethodParameter methodParameter) {
        RequestParam requestParamAnnotation = methodParameter.getParameterAnnotation(RequestParam.class);
        return Optional.ofNullable(requestParamAnnotation)
                .map(RequestParam::name)
                .filter(StringUtils::isNotBlank)
                .orElse(methodParameter.getParameter().getName());
    }

    private static String getLink(DeprecatedDetails details, Deprecation.DeprecationType type, Object object) {
        return Optional.ofNullable(details)
                .map(DeprecatedDetails::link)
                .orElseGet(() -> {
                    log.warn("No @DeprecatedDetails.link for {} deprecation {}", type.name(), object);
                    return null;
                });
    }

    private static String getRemoval(DeprecatedDetails details, Deprecation.DeprecationType type, Object object) {
        return Optional.ofNullable(details)
                .map(DeprecatedDetails::removal)
                .orElseGet(() -> {
                    log.warn("No @DeprecatedDetails.removal for {} deprecation {}", type.name(), object);
                    return null;
                });
    }

    private static Class getType(DeprecatedDetails details, Deprecation.DeprecationType type, Object object) {
        return Optional.ofNullable(details)
                .map(DeprecatedDetails::type)
                .orElseGet(() -> {
                    log.warn("No @DeprecatedDetails.type for {} deprecation {} and unable to auto discover it", type.name(), object);
                    return null;
                });
    }
}
