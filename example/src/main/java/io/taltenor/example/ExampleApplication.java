/*
 * Boots a Spring application that serves notes and wires what its controllers and the library's
 * view processing need. The class annotations switch on view processing, OpenAPI and rate
 * reduction. @Import adds the about endpoint, a diagnostics filter and the configuration that
 * provides InMemoryBeanRepository.Factory, which noteRepository takes as its parameter. The beans
 * add a Redis client, an embedded database with a repository over it, the Note repository, a
 * DomainResolver over the context, and the handler behind ?meta=words.
 */
package io.taltenor.example;

import io.taltenor.common.util.jdbc.EmbeddedDatabaseUtil;
import io.taltenor.common.util.jdbc.GeneralDatabaseRepository;
import io.taltenor.common.util.jdbc.InMemoryBeanRepository;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.common.util.openapi.EnableOpenApi;
import io.taltenor.common.util.rest.about.AboutController;
import io.taltenor.common.util.rest.errors.CommonErrorController;
import io.taltenor.common.util.support.EnableRateReduce;
import io.taltenor.common.util.view.DomainResolver;
import io.taltenor.common.util.view.EnableViewProcessing;
import io.taltenor.common.util.view.meta.MetaDirectiveHandler;
import io.taltenor.common.util.view.meta.MetaDirectiveProcessingMessages;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.sql.DataSource;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@EnableViewProcessing
@EnableOpenApi
@EnableRateReduce
@Import({AboutController.class, DiagnosticsServletFilter.class, InMemoryBeanRepository.SpringConfiguration.class})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // Spring calls shutdown when the context closes, so the client's connections are released. The
    // address comes from example.redis.address, with a local default.
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${example.redis.address:redis://127.0.0.1:6379}") String address) {
        Config config = new Config();
        // Single-server mode: the client talks to one Redis node at that address.
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @Bean
    public CommonErrorController commonErrorController() {
        return new CommonErrorController();
    }

    @Bean
    public DataSource dataSource() {
        // The embedded database is named example and runs the library's version-number table
        // script and db/example.sql.
        return EmbeddedDatabaseUtil.createEmbeddedDatabase("example", null,
                "classpath:io/taltenor/common/util/jdbc/VersionNumberTableMeta.sql", "classpath:db/example.sql");
    }

    @Bean
    public GeneralDatabaseRepository generalDatabaseRepository(DataSource dataSource) {
        return new GeneralDatabaseRepository(dataSource);
    }

    @Bean
    public InMemoryBeanRepository<Note, UUID> noteRepository(InMemoryBeanRepository.Factory factory) throws ReflectiveOperationException {
        return factory.create(Note.class);
    }

    @Bean
    public DomainResolver domainResolver(ApplicationContext applicationContext) {
        return new DomainResolver(applicationContext);
    }

    @Bean
    public WordsMetaDirectiveHandler wordsMetaDirectiveHandler() {
        return new WordsMetaDirectiveHandler();
    }

    /**
     * ?meta=words adds the word count of each note's text under _meta.Words (or the given label).
     */
    public static class WordsMetaDirectiveHandler implements MetaDirectiveHandler<Note, Void> {
        @Override
        public <T extends Note> void handle(Class<T> resourceType, Void arguments,
                                            List<MetaDirectiveResponseWrapper<T>> resources,
                                            BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
                                            BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
                                            MetaDirectiveProcessingMessages requestMessaging) {
            // Each wrapper's word count is handed to metaInjector together with that wrapper. A
            // null text counts 0; otherwise the text is trimmed and split on runs of whitespace,
            // so "  buy  milk now " gives 3.
            resources.forEach(r -> metaInjector.accept(r.getResource().text() == null ? 0
                    : r.getResource().text().trim().split("\\s+").length, r));
        }
    }
}
