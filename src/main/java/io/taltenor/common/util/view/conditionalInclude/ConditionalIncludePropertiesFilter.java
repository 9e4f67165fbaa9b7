/*
 * Decides, property by property, whether Jackson writes a value, using the include and exclude
 * sets that the interceptor and the response advice store in the request. The dotted path of each
 * property comes from a stack of enclosing property names kept in the request. A name is pushed
 * before its property is serialized, so nested objects that pass through the filter again see it
 * as their parent, and it is popped afterwards. The config registers the filter under the id
 * INCLUDE_PROPERTIES, and the marker mix-in carries that id onto collections, maps and
 * DomainResource.
 */
package io.taltenor.common.util.view.conditionalInclude;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import io.taltenor.common.util.view.ViewSupport;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * Property filter for Jackson that includes or excludes each property
 * according to the include and exclude property paths stored in the
 * request context.
 *
 * @see ConditionalIncludePropertiesHandlerInterceptor
 */
@Slf4j
@ControllerAdvice
@SuppressWarnings({"unused"})
public class ConditionalIncludePropertiesFilter extends SimpleBeanPropertyFilter implements ViewSupport {

    @Override
    public void serializeAsField(final Object pojo, final JsonGenerator jgen, final SerializerProvider provider,
                                 final PropertyWriter writer) throws Exception {
        // Copies are taken so nothing done here changes the sets held in the request.
        final Set<String> includeProperties = new HashSet<>(getPostRequestIncludedProperties());
        final Set<String> excludeProperties = new HashSet<>(getPostRequestExcludedProperties());

        // With neither set present the filter just passes the property through and leaves the path
        // stack untouched.
        if (includeProperties.isEmpty() && excludeProperties.isEmpty()) {
            super.serializeAsField(pojo, jgen, provider, writer);

            return;
        } else {
            log.trace("processing    : {} - {}", writer.getName(), writer.getType().getRawClass());
            log.trace("including     : [{}]", String.join(", ", includeProperties));
            log.trace("excluding     : [{}]", String.join(", ", excludeProperties));
        }

        try {
            final Stack<String> path = getPath();

            log.trace("current stack : [{}]", String.join(", ", path));

            // a single-entry map at the root is treated as a resource list response and serialized unfiltered
            final boolean resourceListResponse = LinkedHashMap.class.isAssignableFrom(pojo.getClass())
                    && ((Map<?, ?>) pojo).size() == 1
                    && path.isEmpty();

            // For a root map {"items": [...]}, nothing is pushed, so properties inside the list
            // get paths such as "name" rather than "items.name".
            if (resourceListResponse) {
                super.serializeAsField(pojo, jgen, provider, writer);

                return;
            }

            // dotted path of the parent properties, if any
            Optional<String> currentPath = Optional.empty();
            if (!path.isEmpty()) {
                currentPath = Optional.of(String.join(".", path));
            }

            // Example: with the stack [customer, address] and the property city, the path is
            // customer.address.city; at the root it is just the property name.
            final String propertyPath = currentPath
                    .map(parent -> parent + "." + writer.getName())
                    .orElse(writer.getName());

            // Pushed before serializing so that nested values written by super.serializeAsField
            // see this name as their parent. It is stored so the next filter call reads the same
            // stack.
            path.push(writer.getName());

            setPath(path);

            log.trace("before        : {}", String.join(", ", path));

            // A property is written only if it passes the include check and does not match the
            // exclude check; when both match, exclusion wins.
            if (ConditionalIncludePropertiesUtil.include(propertyPath, includeProperties)) {
                if (ConditionalIncludePropertiesUtil.exclude(propertyPath, excludeProperties)) {
                    log.trace("excluding     : {}", propertyPath);
                } else {
                    log.trace("including     : {}", propertyPath);

                    super.serializeAsField(pojo, jgen, provider, writer);
                }
            } else {
                log.trace("skipping      : {}", propertyPath);
            }

            // Popped once the property is done, so sibling properties get the same parent path.
            path.pop();

            log.trace("after         : [{}]", String.join(", ", path));

            setPath(path);
        } catch (final Exception e) {
            // Any failure in path handling or filtering falls back to writing the property
            // unfiltered.
            log.debug("failed to process {}, attempting to serialize normally", writer.getName(), e);

            super.serializeAsField(pojo, jgen, provider, writer);
        }
    }

    // Carries the filter id onto the types the Jackson customizer maps it to; Jackson then looks
    // up the filter registered under the same id.
    @JsonFilter(ViewSupport.INCLUDE_PROPERTIES)
    public static class ConditionalIncludeFilterMixIn {
        /*
         * marker mix-in
         */
    }
}
