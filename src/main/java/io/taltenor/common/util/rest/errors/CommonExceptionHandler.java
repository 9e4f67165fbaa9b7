/*
 * Turns exceptions escaping Spring MVC controllers into ProblemDetail responses, and is registered
 * only when taltenor.view.exception.enabled is "true". Each handler picks a status from the
 * exception type, and for validation failures from the violated constraints, then builds the body
 * with one of the two buildErrorResponse overloads. It logs through logClientException at info or
 * logServerException at warn. It returns ResponseEntity.of(problem).build(), which takes its
 * status from the ProblemDetail. Spring picks the handler whose declared type is closest to the
 * thrown exception, so the Exception-wide handler only receives what no narrower handler matches.
 */
package io.taltenor.common.util.rest.errors;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.TypeMismatchException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@ControllerAdvice
@ConditionalOnProperty(value = "taltenor.view.exception.enabled", havingValue = "true")
@Slf4j
public class CommonExceptionHandler {
    public CommonExceptionHandler() {
        log.debug("Common Exception Handler is enabled");
    }

    /**
     * Spring Validation.
     *
     * 400 or 403
     */
    @ExceptionHandler( MethodArgumentNotValidException.class)
    protected Object handleException(MethodArgumentNotValidException e) {
        // Only field errors decide between 403 and 400: every message code of every field error is
        // scanned, and a single code starting with 'Auth' is enough. Binding codes begin with the
        // constraint name, so a constraint whose name starts with Auth triggers 403.
        boolean isAuthConstraint = e.getBindingResult().getFieldErrors().stream()
                .map( DefaultMessageSourceResolvable::getCodes)
                .filter( Objects::nonNull)
                .flatMap( Arrays::stream)
                .anyMatch( code -> code.startsWith( "Auth"));

        HttpStatus status = isAuthConstraint ? HttpStatus.FORBIDDEN : HttpStatus.BAD_REQUEST;

        // All errors, global ones included, become messages. Field errors read '$.field: message',
        // e.g. '$.email: must not be blank'; other errors read 'objectName: message'. Collecting
        // to a Set drops exact duplicates and loses order.
        Set<String> messages = e.getBindingResult().getAllErrors().stream().map( error -> {
            String location = error instanceof FieldError ? "$." + ((FieldError) error).getField() : error.getObjectName();
            return String.format( "%s: %s", location, error.getDefaultMessage());
        }).collect( Collectors.toSet());

        ProblemDetail clientResponse = buildErrorResponse( status, messages);

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * Bean Validation.
     *
     * 400 or 403
     */
    @ExceptionHandler( ConstraintViolationException.class)
    protected Object handleException( ConstraintViolationException e) {
        // A 403 is returned when any violated constraint annotation is declared under the
        // io.taltenor.auth package.
        boolean isAuthConstraint = e.getConstraintViolations().stream()
                .map( ConstraintViolation::getConstraintDescriptor)
                .map( ConstraintDescriptor::getAnnotation)
                .map( Annotation::annotationType)
                .map( Class::getPackage)
                .map( Package::getName)
                .anyMatch( pName -> pName.startsWith( "io.taltenor.auth."));

        HttpStatus status = isAuthConstraint ? HttpStatus.FORBIDDEN : HttpStatus.BAD_REQUEST;

        // The property path is the validator's own, so for method validation it includes the
        // method and parameter nodes before any bean property.
        Set<String> messages = e.getConstraintViolations().stream().map( violation ->
                String.format( "$.%s: %s", violation.getPropertyPath().toString(), violation.getMessage())
        ).collect( Collectors.toSet());

        ProblemDetail clientResponse = buildErrorResponse( status, messages);

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 400
     */
    @ExceptionHandler( ApiClientException.class)
    protected Object handleException( ApiClientException apiClientException) {
        // The exception's message collection is used as it stands: one message becomes the detail,
        // several give 'Multiple errors occurred.' with the list under errors, and an empty
        // collection gives a bare 400.
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, apiClientException.getMessages());

        logClientException( apiClientException, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 405
     */
    @ExceptionHandler( HttpRequestMethodNotSupportedException.class)
    protected Object handleException(HttpRequestMethodNotSupportedException e) {
        // Arrays.toString prints the allowed methods as e.g. '[GET, POST]', or 'null' when the
        // exception carries none.
        ProblemDetail clientResponse = buildErrorResponse(
                HttpStatus.METHOD_NOT_ALLOWED, String.format(
                        "The HTTP Request method %s is not supported by the operation called.  " +
                                "Supported methods: %s", e.getMethod(), Arrays.toString( e.getSupportedMethods())));

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 503
     */
    @ExceptionHandler( ResourceAccessException.class)
    protected Object handleException(ResourceAccessException e) {
        // ResourceAccessException signals an I/O failure on an outgoing Spring web client call, so
        // the downstream failure is reported as 503 and its message is shown to the client.
        ProblemDetail clientResponse = buildErrorResponse(
                HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 415
     */
    @ExceptionHandler( HttpMediaTypeNotSupportedException.class)
    protected Object handleException( HttpMediaTypeNotSupportedException e) {
        ProblemDetail clientResponse = buildErrorResponse(
                HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 406
     */
    @ExceptionHandler( HttpMediaTypeNotAcceptableException.class)
    protected Object handleException( HttpMediaTypeNotAcceptableException e) {
        // The producible types are joined with ', ', e.g. 'application/json, application/xml'.
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.NOT_ACCEPTABLE, String.format(
                "The HTTP Request asked for a response content type, via the Accept header, " +
                        "which is not supported by the operation called. Producible content types are: %s",
                e.getSupportedMediaTypes().stream().map( Object::toString).collect( Collectors.joining(", "))));

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 404
     */
    @ExceptionHandler( {
            NoHandlerFoundException.class,
            ResourceNotFoundException.class,
            NoResourceFoundException.class,
    })
    protected Object handleException(Exception e) {
        // All three not-found types share this handler and pass their own message through as the
        // detail.
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.NOT_FOUND, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 400
     */
    @ExceptionHandler( TypeMismatchException.class)
    protected Object handleException( TypeMismatchException e) {
        // Only the property name is echoed, not the rejected value, e.g. "Invalid format for 'id'
        // property.".
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, String.format(
                "Invalid format for '%s' property.", e.getPropertyName()));

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 400
     */
    @ExceptionHandler( BindException.class)
    protected Object handleException( BindException e) {
        // MethodArgumentNotValidException extends BindException, and Spring prefers its nearer
        // handler above, so other bind failures end up here. Their field errors are prefixed '?',
        // e.g. '?page: ...', unlike the '$.' paths used above.
        Set<String> messages = e.getAllErrors().stream().map( error -> {
            String location = error instanceof FieldError ? "?" + ((FieldError) error).getField() : error.getObjectName();
            return String.format( "%s: %s", location, error.getDefaultMessage());
        }).collect( Collectors.toSet());

        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, messages);

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 400
     */
    @ExceptionHandler( HttpMessageNotReadableException.class)
    protected Object handleException(HttpMessageNotReadableException e) {
        // handle special case of unknown field
        Throwable root = e.getMostSpecificCause();
        // getMostSpecificCause returns the deepest cause, or e itself when there is none.
        // UnrecognizedPropertyException is a JsonMappingException subtype, so it must be tested
        // before the next branch, or it would get the generic mapping message.
        if( root instanceof UnrecognizedPropertyException ) {
            UnrecognizedPropertyException unrecognizedPropertyException = (UnrecognizedPropertyException)root;
            String errorMessage = "Unknown field '" +
                    unrecognizedPropertyException.getPropertyName() +
                    "'";
            ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, List.of(errorMessage));

            // Logs the root exception rather than e, and builds the entity with an explicit 400
            // instead of ResponseEntity.of; both paths give the same status.
            logClientException( unrecognizedPropertyException, clientResponse);

            return new ResponseEntity<>(clientResponse, HttpStatus.BAD_REQUEST);
        }

        if( root instanceof JsonMappingException) {
            JsonMappingException jsonMappingException = (JsonMappingException)root;

            // getOriginalMessage leaves out the location and reference-chain text that getMessage
            // appends.
            ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, jsonMappingException.getOriginalMessage());

            logClientException( e, clientResponse);

            return ResponseEntity.of( clientResponse).build();
        }

        // Any other unreadable body, such as a missing body or a parse error whose root is not a
        // mapping exception, reports the wrapper's own message.
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 400
     */
    @ExceptionHandler( { IllegalArgumentException.class
            , MissingServletRequestParameterException.class
            , MissingPathVariableException.class
            , MissingServletRequestPartException.class
    })
    protected Object handleOtherClientException( Exception e) {
        // Each listed type's own message becomes the detail of a 400.
        ProblemDetail clientResponse = buildErrorResponse( HttpStatus.BAD_REQUEST, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * 500
     */
    @ExceptionHandler( {
            ServletRequestBindingException.class,
            HttpMessageNotWritableException.class,
            AsyncRequestTimeoutException.class,
            IllegalStateException.class,
            Exception.class,
            Error.class
    })
    protected HttpEntity<ProblemDetail> handleOtherServerException( Exception e) {
        // The exception message still reaches the client as the detail, and a null message gives
        // an empty errors list.
        logServerException( e);

        return ResponseEntity.of( buildErrorResponse( HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage())).build();
    }

    /**
     * 403
     */
    @ExceptionHandler( PermissionDeniedException.class)
    protected HttpEntity<ProblemDetail> handleException( PermissionDeniedException e) {
        HttpStatus status = HttpStatus.FORBIDDEN;
        ProblemDetail clientResponse = buildErrorResponse( status, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * Status as carried by the exception's problem detail.
     */
    @ExceptionHandler( ProblemDetailsException.class)
    protected HttpEntity<ProblemDetail> handleException(ProblemDetailsException e) {
        // The exception's own ProblemDetail is returned, keeping its status and any extra
        // properties. Only a missing detail is filled from the message, which changes the object
        // held by the exception, and nothing is logged on this path.
        ProblemDetail problemDetail = e.getProblemDetail();
        if (Optional.ofNullable(problemDetail.getDetail()).isEmpty()) {
            problemDetail.setDetail(e.getMessage());
        }

        return ResponseEntity.of( problemDetail).build();
    }

    /**
     * 409
     */
    @ExceptionHandler( OperationConflictException.class)
    protected HttpEntity<ProblemDetail> handleException( OperationConflictException e) {
        HttpStatus status = HttpStatus.CONFLICT;
        ProblemDetail clientResponse = buildErrorResponse( status, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }


    /**
     * 429
     */
    @ExceptionHandler( TooManyRequestsException.class)
    protected HttpEntity<ProblemDetail> handleException( TooManyRequestsException e) {
        HttpStatus status = HttpStatus.TOO_MANY_REQUESTS;
        ProblemDetail clientResponse = buildErrorResponse( status, e.getMessage());

        logClientException( e, clientResponse);

        return ResponseEntity.of( clientResponse).build();
    }

    /**
     * The message is copied into an "errors" list, so clients always find an array, even for a
     * single error. A null message, as from an exception thrown without text, gives an empty list.
     */
    public static ProblemDetail buildErrorResponse( HttpStatus status, String message) {
        // Map.of rejects null values, so the Optional stream keeps a null message out of the list;
        // setProperties replaces any properties already set on the new object.
        ProblemDetail problemDetail = ProblemDetail.forStatusAndDetail(status, message);
        problemDetail.setProperties( Map.of( "errors", Optional.ofNullable( message).stream().toList()));

        return problemDetail;
    }

    public static ProblemDetail buildErrorResponse( HttpStatus status, Collection<String> messages) {
        // Null or empty input gives a ProblemDetail with only the status: no detail and no errors
        // property.
        if( messages == null|| messages.isEmpty()) {
            return ProblemDetail.forStatus( status);
        }
        // A single message delegates to the string overload, so a one-item collection and a plain
        // string produce identical bodies.
        if( messages.size() == 1) {
            return buildErrorResponse( status, messages.iterator().next());
        }

        // With two or more messages the detail is a fixed summary and the errors property holds
        // the messages. For example, two field errors give detail 'Multiple errors occurred.' and
        // a two-element errors array.
        ProblemDetail problemDetail = ProblemDetail.forStatusAndDetail(status, "Multiple errors occurred.");
        problemDetail.setProperties( Map.of( "errors", messages));

        return problemDetail;
    }

    /**
     * A very light "hook" to allow customers of the class to override and wrap logging with their own
     * business logic, such as adding context information like client ip, etc. As a default we log
     * the exception type and the response, along with the exception itself.
     *
     * @param e the client exception
     * @param response the response sent to the client
     */
    protected void logClientException( Exception e, Object response) {
        // SLF4J treats the trailing exception argument, beyond the two placeholders, as the
        // throwable, so its stack trace is logged with the response.
        log.info( "Client Error: {}\nSending client error response: {}", e.getClass().getSimpleName(), response, e);
    }

    /**
     * Same as {@link #logClientException} but for this to log as unique level. Some
     * wrapped logger implementations may allow filtering level, such as "warn" as
     * default, but could also enable "info" or "debug".
     *
     * @param e the server exception
     */
    protected void logServerException( Exception e) {
        // As above, the exception after the two placeholders is logged as the throwable with its
        // stack trace.
        log.warn( "SERVER ERROR: {} {}", e.getClass().getSimpleName(), e.getMessage(), e);
    }

}
