/*
 * Defines the contract a meta directive implements: a name, argument normalization, applicability
 * to a resource type, optional prerequisites, and the handle step that writes results to resource
 * wrappers. Only handle has to be implemented.
 */
package io.taltenor.common.util.view.meta;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public interface MetaDirectiveHandler<H, A> {
    /**
     * Strips the interface name from the end of the class's simple name, e.g.
     * FooMetaDirectiveHandler gives Foo; this name becomes the handler part of DirectiveKey.
     */
    default String getMetaDirectiveName() {
        String name = getClass().getSimpleName();
        String interfaceName = MetaDirectiveHandler.class.getSimpleName();
        if (name.endsWith(interfaceName)) {
            name = name.substring(0, name.length() - interfaceName.length());
        }
        return name;
    }

    default A normalizeArguments(Class<? extends H> resourceType, List<String> rawArguments,
                                MetaDirectiveProcessingMessages requestMessaging) throws IllegalArgumentException{
        // With the default null, every use of the handler has the same DirectiveKey and merges
        // into one directive.
        return null;
    }

    default boolean handles(Class<? extends H> resourceType) {
        return true;
    }

    default int getMaxResourceProcessingLimit() {
        return -1;
    }

    default <T extends H> Map<String, MetaDirective.ValidatedMetaDirective<? super T, ?>> getPrerequisites(Class<T> resourceType,
            A arguments, MetaDirectiveProcessingMessages requestMessaging) {
        // The empty default means no prerequisites, so the directive can be ordered in the first
        // pass.
        return Map.of();
    }

    <T extends H> void handle(Class<T> resourceType,
                              A arguments,
                              List<MetaDirectiveResponseWrapper<T>> resources,
                              BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
                              BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
                              MetaDirectiveProcessingMessages requestMessaging);
}
