// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.api.configuration;

/** The node's configuration; this project reads none of it. */
public interface Configuration {}
