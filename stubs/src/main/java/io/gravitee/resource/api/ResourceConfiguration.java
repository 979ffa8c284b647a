// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.api;

public interface ResourceConfiguration {}
