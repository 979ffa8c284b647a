// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.schema_registry.api;

public enum SchemaType {
    AVRO,
    PROTOBUF,
    JSON,
    UNKNOWN
}
