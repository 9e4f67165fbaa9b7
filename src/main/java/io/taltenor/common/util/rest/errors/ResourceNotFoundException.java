/*
 * Unchecked exception for a missing resource; the UUID constructors put the id into the message
 * and can keep a cause.
 */
package io.taltenor.common.util.rest.errors;

import java.util.UUID;

public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1389708467424547936L;

    public ResourceNotFoundException() {
        super("No such resource with the specified id.");
    }

    public ResourceNotFoundException(final UUID id) {
        this(id, null);
    }

    public ResourceNotFoundException(final UUID id, final Throwable t) {
        super("No such resource with id " + id, t);
    }

}
