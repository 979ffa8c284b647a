/*
 * Checks the Confluent resource end to end against a SchemaRegistryServer serving SCHEMAS. Each
 * request the server receives is appended to requests as a line, so the assertions prove both the
 * answers and which calls reached the network, which is how caching is checked. Every test starts
 * an example through start, so the @AfterEach close always has one. Tests that start a second
 * example close the first themselves, because the field is overwritten.
 */
package com.mineza.resource.schema_registry.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.resource.schema_registry.ConfluentSchemaRegistryResource;
import com.mineza.resource.schema_registry.cache.CacheBuilder;

import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.registry.SchemaRegistryServer;

/**
 * Each test starts a registry stand-in on a free loopback port and the resource as the example
 * starts it, then reads what reached the registry from the stand-in's request lines.
 */
class ConfluentSchemaRegistryResourceTest {

    /**
     * Hosts only the test servers. It is never closed here and is separate from the rxjava3 Vertx
     * each example creates for itself.
     */
    private static final Vertx VERTX = Vertx.vertx();
    /**
     * orders has versions 1 and 2 (ids 2 and 3), so latest means id 3. invoice references
     * address@1. a, b and c reference each other in a cycle, and m references a subject that is
     * not in the list.
     */
    private static final JsonArray SCHEMAS = new JsonArray("""
        [{"subject": "address", "version": 1, "id": 1, "schema": "A"},
         {"subject": "orders", "version": 1, "id": 2, "schema": "O1"},
         {"subject": "orders", "version": 2, "id": 3, "schema": "O2"},
         {"subject": "invoice", "version": 1, "id": 4, "schema": "I", "schemaType": "JSON",
          "references": [{"name": "Address", "subject": "address", "version": 1}]},
         {"subject": "a", "version": 1, "id": 10, "schema": "a", "references": [{"name": "b", "subject": "b", "version": 1}]},
         {"subject": "b", "version": 1, "id": 11, "schema": "b", "references": [{"name": "c", "subject": "c", "version": 1}]},
         {"subject": "c", "version": 1, "id": 12, "schema": "c", "references": [{"name": "a", "subject": "a", "version": 1}]},
         {"subject": "m", "version": 1, "id": 13, "schema": "m", "references": [{"name": "gone", "subject": "gone", "version": 1}]}]
        """);

    /**
     * A copy-on-write list, so lines added by the server's handlers and reads from the test thread
     * do not clash.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ResourceExample example;

    @AfterEach
    void stop() throws Exception {
        example.close();
    }

    /**
     * Port 0 lets the system pick a free port, and await blocks until the server listens. The auth
     * words are forwarded as they are.
     */
    private int registry(String... auth) {
        return SchemaRegistryServer.start(VERTX, 0, SCHEMAS, requests::add, auth).await().actualPort();
    }

    /**
     * Keeps the example in the field so stop can close it after the test.
     */
    private ConfluentSchemaRegistryResource start(String configuration) throws Exception {
        example = new ResourceExample("confluent", configuration);
        return (ConfluentSchemaRegistryResource) example.resource;
    }

    private ConfluentSchemaRegistryResource start(int port, String auth) throws Exception {
        // The auth JSON is inserted raw; passing null writes "auth": null.
        return start("{\"url\": \"http://localhost:%d\", \"auth\": %s}".formatted(port, auth));
    }

    @Test
    void startsFromEvaluatedConfigurationThroughProxyAndDestroysCachesOnStop() throws Exception {
        final int port = registry();
        final ConfluentSchemaRegistryResource resource = start("""
            {"url": "{'http://localhost:' + 1}", "proxy": {"enabled": true, "host": "localhost", "port": %d}, "ssl": {"trustAll": true}}
            """.formatted(port));
        assertEquals("O1", resource.getSchemaById("2").blockingGet().getContent());
        assertEquals(List.of("GET /schemas/ids/2"), requests);

        final CacheManager cacheManager = example.context.getBean(CacheManager.class);
        // The name is built from the "example-api" id and the evaluated url, not from the raw
        // expression.
        final String name = CacheBuilder.cacheName("example-api", "http://localhost:1");
        // InMemoryCacheManager hands back the existing cache for a known name, so this sees the
        // entry cached under id "2".
        assertNotNull(cacheManager.<String, Schema>getOrCreateCache(name, CacheConfiguration.builder().build()).get("2"));
        resource.stop();
        // Only a destroyed cache comes back new and empty, so the null shows that stop destroyed
        // it. The @AfterEach close then stops the resource a second time.
        assertNull(cacheManager.<String, Schema>getOrCreateCache(name, CacheConfiguration.builder().build()).get("2"));
    }

    @Test
    void getSchemaByIdResolvesReferencesAndCachesById() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        final Schema schema = resource.getSchemaById("4").blockingGet();
        assertEquals(List.of("4", "invoice", "1", "I"), List.of(schema.getId(), schema.getSubject(), schema.getVersion(), schema.getContent()));
        // Dependencies map a referenced subject to its content, keyed "address" rather than by the
        // reference name "Address".
        assertEquals(Map.of("address", "A"), schema.getDependencies());
        resource.getSchemaById("4").blockingGet();
        // The repeated lookup is answered from the cache, so only the schema and its one reference
        // were fetched.
        assertEquals(List.of("GET /schemas/ids/4", "GET /subjects/address/versions/1"), requests);
    }

    @Test
    void getSchemaGivesTheLatestVersion() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        assertEquals("3", resource.getSchema("orders").blockingGet().getId());
        assertEquals(List.of("GET /subjects/orders/versions/latest"), requests);
    }

    @Test
    void getSchemaByVersionGivesThatVersionAndNullMeansLatest() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        assertEquals("O1", resource.getSchema("orders", "1").blockingGet().getContent());
        // The cast picks the (subject, version) overload; a null version is fetched as latest.
        assertEquals("O2", resource.getSchema("orders", (String) null).blockingGet().getContent());
        assertEquals(List.of("GET /subjects/orders/versions/1", "GET /subjects/orders/versions/latest"), requests);
    }

    @Test
    void lookupUnderSubjectIsCachedByContent() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        assertEquals("2", resource.lookupUnderSubject("orders", "O1").blockingGet().getId());
        assertEquals("2", resource.lookupUnderSubject("orders", "O1").blockingGet().getId());
        assertNull(resource.lookupUnderSubject("orders", "O9").blockingGet());
        // Three lookups give two POSTs: the repeated O1 lookup is served from the cache keyed by
        // content. O9 has no match, so it comes back empty.
        assertEquals(List.of("POST /subjects/orders", "POST /subjects/orders"), requests);
    }

    @Test
    void getVersionsIsNeverCachedAndEmptyForUnknownSubject() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        assertEquals(List.of("1", "2"), resource.getVersions("orders").blockingGet());
        assertEquals(List.of("1", "2"), resource.getVersions("orders").blockingGet());
        assertEquals(List.of(), resource.getVersions("nope").blockingGet());
        // Three calls give three requests, so versions are always fetched. An unknown subject
        // gives an empty list rather than an empty result.
        assertEquals(3, requests.size());
    }

    @Test
    void basicAuthenticationEvaluatesCredentials() throws Exception {
        // The password is an expression that concatenates to the one the server expects, so a
        // successful call shows the credential fields are evaluated.
        final ConfluentSchemaRegistryResource resource = start(registry("basic", "reader", "s3cret"), """
            {"mode": "BASIC", "username": "reader", "password": "{'s3' + 'cret'}"}""");
        assertEquals("2", resource.getSchemaById("2").blockingGet().getId());
    }

    @Test
    void credentialThatEvaluatesToNothingFails() throws Exception {
        // "{null}" evaluates to nothing and is kept as written by the configuration evaluator; the
        // credential check then rejects it before any request is sent.
        final ConfluentSchemaRegistryResource resource = start(registry("basic", "reader", "s3cret"), """
            {"mode": "BASIC", "username": "{null}", "password": "s3cret"}""");
        final SchemaLoadException error = assertThrows(SchemaLoadException.class, () -> resource.getSchemaById("2").blockingGet());
        assertTrue(error.getMessage().startsWith("Credential resolution failed: Credential field [username]"), error.getMessage());
        example.close();

        final int port = registry("oauth2", "app", "s3cret");
        final ConfluentSchemaRegistryResource oauth2 = start(port, """
            {"mode": "OAUTH2", "tokenEndpoint": "http://localhost:%d/token", "clientId": "app", "clientSecret": "{null}"}""".formatted(port));
        // For OAuth2 the credential error arrives two causes deep, inside the load failure.
        final SchemaLoadException oauth2Error = assertThrows(SchemaLoadException.class, () -> oauth2.getSchemaById("2").blockingGet());
        assertTrue(oauth2Error.getCause().getCause().getMessage().startsWith("Credential field [clientSecret]"), oauth2Error.toString());
        // Both servers write to the same list, so the empty list shows that neither the token
        // endpoint nor the registry was called.
        assertEquals(List.of(), requests);
    }

    @Test
    void oauth2TokenIsReusedWhileValidAndClusterHeadersAreSent() throws Exception {
        final int port = registry("oauth2", "app", "s3cret");
        final ConfluentSchemaRegistryResource resource = start(port, """
            {"mode": "OAUTH2", "tokenEndpoint": "http://localhost:%d/token", "clientId": "app", "clientSecret": "s3cret",
             "logicalCluster": "lsrc-1", "identityPoolId": "pool-1"}""".formatted(port));
        resource.getSchemaById("1").blockingGet();
        resource.getSchemaById("2").blockingGet();
        final String headers = " target-sr-cluster=lsrc-1 Confluent-Identity-Pool-Id=pool-1";
        // One token POST serves both GETs. Each GET line ends with the two headers taken from
        // logicalCluster and identityPoolId, while the token request carries neither.
        assertEquals(List.of("POST /token", "GET /schemas/ids/1" + headers, "GET /schemas/ids/2" + headers), requests);
    }

    @Test
    void oauth2TokenNearExpiryIsFetchedAgain() throws Exception {
        // The extra argument changes the token this server issues. The test expects the resource
        // to treat each token as too close to expiry to reuse, so every GET is preceded by a new
        // POST.
        final int port = registry("oauth2", "app", "s3cret", "20");
        final ConfluentSchemaRegistryResource resource = start(port, """
            {"mode": "OAUTH2", "tokenEndpoint": "http://localhost:%d/token", "clientId": "app", "clientSecret": "s3cret"}""".formatted(port));
        resource.getSchemaById("1").blockingGet();
        resource.getSchemaById("2").blockingGet();
        assertEquals(List.of("POST /token", "GET /schemas/ids/1", "POST /token", "GET /schemas/ids/2"), requests);
    }

    @Test
    void registryAnswersMapToErrorsOrNothing() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry("basic", "reader", "s3cret"), """
            {"mode": "BASIC", "username": "reader", "password": "wrong"}""");
        // A wrong password gives a fixed message rather than the registry's status.
        assertEquals("Unauthorized to fetch schema. Check the resource configuration.",
                assertThrows(SchemaLoadException.class, () -> resource.getSchemaById("2").blockingGet()).getMessage());
        example.close();

        final ConfluentSchemaRegistryResource open = start(registry(), null);
        assertNull(open.getSchemaById("99").blockingGet());
        // An unknown id completes empty. The non-numeric version "x" gets status 422, and the
        // message carries the status and the start of the body.
        assertTrue(assertThrows(SchemaLoadException.class, () -> open.getSchema("orders", "x").blockingGet())
                .getMessage().startsWith("Unexpected response from registry. statusCode=[422] body=[{\"error_code\":42202"));
    }

    @Test
    void cacheHitsStayLocalIgnoreCacheReachesTheRegistryAndLatestFillsVersions() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        resource.getSchema("orders").blockingGet();
        resource.getSchema("orders").blockingGet();
        resource.getSchema("orders", "2").blockingGet();
        resource.getSchema("orders", true).blockingGet();
        resource.getSchema("orders", "2", true).blockingGet();
        // Five calls give three requests. The first latest fetch also caches version 2, so the
        // repeat and the version-2 call are cache hits. Each ignoreCache call goes to the
        // registry.
        assertEquals(List.of("GET /subjects/orders/versions/latest", "GET /subjects/orders/versions/latest", "GET /subjects/orders/versions/2"), requests);
    }

    @Test
    void referencesResolveInPostOrderOnceEachAndMissingOnesFail() throws Exception {
        final ConfluentSchemaRegistryResource resource = start(registry(), null);
        // Fetching a resolves b, then c, then stops at the reference back to a. Each subject is
        // fetched once, and the dependencies list the deepest one first.
        assertEquals(List.of("c", "b"), List.copyOf(resource.getSchemaById("10").blockingGet().getDependencies().keySet()));
        assertEquals(List.of("GET /schemas/ids/10", "GET /subjects/b/versions/1", "GET /subjects/c/versions/1"), requests);
        // The failure names the missing reference as subject@version.
        assertEquals("Referenced schema not found: gone@1",
                assertThrows(SchemaLoadException.class, () -> resource.getSchemaById("13").blockingGet()).getMessage());
    }
}
