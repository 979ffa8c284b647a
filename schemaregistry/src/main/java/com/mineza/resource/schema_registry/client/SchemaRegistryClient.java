/*
 * Fetches schemas from a Confluent-style schema registry over HTTP and resolves the schemas they
 * reference. The configured URL is normalised once into a base URI, and a Vert.x WebClient is
 * built against its scheme, host and port. Each call builds a request path under the base path and
 * lets AuthHelper prepare the request before sending it. Responses for id, subject/version and
 * subject lookup all go through handleResponse and extractSchema into a RawSchema.
 * resolveTransitiveDependencies then walks the references depth-first, fetching each through
 * fetchBySubjectVersion. BASIC credentials from an optional resolver are cached for thirty
 * seconds, and concurrent callers share one in-flight resolution held in two atomic references.
 */
package com.mineza.resource.schema_registry.client;

import com.mineza.resource.schema_registry.AuthHelper;
import com.mineza.resource.schema_registry.configuration.AuthOptions;
import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfiguration;
import com.mineza.resource.schema_registry.schema.RawSchema;

import io.gravitee.apim.common.mapper.HttpProxyOptionsMapper;
import io.gravitee.apim.common.mapper.SslOptionsMapper;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.resource.schema_registry.api.Reference;
import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.gravitee.resource.schema_registry.api.SchemaType;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.HttpRequest;
import io.vertx.rxjava3.ext.web.client.HttpResponse;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import org.slf4j.Logger;

/**
 * Thin client over Confluent Schema Registry. Fetches a {@link RawSchema} by id or by
 * (subject, version), and resolves referenced dependencies into {@link Schema}.
 */
public class SchemaRegistryClient {

    private static final Logger log = NodeLoggerFactory.getLogger(SchemaRegistryClient.class);

    /**
     * Immutable username/password pair fetched on demand for {@code BASIC} auth.
     */
    public record BasicCredentials(String username, String password) {}

    /**
     * Its default target holds only scheme, host and port, so every request path given to it must
     * start with the base path of registryUri.
     */
    private final WebClient client;

    /**
     * Normalised registry URI. Its path is prepended to every request path, so a registry served
     * under a sub-path still gets correct URLs.
     */
    @Getter(AccessLevel.PACKAGE)
    private final URI registryUri;

    private final AuthOptions authOptions;
    /**
     * Non-null only when the auth mode is OAUTH2; close() closes it along with the web client.
     */
    private final OAuth2TokenProvider tokenProvider;

    /** Supplier resolving per-request basic credentials; null when no BASIC resolver was given. */
    private final Supplier<Single<BasicCredentials>> basicCredentialsResolver;

    /**
     * Cache lifetime in nanoseconds. It is added to System.nanoTime() when credentials are stored
     * and compared with System.nanoTime() on each read.
     */
    private static final long BASIC_CREDENTIALS_CACHE_TTL_NANOS = TimeUnit.SECONDS.toNanos(30);
    /**
     * Holds the last successfully resolved BASIC credentials with their expiry. It is only
     * replaced on success, so a failed resolution leaves any older entry in place.
     */
    final AtomicReference<CachedBasic> cachedBasicCredentials = new AtomicReference<>();

    /**
     * Coalesces concurrent callers onto one in-flight resolution; cleared once it terminates.
     */
    private final AtomicReference<Single<BasicCredentials>> activeBasicResolution = new AtomicReference<>();

    public SchemaRegistryClient(
        final Vertx vertx,
        final ConfluentSchemaRegistryConfiguration configuration,
        final Configuration nodeConfiguration
    ) throws URISyntaxException {
        // Without either resolver, OAuth2 falls back to the static client id and secret from the
        // auth options, and BASIC credential resolution stays disabled.
        this(vertx, configuration, nodeConfiguration, null, null);
    }

    public SchemaRegistryClient(
        final Vertx vertx,
        final ConfluentSchemaRegistryConfiguration configuration,
        final Configuration nodeConfiguration,
        final Supplier<Single<OAuth2TokenProvider.Credentials>> credentialsResolver
    ) throws URISyntaxException {
        // Supplies only an OAuth2 resolver; the BASIC resolver stays null.
        this(vertx, configuration, nodeConfiguration, credentialsResolver, null);
    }

    /**
     * @param credentialsResolver OAuth2 resolver invoked per token fetch (null falls back to
     *                            static credentials).
     * @param basicCredentialsResolver BASIC resolver invoked per request (null disables BASIC
     *                                 credential resolution).
     */
    public SchemaRegistryClient(
        final Vertx vertx,
        final ConfluentSchemaRegistryConfiguration configuration,
        final Configuration nodeConfiguration,
        final Supplier<Single<OAuth2TokenProvider.Credentials>> credentialsResolver,
        final Supplier<Single<BasicCredentials>> basicCredentialsResolver
    ) throws URISyntaxException {
        // May be null; the OAUTH2 check below tests for that, and the value is passed to
        // AuthHelper unchanged.
        this.authOptions = configuration.getAuth();
        // Wraps the caller's resolver so that every request goes through the TTL cache and
        // in-flight coalescing instead of calling the backend directly.
        this.basicCredentialsResolver = basicCredentialsResolver != null
            ? () -> resolveBasicCredentialsCached(basicCredentialsResolver)
            : null;

        registryUri = generateUri(configuration.getUrl());
        final String defaultTarget = generateDefaultTarget(registryUri);

        // The token provider is built only for OAUTH2 mode, which is why it can be null everywhere
        // else.
        if (authOptions != null && authOptions.getMode() == AuthOptions.AuthMode.OAUTH2) {
            // The static fallback reads the client id and secret from authOptions each time a
            // token is fetched, not once at construction.
            final Supplier<Single<OAuth2TokenProvider.Credentials>> resolver = credentialsResolver != null
                ? credentialsResolver
                : () ->
                    Single.just(
                        new OAuth2TokenProvider.Credentials(authOptions.getClientId(), authOptions.getClientSecret())
                    );
            this.tokenProvider = new OAuth2TokenProvider(vertx, configuration, nodeConfiguration, resolver);
        } else {
            this.tokenProvider = null;
        }

        // Proxy and SSL settings come from the resource configuration; node-level settings are
        // passed through nodeConfiguration.
        client =
            WebClient.wrap(
                VertxHttpClientFactory
                    .builder()
                    .vertx(vertx)
                    .nodeConfiguration(nodeConfiguration)
                    .defaultTarget(defaultTarget)
                    .proxyOptions(HttpProxyOptionsMapper.INSTANCE.map(configuration.getProxyOptions()))
                    .sslOptions(SslOptionsMapper.INSTANCE.map(configuration.getSslOptions()))
                    .build()
                    .createHttpClient()
            );
    }

    /** Returns the cached BASIC credentials when still valid, else joins or starts a single in-flight resolution. */
    Single<BasicCredentials> resolveBasicCredentialsCached(final Supplier<Single<BasicCredentials>> resolver) {
        // This fast path serves a still-valid cache entry at assembly time without building a
        // deferred chain.
        final CachedBasic cached = cachedBasicCredentials.get();
        if (cached != null && cached.isValid()) {
            return Single.just(cached.credentials());
        }
        // Defer so every caller reads the cache/in-flight state at subscribe time, not at assembly time.
        return Single.defer(() -> {
            // The cache is checked again at subscribe time, because another caller may have filled
            // it after the first check.
            final CachedBasic recheck = cachedBasicCredentials.get();
            if (recheck != null && recheck.isValid()) {
                return Single.just(recheck.credentials());
            }

            // A resolution already in flight is joined rather than started again.
            Single<BasicCredentials> resolution = activeBasicResolution.get();
            if (resolution == null) {
                // The success hook stores the credentials with an expiry of now plus thirty
                // seconds. doFinally empties the in-flight slot on success, error or disposal.
                // cache() subscribes to the resolver once and replays its single result or error
                // to every joined subscriber.
                final Single<BasicCredentials> fresh = resolver
                    .get()
                    .doOnSuccess(creds ->
                        cachedBasicCredentials.set(
                            new CachedBasic(creds, System.nanoTime() + BASIC_CREDENTIALS_CACHE_TTL_NANOS)
                        )
                    )
                    .doFinally(() -> activeBasicResolution.set(null))
                    .cache();
                // The compare-and-set installs the new chain only if the slot is still empty, so
                // at most one installed resolution exists at a time.
                if (activeBasicResolution.compareAndSet(null, fresh)) {
                    resolution = fresh;
                } else {
                    // Another caller installed a resolution between get() and CAS — join it to avoid a second backend call.
                    final Single<BasicCredentials> winner = activeBasicResolution.get();
                    // A null winner means the competing resolution has already finished and
                    // cleared the slot.
                    if (winner != null) {
                        resolution = winner;
                    } else {
                        // Starts over, which either reads the credentials the finished resolution
                        // just cached or starts a new resolution.
                        return resolveBasicCredentialsCached(resolver);
                    }
                }
            }
            // Nothing reaches the backend until the first subscriber subscribes here, because
            // cache() is lazy.
            return resolution;
        });
    }

    /** Basic-auth credentials cached until the given expiry time. */
    private record CachedBasic(BasicCredentials credentials, long expiresAtNanos) {
        /**
         * Valid while the current monotonic time is still before the stored expiry.
         */
        boolean isValid() {
            return System.nanoTime() < expiresAtNanos;
        }
    }

    URI generateUri(final String url) throws URISyntaxException {
        // Prepend https when no scheme is given.
        String registryUrl = url.startsWith("https://") || url.startsWith("http://") ? url : "https://" + url;

        // Strip trailing slash.
        if (registryUrl.endsWith("/")) {
            registryUrl = registryUrl.substring(0, registryUrl.length() - 1);
        }

        return new URI(registryUrl);
    }

    String generateDefaultTarget(final URI uri) {
        String defaultTarget = uri.getScheme() + "://" + uri.getHost();
        // getPort() returns -1 when the URL has no port, so the scheme's default port applies.
        if (uri.getPort() != -1) {
            defaultTarget += ":" + uri.getPort();
        }
        return defaultTarget;
    }

    /**
     * The token provider exists only in OAUTH2 mode, hence the null check.
     */
    public void close() {
        client.close();
        if (tokenProvider != null) {
            tokenProvider.close();
        }
    }

    /** Fetches a schema by global id, resolving any referenced dependencies. */
    public Maybe<Schema> getSchemaById(final String id) {
        // Completes empty when the registry answers 404 for the id.
        return fetchById(id).flatMap(this::resolveTransitiveDependencies);
    }

    /** Fetches a schema by {@code subject}/{@code version}, resolving any referenced dependencies. */
    public Maybe<Schema> getSchema(final String subject, final String version) {
        // The version is inserted into the path as given, so values such as "latest" are passed
        // straight to the registry.
        return fetchBySubjectVersion(subject, version).flatMap(this::resolveTransitiveDependencies);
    }

    /**
     * Maps any auth-stage failure to {@link SchemaLoadException}. Credential-resolution
     * failures get a distinct message.
     */
    private static <T> Single<T> mapAuthError(final Throwable t) {
        // Only credential-resolution failures get their own message. Every other error before a
        // response arrives, including send failures, is reported as a connection failure.
        if (t instanceof BasicCredentialsResolver.CredentialResolutionException cre) {
            return Single.error(new SchemaLoadException("Credential resolution failed: " + cre.getMessage(), t));
        }
        return Single.error(new SchemaLoadException("Can't connect to the registry", t));
    }

    private Maybe<RawSchema> fetchById(final String id) {
        // The null check returns an error Maybe instead of building a path with "null" in it.
        if (id == null) {
            return Maybe.error(new SchemaLoadException("schema id can't be null"));
        }

        // The id is concatenated into the path without encoding.
        final String uri = registryUri.getPath() + "/schemas/ids/" + id;
        log.debug("Fetch schema from {}://{}{}", registryUri.getScheme(), registryUri.getHost(), uri);
        final HttpRequest<Buffer> request = client.request(HttpMethod.GET, uri);

        // configureAuth runs before rxSend, and the error mapping sits after both. Status-code
        // errors raised later in handleResponse are therefore not rewrapped as connection
        // failures.
        return AuthHelper
            .configureAuth(request, authOptions, tokenProvider, basicCredentialsResolver)
            .flatMap(HttpRequest::rxSend)
            .onErrorResumeNext(SchemaRegistryClient::mapAuthError)
            .flatMapMaybe(response -> handleResponse(response, id));
    }

    private Maybe<RawSchema> fetchBySubjectVersion(final String subject, final String version) {
        if (subject == null) {
            return Maybe.error(new SchemaLoadException("subject can't be null"));
        }

        // Reference resolution reuses this path with a numeric version or "latest".
        final String uri = registryUri.getPath() + "/subjects/" + subject + "/versions/" + version;
        log.debug("Fetch schema from {}://{}{}", registryUri.getScheme(), registryUri.getHost(), uri);
        final HttpRequest<Buffer> request = client.request(HttpMethod.GET, uri);

        return AuthHelper
            .configureAuth(request, authOptions, tokenProvider, basicCredentialsResolver)
            .flatMap(HttpRequest::rxSend)
            .onErrorResumeNext(SchemaRegistryClient::mapAuthError)
            .flatMapMaybe(response -> handleResponse(response, subject, version));
    }

    /**
     * Looks up the given schema content under {@code subject}.
     *
     * @param schemaContent schema content to look up
     * @return resolved schema plus dependencies, or empty when the registry answers 404
     */
    public Maybe<Schema> lookupUnderSubject(final String subject, final String schemaContent) {
        if (subject == null) {
            return Maybe.error(new SchemaLoadException("subject can't be null"));
        }
        if (schemaContent == null) {
            return Maybe.error(new SchemaLoadException("schema content can't be null"));
        }

        // POSTs {"schema": content} to /subjects/{subject} to ask the registry whether that
        // content is registered under the subject.
        final String uri = registryUri.getPath() + "/subjects/" + subject;

        log.debug("Lookup schema under subject from {}://{}{}", registryUri.getScheme(), registryUri.getHost(), uri);

        final JsonObject body = new JsonObject().put("schema", schemaContent);

        final HttpRequest<Buffer> request = client.request(HttpMethod.POST, uri);

        // The literal "membership" takes the version slot only for the 404 debug log. Like the
        // fetch methods, a found schema also gets its references resolved.
        return AuthHelper
            .configureAuth(request, authOptions, tokenProvider, basicCredentialsResolver)
            .flatMap(req -> req.rxSendJsonObject(body))
            .onErrorResumeNext(SchemaRegistryClient::mapAuthError)
            .flatMapMaybe(response -> handleResponse(response, subject, "membership"))
            .flatMap(this::resolveTransitiveDependencies);
    }

    /** Returns all versions registered under {@code subject}; empty for 404. */
    public Single<List<String>> getVersions(final String subject) {
        if (subject == null) {
            return Single.error(new SchemaLoadException("subject can't be null"));
        }

        final String uri = registryUri.getPath() + "/subjects/" + subject + "/versions";
        log.debug("List versions for subject from {}://{}{}", registryUri.getScheme(), registryUri.getHost(), uri);
        final HttpRequest<Buffer> request = client.request(HttpMethod.GET, uri);

        return AuthHelper
            .configureAuth(request, authOptions, tokenProvider, basicCredentialsResolver)
            .flatMap(HttpRequest::rxSend)
            .onErrorResumeNext(SchemaRegistryClient::mapAuthError)
            .map(response -> {
                // A 404 becomes an empty list instead of an error. A 401 gets no special message
                // here and falls into the generic error below.
                if (response.statusCode() == 404) {
                    return List.<String>of();
                }
                if (response.statusCode() != 200) {
                    throw new SchemaLoadException(
                        String.format(
                            "Unexpected response from registry. statusCode=[%s] body=[%s]",
                            response.statusCode(),
                            response.body()
                        )
                    );
                }
                // Registry returns a JSON array of versions; each entry is stringified.
                final JsonArray array = new JsonArray(response.body());
                // String.valueOf turns numeric entries such as [1, 2] into "1" and "2".
                return array.stream().map(String::valueOf).toList();
            });
    }

    /**
     * Overload used for subject-based calls. 200 is parsed, 401 gets a configuration hint, 404
     * completes empty, and any other status errors with its body.
     */
    private Maybe<RawSchema> handleResponse(final HttpResponse<Buffer> response, final String subject, final String version) {
        final Buffer body = response.body();
        if (response.statusCode() == 200) {
            return extractSchema(body);
        } else if (response.statusCode() == 401) {
            return Maybe.error(new SchemaLoadException("Unauthorized to fetch schema. Check the resource configuration."));
        } else if (response.statusCode() == 404) {
            log.debug("No schema found with subject=[{}] version=[{}]", subject, version);
            return Maybe.empty();
        }

        return Maybe.error(
            new SchemaLoadException(
                String.format("Unexpected response from registry. statusCode=[%s] body=[%s]", response.statusCode(), body)
            )
        );
    }

    /**
     * Same status handling as the subject/version overload; only the 404 log line names the id
     * instead.
     */
    private Maybe<RawSchema> handleResponse(final HttpResponse<Buffer> response, final String id) {
        final Buffer body = response.body();
        if (response.statusCode() == 200) {
            return extractSchema(body);
        } else if (response.statusCode() == 401) {
            return Maybe.error(new SchemaLoadException("Unauthorized to fetch schema. Check the resource configuration."));
        } else if (response.statusCode() == 404) {
            log.debug("No schema found with id=[{}]", id);
            return Maybe.empty();
        }

        return Maybe.error(
            new SchemaLoadException(
                String.format("Unexpected response from registry. statusCode=[%s] body=[%s]", response.statusCode(), body)
            )
        );
    }

    private Maybe<RawSchema> extractSchema(final Buffer body) {
        // A body that is not a JSON object makes this constructor throw, and the surrounding
        // flatMapMaybe turns that into an error signal.
        final JsonObject jsonResponse = new JsonObject(body);
        log.debug("Schema registry response: [{}]", jsonResponse);

        // A 200 body without a "schema" key is treated as an error, not as an empty result.
        if (!jsonResponse.containsKey("schema")) {
            return Maybe.error(new SchemaLoadException(String.format("Can't find schema in response: %s", jsonResponse)));
        }

        // `id` and `version` can be numeric or string in the registry response.
        final RawSchema rawSchema = RawSchema
            .builder()
            .content(jsonResponse.getString("schema"))
            .id(stringValue(jsonResponse.getValue("id")))
            .subject(jsonResponse.getString("subject"))
            .version(stringValue(jsonResponse.getValue("version")))
            .type(parseSchemaType(jsonResponse.getString("schemaType")))
            .build();

        // The references array is optional. Entries are appended in response order, and that order
        // is also the order in which they are walked.
        final JsonArray references = jsonResponse.getJsonArray("references");
        if (references != null) {
            references.forEach(ref -> {
                final JsonObject refJson = (JsonObject) ref;
                // A reference's version may be null here, because getInteger returns null for a
                // missing key; walkReferences treats that as "latest".
                rawSchema
                    .getReferences()
                    .add(
                        new Reference(refJson.getString("name"), refJson.getString("subject"), refJson.getInteger("version"))
                    );
            });
        }

        return Maybe.just(rawSchema);
    }

    /**
     * Walks the schema reference graph depth-first and flattens every reachable schema into
     * {@link Schema#getDependencies()} keyed by subject. The root is excluded. {@code subject@version}
     * dedupes the walk — a diamond graph with the same (subject, version) on multiple paths is
     * fetched once.
     *
     * <p>References without a positive version are fetched as {@code latest}. A missing referenced
     * schema is a hard failure.
     */
    private Maybe<Schema> resolveTransitiveDependencies(final RawSchema root) {
        // Without references the root is returned as-is and its dependencies are not set.
        final List<Reference> refs = root.getReferences();
        if (refs.isEmpty()) {
            return Maybe.just(root);
        }

        final Set<String> visited = new HashSet<>();
        // The root is marked visited so a reference back to the root at the same version is not
        // fetched again. For example, a root at "3" and a reference with version 3 both give the
        // key "orders@3".
        visited.add(referenceKey(root.getSubject(), root.getVersion()));
        // Insertion order follows the order entries are first added, which is post-order: a
        // dependency is stored before the schema that references it.
        final Map<String, String> out = new LinkedHashMap<>();

        // The Maybe runs only after the whole walk completes; any failed fetch aborts the result.
        return walkReferences(refs, out, visited).andThen(
            Maybe.fromCallable(() -> {
                // A reference that shares the root's subject at another version is removed, so the
                // map never contains the root's own subject.
                out.remove(root.getSubject());
                root.setDependencies(out);
                return root;
            })
        );
    }

    private Completable walkReferences(final List<Reference> refs, final Map<String, String> out, final Set<String> visited) {
        return Flowable
            .fromIterable(refs)
            .concatMapCompletable(ref -> {
                final Integer refVersion = ref.getVersion();
                // A null, zero or negative version becomes "latest". The keys "orders@latest" and
                // "orders@5" then differ, so the same schema referenced both ways is fetched
                // twice.
                final String resolvedVersion = (refVersion != null && refVersion > 0) ? String.valueOf(refVersion) : "latest";
                final String key = referenceKey(ref.getSubject(), resolvedVersion);

                // Set.add returns false for a key already seen, which ends both diamond paths and
                // cycles.
                if (!visited.add(key)) {
                    return Completable.complete();
                }

                // The registry's 404, which is empty here, becomes a hard error naming the missing
                // subject@version.
                return fetchBySubjectVersion(ref.getSubject(), resolvedVersion)
                    .switchIfEmpty(Maybe.error(() -> new SchemaLoadException("Referenced schema not found: " + key)))
                    .flatMapCompletable(sub -> {
                        // Use the reference's declared subject as the map key regardless of what
                        // the registry returned.
                        sub.setSubject(ref.getSubject());
                        // Nested references are walked before this schema is recorded.
                        final Completable subRefs = sub.getReferences().isEmpty()
                            ? Completable.complete()
                            : walkReferences(sub.getReferences(), out, visited);
                        // A put for a subject already in the map replaces the content but keeps
                        // the subject's first position, so the last version walked wins.
                        return subRefs.doOnComplete(() -> out.put(sub.getSubject(), sub.getContent()));
                    });
            });
    }

    /**
     * Version labels are kept as strings, so "5" and "latest" never collide.
     */
    private static String referenceKey(final String subject, final String version) {
        return subject + "@" + version;
    }

    /**
     * For example, a numeric id 42 becomes "42", and a missing value stays null.
     */
    private static String stringValue(final Object value) {
        return value == null ? null : String.valueOf(value);
    }

    // A missing type defaults to AVRO; unrecognised types map to UNKNOWN.
    private static SchemaType parseSchemaType(final String type) {
        // A switch on a null string would throw NullPointerException, so the missing-type case
        // must be checked first.
        if (type == null) {
            return SchemaType.AVRO;
        }
        return switch (type) {
            case "AVRO" -> SchemaType.AVRO;
            case "PROTOBUF" -> SchemaType.PROTOBUF;
            case "JSON" -> SchemaType.JSON;
            // Any type string not listed maps to UNKNOWN instead of failing.
            default -> SchemaType.UNKNOWN;
        };
    }
}
