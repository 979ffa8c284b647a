/*
 * Holds the list of embedded schema entries that the registry resource loads at start.
 */
package com.mineza.resource.schema_registry.embedded.configuration;

import io.gravitee.resource.api.ResourceConfiguration;

import java.util.List;

public record EmbeddedSchemaRegistryResourceConfiguration(List<SchemaEntry> schemaEntries) implements ResourceConfiguration {}
