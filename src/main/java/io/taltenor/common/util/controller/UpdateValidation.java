/*
 * Adds a PUT and PATCH endpoint on /{id} that, when the validation header is present, validates an
 * update command for the resource with that id and returns the errors found. Groups come from the
 * controller's annotations. The checks run as a list of steps that implementations may extend.
 * Indexed-path errors get an extra summary entry before the set is returned.
 */
package io.taltenor.common.util.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.ServletWebRequest;

public interface UpdateValidation<U> extends Validation {
    Logger logger = LoggerFactory.getLogger(UpdateValidation.class);

    /**
     * The headers condition names only the header, so a request carrying it with any value
     * matches, and a request without it does not match this mapping.
     */
    @RequestMapping(value = "/{id}", method = {RequestMethod.PUT, RequestMethod.PATCH}, headers = HEADER_NAME)
    default Set<ValidationError> validateUpdate(ServletWebRequest request,
                                                @PathVariable UUID id,
                                                @RequestBody U command) {
        logger.debug("Validation header '{}' is present", HEADER_NAME);
        // The lookup signature includes UUID, matching the three-argument validateUpdate that this
        // interface gives the controller.
        final Class<?>[] groups = Tools.getUpdateValidationGroups(this.getClass(), command.getClass());
        final Set<ValidationError> errors = validateUpdate(request, id, command, groups);
        Tools.addExtraValidationErrors(errors);
        return errors;
    }

    default Set<ValidationError> validateUpdate(ServletWebRequest request,
                                                UUID resourceId,
                                                U command,
                                                Class<?>... groups) {
        final Set<ValidationError> messages = new HashSet<>();
        getUpdateValidationSteps(request, resourceId, command, groups).stream()
                                                                      .map(ValidationStep::apply)
                                                                      .forEach(messages::addAll);
        return messages;
    }

    default List<ValidationStep> getUpdateValidationSteps(ServletWebRequest request,
                                                                 UUID resourceId,
                                                                 U command,
                                                                 Class<?>... groups) {
        // The default step checks only the command; resourceId is passed so that steps added in an
        // override can use it, and the ArrayList keeps the list open to such additions.
        return new ArrayList<>(List.of(() -> validate(command, groups)));
    }
}
