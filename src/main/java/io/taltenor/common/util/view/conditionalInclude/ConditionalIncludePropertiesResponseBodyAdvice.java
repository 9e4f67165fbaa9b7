/*
 * Runs while the response body is written and stores the include and exclude sets derived from the
 * negotiated content type. Those sets replace any the interceptor stored from the full Accept
 * header, so the filter applies the hints of the type actually chosen. A request attribute flag
 * limits this to once per request, and the body is always returned unchanged.
 */
package io.taltenor.common.util.view.conditionalInclude;

import io.taltenor.common.util.view.ViewSupport;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * This {@link ResponseBodyAdvice} stores the include and exclude properties
 * derived from the selected content type in the request context, where they
 * are picked up by {@link ConditionalIncludePropertiesFilter}.
 * It runs at most once per request.
 *
 * @see ConditionalIncludePropertiesHandlerInterceptor
 */
@Slf4j
@ControllerAdvice
@Order(ViewSupport.order + 10)
@ConditionalOnProperty(value = "taltenor.view.conditional-include.enabled", havingValue = "true")
public class ConditionalIncludePropertiesResponseBodyAdvice implements ResponseBodyAdvice<Object>, ViewSupport {

    @Override
    public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every return type and converter; the run flag below, not this check, limits
        // the work.
        return true;
    }

    @SuppressWarnings({"DuplicatedCode"})
    @Override
    public Object beforeBodyWrite(final Object body,
                                  final MethodParameter returnType, final MediaType selectedContentType,
                                  final Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  final ServerHttpRequest request, final ServerHttpResponse response) {
        // The flag is set on the first pass. Any later call for the same request returns the body
        // at once, leaving the stored sets as first written.
        if (request.getAttributes().get("conditional_include_run") != null) {
            return body;
        }

        request.getAttributes().put("conditional_include_run", true);

        // Example: if Accept listed two types with different include properties, the interceptor
        // stored their union. When the selected type has its own non-empty set, that set replaces
        // the union here.
        final Set<String> includeProperties = ConditionalIncludePropertiesUtil.getIncludeProperties(selectedContentType);

        // Empty sets aren't written, so the interceptor's values remain when the selected type
        // carries no hints.
        if (!includeProperties.isEmpty()) {
            setRequestIncludeProperties(includeProperties);
        }

        final Set<String> excludeProperties = ConditionalIncludePropertiesUtil.getExcludeProperties(selectedContentType);

        if (!excludeProperties.isEmpty()) {
            setRequestExcludeProperties(excludeProperties);
        }

        return body;
    }
}
