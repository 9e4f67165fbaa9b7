/*
 * Shares per-request state between the view-processing interceptors, advices and Jackson filter by
 * keeping it in Spring's request-scoped attributes under the key constants below. Implementers get
 * default getters and setters for the include and exclude property sets, the embed ValueHolder,
 * the serialization path stack and the collected deprecations. When nothing is stored, or no
 * request is bound to the thread, a getter returns a fresh empty collection. That collection isn't
 * stored, so changes to it last only after the matching setter writes it back.
 */
package io.taltenor.common.util.view;

import io.taltenor.common.util.view.deprecated.Deprecation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.RepresentationModel;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public interface ViewSupport {

    int order = 10;

    Logger log = LoggerFactory.getLogger(ViewSupport.class);

    /**
     * Request attribute keys. Each getter casts the stored value to the type its setter writes, so
     * storing another type under a key ends in a ClassCastException on read; getIncludeValueHolder
     * is the exception, since it checks with instanceof.
     */
    String INCLUDE_PROPERTIES = "post_include_properties";

    String EXCLUDE_PROPERTIES = "post_exclude_properties";

    String DEPRECATION_REPORTING = "deprecation_reporting";

    String INCLUDE_REQ_ATR_KEY = "embed_include_request_holder";

    String PATH = "current_processing_path";

    @SuppressWarnings({"DuplicatedCode", "unused"})
    default void setRequestIncludeProperties(final Set<String> properties) {
        // String.join needs a non-null set. The set is stored as given, so later changes by the
        // caller show up in the request.
        log.debug("Response will only include properties: [{}]", String.join(", ", properties));

        setRequestContextAttributes(INCLUDE_PROPERTIES, properties);
    }

    @SuppressWarnings({"DuplicatedCode", "unused"})
    default void setRequestExcludeProperties(final Set<String> properties) {
        log.debug("Response will exclude properties: [{}]", String.join(", ", properties));

        setRequestContextAttributes(EXCLUDE_PROPERTIES, properties);
    }

    @SuppressWarnings({"WeakerAccess"})
    default Set<String> getPostRequestIncludedProperties() {
        // A stored set is returned itself, so callers that modify the result should copy it first,
        // as ConditionalIncludePropertiesFilter does.
        return Optional.ofNullable((Set<String>) getRequestContextAttributes(INCLUDE_PROPERTIES)).orElse(new HashSet<>());
    }

    @SuppressWarnings({"WeakerAccess"})
    default Set<String> getPostRequestExcludedProperties() {
        return Optional.ofNullable((Set<String>) getRequestContextAttributes(EXCLUDE_PROPERTIES)).orElse(new HashSet<>());
    }

    default Optional<ValueHolder> getIncludeValueHolder() {
        final Object valueHolder = getRequestContextAttributes(INCLUDE_REQ_ATR_KEY);

        // instanceof also rejects null, so a missing attribute, or one set to another type through
        // the Object-typed setter, gives an empty Optional.
        if (valueHolder instanceof ValueHolder) {
            return Optional.of((ValueHolder) valueHolder);
        } else {
            return Optional.empty();
        }
    }

    default void setIncludeValueHolder(final Object valueHolder) {
        setRequestContextAttributes(INCLUDE_REQ_ATR_KEY, valueHolder);
    }

    default Stack<String> getPath() {
        // A stored stack is returned itself, so push and pop act on the request's stack. A fresh
        // stack must be saved with setPath, which is why the filter calls setPath after each
        // change.
        return Optional.ofNullable((Stack<String>) getRequestContextAttributes(PATH)).orElse(new Stack<>());
    }

    default void setPath(final Stack<String> path) {
        setRequestContextAttributes(PATH, path);
    }

    default void addDeprecations(final List<Deprecation> deprecations) {
        if (null == deprecations || deprecations.isEmpty()) {
            return;
        }

        // This may be a fresh list when nothing is stored yet, so the merged list is written back
        // afterwards; duplicate entries are kept.
        final List<Deprecation> allDeprecations = getDeprecations();

        allDeprecations.addAll(deprecations);

        setRequestContextAttributes(DEPRECATION_REPORTING, allDeprecations);
    }

    default List<Deprecation> getDeprecations() {
        return Optional.ofNullable((List<Deprecation>) getRequestContextAttributes(DEPRECATION_REPORTING)).orElse(new ArrayList<>());
    }

    private <T> void setRequestContextAttributes(String name, T properties) {
        // Setters need a request bound to the thread, because getRequestAttributes returns null
        // outside a request and, unlike the getters, no missing-context case is handled here.
        RequestContextHolder.getRequestAttributes().setAttribute(name, properties, RequestAttributes.SCOPE_REQUEST);
    }

    @SuppressWarnings({"unchecked"})
    private <T> T getRequestContextAttributes(String name) {
        try {
            // currentRequestAttributes throws IllegalStateException outside a request; that is
            // turned into null, so the getters fall back to their empty defaults.
            return (T) RequestContextHolder.currentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_REQUEST);
        } catch (IllegalStateException e) {
            log.trace("No request context available, no {} attributes available.", name);
            return null;
        }
    }

    @Data
    @NoArgsConstructor
    class ValueHolder {
        private RepresentationModel<?> value;
    }
}
