/*
 * Holds a resource for Jackson output: its properties are written at the top level, _embedded is
 * written only when non-empty, and the entries of embedded appear as top-level properties through
 * the deprecated any-getter instead of as a nested field.
 */
package io.taltenor.common.util.view;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import io.taltenor.common.util.view.deprecated.DeprecatedDetails;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * This is a container specifically to allow resource unwrapping at Jackson serialization time.
 */
@Getter
@ToString
@Builder
public class ResourceWrapper {
    @JsonUnwrapped
    private final Object resource;

    @JsonIgnore
    private final Map<String, ?> embedded;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, ?> _embedded;

    @Deprecated
    @DeprecatedDetails(removal = "3/1/2023", link = "https://gateway.api.example/core/v2/docs/index.html#overview-content-types")
    @JsonAnyGetter
    public Map<String, ?> getMap() {
        return embedded;
    }
}
