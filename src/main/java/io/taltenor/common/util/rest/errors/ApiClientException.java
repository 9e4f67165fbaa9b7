package io.taltenor.common.util.rest.errors;

import java.util.Collection;
import java.util.Set;

import lombok.Getter;

import org.springframework.util.StringUtils;

/**
 * An exception that encapsulates one or more client errors. Given the nature
 * of this exception type, it is assumed that this is always handled at
 * a client-aware boundary, such as the REST controllers, which will result
 * in a {@code 400} error.
 */
public class ApiClientException extends RuntimeException {

    /**
     * Fixed so that serialized forms stay compatible as long as the fields stay the same.
     */
    private static final long serialVersionUID = -9062846004578880784L;


    @Getter
    private final Collection<String> messages;


    public ApiClientException(String message) {
        // Set.of throws NullPointerException for a null message.
        this(Set.of(message), null);
    }

    public ApiClientException(String message, Throwable t) {
        this(Set.of(message), t);
    }

    public ApiClientException(Collection<String> messages) {
        this(messages, null);
    }

    /**
     * The collection is stored as given, without a copy. The exception message joins all messages
     * with newlines.
     */
    public ApiClientException(Collection<String> messages, Throwable t) {
        super(StringUtils.collectionToDelimitedString(messages, "\n"), t);
        this.messages = messages;
    }

}
