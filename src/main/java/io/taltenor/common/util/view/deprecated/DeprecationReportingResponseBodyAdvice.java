package io.taltenor.common.util.view.deprecated;

import io.taltenor.common.util.view.ResourceWrapper;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.MethodParameter;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Records the deprecated properties that the resources of a response body set, then writes every
 * deprecation recorded for the request as X-NF-deprecated-* response headers.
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
        // A set, so that items of one list that use the same deprecation report it once.
        Set<Deprecation> usages = new LinkedHashSet<>();
        findUsages(body, usages);
        addDeprecations(new ArrayList<>(usages));
        updateResponse(request, response);
        return body;
    }

    /**
     * Looks at the resources that the body carries: the content of an EntityModel, each item of a
     * CollectionModel or list, the resource of a ResourceWrapper or MetaDirectiveResponseWrapper,
     * or else the bean itself. A ResourceWrapper's own deprecated map counts only when it writes
     * top-level embedded entries.
     */
    private void findUsages(Object body, Set<Deprecation> usages) {
        if (body instanceof EntityModel<?> model) {
            findUsages(model.getContent(), usages);
        } else if (body instanceof CollectionModel<?> || body instanceof Collection<?>) {
            ((Iterable<?>) body).forEach(item -> findUsages(item, usages));
        } else if (body instanceof MetaDirectiveResponseWrapper<?> wrapper) {
            findUsages(wrapper.getResource(), usages);
        } else if (body instanceof ResourceWrapper wrapper) {
            if (wrapper.getEmbedded() != null && !wrapper.getEmbedded().isEmpty()) {
                usages.addAll(DeprecatedUtil.findUsages(DeprecatedUtil.findDeprecations(ResourceWrapper.class), wrapper));
            }
            findUsages(wrapper.getResource(), usages);
        } else if (body != null) {
            usages.addAll(DeprecatedUtil.findUsages(DeprecatedUtil.findDeprecations(body.getClass()), body));
        }
    }
}
