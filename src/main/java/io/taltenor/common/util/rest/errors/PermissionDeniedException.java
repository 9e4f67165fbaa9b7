/*
 * Unchecked exception for a denied request, always carrying a fixed authorization message.
 */
package io.taltenor.common.util.rest.errors;

public class PermissionDeniedException extends RuntimeException {

    private static final long serialVersionUID = 5287863665627512401L;

    public PermissionDeniedException() {
        super("The client lacks authorization to complete the request.");
    }

}
