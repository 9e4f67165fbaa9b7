/*
 * Unchecked exception for a request rejected while another is in progress; the no-argument form
 * supplies a default retry-later message.
 */
package io.taltenor.common.util.rest.errors;

public class TooManyRequestsException extends RuntimeException {

    private static final long serialVersionUID = -8297195716636856411L;

    public TooManyRequestsException() {
        super("Request currently in progress, try again later");
    }

    public TooManyRequestsException(final String message) {
        super(message);
    }

}
