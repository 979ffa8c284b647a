// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.schema_registry.api;

import io.gravitee.resource.api.ResourceConfiguration;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import lombok.Setter;

/**
 * The host hands the configuration in, then drives start() and stop().
 */
public abstract class SchemaRegistryResource<C extends ResourceConfiguration> {

    @Setter
    private C configuration;

    public C configuration() {
        return configuration;
    }

    public void start() throws Exception {
        doStart();
    }

    public void stop() throws Exception {
        doStop();
    }

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}

    public abstract Maybe<Schema> getSchemaById(String id);

    public abstract Maybe<Schema> getSchema(String subject);

    public abstract Maybe<Schema> getSchema(String subject, boolean ignoreCache);

    public abstract Maybe<Schema> getSchema(String subject, String version);

    public abstract Maybe<Schema> getSchema(String subject, String version, boolean ignoreCache);

    public Single<List<String>> getVersions(String subject) {
        return Single.error(new UnsupportedOperationException("getVersions is not supported by " + getClass().getSimpleName()));
    }
}
