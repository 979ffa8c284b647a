// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.api.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getOrCreateCache(String name, CacheConfiguration configuration);

    void destroy(String name);
}
