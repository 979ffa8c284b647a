/*
 * Carries one schema's fields as read, built with Lombok's builder. subject and dependencies stay
 * settable so they can be filled in after building, and dependencies is null until then.
 */
package com.mineza.resource.schema_registry.schema;

import io.gravitee.resource.schema_registry.api.Reference;
import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * A schema as the registry or the configuration gives it. The references it declares are kept
 * apart until they are resolved into dependencies.
 */
@Builder
@Getter
public class RawSchema implements Schema {

    private final String id;
    @Setter
    private String subject;
    private final String version;
    private final String content;
    private final SchemaType type;
    @Setter
    private Map<String, String> dependencies;
    /**
     * Without builder.Default, a builder that never set references would leave the field null
     * instead of an empty list.
     */
    @Builder.Default
    private final List<Reference> references = new ArrayList<>();
}
