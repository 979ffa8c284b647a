/*
 * Checks the embedded resource, which serves schemas listed in its configuration and sends no HTTP
 * requests. Each entry is found by id or by subject, and the test expects it to report version 1
 * whatever version is asked for. A repeated id or subject makes start throw, and ResourceExample's
 * constructor passes that exception out unchanged after closing what it opened.
 */
package com.mineza.resource.schema_registry.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmbeddedSchemaRegistryResourceTest {

    @Test
    void servesConfiguredEntriesByIdAndSubjectAsVersionOne() throws Exception {
        try (ResourceExample example = new ResourceExample("embedded", """
                {"schemaEntries": [{"id": "1", "subject": "orders", "content": "O"}, {"id": "2", "subject": "items", "content": "I"}]}""")) {
            final SchemaRegistryResource<?> resource = example.resource;
            assertEquals("orders", resource.getSchemaById("1").blockingGet().getSubject());
            // Version 7 is asked for, yet the entry comes back with version "1".
            final Schema schema = resource.getSchema("items", "7").blockingGet();
            assertEquals(List.of("2", "1", "I"), List.of(schema.getId(), schema.getVersion(), schema.getContent()));
            // A subject with no entry completes empty, which blockingGet turns into null.
            assertNull(resource.getSchema("nope").blockingGet());
        }
    }

    @Test
    void duplicateIdOrSubjectFailsTheStart() {
        // Entries are checked in order, so the second entry is the one reported as a duplicate.
        assertEquals("Duplicate schema id detected: 1", assertThrows(IllegalStateException.class, () -> new ResourceExample("embedded", """
                {"schemaEntries": [{"id": "1", "subject": "a", "content": "A"}, {"id": "1", "subject": "b", "content": "B"}]}""")).getMessage());
        assertEquals("Duplicate schema subject detected: a", assertThrows(IllegalStateException.class, () -> new ResourceExample("embedded", """
                {"schemaEntries": [{"id": "1", "subject": "a", "content": "A"}, {"id": "2", "subject": "a", "content": "B"}]}""")).getMessage());
    }
}
