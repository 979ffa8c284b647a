/*
 * Obtains and caches OAuth2 access tokens using the client-credentials grant against a configured
 * token endpoint. The constructor fixes the endpoint path and builds a Vert.x web client aimed at
 * the endpoint's host, with the resource's proxy and SSL settings. getToken returns the cached
 * token while it is valid; otherwise it starts or joins one shared fetch. That fetch resolves
 * credentials, posts the form, parses the JSON reply and stores the token with its deadline.
 * Failures on that path surface as SchemaLoadException.
 */
package com.mineza.resource.schema_registry.client;

import com.mineza.resource.schema_registry.configuration.AuthOptions;
import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfiguration;

import io.gravitee.apim.common.mapper.HttpProxyOptionsMapper;
import io.gravitee.apim.common.mapper.SslOptionsMapper;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.HttpResponse;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class OAuth2TokenProvider {

    private static final Logger log = NodeLoggerFactory.getLogger(OAuth2TokenProvider.class);

    /**
     * Tokens count as expired this many seconds before expires_in runs out, so a token is not
     * handed out just as it lapses.
     */
    private static final long EXPIRY_MARGIN_SECONDS = 30;

    private final WebClient client;
    private final String tokenEndpointPath;
    private final String scope;
    private final Supplier<Single<Credentials>> credentialsResolver;
    /**
     * cachedToken holds the last good token and its deadline; activeFetch holds the in-flight
     * request that concurrent callers join, or null when none is running.
     */
    private final AtomicReference<CachedToken> cachedToken = new AtomicReference<>();
    private final AtomicReference<Single<String>> activeFetch = new AtomicReference<>();

    public OAuth2TokenProvider(
            Vertx vertx,
            ConfluentSchemaRegistryConfiguration configuration,
            Configuration nodeConfiguration,
            Supplier<Single<Credentials>> credentialsResolver)
            throws URISyntaxException {
        AuthOptions auth = configuration.getAuth();
        this.scope = auth.getScope();
        this.credentialsResolver = credentialsResolver;

        // A URL with no path posts to "/".
        URI tokenEndpointUri = generateUri(auth.getTokenEndpoint());
        String rawPath = tokenEndpointUri.getRawPath();
        this.tokenEndpointPath = (rawPath == null || rawPath.isEmpty()) ? "/" : rawPath;

        this.client = WebClient.wrap(VertxHttpClientFactory.builder()
                .vertx(vertx)
                .nodeConfiguration(nodeConfiguration)
                .defaultTarget(generateDefaultTarget(tokenEndpointUri))
                .proxyOptions(HttpProxyOptionsMapper.INSTANCE.map(configuration.getProxyOptions()))
                .sslOptions(SslOptionsMapper.INSTANCE.map(configuration.getSslOptions()))
                .build()
                .createHttpClient());
    }

    public Single<String> getToken() {
        CachedToken current = cachedToken.get();
        if (current != null && !current.isExpired()) {
            return Single.just(current.token());
        }

        // Concurrent callers share a single in-flight token request
        return Single.defer(() -> {
            // Checked again at subscription time, since another fetch may have filled the cache
            // after the first check.
            CachedToken fresh = cachedToken.get();
            if (fresh != null && !fresh.isExpired()) {
                return Single.just(fresh.token());
            }
            Single<String> existing = activeFetch.get();
            if (existing != null) {
                return existing;
            }
            // cache() shares one HTTP exchange among all subscribers and replays its result.
            // doFinally sits upstream of cache, so activeFetch is cleared once, when the exchange
            // ends. Because cache is lazy, losing the race below sends no request.
            Single<String> newFetch = fetchToken().doFinally(() -> activeFetch.set(null)).cache();
            if (activeFetch.compareAndSet(null, newFetch)) {
                return newFetch;
            }
            // Having lost the race, the caller joins the winner; if the winner has already cleared
            // itself, getToken runs again and either finds the token just cached or starts a new
            // fetch.
            Single<String> currentFetch = activeFetch.get();
            return (currentFetch != null) ? currentFetch : getToken();
        });
    }

    private Single<String> fetchToken() {
        MultiMap form = MultiMap.caseInsensitiveMultiMap();
        form.set("grant_type", "client_credentials");
        if (scope != null && !scope.isBlank()) {
            form.set("scope", scope);
        }

        // Credentials are resolved again on every fetch and sent as an HTTP Basic header. A
        // resolution error is wrapped before any request is made.
        return credentialsResolver
                .get()
                .onErrorResumeNext(throwable ->
                        Single.error(new SchemaLoadException("Can't resolve OAuth2 client credentials", throwable)))
                .flatMap(credentials -> {
                    // This onErrorResumeNext wraps only request errors; errors from
                    // handleTokenResponse come after it and keep their own message.
                    return client.request(HttpMethod.POST, tokenEndpointPath)
                            .basicAuthentication(credentials.clientId(), credentials.clientSecret())
                            .rxSendForm(form)
                            .onErrorResumeNext(throwable -> Single.error(
                                    new SchemaLoadException("Can't obtain OAuth2 token from token endpoint", throwable)))
                            .flatMap(this::handleTokenResponse);
                });
    }

    private Single<String> handleTokenResponse(HttpResponse<Buffer> response) {
        // Any status other than exactly 200, including other 2xx codes, is a failure; the body
        // goes into the message.
        if (response.statusCode() != 200) {
            return Single.error(new SchemaLoadException(String.format(
                    "Failed to obtain OAuth2 token. statusCode=[%s] body=[%s]",
                    response.statusCode(), response.body())));
        }

        Buffer body = response.body();
        if (body == null) {
            return Single.error(new SchemaLoadException("OAuth2 token endpoint returned an empty response body"));
        }

        // A body that is not a JSON object makes this constructor throw, and flatMap turns that
        // into an error.
        JsonObject json = new JsonObject(body);
        String token = json.getString("access_token");
        if (token == null) {
            return Single.error(new SchemaLoadException("OAuth2 token endpoint response did not contain an access_token"));
        }

        // A missing, zero or negative expires_in falls back to 3600. For example, 3600 gives
        // now+3570000 ms. A value of 20 gives max(0,-10)=0, so the token is stored already
        // expired: this call gets it, and the next call fetches again.
        long expiresInSeconds = json.getLong("expires_in", 3600L);
        if (expiresInSeconds <= 0L) {
            expiresInSeconds = 3600L;
        }
        long expiresAtMs = System.currentTimeMillis() + Math.max(0L, expiresInSeconds - EXPIRY_MARGIN_SECONDS) * 1000L;

        cachedToken.set(new CachedToken(token, expiresAtMs));
        log.debug("Obtained new OAuth2 token, expires in {}s", expiresInSeconds);
        return Single.just(token);
    }

    /**
     * The cached token is kept after close.
     */
    public void close() {
        client.close();
    }

    /** Raw clientId/clientSecret resolved from {@link AuthOptions} before token exchange. */
    public record Credentials(String clientId, String clientSecret) {}

    /**
     * expiresAtMs already includes the margin, so isExpired is a plain clock comparison.
     */
    private record CachedToken(String token, long expiresAtMs) {

        boolean isExpired() {
            return System.currentTimeMillis() >= expiresAtMs;
        }
    }

    URI generateUri(String url) throws URISyntaxException {
        if (url == null) {
            throw new URISyntaxException("null", "Token endpoint URL can't be null");
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "https://" + url;
        }
        return new URI(url);
    }

    String generateDefaultTarget(URI uri) {
        String defaultTarget = uri.getScheme() + "://" + uri.getHost();
        // URI.getPort returns -1 when no port is written, and then no port is appended.
        if (uri.getPort() != -1) {
            defaultTarget = defaultTarget + ":" + uri.getPort();
        }
        return defaultTarget;
    }
}
