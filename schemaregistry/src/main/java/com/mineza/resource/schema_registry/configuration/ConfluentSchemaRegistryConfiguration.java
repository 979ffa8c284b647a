/*
 * Top-level schema registry resource configuration holding the registry URL, proxy and SSL options
 * and nested auth settings, built or bound through Lombok accessors.
 */
package com.mineza.resource.schema_registry.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.gravitee.definition.model.v4.http.HttpProxyOptions;
import io.gravitee.definition.model.v4.ssl.SslOptions;
import io.gravitee.resource.api.ResourceConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class ConfluentSchemaRegistryConfiguration implements ResourceConfiguration {

    private String url;

    /**
     * Bound to JSON key proxy instead of the field name.
     */
    @JsonProperty("proxy")
    private HttpProxyOptions proxyOptions;

    /**
     * Bound to JSON key ssl instead of the field name.
     */
    @JsonProperty("ssl")
    private SslOptions sslOptions;

    private AuthOptions auth;
}
