/*
 * Adds authentication to an outgoing Vert.x web client request based on the mode in AuthOptions.
 * The result is a Single because basic credentials or an OAuth2 token may be fetched
 * asynchronously before the request is changed. BASIC prefers the optional credentials resolver
 * and falls back to the static username and password. OAUTH2 waits for a token, then sets the
 * bearer header and the optional cluster and identity pool headers. A null options object, a null
 * mode or any other mode returns the request unchanged.
 */
package com.mineza.resource.schema_registry;

import com.mineza.resource.schema_registry.client.OAuth2TokenProvider;
import com.mineza.resource.schema_registry.client.SchemaRegistryClient;
import com.mineza.resource.schema_registry.configuration.AuthOptions;

import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.rxjava3.ext.web.client.HttpRequest;

import java.util.function.Supplier;

public class AuthHelper {

    static final String TARGET_SR_CLUSTER_HEADER = "target-sr-cluster";
    static final String IDENTITY_POOL_ID_HEADER = "Confluent-Identity-Pool-Id";

    private AuthHelper() {}

    public static Single<HttpRequest<Buffer>> configureAuth(
        HttpRequest<Buffer> request,
        AuthOptions auth,
        OAuth2TokenProvider tokenProvider
    ) {
        // Passing a null resolver means BASIC mode always uses the username and password stored in
        // the options.
        return configureAuth(request, auth, tokenProvider, null);
    }

    public static Single<HttpRequest<Buffer>> configureAuth(
        HttpRequest<Buffer> request,
        AuthOptions auth,
        OAuth2TokenProvider tokenProvider,
        Supplier<Single<SchemaRegistryClient.BasicCredentials>> basicCredentialsResolver
    ) {
        // With no mode to act on, the request is emitted as-is rather than failing.
        if (auth == null || auth.getMode() == null) {
            return Single.just(request);
        }
        return switch (auth.getMode()) {
            // The resolver's Single is obtained on every call, so credentials are looked up again
            // each time a request is configured.
            case BASIC -> basicCredentialsResolver != null
                ? basicCredentialsResolver
                    .get()
                    .map(credentials -> request.basicAuthentication(credentials.username(), credentials.password()))
                : Single.just(request.basicAuthentication(auth.getUsername(), auth.getPassword()));
            // A missing provider is reported as an error signal on the Single, not thrown, so
            // callers see it through the reactive chain.
            case OAUTH2 ->
                tokenProvider == null
                    ? Single.error(new IllegalStateException("OAuth2TokenProvider is required when auth mode is OAUTH2"))
                    : tokenProvider.getToken().map(token -> configureOauth(request, auth, token));
            default -> Single.just(request);
        };
    }

    /**
     * Mutates and returns the same request instance, so the request the caller already holds is
     * the authenticated one.
     */
    private static HttpRequest<Buffer> configureOauth(HttpRequest<Buffer> request, AuthOptions auth, String token) {
        request.bearerTokenAuthentication(token);
        // A null or blank value omits the header entirely instead of sending an empty one.
        if (isNotBlank(auth.getLogicalCluster())) {
            request.putHeader(TARGET_SR_CLUSTER_HEADER, auth.getLogicalCluster());
        }
        if (isNotBlank(auth.getIdentityPoolId())) {
            request.putHeader(IDENTITY_POOL_ID_HEADER, auth.getIdentityPoolId());
        }
        return request;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }
}
