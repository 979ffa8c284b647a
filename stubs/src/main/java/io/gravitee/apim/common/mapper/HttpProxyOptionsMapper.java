// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.apim.common.mapper;

import io.gravitee.definition.model.v4.http.HttpProxyOptions;
import io.vertx.core.net.ProxyOptions;

public enum HttpProxyOptionsMapper {
    INSTANCE;

    /** No options, or options not enabled, give no proxy. */
    public ProxyOptions map(HttpProxyOptions options) {
        if (options == null || !options.isEnabled()) {
            return null;
        }
        return new ProxyOptions()
                .setHost(options.getHost())
                .setPort(options.getPort())
                .setUsername(options.getUsername())
                .setPassword(options.getPassword());
    }
}
