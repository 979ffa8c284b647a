// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.schema_registry.api;

public class SchemaLoadException extends RuntimeException {

    public SchemaLoadException(String message) {
        super(message);
    }

    public SchemaLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
