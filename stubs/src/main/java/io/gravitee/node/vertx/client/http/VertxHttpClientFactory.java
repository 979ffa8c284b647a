// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.vertx.client.http;

import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.net.ClientSSLOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.net.URI;

import lombok.Builder;

/**
 * Builds an HTTP client on the default target's scheme, host and port, through the proxy and with
 * the ssl options when they are given.
 */
@Builder
public class VertxHttpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final String defaultTarget;
    private final ProxyOptions proxyOptions;
    private final ClientSSLOptions sslOptions;

    public HttpClient createHttpClient() {
        URI target = URI.create(defaultTarget);
        boolean ssl = "https".equals(target.getScheme());
        HttpClientOptions options = new HttpClientOptions()
                .setDefaultHost(target.getHost())
                .setDefaultPort(target.getPort() != -1 ? target.getPort() : ssl ? 443 : 80)
                .setSsl(ssl)
                .setProxyOptions(proxyOptions);
        if (sslOptions != null) {
            options.setTrustAll(sslOptions.isTrustAll())
                    .setVerifyHost(!sslOptions.getHostnameVerificationAlgorithm().isEmpty());
        }
        return vertx.createHttpClient(options);
    }
}
