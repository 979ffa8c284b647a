// Stand-in for a schema registry server, not the real one: a small HTTP server on loopback that
// holds the schemas of a JSON file and answers the REST calls of SchemaRegistryClient from them.
package stubs.registry;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Schemas are JSON objects (subject, version, id, schema, schemaType, references). Without auth
 * arguments every request is served; with "basic user password" it asks for those credentials;
 * with "oauth2 clientId clientSecret [expiresInSeconds]" it issues tokens at POST /token and asks
 * for one of them as bearer.
 */
public class SchemaRegistryServer {

    private final List<JsonObject> schemas;
    private final Consumer<String> log;
    private final String mode;
    private final String credentials;
    private final long expiresIn;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private SchemaRegistryServer(JsonArray schemas, Consumer<String> log, String... auth) {
        this.schemas = schemas.stream().map(JsonObject.class::cast).toList();
        this.log = log;
        this.mode = auth.length > 0 ? auth[0] : null;
        this.credentials = auth.length > 2 ? "Basic " + base64(auth[1] + ":" + auth[2]) : null;
        this.expiresIn = auth.length > 3 ? Long.parseLong(auth[3]) : 3600;
    }

    /** args: port schemas.json [basic username password | oauth2 clientId clientSecret [expiresInSeconds]] */
    public static void main(String[] args) throws Exception {
        final JsonArray schemas = new JsonArray(Files.readString(Path.of(args[1])));
        final HttpServer server = start(Vertx.vertx(), Integer.parseInt(args[0]), schemas, System.out::println, Arrays.copyOfRange(args, 2, args.length))
            .await();
        System.out.println("Schema registry stand-in on http://localhost:" + server.actualPort());
    }

    /** Listens on loopback; port 0 takes a free one. Each request is told to log as one line. */
    public static Future<HttpServer> start(Vertx vertx, int port, JsonArray schemas, Consumer<String> log, String... auth) {
        final SchemaRegistryServer registry = new SchemaRegistryServer(schemas, log, auth);
        return vertx
            .createHttpServer()
            .requestHandler(request -> request.body().onSuccess(body -> registry.handle(request, body)))
            .listen(port, "localhost");
    }

    private void handle(HttpServerRequest request, Buffer body) {
        log.accept(request.method() + " " + request.path() + header(request, "target-sr-cluster") + header(request, "Confluent-Identity-Pool-Id"));
        final String authorization = request.getHeader("Authorization");
        if ("oauth2".equals(mode) && request.path().equals("/token")) {
            if (credentials.equals(authorization) && Arrays.asList(body.toString().split("&")).contains("grant_type=client_credentials")) {
                final String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + expiresIn * 1000);
                reply(request, 200, new JsonObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", expiresIn));
            } else {
                reply(request, 401, error(40101, "Invalid client credentials"));
            }
            return;
        }
        if (!authorized(authorization)) {
            reply(request, 401, error(40101, "Unauthorized"));
            return;
        }

        // "/subjects/orders/versions/2" splits into "", "subjects", "orders", "versions", "2".
        final String[] path = request.path().split("/");
        final boolean get = request.method() == HttpMethod.GET;
        Object answer = null;
        // Any found schema is returned as the whole stored object, subject and version included,
        // whereas Confluent Schema Registry answers GET /schemas/ids/{id} with only the schema
        // text and its type and references.
        if (get && path.length == 4 && path[1].equals("schemas") && path[2].equals("ids")) {
            answer = schemas.stream().filter(s -> path[3].equals(String.valueOf(s.getValue("id")))).findFirst().orElse(null);
        } else if (path.length >= 3 && path[1].equals("subjects")) {
            final List<JsonObject> versions = schemas
                .stream()
                .filter(s -> path[2].equals(s.getString("subject")))
                .sorted(Comparator.comparing(s -> s.getInteger("version")))
                .toList();
            if (!get && path.length == 3) {
                // The posted schema must equal the stored text character for character, whereas
                // Confluent Schema Registry parses the schema before the lookup, so two equal
                // schemas written with different spacing match there but not here.
                final String content = body.toJsonObject().getString("schema");
                answer = versions.stream().filter(s -> s.getString("schema").equals(content)).findFirst().orElse(null);
            } else if (get && path.length == 4 && path[3].equals("versions") && !versions.isEmpty()) {
                answer = new JsonArray(versions.stream().map(s -> s.getInteger("version")).toList());
            } else if (get && path.length == 5 && path[3].equals("versions")) {
                if (path[4].equals("latest")) {
                    answer = versions.isEmpty() ? null : versions.get(versions.size() - 1);
                } else if (!path[4].matches("\\d+")) {
                    reply(request, 422, error(42202, "The specified version '" + path[4] + "' is not a valid version id"));
                    return;
                } else {
                    answer = versions.stream().filter(s -> s.getInteger("version") == Integer.parseInt(path[4])).findFirst().orElse(null);
                }
            }
        }
        if (answer == null) {
            // Every miss gives error code 40400, whereas Confluent Schema Registry reports an
            // unknown subject (40401), version (40402) and schema (40403) with separate codes.
            reply(request, 404, error(40400, "Not found: " + request.path()));
        } else {
            reply(request, 200, answer);
        }
    }

    private boolean authorized(String authorization) {
        if (mode == null) {
            return true;
        }
        if (mode.equals("basic")) {
            return credentials.equals(authorization);
        }
        final Long expiresAt = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    private static void reply(HttpServerRequest request, int status, Object body) {
        request.response().setStatusCode(status).putHeader("Content-Type", "application/json").end(body.toString());
    }

    private static JsonObject error(int code, String message) {
        return new JsonObject().put("error_code", code).put("message", message);
    }

    private static String header(HttpServerRequest request, String name) {
        final String value = request.getHeader(name);
        return value == null ? "" : " " + name + "=" + value;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
