/*
 * Reads the Accept header before the handler runs. It stores, in request attributes, the union of
 * the include and exclude property sets that ConditionalIncludePropertiesUtil finds in each listed
 * media type, so the filter can use them when the body is serialized.
 */
package io.taltenor.common.util.view.conditionalInclude;

import io.taltenor.common.util.view.ViewSupport;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * This interceptor is responsible for processing the HTTP 'Accept' header
 * fields that contain 'condition' hints such as 'include' and 'exclude'.
 */
@Slf4j
@SuppressWarnings({"unused"})
public class ConditionalIncludePropertiesHandlerInterceptor implements HandlerInterceptor, ViewSupport {

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {
        Optional.ofNullable(request.getHeader(HttpHeaders.ACCEPT)).ifPresent(accept -> {
            // Example: "application/json, , text/csv" splits into three pieces; the blank one
            // trims to null and is dropped, leaving two media types. A piece that doesn't parse
            // makes parseMediaType throw, and preHandle ends with that exception.
            final List<MediaType> mediaTypes = Arrays.stream(accept.split(","))
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .map(MediaType::parseMediaType)
                    .toList();

            // Collecting into a set merges the properties from all media types and drops
            // duplicates.
            final Set<String> includeProperties = mediaTypes.stream()
                    .flatMap(mediaType -> ConditionalIncludePropertiesUtil.getIncludeProperties(mediaType).stream())
                    .collect(Collectors.toSet());

            // Empty sets aren't stored, so the attribute stays absent and the getters report an
            // empty set.
            if (!includeProperties.isEmpty()) {
                setRequestIncludeProperties(includeProperties);
            }

            final Set<String> excludeProperties = mediaTypes.stream()
                    .flatMap(mediaType -> ConditionalIncludePropertiesUtil.getExcludeProperties(mediaType).stream())
                    .collect(Collectors.toSet());

            if (!excludeProperties.isEmpty()) {
                setRequestExcludeProperties(excludeProperties);
            }
        });

        // Always true: the interceptor only records hints and never stops the request, including
        // when the Accept header is missing.
        return true;
    }
}
