/*
 * Hands each request path to its own handler, which reads the matching data file when the request
 * arrives and builds the reply from that file alone; failed lookups give 404 or 204 with no body,
 * while MCBans errors come back as status 200 with an error field.
 */
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web services that SeeAccount calls (Mojang, MCBans, the Spigot update check and
 * the minecraft-data protocol list), which can't be reached here. One HTTPS server on 127.0.0.1
 * answers from the data files of a folder, read anew for each request:
 * <ul>
 * <li>mojang.json: [{"id": "32 hex digits", "name": "..."}, ...]</li>
 * <li>mcbans.json: {"keys": [...], "players": [{"player", "player_uuid", "total", "reputation",
 * "global": ["#id server .:. reason", ...], "local": [...]}, ...]}</li>
 * <li>spigot.json: {"resource id": "latest version", ...}</li>
 * <li>protocolVersions.json: [{"minecraftVersion", "version", "usesNetty"}, ...], served as it is</li>
 * </ul>
 * Its certificate is in truststore.p12 beside this module's pom (password changeit).
 */
public final class WebStandIn {
    private static final Gson GSON = new Gson();

    private final File data;
    private final HttpsServer server;
    private final List<Map<String, String>> callbacks = Collections.synchronizedList(new ArrayList<>());

    private WebStandIn(File data, int port) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebStandIn.class.getResourceAsStream("/standin-keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mojang/", this::mojang);
        server.createContext("/mcbans/v3/", this::mcbans);
        server.createContext("/spigot/legacy/update.php", this::spigot);
        server.createContext("/minecraft-data/protocolVersions.json",
                exchange -> reply(exchange, 200, Files.readString(new File(data, "protocolVersions.json").toPath())));
        server.start();
    }

    /** Serves the data files of a folder on the given port of 127.0.0.1 (0 picks a free one). */
    public static WebStandIn start(File data, int port) throws Exception {
        return new WebStandIn(data, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The system properties that point SeeAccount at this server. */
    public Map<String, String> properties() {
        String base = "https://127.0.0.1:" + port() + "/";
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("seeaccount.mojang.url", base + "mojang/");
        properties.put("seeaccount.mcbans.url", base + "mcbans/v3/");
        properties.put("seeaccount.update.url", base + "spigot/legacy/update.php?resource=");
        properties.put("seeaccount.versions.url", base + "minecraft-data/protocolVersions.json");
        return properties;
    }

    /** The forms of the MCBans callBack requests received so far. */
    public List<Map<String, String>> callbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private JsonElement read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(new File(data, file).toPath()));
    }

    /** users/profiles/minecraft/(name) and user/profile/(uuid): the profile, or 204 when unknown. */
    private void mojang(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mojang/".length());
        String key;
        boolean byName;
        if (path.startsWith("users/profiles/minecraft/")) {
            key = path.substring("users/profiles/minecraft/".length());
            byName = true;
        } else if (path.startsWith("user/profile/")) {
            key = path.substring("user/profile/".length()).replace("-", "");
            byName = false;
        } else {
            reply(exchange, 404, "");
            return;
        }
        for (JsonElement element : read("mojang.json").getAsJsonArray()) {
            JsonObject profile = element.getAsJsonObject();
            String value = profile.get(byName ? "name" : "id").getAsString();
            if (value.equalsIgnoreCase(key)) {
                reply(exchange, 200, GSON.toJson(profile));
                return;
            }
        }
        reply(exchange, 204, "");
    }

    /** POST (key) with the form exec=playerLookup or exec=callBack. */
    private void mcbans(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/mcbans/v3/".length());
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JsonObject mcbans = read("mcbans.json").getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (!contains(mcbans.getAsJsonArray("keys"), key)) {
            answer.addProperty("error", "Invalid API key");
        } else if ("callBack".equals(form.get("exec"))) {
            callbacks.add(form);
            System.out.println("MCBans callBack " + form);
            answer.addProperty("result", "y");
        } else if ("playerLookup".equals(form.get("exec"))) {
            answer = lookup(mcbans.getAsJsonArray("players"), form.get("player_uuid"), form.get("player"));
        } else {
            answer.addProperty("error", "Unknown exec: " + form.get("exec"));
        }
        reply(exchange, 200, GSON.toJson(answer));
    }

    /** The player's record by UUID, else by name; a player with no record has no bans. */
    private static JsonObject lookup(JsonArray players, String uuid, String name) {
        for (JsonElement element : players) {
            JsonObject player = element.getAsJsonObject();
            boolean match = uuid != null
                    ? uuid.equalsIgnoreCase(player.get("player_uuid").getAsString())
                    : player.get("player").getAsString().equalsIgnoreCase(name);
            if (match) {
                JsonObject answer = player.deepCopy();
                answer.add("uuid", answer.remove("player_uuid"));
                return answer;
            }
        }
        JsonObject answer = new JsonObject();
        if (name != null) answer.addProperty("player", name);
        if (uuid != null) answer.addProperty("uuid", uuid);
        answer.addProperty("total", 0);
        answer.addProperty("reputation", 10);
        answer.add("global", new JsonArray());
        answer.add("local", new JsonArray());
        return answer;
    }

    /** legacy/update.php?resource=(id): the latest version line, or 404 for an unknown resource. */
    private void spigot(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String resource = query != null && query.startsWith("resource=") ? query.substring("resource=".length()) : "";
        JsonElement version = read("spigot.json").getAsJsonObject().get(resource);
        if (version == null)
            reply(exchange, 404, "");
        else
            reply(exchange, 200, version.getAsString());
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value))
                return true;
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar web-standin-1.0.0-all.jar <data folder> [port, default 8443]");
            return;
        }
        WebStandIn web = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:" + web.port() + "/ - point SeeAccount here with:");
        web.properties().forEach((key, value) -> System.out.println("  -D" + key + "=" + value));
    }
}
