// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.api.cache;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The in-memory cache manager the host hands in: named Caffeine caches, bounded by maxSize and
 * expiring timeToLiveInMs after each write.
 */
public class InMemoryCacheManager implements CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getOrCreateCache(String name, CacheConfiguration configuration) {
        return (Cache<K, V>) caches.computeIfAbsent(name, key -> {
            Caffeine<Object, Object> builder = Caffeine.newBuilder();
            if (configuration.getMaxSize() > 0) {
                builder.maximumSize(configuration.getMaxSize());
            }
            if (configuration.getTimeToLiveInMs() > 0) {
                builder.expireAfterWrite(Duration.ofMillis(configuration.getTimeToLiveInMs()));
            }
            return new CaffeineCache<>(key, builder.build());
        });
    }

    @Override
    public void destroy(String name) {
        caches.remove(name);
    }

    @RequiredArgsConstructor
    private static class CaffeineCache<K, V> implements Cache<K, V> {

        @Getter
        private final String name;
        private final com.github.benmanes.caffeine.cache.Cache<K, V> store;

        @Override
        public V get(K key) {
            return store.getIfPresent(key);
        }

        @Override
        public void put(K key, V value) {
            store.put(key, value);
        }

        @Override
        public void clear() {
            store.invalidateAll();
        }
    }
}
