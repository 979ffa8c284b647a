// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.definition.model.v4.ssl;

import lombok.Data;

/** The "ssl" object of a configuration. */
@Data
public class SslOptions {

    private boolean trustAll;
    private boolean hostnameVerifier = true;
}
