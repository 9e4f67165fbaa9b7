/*
 * Unchecked exception for a conflicting operation; the no-argument constructor supplies a default
 * retry-later message, and the other takes a custom one.
 */
package io.taltenor.common.util.rest.errors;

public class OperationConflictException extends RuntimeException {

    private static final long serialVersionUID = -6594334421548102101L;

    public OperationConflictException() {
        super("Potential operation conflict detected. Try request again later");
    }

    public OperationConflictException(final String message) {
        super(message);
    }

}
