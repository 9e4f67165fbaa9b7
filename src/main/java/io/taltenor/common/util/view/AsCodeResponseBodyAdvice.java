/*
 * Replaces each DomainResource in a HATEOAS response body with what its asCreate(resolver)
 * returns, when the negotiated media type has an "as" parameter naming an AsType. A request
 * attribute makes the rewrite happen at most once per request, and a null body is returned as is.
 * The handler's declared component type must resolve to a DomainResource class. If it does, an
 * EntityModel, PagedModel or CollectionModel body is rebuilt around the converted content with its
 * links kept. Any other body type raises IllegalArgumentException.
 */
package io.taltenor.common.util.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.Order;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Rewrites the response body into its create form when the Accept media type carries an "as"
 * parameter. It is registered only when taltenor.view.as-code.enabled is "true", and order 10
 * gives it precedence over advice with higher order values.
 */
@Slf4j
@ControllerAdvice
@ConditionalOnProperty(value = "taltenor.view.as-code.enabled", havingValue = "true")
@Order(value = ViewSupport.order)
public class AsCodeResponseBodyAdvice implements ResponseBodyAdvice<Object>, ViewSupport {

    /**
     * Passed to every asCreate call made for a converted resource.
     */
    private final DomainResolver resolver;

    @Autowired
    public AsCodeResponseBodyAdvice(DomainResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterClass) {
        // Applies to every handler and converter; which bodies to rewrite is decided per call in
        // beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body,
            MethodParameter returnType,
            MediaType selectedContentType,
            Class<? extends HttpMessageConverter<?>> converterClass,
            ServerHttpRequest request,
            ServerHttpResponse response) {
        if (body == null) {
            return null;
        }

        // A body that reaches this advice again in the same request has already been through it,
        // so it is returned untouched.
        if (request.getAttributes().get("as_code_run") != null) {
            return body;
        }

        request.getAttributes().put("as_code_run", true);

        // Null when the Accept type has no "as" parameter or its value names no AsType; the body
        // then goes out unchanged.
        AsType asType = getAsType(selectedContentType);
        if (asType == null) {
            return body;
        }

        TypeMeta resultTypeMeta = new TypeMeta(ResolvableType.forMethodParameter(returnType));
        // Null when the declared return type's component type cannot be resolved to a class.
        Class<?> componentClass = resultTypeMeta.getComponentType().resolve();

        if (componentClass == null) {
            log.info("Declared return type, {}, of endpoint not supported by 'as type' converter as asked for by the client request Accept header: {}",
                    returnType, selectedContentType);
            return body;
        }

        if (!DomainResource.class.isAssignableFrom(componentClass)) {
            log.trace("Requested type {} is not a DomainResource class. Ignoring clients request to return that form of the result.", componentClass);
            return body;
        }

        log.trace("Client requested {} result as {} type", componentClass, asType);

        // A null conversion result here makes the whole response body null.
        if (body instanceof EntityModel<?> entityModel) {
            return convertAtomicResult((EntityModel<? extends DomainResource<?>>) entityModel, asType);
        } else if (body instanceof PagedModel<?> pagedModel) {
            List<?> newContent = convertCollection(pagedModel.getContent(), asType);
            return PagedModel.of(newContent, pagedModel.getMetadata(), pagedModel.getLinks());
        } else if (body instanceof CollectionModel<?> collectionModel) {
            List<?> newContent = convertCollection(collectionModel.getContent(), asType);
            return CollectionModel.of(newContent, collectionModel.getLinks());
        }
        // Reached for bodies such as a bare DomainResource or a plain list, even though the
        // declared component type matched.
        log.info("The API handler method declares that it returns a type which is not supported by the 'as' Accept type support. The client will receive a client error.");
        throw new IllegalArgumentException("This API endpoint does not support 'as' properties in the Accept mime-types.");
    }

    /**
     * The class of the first element decides whether every element is handled as an EntityModel or
     * as a bare DomainResource. Elements that convert to null are dropped, so the result can be
     * shorter than the input. An empty input gives an immutable empty list.
     */
    private List<?> convertCollection(Collection<?> entities, AsType asType) {
        if (entities.isEmpty()) {
            return Collections.emptyList();
        }
        Class<?> componentType = entities.iterator().next().getClass();
        if (EntityModel.class.isAssignableFrom(componentType)) {
            List<Object> content = new ArrayList<>(entities.size());
            for (EntityModel<? extends DomainResource<?>> entity : (Collection<EntityModel<? extends DomainResource<?>>>) entities) {
                Optional.ofNullable(convertAtomicResult(entity, asType))
                        .ifPresent(content::add);
            }
            return content;
        } else {
            List<Object> content = new ArrayList<>(entities.size());
            for (DomainResource<?> entity : (Collection<DomainResource<?>>) entities) {
                Optional
                        .ofNullable(convertItem(entity, asType))
                        .ifPresent(content::add);
            }
            return content;

        }
    }

    /**
     * Returns null for a null model or for content that converts to null; otherwise the new model
     * keeps the original links.
     */
    private EntityModel<?> convertAtomicResult(EntityModel<? extends DomainResource<?>> entity, AsType asType) {
        if (entity == null) {
            return null;
        }

        Object content = convertItem(entity.getContent(), asType);

        if (content == null) {
            return null;
        }
        return EntityModel.of(content, entity.getLinks());
    }

    /**
     * A null item gives null; otherwise the item's create form built with the resolver.
     */
    private Object convertItem(DomainResource<?> item, AsType asType) {
        return Optional.ofNullable(item)
                .map((i) -> i.asCreate(resolver))
                .orElse(null);
    }

    public AsType getAsType(MediaType selectedContentType) {
        // The value is upper-cased first, so "as=create" and "as=CREATE" both map to CREATE.
        return Optional.ofNullable(selectedContentType.getParameter("as"))
                .map(asValue -> {
                    try {
                        return AsType.valueOf(asValue.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        log.info("Unsupported 'as' property in the client request Accept header: {} Ignoring the 'as' conversion property and returning result as is.",
                                selectedContentType);
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * CREATE is the only value, so any other "as" value is logged and ignored.
     */
    public enum AsType {
        CREATE
    }

}
