/*
 * Resolves basic-auth username and password for the schema registry client. It evaluates each
 * configured expression with the deployment's template engine and pairs the two results into
 * credentials. The password is marked as a secret field while it is evaluated. An empty result or
 * a failed evaluation surfaces as a CredentialResolutionException that names the field.
 */
package com.mineza.resource.schema_registry.client;

import com.mineza.resource.schema_registry.configuration.AuthOptions;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.secrets.api.el.FieldKind;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

public final class BasicCredentialsResolver {

    private BasicCredentialsResolver() {}

    public static Single<SchemaRegistryClient.BasicCredentials> resolve(DeploymentContext deploymentContext, AuthOptions auth) {
        // Zip subscribes to both evaluations, so a failure in either one fails the result with
        // that field's exception.
        return Single.zip(evalField(deploymentContext, auth.getUsername(), "username"),
                evalField(deploymentContext, auth.getPassword(), "password", FieldKind.PASSWORD),
                SchemaRegistryClient.BasicCredentials::new);
    }

    private static Single<String> evalField(DeploymentContext deploymentContext, String expression, String name) {
        return evalField(deploymentContext, expression, name, null);
    }

    @SuppressWarnings("java:S6916")
    private static Single<String> evalField(
            DeploymentContext deploymentContext, String expression, String name, FieldKind secretKind) {
        // A null or empty expression returns an empty string without touching the template engine,
        // so an unset field gives empty credentials rather than an error.
        if (expression == null || expression.isEmpty()) {
            return Single.just("");
        }
        TemplateEngine templateEngine = deploymentContext.getTemplateEngine();
        // A null kind marks the field as not sensitive; otherwise the field is flagged with its
        // kind and name for secret lookups made inside the expression.
        SecretFieldAccessControl accessControl = secretKind == null
                ? new SecretFieldAccessControl(false, null, null)
                : new SecretFieldAccessControl(true, secretKind, name);
        // The access-control variable is set on subscribe and cleared on termination. An empty
        // string is filtered out so it takes the same error path as no value. An existing
        // CredentialResolutionException passes through as is, so the empty-value message is not
        // wrapped twice.
        return templateEngine
                .eval(expression, String.class)
                .doOnSubscribe(d ->
                        templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", accessControl))
                .doOnTerminate(() ->
                        templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", null))
                .filter(value -> !value.isEmpty())
                .switchIfEmpty(Maybe.error(new CredentialResolutionException(name, expression)))
                .toSingle()
                .onErrorResumeNext(error -> Single.error(error instanceof CredentialResolutionException cre
                        ? cre
                        : new CredentialResolutionException(name, expression, error)));
    }

    /**
     * The message holds the raw expression, never the evaluated value; field() tells callers which
     * setting to fix.
     */
    public static final class CredentialResolutionException extends RuntimeException {

        private final String field;

        public CredentialResolutionException(String field, String expression) {
            super(("Credential field [%s] evaluated to an empty value (expression: %s)."
                            + " Check the schema registry resource configuration.")
                    .formatted(field, expression));
            this.field = field;
        }

        public CredentialResolutionException(String field, String expression, Throwable cause) {
            super(("Credential field [%s] failed to evaluate (expression: %s)."
                            + " Check the schema registry resource configuration.")
                    .formatted(field, expression),
                    cause);
            this.field = field;
        }

        public String field() {
            return field;
        }
    }
}
