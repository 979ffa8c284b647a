/*
 * Serves schemas declared in the resource configuration from memory, without contacting any
 * external registry. At start, each configured entry becomes a schema with version "1", and two
 * unmodifiable maps index those schemas by id and by subject. Every lookup reads one of these maps
 * and emits the matching schema, or completes empty when no key matches. doStart must run before
 * any lookup, since the maps are only assigned there.
 */
package com.mineza.resource.schema_registry.embedded;

import com.mineza.resource.schema_registry.embedded.configuration.EmbeddedSchemaRegistryResourceConfiguration;
import com.mineza.resource.schema_registry.schema.RawSchema;

import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EmbeddedSchemaRegistryResource
    extends SchemaRegistryResource<EmbeddedSchemaRegistryResourceConfiguration> {

    private static final String VERSION_ONE = "1";
    /**
     * Keyed by id, with entries whose id is null left out; subject lookups use the map below.
     */
    private Map<String, Schema> schemasById;
    private Map<String, Schema> schemasBySubject;

    @Override
    protected void doStart() {
        EmbeddedSchemaRegistryResourceConfiguration configuration = configuration();
        List<Schema> parsedSchemas = parseSchemas(configuration);
        // A duplicate id or subject throws IllegalStateException here, so the resource fails to
        // start rather than silently keeping one of the clashing entries.
        schemasById = toMap(parsedSchemas, Schema::getId, "id");
        schemasBySubject = toMap(parsedSchemas, Schema::getSubject, "subject");
    }

    @Override
    public Maybe<Schema> getSchemaById(String id) {
        // An empty Optional turns into a Maybe that completes without emitting a value.
        return Maybe.fromOptional(resolveSchemaById(id));
    }

    @Override
    public Maybe<Schema> getSchema(String subject) {
        return Maybe.fromOptional(resolveSchemaBySubject(subject));
    }

    /**
     * The cache flag changes nothing, because both maps are built once at start and never
     * refreshed.
     */
    @Override
    public Maybe<Schema> getSchema(String subject, boolean ignoreCache) {
        return Maybe.fromOptional(resolveSchemaBySubject(subject));
    }

    @Override
    public Maybe<Schema> getSchema(String subject, String version) {
        return Maybe.fromOptional(resolveSchemaBySubject(subject));
    }

    @Override
    public Maybe<Schema> getSchema(String subject, String version, boolean ignoreCache) {
        return Maybe.fromOptional(resolveSchemaBySubject(subject));
    }

    private Optional<Schema> resolveSchemaById(String id) {
        return Optional.ofNullable(schemasById.get(id));
    }

    private Optional<Schema> resolveSchemaBySubject(String subject) {
        return Optional.ofNullable(schemasBySubject.get(subject));
    }

    // Embedded schemas have a single version, so lookups ignore the requested version.
    private static List<Schema> parseSchemas(EmbeddedSchemaRegistryResourceConfiguration configuration) {
        // A null entry list makes start fail with NullPointerException here.
        return configuration
            .schemaEntries()
            .stream()
            .map(
                schemaEntry ->
                    RawSchema
                        .builder()
                        .id(schemaEntry.id())
                        .subject(schemaEntry.subject())
                        .content(schemaEntry.content())
                        .version(VERSION_ONE)
                        .build()
            )
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Null keys are filtered out first because Collectors.toUnmodifiableMap rejects them. For
     * example, two entries sharing subject "orders" reach the merge function, which throws
     * "Duplicate schema subject detected: orders".
     */
    private static Map<String, Schema> toMap(List<Schema> parsedSchemas, Function<Schema, String> keyMapping, String keyName) {
        return parsedSchemas
            .stream()
            .filter(schema -> keyMapping.apply(schema) != null)
            .collect(
                Collectors.toUnmodifiableMap(
                    keyMapping,
                    Function.identity(),
                    (a, b) -> {
                        throw new IllegalStateException("Duplicate schema " + keyName + " detected: " + keyMapping.apply(a));
                    }
                )
            );
    }
}
