/*
 * Answers requests forwarded to /error that no other handler served, always with status 500 and a
 * set of ErrorMessage items. It logs the request attributes whose names start with 'jakarta.' and
 * returns one generic message. A traceId entry is added only when a supplier was given and it
 * yields a non-null id.
 */
package io.taltenor.common.util.rest.errors;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
public class CommonErrorController implements ErrorController {

    /**
     * Null when the no-arg constructor is used; error checks for that before calling it.
     */
    private final Supplier<String> traceIdSupplier;

    public CommonErrorController() {
        this(null);
    }
    public CommonErrorController(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @RequestMapping( "/error")
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Set<ErrorMessage> error( HttpServletRequest request) {
        // never return anything from request.getAttributeNames()
        Map<String,Object> requestAttributes = new HashMap<>();
        Enumeration<String> attributeNames = request.getAttributeNames();
        while( attributeNames.hasMoreElements()) {
            String attributeName = attributeNames.nextElement();
            // this filter is not fool proof but its better than nothing
            if (attributeName.startsWith("jakarta.")) {
                requestAttributes.put( attributeName, request.getAttribute(attributeName));
            }
        }

        log.warn("An otherwise unhandled error has occurred.  The client will receive a generic 500 response.  " +
                        "Request Attributes: {}",
                requestAttributes);

        // A HashSet, so the order of the generic message and the trace id in the returned array is
        // not fixed.
        Set<ErrorMessage> errorMessages = new HashSet<>();
        errorMessages.add(new ErrorMessage("An unknown server error occurred."));

        // optionally append server trace id
        if( traceIdSupplier == null) {
            return errorMessages;
        }

        String traceId = traceIdSupplier.get();
        if (traceId != null) {
            errorMessages.add(new ErrorMessage("traceId", traceId));
        }

        return errorMessages;
    }
}
