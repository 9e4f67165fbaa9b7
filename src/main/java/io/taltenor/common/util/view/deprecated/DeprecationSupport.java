/*
 * Turns the deprecations gathered for the current request into response headers and one debug log
 * entry. Nothing is written or logged when the list from getDeprecations is empty.
 */
package io.taltenor.common.util.view.deprecated;

import io.taltenor.common.util.view.ViewSupport;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;

public interface DeprecationSupport extends ViewSupport {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * named logger.
     */
    Logger log = LoggerFactory.getLogger("Deprecation-Log");

    default void updateResponse(ServerHttpRequest request, ServerHttpResponse response) {
        List<Deprecation> deprecations = getDeprecations();
        if (deprecations.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        deprecations
                .forEach(dep -> {
                    sb.append("\t")
                            .append(dep.getDeprecationType())
                            .append(" - ")
                            // A parameter without a request body or @DeprecatedDetails.type has no target type.
                            .append(Optional.ofNullable(dep.getTargetType()).map(Class::getName).orElse("(unknown)"))
                            .append(".")
                            .append(dep.getName());

                    String removal = Optional.ofNullable(dep.getRemoval())
                            .map(s -> "; removal " + s)
                            .orElse("");
                    String link = Optional.ofNullable(dep.getLink())
                            .map(s -> "; see " + s)
                            .orElse("");

                    // The removal and link suffixes and the closing newline go into the log text
                    // only for entries that have a return type.
                    Optional.ofNullable(dep.getReturnType())
                            .ifPresent(clz -> sb.append(" : ")
                                    .append(clz.getName())
                                    .append(removal)
                                    .append(link)
                                    .append("\n"));

                    // Writes one header per entry, named by the lowercase type. add appends, so
                    // two PROPERTY entries give two X-NF-deprecated-property values. For example,
                    // name q with removal soon and link docs gives "q; removal soon; see docs".
                    response.getHeaders().add(
                            String.format("X-NF-deprecated-%s", dep.getDeprecationType().getType().toLowerCase()),
                            dep.getName() + removal + link);
                });

        log.debug("Request to {}, response includes the following deprecations:\n{}", request.getURI(), sb);
    }
}
