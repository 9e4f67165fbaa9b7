/*
 * Adds a POST endpoint to a controller that, when the request carries the validation header,
 * validates a create command and returns the set of errors found. Groups come from the
 * controller's annotations, the command is checked by an overridable list of steps, and summary
 * entries for indexed paths are added before returning.
 */
package io.taltenor.common.util.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.ServletWebRequest;

public interface CreateValidation<C> extends Validation {
    Logger logger = LoggerFactory.getLogger(CreateValidation.class);

    @RequestMapping(method = RequestMethod.POST, headers = HEADER_NAME)
    default Set<ValidationError> validateCreate(ServletWebRequest request, @RequestBody C command) {
        logger.debug("Validation header '{}' is present", HEADER_NAME);
        // The groups are looked up on the implementing controller's own validateCreate, keyed by
        // the command's runtime class.
        final Class<?>[] groups = Tools.getCreateValidationGroups(this.getClass(), command.getClass());
        final Set<ValidationError> errors = validateCreate(request, command, groups);
        Tools.addExtraValidationErrors(errors);
        return errors;
    }

    default Set<ValidationError> validateCreate(ServletWebRequest request,
                                                C command,
                                                Class<?>... groups) {
        final Set<ValidationError> messages = new HashSet<>();
        // Each step's errors go into one HashSet, so an identical error reported by two steps
        // appears once.
        getCreateValidationSteps(request, command, groups).stream()
                                                          .map(ValidationStep::apply)
                                                          .forEach(messages::addAll);
        return messages;
    }

    default List<ValidationStep> getCreateValidationSteps(ServletWebRequest request,
                                                                 C command,
                                                                 Class<?>... groups) {
        // Wrapped in an ArrayList because List.of is immutable; an override can take this list and
        // append steps of its own.
        return new ArrayList<>(List.of(() -> validate(command, groups)));
    }
}
