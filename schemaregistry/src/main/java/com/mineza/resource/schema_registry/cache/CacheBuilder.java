/*
 * Creates or fetches the two named caches used by the schema registry resource from the node's
 * CacheManager. The general cache holds up to 1000 entries and sets no time-to-live here. The
 * latest cache holds up to 500 entries, each expiring after five minutes. Both names combine a
 * fixed prefix, the API id and the MD5 of the registry URL. Because of this, getOrCreateCache
 * returns the same cache for the same API and URL pair and separate caches otherwise.
 */
package com.mineza.resource.schema_registry.cache;

import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfiguration;

import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.resource.schema_registry.api.Schema;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CacheBuilder {

    private final static char KEY_SEPARATOR = '_';
    /**
     * The prefix already ends with the separator character.
     */
    private final static String CACHE_PREFIX = "confluent-schema-registry-cache" + KEY_SEPARATOR;

    /**
     * No time-to-live is set, so entries here leave only through the size bound or when the cache
     * is destroyed.
     */
    public static Cache<String, Schema> buildCache(CacheManager cacheManager, String apiId, ConfluentSchemaRegistryConfiguration configuration) {
        CacheConfiguration cacheConfiguration = CacheConfiguration.builder()
                .maxSize(1000)
                .build();

        return cacheManager.getOrCreateCache(cacheName(apiId, configuration.getUrl()), cacheConfiguration);
    }

    public static Cache<String, Schema> buildCacheForLatest(CacheManager cacheManager, String apiId, ConfluentSchemaRegistryConfiguration configuration) {
        // After 300000 ms a cached latest schema expires, so a newly registered version is fetched
        // at the next lookup.
        CacheConfiguration cacheConfiguration = CacheConfiguration.builder()
                .maxSize(500)
                .timeToLiveInMs(Duration.ofMinutes(5).toMillis())
                .build();

        return cacheManager.getOrCreateCache(cacheNameForLatest(apiId, configuration.getUrl()), cacheConfiguration);
    }

    public static String cacheName(String apiId, String url) {
        // Because the prefix ends in '_' and another separator follows it, this name has two
        // underscores before the API id. That keeps it different from the latest cache's name.
        return CACHE_PREFIX + KEY_SEPARATOR + apiId + KEY_SEPARATOR + DigestUtils.md5Digest(url.getBytes(StandardCharsets.UTF_8));
    }

    public static String cacheNameForLatest(String apiId, String url) {
        return CACHE_PREFIX + "latest" + KEY_SEPARATOR + apiId + KEY_SEPARATOR + DigestUtils.md5Digest(url.getBytes(StandardCharsets.UTF_8));
    }

}
