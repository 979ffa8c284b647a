// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.definition.model.v4.http;

import lombok.Data;

/** The "proxy" object of a configuration. */
@Data
public class HttpProxyOptions {

    private boolean enabled;
    private String host;
    private int port;
    private String username;
    private String password;
}
