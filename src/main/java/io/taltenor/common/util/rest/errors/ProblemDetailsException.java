/*
 * Unchecked exception that carries a Spring ProblemDetail, exposed through a Lombok getter, so a
 * handler can build a structured error body from it. The constructors differ only in the message
 * and cause passed to RuntimeException, and each stores the ProblemDetail as given.
 */
package io.taltenor.common.util.rest.errors;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.http.ProblemDetail;

@Getter
public class ProblemDetailsException extends RuntimeException {

    @NonNull
    private final ProblemDetail problemDetail;

    public ProblemDetailsException(
            final String message,
            final ProblemDetail problemDetail) {
        super(message);
        this.problemDetail = problemDetail;
    }

    public ProblemDetailsException(
            final ProblemDetail problemDetail) {
        this(problemDetail.getTitle(), problemDetail);
    }

    public ProblemDetailsException(
            final ProblemDetail problemDetail,
            final Throwable t) {
        // With no explicit message, RuntimeException uses the cause's toString() as the message,
        // or null when the cause is null.
        super(t);
        this.problemDetail = problemDetail;
    }

    public ProblemDetailsException(
            final String message,
            final ProblemDetail problemDetail,
            final Throwable t) {
        super(message, t);
        this.problemDetail = problemDetail;
    }

}
