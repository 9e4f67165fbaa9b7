package io.taltenor.common.util.view.deprecated;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Records the deprecated properties that a response body sets, then writes every deprecation
 * recorded for the request as X-NF-deprecated-* response headers.
 */
@ControllerAdvice
public class DeprecationReportingResponseBodyAdvice implements ResponseBodyAdvice<Object>, DeprecationSupport {

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        if (body != null) {
            addDeprecations(DeprecatedUtil.findUsages(DeprecatedUtil.findDeprecations(body.getClass()), body));
        }
        updateResponse(request, response);
        return body;
    }
}
