/*
 * After Spring reads a request body, finds the deprecated properties the body's class declares and
 * keeps those the body sets. It records them through DeprecationSupport for the response advice to
 * write out.
 */
package io.taltenor.common.util.view.deprecated;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * Records the deprecated properties that a request body sets, for
 * {@link DeprecationReportingResponseBodyAdvice} to report.
 */
@ControllerAdvice
public class DeprecationReportingRequestBodyAdvice extends RequestBodyAdviceAdapter implements DeprecationSupport {

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        // Every body is inspected.
        return true;
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter,
                                Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Spring calls this only for a request with a body, so body is the object that was read.
        // It is returned unchanged.
        addDeprecations(DeprecatedUtil.findUsages(DeprecatedUtil.findDeprecations(body.getClass()), body));
        return body;
    }
}
