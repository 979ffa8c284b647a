/*
 * Runs one schema registry resource outside a gateway, driven by hand or by the tests. The
 * constructor turns the JSON into the chosen resource's configuration class with Jackson. It then
 * fills a Spring context with the components the resource may ask for and refreshes it before
 * starting the resource. call turns one input line into one resource call and a printable answer,
 * and close undoes the start in reverse order. The tests read the resource and context fields
 * directly.
 */
package com.mineza.resource.schema_registry.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.resource.schema_registry.ConfluentSchemaRegistryResource;
import com.mineza.resource.schema_registry.configuration.ConfluentSchemaRegistryConfiguration;
import com.mineza.resource.schema_registry.embedded.EmbeddedSchemaRegistryResource;
import com.mineza.resource.schema_registry.embedded.configuration.EmbeddedSchemaRegistryResourceConfiguration;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactor.ReactableApi;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.cache.InMemoryCacheManager;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.resource.api.ResourceConfiguration;
import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.vertx.rxjava3.core.Vertx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the gateway's part for one resource: reads its configuration, creates it in an application
 * context that holds what it asks for, starts it, then runs the calls read from standard input, one
 * a line, and stops it at the end of input.
 *
 * <p>Calls: {@code getSchemaById 1}, {@code getSchema orders}, {@code getSchema orders 2}, each
 * ending in {@code ignoreCache} to skip the cache, {@code lookupUnderSubject orders <content>} and
 * {@code getVersions orders}.
 */
public class ResourceExample implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Package-visible so the tests can cast it to the Confluent resource and reach
     * lookupUnderSubject.
     */
    final SchemaRegistryResource<?> resource;
    /**
     * Built before the constructor body runs, so the DeploymentContext registered below can look
     * beans up in it lazily.
     */
    final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Vertx vertx;

    /** kind: "confluent" or "embedded"; configuration: the resource configuration as JSON. */
    public ResourceExample(String kind, String configuration) throws Exception {
        // Any kind other than "embedded" gives the Confluent resource. Malformed JSON throws here,
        // before Vertx exists, so there is nothing to close yet.
        resource = kind.equals("embedded")
            ? configured(new EmbeddedSchemaRegistryResource(), EmbeddedSchemaRegistryResourceConfiguration.class, configuration)
            : configured(new ConfluentSchemaRegistryResource(), ConfluentSchemaRegistryConfiguration.class, configuration);
        vertx = Vertx.vertx();
        final TemplateEngine templateEngine = new TemplateEngine();
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(Configuration.class, () -> new Configuration() {});
        // A new cache manager for each example, so cached schemas never outlive one instance; the
        // Confluent test reads it back by type.
        context.registerBean(CacheManager.class, InMemoryCacheManager::new);
        // The API id "example-api" ends up in the cache name the Confluent test rebuilds with
        // CacheBuilder.cacheName.
        context.registerBean(ReactableApi.class, () -> () -> "example-api");
        context.registerBean(DeploymentContext.class, () -> new DeploymentContext() {
            @Override
            public <T> T getComponent(Class<T> componentClass) {
                // Resolves components from this same context at call time; Spring's getBean throws
                // when no bean of that type is registered.
                return context.getBean(componentClass);
            }

            @Override
            public TemplateEngine getTemplateEngine() {
                // The same engine serves every evaluation, so a variable set in its template
                // context stays visible until it is cleared.
                return templateEngine;
            }
        });
        context.registerBean(SchemaRegistryResource.class, () -> resource);
        // Refresh only after every registerBean call, and start only after refresh, so the
        // resource bean and what it depends on exist before it runs.
        context.refresh();
        try {
            // A constructor that throws gives try-with-resources nothing to close, so a failed
            // start closes here and rethrows the same exception. The embedded duplicate test
            // relies on this.
            resource.start();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        try (
            ResourceExample example = new ResourceExample(args[0], Files.readString(Path.of(args[1])));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in))
        ) {
            // Blank lines are skipped, and each remaining line prints exactly one answer. At end
            // of input the reader is closed first and then the example.
            input.lines().filter(line -> !line.isBlank()).map(example::call).forEach(System.out::println);
        }
    }

    /** Runs one call line and gives what it printed: the result, "not found" or the error. */
    String call(String line) {
        // Trimmed and split on runs of whitespace, e.g. "getSchema orders 2 ignoreCache" gives
        // four words.
        final String[] words = line.trim().split("\\s+");
        final boolean ignoreCache = words[words.length - 1].equals("ignoreCache");
        // A trailing ignoreCache is not counted: "getSchema orders ignoreCache" gives 3 - 1 = 2,
        // so the latest version is used, while "getSchema orders 2" gives 3, which picks version
        // 2. Only getSchema passes the flag on.
        final boolean byVersion = words.length - (ignoreCache ? 1 : 0) > 2;
        try {
            final Object result = switch (words[0]) {
                case "getSchemaById" -> resource.getSchemaById(words[1]).blockingGet();
                case "getSchema" -> (byVersion ? resource.getSchema(words[1], words[2], ignoreCache) : resource.getSchema(words[1], ignoreCache)).blockingGet();
                // The content is the rest of the line after two splits, so spaces inside it
                // survive. With the embedded resource the cast throws ClassCastException, which
                // becomes an "error:" line like a missing word does.
                case "lookupUnderSubject" -> ((ConfluentSchemaRegistryResource) resource).lookupUnderSubject(words[1], line.trim().split("\\s+", 3)[2]).blockingGet();
                case "getVersions" -> resource.getVersions(words[1]).blockingGet();
                default -> throw new IllegalArgumentException("Unknown call: " + words[0]);
            };
            // An empty Maybe makes blockingGet return null, which prints "not found". Version
            // lists print through toString, e.g. "[1, 2]".
            return result == null ? "not found" : result instanceof Schema schema ? describe(schema) : result.toString();
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    private static String describe(Schema schema) {
        return "id=%s subject=%s version=%s type=%s content=%s dependencies=%s".formatted(
                schema.getId(), schema.getSubject(), schema.getVersion(), schema.getType(), schema.getContent(), schema.getDependencies());
    }

    private static <C extends ResourceConfiguration> SchemaRegistryResource<C> configured(
            SchemaRegistryResource<C> resource, Class<C> type, String configuration) throws IOException {
        resource.setConfiguration(MAPPER.readValue(configuration, type));
        return resource;
    }

    @Override
    public void close() throws Exception {
        // The resource stops while the context and Vertx are still open, and the Vert.x close is
        // awaited so nothing is left running when this returns.
        resource.stop();
        context.close();
        vertx.close().blockingAwait();
    }
}
