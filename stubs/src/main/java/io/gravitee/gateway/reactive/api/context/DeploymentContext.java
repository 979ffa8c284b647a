// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.el.TemplateEngine;

public interface DeploymentContext {
    <T> T getComponent(Class<T> componentClass);

    TemplateEngine getTemplateEngine();
}
