/*
 * Checks create and update request bodies without performing the change, for requests that carry
 * the nf-validate header, and returns a set of path, label and message errors. Each public
 * endpoint passes the Default group to a protected overload, which runs a list of validation steps
 * and merges their results into one set. The default list holds one step: Bean Validation of the
 * command through the Validator; subclasses can override the step factories to add more. Violation
 * property paths become "$"-rooted dotted paths, cut off at the first unnamed or generic
 * container-element node.
 */
package io.taltenor.common.util.controller;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ElementKind;
import jakarta.validation.Path;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public abstract class ValidationController<T, C, U> {

    /**
     * Injection is optional; the second constructor lets a subclass pass the Validator in directly
     * instead.
     */
    @Autowired(required = false)
    @Getter
    private Validator validator;

    public ValidationController() {
    }

    public ValidationController(Validator validator) {
        this.validator = validator;
    }

    /**
     * Will validate a create request and return any validation errors found; empty set if there were none.
     * Will not really create anything.
     */
    @PostMapping(headers = "nf-validate")
    public Set<ValidationError> validateCreate(@RequestBody C command) {
        return this.validateCreate(command, Default.class);
    }

    protected Set<ValidationError> validateCreate(C command, Class<?>... groups) {
        var messages = new HashSet<ValidationError>();
        // Steps run in list order, and the HashSet merges their results, so an identical error
        // reported by two steps appears only once.
        this.getCreateValidationSteps(command, groups).stream().map(ValidationStep::apply).forEach(messages::addAll);
        return messages;
    }

    @RequestMapping(value = "/{id}", method = {RequestMethod.PUT, RequestMethod.PATCH}, headers = "nf-validate")
    public Set<ValidationError> validateUpdate(@PathVariable UUID id, @RequestBody U command) {
        return this.validateUpdate(id, command, Default.class);
    }

    protected Set<ValidationError> validateUpdate(UUID id, U command, Class<?>... groups) {
        var messages = new HashSet<ValidationError>();
        this.getUpdateValidationSteps(id, command, groups).stream().map(ValidationStep::apply).forEach(messages::addAll);
        return messages;
    }

    protected Set<ValidationError> validate(Object command, Class<?>... groups) {

        Set<ConstraintViolation<Object>> constraintViolations = validator.validate(command, groups);

        // Example: a violation on items[2].name gives path "$.items[2].name" and label "name"; a
        // class-level violation with an empty path gives "$" and no label.
        return constraintViolations.stream().map(error -> {
            String path = toString(error);
            if (StringUtils.isBlank(path)) {
                return ValidationError.builder().path("$").message(error.getMessage()).build();
            }

            var builder = ValidationError.builder()
                    .path("$." + path)
                    .message(error.getMessage());

            getLastNode(error)
                    .ifPresent(node -> builder.label(node.getName()));

            return builder.build();
        }).collect(Collectors.toSet());
    }

    private String toString(ConstraintViolation<Object> error) {
        List<String> result = new ArrayList<>();
        for (Path.Node node : error.getPropertyPath()) {
            // Stops at the first node with a blank name, or at a container element named like
            // "<list element>", so that node and every node after it are left out of the path.
            if (StringUtils.isBlank(node.getName()) ||
                    (node.getKind() == ElementKind.CONTAINER_ELEMENT && node.getName().startsWith("<"))) {
                break;
            }
            result.add(node.toString());
        }
        return String.join(".", result);
    }

    /**
     * Uses the same stopping rule as toString, so the label is the last node included in the path;
     * it is empty when the very first node already stops the walk.
     */
    private Optional<Path.Node> getLastNode(ConstraintViolation<Object> error) {
        Path.Node result = null;
        for (Path.Node node : error.getPropertyPath()) {
            if (StringUtils.isBlank(node.getName()) ||
                    (node.getKind() == ElementKind.CONTAINER_ELEMENT && node.getName().startsWith("<"))) {
                break;
            }
            result = node;
        }
        return Optional.ofNullable(result);
    }

    protected List<ValidationStep> getCreateValidationSteps(C command, Class<?>... groups) {
        // Returns a mutable copy so that an overriding subclass can call super and append its own
        // steps.
        return new ArrayList<>(List.of(() -> validate(command, groups)));
    }

    protected List<ValidationStep> getUpdateValidationSteps(UUID resourceId, U command, Class<?>... groups) {
        return new ArrayList<>(List.of(() -> validate(command, groups)));
    }

    public interface ValidationStep {
        Set<ValidationError> apply();
    }

    @Value
    @Builder(toBuilder = true)
    public static class ValidationError {
        String path;
        String label;
        String message;
    }
}
