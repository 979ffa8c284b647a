// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.resource.schema_registry.api;

import lombok.Value;

@Value
public class Reference {

    String name;
    String subject;
    Integer version;
}
