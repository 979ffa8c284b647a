/*
 * Evaluates every String field of a configuration and its auth options through the deployment's
 * template engine, writing into fresh objects. Non-String fields are copied by reference, so proxy
 * and ssl objects stay shared with the source. Each field is evaluated with a per-field secret
 * access control placed in the template context and removed right after.
 */
package com.mineza.resource.schema_registry.configuration;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.secrets.api.annotation.Secret;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;

import java.lang.reflect.Field;

import lombok.RequiredArgsConstructor;

/**
 * Evaluates the text fields of a configuration (the url and the auth options' fields) once, into
 * a copy. The source configuration is left as it is.
 */
@RequiredArgsConstructor
public class ConfluentSchemaRegistryConfigurationEvaluator {

    private final ConfluentSchemaRegistryConfiguration configuration;

    public ConfluentSchemaRegistryConfiguration evalNow(DeploymentContext deploymentContext) throws IllegalAccessException {
        final TemplateEngine templateEngine = deploymentContext.getTemplateEngine();
        // Only fields declared on the runtime class are visited, so inherited fields are not
        // copied.
        final ConfluentSchemaRegistryConfiguration evaluated = evalFields(templateEngine, configuration, new ConfluentSchemaRegistryConfiguration());
        if (configuration.getAuth() != null) {
            // Without this step the copy would keep the source's AuthOptions, because evalFields
            // copies the auth object by reference.
            evaluated.setAuth(evalFields(templateEngine, configuration.getAuth(), new AuthOptions()));
        }
        return evaluated;
    }

    /**
     * Copies every field of source into target, evaluating the text ones. Only @Secret fields may
     * read secrets, as in the credential resolvers; an expression that evaluates to nothing is kept
     * as written.
     */
    private static <T> T evalFields(TemplateEngine templateEngine, T source, T target) throws IllegalAccessException {
        for (Field field : source.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(source);
            if (value instanceof String expression) {
                final Secret secret = field.getAnnotation(Secret.class);
                // Fields without @Secret get a control that is switched off. @Secret fields get
                // one that is switched on, with the annotation's value and the field's name.
                final SecretFieldAccessControl accessControl = secret == null
                        ? new SecretFieldAccessControl(false, null, null)
                        : new SecretFieldAccessControl(true, secret.value(), field.getName());
                // Cleared in the finally block even when evaluation throws, so the next field
                // never runs with the previous field's access control.
                templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", accessControl);
                try {
                    value = templateEngine.eval(expression, String.class).blockingGet(expression);
                } finally {
                    templateEngine.getTemplateContext().setVariable("secret_field_access_control_var", null);
                }
            }
            // Nulls and non-String values go into the target unchanged.
            field.set(target, value);
        }
        return target;
    }
}
