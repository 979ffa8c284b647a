// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.api.cache;

import lombok.Builder;
import lombok.Getter;

/** A value of 0 leaves the bound unset. */
@Builder
@Getter
public class CacheConfiguration {

    private final long maxSize;
    private final long timeToLiveInMs;
}
