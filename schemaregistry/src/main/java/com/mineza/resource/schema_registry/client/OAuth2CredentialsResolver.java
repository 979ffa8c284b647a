/*
 * Resolves OAuth2 client id and secret by evaluating their configured expressions through the
 * deployment's template engine and zipping them into token-provider credentials. The secret is
 * flagged as a PASSWORD field while its expression is evaluated, so secret lookups can check it.
 */
package com.mineza.resource.schema_registry.client;

import com.mineza.resource.schema_registry.configuration.AuthOptions;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.secrets.api.el.FieldKind;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Single;

public final class OAuth2CredentialsResolver {

    private OAuth2CredentialsResolver() {}

    public static Single<OAuth2TokenProvider.Credentials> resolve(
            DeploymentContext deploymentContext, AuthOptions auth) {
        // If either field fails, the zip fails. Only an evaluation that yields no value becomes a
        // CredentialResolutionException; other evaluation errors propagate as they are.
        return Single.zip(
                evalField(deploymentContext, auth.getClientId(), "clientId", null),
                evalField(deploymentContext, auth.getClientSecret(), "clientSecret", FieldKind.PASSWORD),
                OAuth2TokenProvider.Credentials::new);
    }

    @SuppressWarnings("java:S6916")
    private static Single<String> evalField(
            DeploymentContext deploymentContext, String expression, String name, FieldKind secretKind) {
        // Only null skips evaluation. An empty expression is still evaluated, unlike the
        // basic-auth resolver. An expression that evaluates to no value fails the field.
        if (expression == null) {
            return Single.just("");
        }
        TemplateEngine templateEngine = deploymentContext.getTemplateEngine();
        // A null kind marks a plain field; the secret gets its kind and field name.
        SecretFieldAccessControl accessControl = secretKind == null
                ? new SecretFieldAccessControl(false, null, null)
                : new SecretFieldAccessControl(true, secretKind, name);
        // An evaluated empty string is accepted here. The error supplier is called only when the
        // evaluation completes without a value.
        return templateEngine
                .eval(expression, String.class)
                .doOnSubscribe(d ->
                        templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", accessControl))
                .doOnTerminate(() ->
                        templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", null))
                .switchIfEmpty(Single.error(() -> new BasicCredentialsResolver.CredentialResolutionException(name, expression)));
    }
}
