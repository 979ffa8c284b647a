/*
 * Serves schema registry lookups for one API by putting two caches in front of
 * SchemaRegistryClient. The general cache holds schemas by id, by subject_version and by subject
 * plus content digest. The latest cache holds the newest schema per subject and expires entries
 * after five minutes. doStart must run before any lookup, because it builds the client and both
 * caches. Each lookup checks its cache, calls the client on a miss and stores only successful
 * results. doStop closes the client and destroys both caches.
 */
package com.mineza.resource.schema_registry;

import com.mineza.resource.schema_registry.cache.CacheBuilder;
import com.mineza.resource.schema_registry.cache.DigestUtils;
import com.mineza.resource.schema_registry.client.BasicCredentialsResolver;
import com.mineza.resource.schema_registry.client.OAuth2CredentialsResolver;
import com.mineza.resource.schema_registry.client.OAuth2TokenProvider;
import com.mineza.resource.schema_registry.client.SchemaRegistryClient;
import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfiguration;
import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfigurationEvaluator;

import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactor.ReactableApi;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

public class ConfluentSchemaRegistryResource extends SchemaRegistryResource<ConfluentSchemaRegistryConfiguration> implements ApplicationContextAware {

    private static final Logger log = NodeLoggerFactory.getLogger(ConfluentSchemaRegistryResource.class);

    @Inject
    private DeploymentContext deploymentContext;

    /**
     * Set through setApplicationContext and read in doStart for the Vertx, Configuration and
     * CacheManager beans.
     */
    private ApplicationContext applicationContext;

    private SchemaRegistryClient client;

    private CacheManager cacheManager;
    private Cache<String, Schema> cache;
    private Cache<String, Schema> cacheLatest;

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // The evaluated configuration supplies the client settings and the registry URL that names
        // the caches.
        final ConfluentSchemaRegistryConfiguration resolvedConfiguration = new ConfluentSchemaRegistryConfigurationEvaluator(
            configuration()
        ).evalNow(deploymentContext);

        // The credential suppliers read auth from this raw configuration each time the client
        // invokes them, rather than reusing values evaluated once at start.
        final ConfluentSchemaRegistryConfiguration rawConfiguration = configuration();
        final Supplier<Single<OAuth2TokenProvider.Credentials>> credentialsResolver = () ->
            OAuth2CredentialsResolver.resolve(deploymentContext, rawConfiguration.getAuth());
        final Supplier<Single<SchemaRegistryClient.BasicCredentials>> basicCredentialsResolver = () ->
            BasicCredentialsResolver.resolve(deploymentContext, rawConfiguration.getAuth());
        this.client =
            new SchemaRegistryClient(
                applicationContext.getBean(Vertx.class),
                resolvedConfiguration,
                applicationContext.getBean(Configuration.class),
                credentialsResolver,
                basicCredentialsResolver
            );

        // The API id is part of every cache name, so each API gets its own pair of caches per
        // registry URL.
        final ReactableApi api = deploymentContext.getComponent(ReactableApi.class);

        this.cacheManager = applicationContext.getBean(CacheManager.class);
        this.cache = CacheBuilder.buildCache(cacheManager, api.getId(), resolvedConfiguration);
        this.cacheLatest = CacheBuilder.buildCacheForLatest(cacheManager, api.getId(), resolvedConfiguration);
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();
        // Each field is null-checked because stop may run after a start that failed partway.
        if (client != null) {
            client.close();
        }
        if (cache != null) {
            // The cache is destroyed by name in the manager and its local handle is cleared, then
            // nulled so a repeated stop skips it.
            cacheManager.destroy(cache.getName());
            cache.clear();
            cache = null;
        }
        if (cacheLatest != null) {
            cacheManager.destroy(cacheLatest.getName());
            cacheLatest.clear();
            cacheLatest = null;
        }
    }

    @Override
    public Maybe<Schema> getSchemaById(String id) {
        if (id == null) {
            return Maybe.error(new SchemaLoadException("schema id can't be null"));
        }
        // A cache hit returns at once without a registry call.
        final Schema cachedSchema = cache.get(id);
        if (null != cachedSchema) {
            return Maybe.just(cachedSchema);
        }

        // doOnSuccess fires only when a schema is emitted, so empty or failed results are not
        // cached and the next call tries the registry again.
        return client.getSchemaById(id).doOnSuccess(schema -> cache.put(id, schema));
    }

    @Override
    public Maybe<Schema> getSchema(String subject) {
        return getSchema(subject, false);
    }

    /**
     * ignoreCache skips only the read; the fresh result is still written to both caches.
     */
    public Maybe<Schema> getSchema(String subject, boolean ignoreCache) {
        if (subject == null) {
            return Maybe.error(new SchemaLoadException("subject can't be null"));
        }
        if (!ignoreCache) {
            final Schema cachedLatestSchema = cacheLatest.get(subject);
            if (null != cachedLatestSchema) {
                return Maybe.just(cachedLatestSchema);
            }
        }

        // The latest schema is stored under three keys so later calls hit the cache. The subject
        // goes into the latest cache, and the id and subject_version go into the general cache.
        // For example, subject "orders" at version "3" is also stored under "orders_3".
        return client
            .getSchema(subject, "latest")
            .doOnSuccess(schema -> {
                cacheLatest.put(subject, schema);
                cache.put(schema.getId(), schema);
                cache.put(cacheKey(schema), schema);
            });
    }

    @Override
    public Maybe<Schema> getSchema(String subject, String version) {
        return getSchema(subject, version, false);
    }

    public Maybe<Schema> getSchema(String subject, String version, boolean ignoreCache) {
        if (subject == null) {
            return Maybe.error(new SchemaLoadException("subject can't be null"));
        }
        // A null version falls back to the latest-version path and keeps the caller's ignoreCache
        // choice.
        if (version == null) {
            log.debug("No version provided, fetch the latest version");
            return getSchema(subject, ignoreCache);
        }
        if (!ignoreCache) {
            // Version "2" of subject "orders" is looked up under "orders_2".
            final Schema cachedSchema = cache.get(cacheKey(subject, version));
            if (null != cachedSchema) {
                return Maybe.just(cachedSchema);
            }
        }

        return client
            .getSchema(subject, version)
            .doOnSuccess(schema -> {
                // A versioned fetch never updates the latest cache, even if that version is
                // currently the newest.
                cache.put(schema.getId(), schema);
                cache.put(cacheKey(schema), schema);
            });
    }

    /**
     * Looks up the schema registered under a given subject for the provided schema content.
     *
     * <p>Results are cached by subject and the MD5 digest of the schema content.</p>
     *
     * @param subject       Subject name to perform the lookup against.
     * @param schemaContent Raw schema content.
     */
    public Maybe<Schema> lookupUnderSubject(String subject, String schemaContent) {
        if (subject == null) {
            return Maybe.error(new SchemaLoadException("subject can't be null"));
        }
        if (schemaContent == null) {
            return Maybe.error(new SchemaLoadException("schema content can't be null"));
        }

        // The key is the subject, "_member_" and the MD5 of the content's UTF-8 bytes. Content
        // that differs even in whitespace therefore gets a separate entry.
        final String key = membershipKey(subject, schemaContent);
        final Schema cachedSchema = cache.get(key);
        if (null != cachedSchema) {
            return Maybe.just(cachedSchema);
        }

        return client.lookupUnderSubject(subject, schemaContent).doOnSuccess(schema -> cache.put(key, schema));
    }

    /**
     * Retrieves all the versions of a given subject.
     *
     * @param subject Subject name to fetch versions from.
     * @return A single of the list of versions (as strings).
     */
    @Override
    public Single<List<String>> getVersions(String subject) {
        if (subject == null) {
            return Single.error(new SchemaLoadException("subject can't be null"));
        }

        // Version lists are never cached; each call goes to the registry.
        return client.getVersions(subject);
    }

    private static String cacheKey(Schema schema) {
        return cacheKey(schema.getSubject(), schema.getVersion());
    }

    private static String cacheKey(String subject, String version) {
        // Joins subject and version with an underscore; subject "orders" with version "latest"
        // gives "orders_latest".
        return subject + '_' + version;
    }

    private static String membershipKey(String subject, String schemaContent) {
        return subject + "_member_" + DigestUtils.md5Digest(schemaContent.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
