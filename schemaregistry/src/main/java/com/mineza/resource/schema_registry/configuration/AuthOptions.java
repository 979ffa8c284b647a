/*
 * Authentication settings for the schema registry as a Lombok bean with builder and no-arg
 * constructor; the mode enum picks none, basic or OAuth2, each using different fields.
 */
package com.mineza.resource.schema_registry.configuration;

import io.gravitee.secrets.api.annotation.Secret;
import io.gravitee.secrets.api.el.FieldKind;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class AuthOptions {

    private AuthMode mode;
    private String username;
    /**
     * Password and client secret carry the Gravitee secrets password marker.
     */
    @Secret(FieldKind.PASSWORD)
    private String password;
    private String tokenEndpoint;
    private String clientId;
    @Secret(FieldKind.PASSWORD)
    private String clientSecret;
    private String scope;
    private String logicalCluster;
    private String identityPoolId;

    public enum AuthMode {
        NONE,
        BASIC,
        OAUTH2;
    }
}
