/*
 * Response body advice that, when a request carries an embed query parameter, turns HATEOAS entity
 * results into HAL models with linked resources embedded. For a collection result, it does this
 * for each entity in the collection. Each requested relation is fetched by a servlet INCLUDE
 * dispatch to the link's href. While that include runs, this same advice sees the INCLUDE
 * dispatcher type and puts the handler's model into the ValueHolder registered through
 * ViewSupport, returning null in place of a body. executeInclude must register that holder before
 * dispatching, and the primary pass reads it once the include returns. The bean exists only when
 * the enabling property is "true".
 */
package io.taltenor.common.util.view;

import jakarta.annotation.Nonnull;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkRelation;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.RepresentationModel;
import org.springframework.hateoas.mediatype.hal.HalModelBuilder;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@ControllerAdvice
@ConditionalOnProperty(value = "taltenor.view.embed.enabled", havingValue = "true")  // override toggle
@Order(15)
@Slf4j
public class EmbedResponseBodyAdvice implements ResponseBodyAdvice<Object>, ViewSupport {
    /**
     * Links whose profile matches one of these, compared in lower case, are never fetched or
     * embedded.
     */
    private static final Set<String> EXCLUDED_PROFILES = Set.of("parent", "meta");

    /**
     * Supplies the context path stripped from hrefs and the dispatchers used for includes.
     */
    private final ServletContext servletContext;

    public EmbedResponseBodyAdvice(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Accepts every handler and converter; all filtering happens inside beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object modelObject, @Nonnull MethodParameter returnType, @Nonnull MediaType selectedContentType,
                                  @Nonnull Class<? extends HttpMessageConverter<?>> selectedConverterType, @Nonnull ServerHttpRequest request, @Nonnull ServerHttpResponse response) {
        if (modelObject == null) {
            return null;
        }

        // Reads the thread-bound request; without servlet attributes there is no dispatcher type
        // or request to include from, so the body passes through unchanged.
        RequestAttributes  requestAttributes = RequestContextHolder.getRequestAttributes();
        if (!(requestAttributes instanceof ServletRequestAttributes)) {
            log.debug("Request is not a Servlet request!?!  Ignoring this request.");
            return modelObject;
        }

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();
        HttpServletResponse httpServletResponse = servletRequestAttributes.getResponse();

        RepresentationModel<?> model = null;
        if (modelObject instanceof RepresentationModel) {
            model = (RepresentationModel<?>) modelObject;
        }

        // The dispatcher type separates the client's own request, which may embed, from the nested
        // includes this advice triggers, which only capture their result.
        if (!httpServletRequest.getDispatcherType().equals(DispatcherType.INCLUDE)) {
            // Primary request
            if (model == null) {
                // A primary body that is not a RepresentationModel is returned untouched even when
                // embed was asked for.
                return modelObject;
            }
            return handlePrimary(getEmbedValues(request), model, httpServletRequest, httpServletResponse);
        } else {
            // Include request
            if (model == null) {
                // An include whose body is not a model yields nothing, so a relation that resolves
                // to a plain object is never embedded.
                return null;
            }
            return handleInclude(model);
        }
    }

    private Object handlePrimary(List<String> embedValues, RepresentationModel<?> model,
                                 HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        if (model == null) {
            log.trace("Primary request has no result to embed relations into.  Ignoring request.");
            return model;
        }

        // Requests without embed values return before any dispatch, so ordinary requests incur no
        // extra work.
        if (embedValues.isEmpty()) {
            log.trace("Primary request has no valid embed query parameters.  Ignoring request.");
            return model;
        }

        if (model instanceof EntityModel) {
            return processAtomicResult(model, embedValues, httpServletRequest, httpServletResponse);
        }

        if (model instanceof CollectionModel) {
            CollectionModel<?> collectionModel = (CollectionModel<?>) model;

            // Returning early here also keeps the iterator().next() call below from failing on an
            // empty collection.
            if (collectionModel.getContent().isEmpty()) {
                log.trace("Primary request has no results to embed relations into.  Ignoring request.");
                return model;
            }

            // Only the first element's class is checked, and the result decides for the whole
            // collection.
            Class<?> componentType = collectionModel.iterator().next().getClass();
            if (!EntityModel.class.isAssignableFrom(componentType)) {
                log.info("The API handler method declares that it returns a collection (paged or otherwise) of a class that is " +
                        "not a HATEOAS EntityModel.  As a result, the components in the resulting collection can not have relations or " +
                        "relations embedded into them.  Rejecting the request as a client error since they asked for embed when " +
                        "the endpoint doesn't support it.");
                throw new IllegalArgumentException("This API endpoint does not support embed.");
            }

            // Each entity is rebuilt with its embeds; paged results keep their page metadata, and
            // both kinds keep their links.
            List<Object> newContent = new ArrayList<>(collectionModel.getContent().size());
            for (Object content : collectionModel.getContent()) {
                newContent.add(processAtomicResult(content, embedValues, httpServletRequest, httpServletResponse));
            }

            if (model instanceof PagedModel<?>) {
                PagedModel<?> pagedModel = (PagedModel<?>) model;
                return PagedModel.of(newContent, pagedModel.getMetadata(), pagedModel.getLinks());
            } else {
                return CollectionModel.of(newContent, collectionModel.getLinks());
            }
        }

        log.info("The API handler method declares it returns a non-HATEOAS result type.  Thus, the result can not have relation declarations or " +
                "relations embedded into them. Rejecting the request as a client error since they asked for embed when the endpoint doesn't " +
                "support it.");
        // Reached for RepresentationModel subclasses other than EntityModel and CollectionModel
        // when embed was requested.
        throw new IllegalArgumentException("This API endpoint does not support embed.");
    }

    private Object handleInclude(RepresentationModel<?> model) {
        // The holder is present only when executeInclude set it before dispatching to this
        // include.
        Optional<ValueHolder> includeValueHolder = getIncludeValueHolder();
        if (includeValueHolder.isPresent()) {
            log.trace("Request is an INCLUDE.  Capturing the result for inclusion in the primary request.");

            includeValueHolder.get().setValue(model);
            // Returning null instead of the model lets the primary request read the result from
            // the holder rather than having it serialized by the include.
            return null;
        } else {
            log.trace("Ignoring this INCLUDE request.  It's missing the expected Value Holder for capturing results.");
            // An INCLUDE not started by executeInclude is treated like a normal response.
            return model;
        }
    }

    /**
     * Wraps one EntityModel's content and links in a HAL builder, embedding the result of an
     * include per requested relation; any other value is returned as it came in.
     */
    @SuppressWarnings("unchecked")
    private Object processAtomicResult(Object result, List<String> embedValues, HttpServletRequest httpServletRequest,
                                       HttpServletResponse httpServletResponse) {
        if (result == null) {
            return null;
        }

        if (!(result instanceof EntityModel<?>)) {
            return result;
        }

        EntityModel<?> model = (EntityModel<?>) result;
        Set<String> embedRelations = getEmbedRelations(embedValues, model);
        if (embedRelations.isEmpty()) {
            return result;
        }

        // Throws NullPointerException if the entity model has no content.
        HalModelBuilder builder = HalModelBuilder.halModel()
                .entity(Objects.requireNonNull(model.getContent()))
                .links(model.getLinks());
        for (String embedRelation: embedRelations) {
            // getEmbedRelations only yields relations the model has links for, so this lookup
            // finds a link.
            Link link = model.getRequiredLink(embedRelation);
            if (!excludeProfile(link)) {
                Optional<ValueHolder> valueHolder = executeInclude(httpServletRequest, httpServletResponse, link);
                valueHolder.ifPresent(vh -> {
                            // An embedded entity is added as-is, a collection is added as its bare
                            // content, and any other value, including a null left by an include
                            // that captured nothing, is skipped.
                            if (vh.getValue() instanceof EntityModel) {
                                builder.embed(vh.getValue(), link.getRel());
                            } else if (vh.getValue() instanceof CollectionModel) {
                                Collection<?> values = ((CollectionModel<?>) vh.getValue()).getContent();
                                builder.embed(values, link.getRel());
                            }
                        });
           }
        }

        // The built model replaces the original, so relations that fail or are skipped are simply
        // absent from _embedded.
        return builder.build();
    }

    /**
     * Dispatches an INCLUDE to the link's target with the link's own query parameters and returns
     * the holder that captured the target's model.
     */
    private Optional<ValueHolder> executeInclude(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Link link) {
        UriComponents includeUriComponents = UriComponentsBuilder.fromUriString(link.getHref()).build();
        // The href's query is percent-encoded, while servlet parameters are decoded.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        // Insertion order is kept, and a parameter with no value, such as ?flag, stays null rather
        // than becoming an empty string.
        includeUriComponents.getQueryParams().forEach((name, values) -> values.forEach(value -> queryParams.add(
                UriUtils.decode(name, StandardCharsets.UTF_8), value == null ? null : UriUtils.decode(value, StandardCharsets.UTF_8))));

        // The dispatch path keeps the raw query; a blank query adds no "?".
        String include = includeUriComponents.getPath() + (StringUtils.isNotBlank(includeUriComponents.getQuery()) ? ("?" + includeUriComponents.getQuery()) : "");
        // getRequestDispatcher takes context-relative paths: with context path "/api", href path
        // "/api/owners/7" becomes "/owners/7". With an empty context path, startsWith always holds
        // and substring(0) changes nothing.
        if (include.startsWith(servletContext.getContextPath())) {
            include = include.substring(servletContext.getContextPath().length());
        }

        RequestDispatcher includeDispatcher = servletContext.getRequestDispatcher(include);
        try {
            ValueHolder valueHolder = new ValueHolder();
            // The holder must be in place before the include, because the nested advice call looks
            // it up during dispatch.
            setIncludeValueHolder(valueHolder);

            // Overrides the parameter accessors so the included handler sees the link's query
            // parameters instead of the primary request's.
            HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(httpServletRequest) {
                @Override
                public String getParameter(String name) {
                    // Gives the first value, or null when the name is absent or has no values.
                    return Optional.ofNullable(queryParams.get(name))
                            .filter(values -> ! values.isEmpty())
                            .map(values -> values.get(0))
                            .orElse(null);
                }

                @Override
                public Map<String, String[]> getParameterMap() {
                    // Builds a new map of arrays on each call.
                    return queryParams.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toArray(new String[0])));
                }

                @Override
                public Enumeration<String> getParameterNames() {
                    return Collections.enumeration(queryParams.keySet());
                }

                @Override
                public String[] getParameterValues(String name) {
                    // Returns an empty array, not null, for an absent name.
                    return Optional.ofNullable(queryParams.get(name))
                            .map(values -> values.toArray(new String[0]))
                            .orElse(new String[0]);
                }
            };

            log.trace("Dispatching INCLUDE request for '{}' relation to: {}", link.getRel().value(), include);

            // Note:  throws either IOException or ServletException
            includeDispatcher.include(wrappedRequest, httpServletResponse);

            // Returned even if the include stored nothing; the caller then finds no usable value
            // and skips the relation.
            return Optional.of(valueHolder);
        } catch (IOException | ServletException e) {
            // A failed include only drops this relation; the primary response and the remaining
            // relations still go ahead.
            log.warn("Error while processing '{}' embed request as an include request. Ignoring that embed relation.", link.getRel(), e);
            return Optional.empty();
        }
    }

    /**
     * "all" selects every link relation of the model except self; otherwise the requested names
     * the model has links for, minus self. Example: embed=owner,self,missing on a model linking
     * self and owner gives {owner}.
     */
    private Set<String> getEmbedRelations(List<String> embedValues, EntityModel<?> model) {
        return embedValues.contains("all") ?
                model.getLinks().stream()
                        .map(Link::getRel)
                        .map(LinkRelation::value)
                        .filter(rel -> !"self".equalsIgnoreCase(rel))
                        .collect(Collectors.toSet()) :
                embedValues.stream()
                        .filter(model::hasLink)
                        .filter(rel -> !"self".equalsIgnoreCase(rel))
                        .collect(Collectors.toSet());
    }

    private boolean excludeProfile(Link link) {
        // A link with a blank profile is never excluded.
        return !StringUtils.isBlank(link.getProfile()) && EXCLUDED_PROFILES.contains(link.getProfile().toLowerCase());
    }

    private List<String> getEmbedValues(ServerHttpRequest request) {
        // Parses the primary request's URI so that embed is read from its query string.
        UriComponents uriComponents = UriComponentsBuilder.fromHttpRequest(request).build();
        MultiValueMap<String, String> queryParameters = uriComponents.getQueryParams();

        if (!queryParameters.containsKey("embed")) {
            // No embed parameter gives an empty list, which handlePrimary treats as nothing to do.
            return Collections.emptyList();
        } else {
            List<String> embedValues = queryParameters.get("embed");
            // Throws IllegalArgumentException when the embed key holds an empty value list.
            Assert.notEmpty(embedValues, "Invalid embed parameter, can't be empty");
            // A bare "embed" has a null value, which is skipped. Values are decoded before
            // splitting, so an encoded comma also separates entries. For
            // example, embed=Owner%2C%20Tags&embed=all gives ["owner", "tags", "all"].
            return embedValues.stream()
                    .filter(Objects::nonNull)
                    .map(v -> UriUtils.decode(v, StandardCharsets.UTF_8))
                    .flatMap(v -> Arrays.stream(v.split(",")))
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(v -> !v.isEmpty())
                    .map(String::toLowerCase)
                    .collect(Collectors.toList());
        }
    }

}
