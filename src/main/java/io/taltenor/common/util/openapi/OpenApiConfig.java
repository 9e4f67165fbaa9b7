package io.taltenor.common.util.openapi;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;

/**
 * All classes in this package are NOT auto-registered. Service developers can use the {@link EnableOpenApi}
 * annotation to opt-in and use our OpenAPI customizations
 */
@Slf4j
public class OpenApiConfig {

    @Bean
    public OpenApiCustomizer customOpenApiCustomizer() {
        return new TalteNorOpenApiCustomizer();
    }
}
