/*
 * Collects warnings and errors per key, in insertion order, while directives are processed, and
 * can merge in messages from another instance or write them into a meta map.
 */
package io.taltenor.common.util.view.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.Data;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Data
public final class MetaDirectiveProcessingMessages {
    private final MultiValueMap<String, String> warnings = new LinkedMultiValueMap<>();
    private final MultiValueMap<String, String> errors = new LinkedMultiValueMap<>();

    public void warn(String key, String message) {
        warnings.add(key, message);
    }

    public void error(String key, String message) {
        errors.add(key, message);
    }

    @JsonIgnore
    boolean isEmpty() {
        return warnings.isEmpty() && errors.isEmpty();
    }

    /**
     * Appends the other instance's messages, keeping any existing ones under the same key.
     */
    void addAll(MetaDirectiveProcessingMessages messages) {
        this.warnings.addAll(messages.getWarnings());
        this.errors.addAll(messages.getErrors());
    }
    /**
     * Only non-empty categories are added, and the maps themselves are put rather than copies, so
     * messages added later still show in the meta.
     */
    void inject(Map<Object, Object> meta) {
        if (!this.warnings.isEmpty()) {
            meta.put("warnings", this.warnings);
        }
        if (!this.errors.isEmpty()) {
            meta.put("errors", this.errors);
        }
    }
}
