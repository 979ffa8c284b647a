/*
 * Carries one embedded schema: its id, subject and raw content.
 */
package com.mineza.resource.schema_registry.embedded.configuration;

public record SchemaEntry(String id, String subject, String content) {}
