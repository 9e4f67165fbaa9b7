/*
 * Looks up, per domain class, the Spring bean that resolves that class's resources by id or by id
 * plus name. When no bean matches, it falls back to a resolver that always answers empty.
 * getResolver and getCachingResolver each keep one resolver per class in their own concurrent map.
 * The caching variant wraps the bean in an adapter that holds whole resources in 90-second
 * Caffeine caches and applies the caller's accessor after the lookup. The empty fallback is
 * memoized like a real resolver, so a class first requested before its bean exists keeps the empty
 * resolver for the life of this object.
 */
package io.taltenor.common.util.view;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Value;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class DomainResolver {
    /**
     * Queried only on the first request for each class in each map; later calls reuse the memoized
     * resolver.
     */
    private final ApplicationContext applicationContext;

    /**
     * Internal return type, so no there isn't a provision to return warnings to the client from this.
     */
    public interface DomainResourceResolver<ID, C extends DomainResource<?>> {
        /**
         * getFromContext compares this value by equals with the requested class to pick a bean, so
         * it must be the exact class, not a supertype.
         */
        Class<C>            getDomainClass();

        <T> Optional<T>     resolve(ID resourceId, String resourceName, Function<C, T> accessor);

        <T> Optional<T>     resolve(ID resourceId, Function<C, T> accessor);

        /**
         * The default answers with an empty map, so a resolver that does not override it reports
         * no names and the caching adapter has nothing to store for those ids.
         */
        default Map<ID, Optional<String>> resolveNamesForIds(Iterable<ID> ids) {
            return Map.of();
        }

        /**
         * Resolves each id separately through the single-id resolve on a parallel stream;
         * Collectors.toMap throws IllegalStateException if the iterable repeats an id.
         */
        default <T> Map<ID, Optional<T>> resolve(final Iterable<ID> resourceIds, Function<C, T> accessor) {
            return StreamSupport.stream(resourceIds.spliterator(), true)
                    .collect(Collectors.toMap(Function.identity(), resourceId -> this.resolve(resourceId, accessor)));
        }
    }

    @Value
    private static final class EmptyDomainResourceResolver<ID, C extends DomainResource<?>> implements DomainResourceResolver<ID, C> {
        private final Class<C>          domainClass;

        @Override
        public <T> Optional<T> resolve(ID id, String resourceName, Function<C, T> accessor) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> resolve(ID resourceId, Function<C, T> accessor) {
            return Optional.empty();
        }
    }

    /**
     * Decorates a delegate resolver; each of the three lookup kinds has its own cache, and entries
     * expire 90 seconds after being written.
     */
    private static class CachingDomainResourceResolverAdapter<ID, C extends DomainResource<?>> implements DomainResourceResolver<ID, C> {
        private final DomainResourceResolver<ID, C>  delegate;
        /**
         * Values are Optionals, so a miss is cached as Optional.empty and the delegate is not
         * asked again for that id until the entry expires.
         */
        private final Cache<ID, Optional<C>>         fromIdCache;
        private final Cache<Pair<ID, String>, Optional<C>>  fromNameCache;
        private final Cache<ID, Optional<String>>    fromIdNameCache;

        CachingDomainResourceResolverAdapter(DomainResourceResolver<ID, C> delegate) {
            this.delegate = delegate;
            fromIdCache = Caffeine.newBuilder()
                    .expireAfterWrite(90, TimeUnit.SECONDS)
                    .build();
            fromNameCache = Caffeine.newBuilder()
                    .expireAfterWrite(90, TimeUnit.SECONDS)
                    .build();
            fromIdNameCache = Caffeine.newBuilder()
                    .expireAfterWrite(90, TimeUnit.SECONDS)
                    .build();
        }

        @Override
        public Class<C> getDomainClass() {
            return delegate.getDomainClass();
        }

        @Override
        public <T> Optional<T> resolve(ID resourceId, String resourceName, Function<C, T> accessor) {
            // The cache keeps the whole resource (fetched with Function.identity()) and applies
            // the accessor afterwards, so calls with different accessors share one entry:
            // resolve(7, "a", C::getX) then resolve(7, "a", C::getY) within 90 seconds reach the
            // delegate once.
            return fromNameCache.get(new ImmutablePair<>(resourceId, resourceName),
                    key -> delegate.resolve(resourceId, resourceName, Function.identity()))
                    .map(accessor);
        }

        @Override
        public <T> Optional<T> resolve(ID resourceId, Function<C, T> accessor) {
            return fromIdCache.get(resourceId,
                    key -> delegate.resolve(resourceId, Function.identity()))
                    .map(accessor);
        }

        @Override
        public Map<ID, Optional<String>> resolveNamesForIds(Iterable<ID> ids) {
            // getAll passes the ids not already cached, as a set, to the delegate in one call; the
            // cast only narrows that set to the Iterable the delegate expects.
            return fromIdNameCache.getAll(ids, unmappedIds -> delegate.resolveNamesForIds((Iterable<ID>) unmappedIds));
        }
    }

    /**
     * Raw Class keys, one resolver per domain class, never evicted.
     */
    private final Map<Class, DomainResourceResolver> resolverMap = new ConcurrentHashMap<>();

    private final Map<Class, CachingDomainResourceResolverAdapter> cachingResolverMap = new ConcurrentHashMap<>();

    @Autowired
    public DomainResolver(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public <ID, C extends DomainResource<?>> DomainResourceResolver<ID, C> getResolver(Class<C> domainClass) {
        // The resolver found here, including the empty fallback, is stored permanently for this
        // class.
        return resolverMap.computeIfAbsent(domainClass, this::getFromContext);
    }

    public <ID, C extends DomainResource<?>> DomainResourceResolver<ID, C> getCachingResolver(Class<C> domainClass) {
        // Kept apart from resolverMap: the adapter wraps its own context lookup, so plain and
        // caching resolvers for a class never share state.
        return cachingResolverMap.computeIfAbsent(domainClass, k -> new CachingDomainResourceResolverAdapter<>(getFromContext(domainClass)));
    }

    private <ID, C extends DomainResource<?>> DomainResourceResolver<ID, C> getFromContext(Class<C> domainClass) {
        // Scans every DomainResolver bean on each call and takes the first whose domain class
        // equals the requested one.
        return applicationContext.getBeansOfType(DomainResourceResolver.class).values()
                .stream().filter(resolver -> domainClass.equals(resolver.getDomainClass()))
                .findFirst()
                .orElse(new EmptyDomainResourceResolver<>(domainClass));
    }
}
