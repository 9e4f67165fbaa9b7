/*
 * Immutable error body holding a logref and a message; the one-argument constructor sets logref to
 * "error".
 */
package io.taltenor.common.util.rest.errors;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class ErrorMessage {

    private String logref;
    private String message;

    public ErrorMessage(final String message) {
        this("error", message);
    }

}
