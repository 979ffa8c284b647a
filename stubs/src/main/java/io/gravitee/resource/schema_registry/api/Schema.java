// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.schema_registry.api;

import java.util.Map;

public interface Schema {
    String getId();

    String getSubject();

    String getVersion();

    String getContent();

    SchemaType getType();

    /** Referenced schemas' contents by subject. */
    Map<String, String> getDependencies();
}
