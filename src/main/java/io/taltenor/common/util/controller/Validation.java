/*
 * Turns Bean Validation results and Spring binding errors into ValidationError entries with a
 * JSON-style path rooted at "$", an optional label and a message. Implementors supply the
 * Validator. Tools picks validation groups from @Validated on a parameter, then the method, then
 * the controller class. It can add summary errors for indexed paths and throw an
 * ApiClientException when any errors remain.
 */
package io.taltenor.common.util.controller;

import io.taltenor.common.util.rest.errors.ApiClientException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ElementKind;
import jakarta.validation.Path;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.context.request.ServletWebRequest;

public interface Validation {
    /**
     * Request header whose presence routes create and update requests to the validate-only
     * endpoints.
     */
    String HEADER_NAME = "nf-validate";

    /**
     * Each violation becomes one error. For a violation on address.city the path is
     * "$.address.city" and the label is "city". A violation whose path yields nothing gets path
     * "$" and no label. The result is a Set, so identical errors collapse.
     */
    default Set<ValidationError> validate(Object command, Class<?>... groups) {
        final Set<ConstraintViolation<Object>> constraintViolations = getValidator().validate(command, groups);
        return constraintViolations.stream().map(error -> {
            String path = toString(error);
            if (StringUtils.isBlank(path)) {
                return ValidationError.builder()
                                      .path("$")
                                      .message(error.getMessage())
                                      .build();
            }
            ValidationError.ValidationErrorBuilder builder = ValidationError.builder()
                                                                            .path("$." + path)
                                                                            .message(error.getMessage());
            getLastNode(error).ifPresent(node -> {
                builder.label(node.getName());
            });

            return builder.build();
        }).collect(Collectors.toSet());
    }

    /**
     * Joins the leading property nodes with dots. It stops at the first node with a blank name, as
     * for a class-level constraint, or at a container element node whose name starts with "<".
     * Node.toString keeps any index, such as "items[2]".
     */
    private String toString(ConstraintViolation<Object> error) {
        List<String> result = new ArrayList<>();

        for (Path.Node node : error.getPropertyPath()) {
            if (StringUtils.isBlank(node.getName())) {
                break;
            }
            // Array elements have <iterable element> representation of intermediate nodes in
            // validation error path. Skip additional nodes after intermediate nodes
            if (node.getKind() == ElementKind.CONTAINER_ELEMENT &&
                node.getName().startsWith("<")) {
                break;
            }
            result.add(node.toString());
        }
        return String.join(".", result);
    }

    /**
     * Applies the same stop rules as toString but keeps only the last accepted node, whose bare
     * name becomes the label. It is empty only when the first node already stops the walk.
     */
    private Optional<Path.Node> getLastNode(ConstraintViolation<Object> error) {
        Path.Node result = null;
        for (Path.Node node : error.getPropertyPath()) {
            if (StringUtils.isBlank(node.getName())) {
                break;
            }
            // Array elements have <iterable element> representation of intermediate nodes in
            // validation error path. Skip additional nodes after intermediate nodes
            if (node.getKind() == ElementKind.CONTAINER_ELEMENT &&
                node.getName().startsWith("<")) {
                break;
            }
            result = node;
        }
        return Optional.ofNullable(result);
    }

    /**
     * Implementors supply the jakarta.validation Validator that validate runs against.
     */
    Validator getValidator();

    /**
     * Has a single abstract method, so the default step lists can build steps from lambdas.
     */
    interface ValidationStep {
        Set<ValidationError> apply();
    }

    /**
     * Immutable value type. Equality covers path, label and message, so a HashSet drops only
     * entries that match in all three.
     */
    @Builder(toBuilder = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    final class ValidationError {
        private final String path;
        private final String label;
        private final String message;
    }

    class Tools {
        private Tools() {
        }

        public static Class<?>[] getCreateValidationGroups(Class<?> controllerClass, Class<?> commandClass) {
            return getValidationGroups(controllerClass, "validateCreate", ServletWebRequest.class, commandClass);
        }

        public static Class<?>[] getUpdateValidationGroups(Class<?> controllerClass, Class<?> commandClass) {
            return getValidationGroups(controllerClass, "validateUpdate", ServletWebRequest.class, UUID.class, commandClass);
        }

        private static Class<?>[] getValidationGroups(Class<?> controllerClass,
                                                      String methodName, Class<?> ... arguments) {
            // If the controller has no method with this exact signature, the method levels are
            // skipped and the class groups are used.
            return Optional.ofNullable(ReflectionUtils.findMethod(controllerClass, methodName, arguments))
                           .map(method -> {
                               Optional<Class<?>[]> parameterAnnotation = Arrays.stream(method.getParameters())
                                                                                .map(parameter ->
                                                                                             Optional.ofNullable(AnnotationUtils.getAnnotation(parameter, Validated.class))
                                                                                                     .map(Validated::value)
                                                                                                     .filter(classes -> classes.length > 0)
                                                                                ).filter(Optional::isPresent)
                                                                                .findFirst()
                                                                                .orElseGet(Optional::empty);
                               if (parameterAnnotation.isPresent()) {
                                   return parameterAnnotation.get();
                               }

                               Optional<Class<?>[]> methodAnnotation = Optional.ofNullable(AnnotationUtils.getAnnotation(method, Validated.class))
                                                                               .map(Validated::value)
                                                                               .filter(classes -> classes.length > 0);
                               if (methodAnnotation.isPresent()) {
                                   return methodAnnotation.get();
                               }

                               return getClassGroups(controllerClass);
                           })
                           .orElseGet(() -> getClassGroups(controllerClass));
        }

        private static Class<?>[] getClassGroups(Class<?> controllerClass) {
            return Optional.ofNullable(AnnotationUtils.findAnnotation(controllerClass, Validated.class))
                           .map(Validated::value)
                           .filter(classes -> classes.length > 0)
                           .orElse(new Class[]{Default.class});
        }

        /**
         * For each path that ends right after its first index, such as "$.tags[3]", a copy is
         * added with the index cut off ("$.tags") and the same label and message. Errors on
         * "$.tags[0]" and "$.tags[4]" with one message yield a single extra "$.tags" entry. The
         * errors set must be mutable.
         */
        public static void addExtraValidationErrors(Set<ValidationError> errors) {
            Map<String, ValidationError> newErrors = new HashMap<>();
            errors.forEach(validationError -> {
                if (!validationError.getPath().contains("[")) {
                    return;
                }
                int startIdx = validationError.getPath().indexOf("[");
                int endIdx = validationError.getPath().indexOf("]");
                // Paths like "$.items[1].name", where text follows the first "]", are skipped. So
                // are paths with "[" but no "]", since indexOf then gives -1.
                if (endIdx < validationError.getPath().length() - 1) {
                    return;
                }
                String shortPath = validationError.getPath().substring(0, startIdx);
                // The key joins the short path and the message, so differing messages on one list
                // each get their own summary entry.
                if (newErrors.containsKey(shortPath + validationError.getMessage())) {
                    return;
                }
                ValidationError newValidationError = ValidationError.builder()
                                                                    .label(validationError.getLabel())
                                                                    .message(validationError.getMessage())
                                                                    .path(shortPath).build();
                newErrors.put(shortPath + validationError.getMessage(), newValidationError);
            });
            // New entries are gathered in a map and added after the loop, because adding to the
            // set while forEach walks it would fail.
            errors.addAll(newErrors.values());

        }

        /**
         * A null or empty set does nothing. Otherwise each error becomes "path: message", and the
         * exception carries those strings as a set, so errors that differ only in label give one
         * string.
         */
        public static void checkValidationErrors(final Set<ValidationError> errors) {
            if (errors != null && !errors.isEmpty()) {
                throw new ApiClientException(errors.stream()
                                                   .map(e -> String.format("%s: %s", e.getPath(), e.getMessage()))
                                                   .collect(Collectors.toSet()));
            }
        }

        /**
         * Maps Spring binding errors. A FieldError gets path "$." plus its field and uses the
         * whole field string, such as "items[0].name", as its label. Any other error gets path "$"
         * and no label, and both kinds take the default message.
         */
        public static Set<ValidationError> toValidationErrors(List<ObjectError> objectErrors) {
            return objectErrors.stream()
                               .map(error -> {
                                   if (FieldError.class.isAssignableFrom(error.getClass())) {
                                       return ValidationError.builder()
                                                             .path("$." + ((FieldError) error).getField())
                                                             .label(((FieldError) error).getField())
                                                             .message(error.getDefaultMessage())
                                                             .build();
                                   }
                                   return ValidationError.builder()
                                                  .path("$")
                                                  .label(null)
                                                  .message(error.getDefaultMessage())
                                                  .build();
                               }).collect(Collectors.toSet());
        }
    }
}
