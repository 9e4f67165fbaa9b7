package io.taltenor.common.util.view.deprecated;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;

/**
 * Deprecation by type (@Deprecated). Deprecation on class level, endpoint level or field (owned by request or response objects).
 */
@Value
@Builder
public class Deprecation {

    /**
     * The lowercase type string forms the suffix of the response header name, for example
     * "X-NF-deprecated-endpoint".
     */
    public enum DeprecationType {
        PROPERTY("property"), // the annotation is on an endpoint's request/response field or parameter
        METHOD("method"), // the annotation is on an endpoint's request/response method
        CLASS("class"), // the annotation is on an endpoint's request/response class
        ENDPOINT("endpoint") ; // the annotation is on an endpoint

        @Getter
        private final String type;

        DeprecationType(String type) {
            this.type = type;
        }
    }

    /**
     * For ENDPOINT entries the name is the servlet path of the request.
     */
    String name ;// With deprecation of type endpoint, this includes the endpoint, otherwise it's the property or class on the request/response
    DeprecationType deprecationType;
    /**
     * Stays null for CLASS entries, which set no return type.
     */
    Class returnType;
    Class targetType;
    String removal;
    String link;
}
