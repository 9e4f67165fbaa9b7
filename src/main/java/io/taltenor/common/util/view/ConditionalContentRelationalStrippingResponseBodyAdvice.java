/*
 * For responses not negotiated as HAL JSON, flattens HATEOAS models into plain objects. An
 * EntityModel becomes a ResourceWrapper holding its content plus its embedded resources keyed by
 * camel-cased rel, and a CollectionModel becomes a list of such wrappers. The function chosen for
 * each handler method is built once from its declared return type and cached. Embedded resources
 * are read reflectively through getEmbeddeds, getRel and getValue. A request attribute makes the
 * advice act at most once per request.
 */
package io.taltenor.common.util.view;

import com.google.common.collect.ImmutableCollection;

import io.taltenor.common.util.view.meta.MetaDirectiveResponseBodyAdvice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.CaseUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.Order;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@Slf4j
@ControllerAdvice
@ConditionalOnProperty(value = "taltenor.view.conditional-content-stripping.enabled", havingValue = "true")
@Order(value = 20)
public class ConditionalContentRelationalStrippingResponseBodyAdvice implements ResponseBodyAdvice<Object>, ViewSupport {

    /**
     * Keyed by handler method, so the return-type analysis runs once per method and its function
     * is reused by later requests on any thread.
     */
    private final ConcurrentHashMap<Method, Function<Object, ?>> resultAdvisorsByMethod = new ConcurrentHashMap<>();

    @Override
    public Object beforeBodyWrite(Object originalResult,
            MethodParameter returnMethodParameter,
            MediaType selectedContentType,
            Class<? extends HttpMessageConverter<?>> converterClass,
            ServerHttpRequest request,
            ServerHttpResponse response) {

        // Set on the first pass so a body that comes back through this advice in the same request
        // is not converted twice.
        if (request.getAttributes().get("conditional_content_stripping_run") != null) {
            return originalResult;
        }

        request.getAttributes().put("conditional_content_stripping_run", true);

        // HAL JSON keeps the model itself, so its links and embedded resources are serialised in
        // HAL form.
        if (MediaTypes.HAL_JSON.includes(selectedContentType)) {
            return originalResult;
        }
        return getProcessor(returnMethodParameter).apply(originalResult);
    }

    private Function<Object, ?> getProcessor(MethodParameter returnMethodParameter) {
        return resultAdvisorsByMethod.computeIfAbsent(returnMethodParameter.getMethod(), (m) -> {
            TypeMeta returnTypeMeta = new TypeMeta(ResolvableType.forMethodParameter(returnMethodParameter));
            Class<?> resolvedType = returnTypeMeta.getComponentType().resolve();
            // Void returns, primitive component types, and component types outside io.taltenor
            // pass through unchanged. An unresolvable component type falls through to the
            // declared-type check.
            if (returnTypeMeta.isVoid()
                    || (resolvedType != null // known type that is...
                    && (resolvedType.isPrimitive() // ...primitive, or...
                    || !resolvedType.getPackage().getName().startsWith("io.taltenor")))) { //...not from a package we know how to check
                return Function.identity();
            }
            Class<?> declaredType = returnTypeMeta.getDeclaredType().resolve();
            if (declaredType != null) {
                // Checks the runtime class of each result, so a method declared to return Object
                // still converts models; null stays null and other values pass through.
                return result -> Optional
                        .ofNullable(result)
                        .map(r -> {
                            if (EntityModel.class.isAssignableFrom(r.getClass())) {
                                return convert((EntityModel<?>) r);
                            } else if (CollectionModel.class.isAssignableFrom(r.getClass())) {
                                // A PagedModel is a CollectionModel too, so it is flattened into a
                                // list as well and its page metadata is not in the result.
                                return convert((CollectionModel<EntityModel<?>>) r);
                            }
                            return r;
                        })
                        .orElse(null);
            }
            return Function.identity();
        });
    }

    /**
     * The first element's class decides the handling: EntityModel items are converted, with nulls
     * dropped, and otherwise the content is returned unchanged. Either way the model's links are
     * dropped, and an empty model gives an immutable empty list.
     */
    private Collection<?> convert(CollectionModel<?> result) {
        if (result == null) {
            return null;
        }
        if (result.getContent().isEmpty()) {
            return List.of();
        }
        Class<?> componentType = result.getContent().iterator().next().getClass();
        if (EntityModel.class.isAssignableFrom(componentType)) {
            return result.getContent().stream()
                    .map(i -> convert((EntityModel<?>) i))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return result.getContent();
    }

    private Object convert(EntityModel<?> entityModel) {
        // A null model, or one with null content, is returned as given instead of being wrapped.
        if (entityModel == null || entityModel.getContent() == null) {
            return entityModel;
        }

        // A CollectionRootWrapper is replaced by its first embedded value, and any others are
        // ignored; the items of that value are converted as those of a list without meta are.
        // When nothing is embedded, the wrapper's own content is returned.
        if (MetaDirectiveResponseBodyAdvice.CollectionRootWrapper.class.isAssignableFrom(entityModel.getContent().getClass())) {
            Collection<Object> embedded = getEmbedded(entityModel, false, this::convert).values();
            if (!embedded.isEmpty()) {
                // The map is a HashMap, so with several rels "first" follows hash order, not
                // embedding order.
                return embedded.iterator().next();
            }
            return entityModel.getContent();
        } else {
            // Both maps take the content of each model. They differ only for single resources: for
            // rel "edge-router" holding one model with content R, embedded gets "edgeRouter" to
            // [R] and _embedded gets "edgeRouter" to R.
            Map<String, Object> embedded = getEmbedded(entityModel, true, EntityModel::getContent);
            Map<String, Object> _embedded = getEmbedded(entityModel, false, EntityModel::getContent);
            return ResourceWrapper.builder()
                    .resource(entityModel.getContent())
                    .embedded(embedded)
                    ._embedded(_embedded)
                    .build();
        }
    }

    /**
     * Returns a new mutable empty map when the model class has no getEmbeddeds method or calling
     * it fails. If the method was not accessible, it is made accessible for the call and set back
     * to inaccessible in the finally block.
     */
    private Map<String, Object> getEmbedded(EntityModel<?> entityModel, boolean singletonsAsLists, Function<EntityModel<?>, ?> items) {
        // the embedded resources are read reflectively through "getEmbeddeds"
        Method method = ReflectionUtils.findMethod(entityModel.getClass(), "getEmbeddeds");
        if (method != null) {
            boolean accessible = method.canAccess(entityModel);
            if (!accessible) {
                method.setAccessible(true);
            }
            try {
                CollectionModel<?> embeddeds = (CollectionModel<?>) method.invoke(entityModel);
                Collection<?> content = embeddeds.getContent();
                if (!accessible) {
                    method.setAccessible(true);
                }
                return getEmbeddedCollections(content, singletonsAsLists, items);
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.debug("Unable to access _embbeddeds of {}", entityModel.getClass(), e);
            } finally {
                if (!accessible) {
                    method.setAccessible(false);
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * Each rel is converted from kebab-case to camelCase, so "edge-routers" becomes "edgeRouters".
     * Entries without a rel are skipped, and the models of collections are turned into items by
     * the given function.
     */
    private Map<String, Object> getEmbeddedCollections(Collection<?> content, boolean singletonsAsLists, Function<EntityModel<?>, ?> items) {
        // Entries are put in the order they come, so two rels with the same camelCase form keep
        // only the later value.
        Map<String, Object> embedded = new HashMap<>();
        content.forEach(o -> {
            // Objects with no getRel method yield Optional.empty() and add nothing.
            getValueOrDefault(o, "getRel", Optional.empty()).ifPresent(rel -> {
                Object value = getValueOrDefault(o, "getValue", Object.class);
                // Both a plain Collection and a Guava ImmutableCollection are mapped item by item
                // through the given function into a new list.
                if (Collection.class.isAssignableFrom(value.getClass())
                        || ImmutableCollection.class.isAssignableFrom(value.getClass())) {
                    embedded.put(CaseUtils.toCamelCase(rel.toString(), false, '-'),
                            ((Collection<EntityModel<?>>) value).stream()
                                    .map(items)
                                    .collect(Collectors.toList()));
                } else if (CollectionModel.class.isAssignableFrom(value.getClass())) {
                    embedded.put(CaseUtils.toCamelCase(rel.toString(), false, '-'),
                            ((CollectionModel<EntityModel<?>>) value).getContent().stream()
                                    .map(items)
                                    .collect(Collectors.toList()));
                } else {
                    // Any other value is treated as one EntityModel; if its content is null, no
                    // entry is added for the rel.
                    Optional
                            .ofNullable((((EntityModel<?>) value).getContent()))
                            .ifPresent(embeddedContent ->
                                    embedded.put(CaseUtils.toCamelCase(rel.toString(), false, '-'),
                                            singletonsAsLists ? List.of(embeddedContent) : embeddedContent)
                            );
                }
            });
        });

        return embedded;
    }

    /**
     * Returns whatever the named no-argument method returns, cast without checking to T. A missing
     * method gives the default, and so does a failing call, which is logged at warn. Accessibility
     * is set back to false when the call needed it changed.
     */
    private <T> T getValueOrDefault(Object object, String methodName, T defaultValue) {
        Method method = ReflectionUtils.findMethod(object.getClass(), methodName);
        if (method != null) {
            boolean accessible = method.canAccess(object);
            if (!accessible) {
                method.setAccessible(true);
            }
            try {
                return (T) method.invoke(object);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.warn("Unable to get value from embedded collection", e);
            } finally {
                if (!accessible) {
                    method.setAccessible(false);
                }
            }
        }
        return defaultValue;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterClass) {
        // Every return type is accepted; getProcessor decides per method whether anything changes.
        return true;
    }

}
