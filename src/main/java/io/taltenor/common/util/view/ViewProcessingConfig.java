/*
 * Wires the view-processing features into Spring MVC by importing nine nested configurations,
 * which add interceptors, a message converter, body advices, a Jackson customizer or an exception
 * handler. Each feature is gated on its own taltenor.view.* property. Some features span several
 * nested classes that read the same property, so one switch turns all their pieces on or off
 * together: conditional-include controls an interceptor, a response advice and a Jackson
 * customizer, and deprecation-reporting controls an interceptor plus a request and a response
 * advice. The interceptors fill request attributes before the handler runs, and the advices and
 * the Jackson filter read them while the body is written.
 */
package io.taltenor.common.util.view;

import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import io.taltenor.common.util.rest.errors.CommonExceptionHandler;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesFilter;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesHandlerInterceptor;
import io.taltenor.common.util.view.conditionalInclude.ConditionalIncludePropertiesResponseBodyAdvice;
import io.taltenor.common.util.view.deprecated.DeprecationReportingHandlerInterceptor;
import io.taltenor.common.util.view.deprecated.DeprecationReportingRequestBodyAdvice;
import io.taltenor.common.util.view.deprecated.DeprecationReportingResponseBodyAdvice;
import io.taltenor.common.util.view.meta.MetaDirectiveHandler;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseBodyAdvice;

import jakarta.servlet.ServletContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Pulls in every view-processing feature. Each bean below is created when its
 * taltenor.view.*.enabled property is missing or "true", so setting it to any other value turns
 * that feature off.
 */
@Slf4j
@Import({ViewProcessingConfig.EnableViewProcessingConfiguration.class,
        ViewProcessingConfig.ConditionalContentRelationalStrippingConfiguration.class,
        ViewProcessingConfig.ConditionalIncludePropertiesConfiguration.class,
        ViewProcessingConfig.EmbedConfiguration.class,
        ViewProcessingConfig.MetaDirectiveConfiguration.class,
        ViewProcessingConfig.AsCodeConfiguration.class,
        ViewProcessingConfig.DeprecationReportingConfiguration.class,
        ViewProcessingConfig.CsvMappingConfiguration.class,
        ViewProcessingConfig.CommonExceptionConfiguration.class})
@PropertySource({"classpath*:view-processing.properties"})
public class ViewProcessingConfig {

    // Adds interceptors straight to the MVC registry instead of declaring beans, so
    // @ConditionalOnProperty has no effect here. The feature properties are read with @Value
    // instead and default to true, like the bean conditions.
    static class EnableViewProcessingConfiguration implements WebMvcConfigurer {

        /**
         * Same property as DeprecationReportingConfiguration, so the interceptor and both
         * deprecation advices switch together.
         */
        @Value("${taltenor.view.deprecation-reporting.enabled:true}")
        private Boolean deprecationReportingEnabled;

        /**
         * Same property as ConditionalIncludePropertiesConfiguration; the interceptor parses the
         * Accept header before the handler runs, and the filter reads its results later.
         */
        @Value("${taltenor.view.conditional-include.enabled:true}")
        private Boolean conditionalIncludeEnabled;

        @Override
        public void addInterceptors(final InterceptorRegistry registry) {

            // Only a true flag registers the interceptor; without it nothing is taken from the
            // Accept header up front, and the response advice is the only source of include and
            // exclude sets.
            if (Boolean.TRUE == conditionalIncludeEnabled) {
                registry.addInterceptor(new ConditionalIncludePropertiesHandlerInterceptor());
            }

            // Interceptors run in registration order, so conditional include is processed before
            // deprecation reporting.
            if (Boolean.TRUE == deprecationReportingEnabled) {
                registry.addInterceptor(new DeprecationReportingHandlerInterceptor());
            }
        }
    }

    static class ConditionalContentRelationalStrippingConfiguration {

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.conditional-content-stripping.enabled", havingValue = "true", matchIfMissing = true)
        public ConditionalContentRelationalStrippingResponseBodyAdvice conditionalContentRelationalStrippingResponseBodyAdvice() {
            log.debug("Conditional Content Relational Stripping support enabled");

            return new ConditionalContentRelationalStrippingResponseBodyAdvice();
        }
    }

    // The condition sits on the class rather than on a bean method, so when the property is off
    // the whole configurer is skipped and no CSV converter is added.
    @ConditionalOnProperty(value = "taltenor.view.csv.enabled", havingValue = "true", matchIfMissing = true)
    static class CsvMappingConfiguration implements WebMvcConfigurer {

        /**
         * Added after the default converters, so JSON stays the answer when the Accept header is
         * missing or accepts anything, and CSV is written only when asked for.
         */
        @Override
        public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
            log.debug("CSV support enabled");

            converters.add(new CsvHttpMessageConverter());
        }
    }

    // Both beans share one property with the interceptor in EnableViewProcessingConfiguration: the
    // advice stores include and exclude sets from the selected content type, and the customizer
    // makes Jackson consult them.
    static class ConditionalIncludePropertiesConfiguration {

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.conditional-include.enabled", havingValue = "true", matchIfMissing = true)
        public ConditionalIncludePropertiesResponseBodyAdvice conditionalIncludePropertiesResponseBodyAdvice() {
            log.debug("Conditional Include support enabled");

            return new ConditionalIncludePropertiesResponseBodyAdvice();
        }

        /**
         * Gives the application's Jackson mapper the same include/exclude filter and mix-ins as the
         * CSV mapper, so JSON and HAL responses honor the Accept header's properties too.
         */
        @Bean
        @ConditionalOnProperty(value = "taltenor.view.conditional-include.enabled", havingValue = "true", matchIfMissing = true)
        public Jackson2ObjectMapperBuilderCustomizer conditionalIncludePropertiesJacksonCustomizer() {
            // The mix-ins attach ConditionalIncludeFilterMixIn's @JsonFilter to the listed types,
            // so any Set, Map, List, Collection or DomainResource is written through
            // ConditionalIncludePropertiesFilter. The id given to addFilter must match the
            // mix-in's id, or SimpleFilterProvider fails on the unknown id by default. Map.of
            // takes at most ten pairs, so more types would need Map.ofEntries.
            return builder -> builder
                    .filters(new SimpleFilterProvider().addFilter(ViewSupport.INCLUDE_PROPERTIES, new ConditionalIncludePropertiesFilter()))
                    .mixIns(Map.of(Set.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                            Map.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                            List.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                            Collection.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class,
                            DomainResource.class, ConditionalIncludePropertiesFilter.ConditionalIncludeFilterMixIn.class));
        }
    }

    static class EmbedConfiguration {

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.embed.enabled", havingValue = "true", matchIfMissing = true)
        public EmbedResponseBodyAdvice embedResponseBodyAdvice(final ServletContext servletContext) {
            log.debug("Embed support enabled");

            // Spring injects the servlet context, and it is handed to the advice's constructor.
            return new EmbedResponseBodyAdvice(servletContext);
        }
    }

    static class MetaDirectiveConfiguration {

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.meta-directive.enabled", havingValue = "true", matchIfMissing = true)
        public MetaDirectiveResponseBodyAdvice metaDirectiveResponseBodyAdvice(final Set<MetaDirectiveHandler<?, ?>> metaHandlers) {
            log.debug("Meta Directive support enabled");

            return new MetaDirectiveResponseBodyAdvice(metaHandlers);
        }
    }

    static class AsCodeConfiguration {

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.as-code.enabled", havingValue = "true", matchIfMissing = true)
        public AsCodeResponseBodyAdvice asCodeResponseBodyAdvice(final DomainResolver domainResolver) {
            log.debug("As Code support enabled");

            return new AsCodeResponseBodyAdvice(domainResolver);
        }
    }

    static class DeprecationReportingConfiguration {

        /**
         * The request and response advices are switched by the same property as the deprecation
         * interceptor, so all three are present or absent together.
         */
        @Bean
        @ConditionalOnProperty(value = "taltenor.view.deprecation-reporting.enabled", havingValue = "true", matchIfMissing = true)
        public DeprecationReportingRequestBodyAdvice deprecationReportingRequestBodyAdvice() {
            log.debug("Deprecation Reporting enabled");

            return new DeprecationReportingRequestBodyAdvice();
        }

        @Bean
        @ConditionalOnProperty(value = "taltenor.view.deprecation-reporting.enabled", havingValue = "true", matchIfMissing = true)
        public DeprecationReportingResponseBodyAdvice deprecationReportingResponseBodyAdvice() {
            return new DeprecationReportingResponseBodyAdvice();
        }
    }

    static class CommonExceptionConfiguration {

        /**
         * Declared as a bean here so that taltenor.view.exception.enabled can switch the handler
         * off.
         */
        @Bean
        @ConditionalOnProperty(value = "taltenor.view.exception.enabled", havingValue = "true", matchIfMissing = true)
        public CommonExceptionHandler commonExceptionHandler() {
            return new CommonExceptionHandler();
        }
    }
}
