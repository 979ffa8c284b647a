// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.apim.common.mapper;

import io.gravitee.definition.model.v4.ssl.SslOptions;
import io.vertx.core.net.ClientSSLOptions;

public enum SslOptionsMapper {
    INSTANCE;

    public ClientSSLOptions map(SslOptions options) {
        if (options == null) {
            return null;
        }
        return new ClientSSLOptions()
                .setTrustAll(options.isTrustAll())
                .setHostnameVerificationAlgorithm(options.isHostnameVerifier() ? "HTTPS" : "");
    }
}
