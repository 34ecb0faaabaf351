/*
 * Serves an HTTP API on a loopback port chosen by the system, reading the JSON data file once into
 * one object that every handler reads and several change in place, so tests can alter it through
 * data() and see the app's writes. Requests run on a cached pool of daemon threads. Favourite,
 * report, message and watch-status writes, push and the poll's wait all lock this instance, and
 * push's notifyAll wakes polls blocked in wait. The api, guide and stream handlers look the caller
 * up in accounts by username and password, taken from the query or, for streams, from the path.
 */
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the IPTV panel server the app is a client of: a small HTTP server on loopback that serves
 * the panel's API from the data file stubs/panel.json. It checks the account of each call, serves the
 * categories, channels, movies, series and an XMLTV guide laid out from the current hour, stores and returns
 * favourites and watch positions, and holds push messages for the long poll of push.php.
 */
public final class PanelServer {
    private final HttpServer server;
    private final JsonObject data;
    private final long guideStart = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
    private final List<JsonObject> pushes = new ArrayList<>();
    private final Map<String, JsonArray> watchStatus = new HashMap<>();

    public PanelServer(String dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "panel");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/player_api.php", this::api);
        server.createContext("/xmltv.php", this::guide);
        server.createContext("/push.php", this::poll);
        server.createContext("/live/", this::stream);
        server.start();
    }

    /** The base URL the app's server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the server holds, for tests that change what the panel lists. */
    public JsonObject data() {
        return data;
    }

    /** Sends a push message on a topic to the clients polling it. */
    public synchronized void push(String topic, String title, String message) {
        JsonObject push = new JsonObject();
        push.addProperty("id", pushes.size());
        push.addProperty("topic", topic);
        push.addProperty("title", title);
        push.addProperty("message", message);
        pushes.add(push);
        notifyAll();
    }

    /** The provider answers an account: the message is stored and pushed on the account's topic. */
    public void reply(String username, String text) {
        addMessage(username, "provider", text);
        push(username, "New message", text);
    }

    private synchronized void addMessage(String account, String sender, String text) {
        JsonArray messages = data.getAsJsonArray("messages");
        JsonObject message = new JsonObject();
        message.addProperty("id", messages.size() + 1);
        message.addProperty("account", account);
        message.addProperty("sender", sender);
        message.addProperty("message", text);
        message.addProperty("created_at", System.currentTimeMillis());
        messages.add(message);
    }

    public synchronized JsonArray watchStatus(String username) {
        return watchStatus.get(username);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject account = account(query);
        if (account == null) {
            send(exchange, 401, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String user = account.get("username").getAsString();
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "":
                JsonObject login = new JsonObject();
                JsonObject info = account.deepCopy();
                info.addProperty("auth", 1);
                login.add("user_info", info);
                JsonObject serverInfo = new JsonObject();
                serverInfo.addProperty("url", url());
                login.add("server_info", serverInfo);
                login.add("user_config", data.get("user_config"));
                send(exchange, 200, login.toString());
                break;
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                String type = action.equals("get_live_categories") ? "live" : action.equals("get_vod_categories") ? "movie" : "series";
                send(exchange, 200, filter(data.getAsJsonArray("categories"), "type", type).toString());
                break;
            case "get_live_streams":
                send(exchange, 200, filter(data.getAsJsonArray("channels"), "category_id", query.get("category_id")).toString());
                break;
            case "get_vod_streams":
                send(exchange, 200, filter(data.getAsJsonArray("movies"), "category_id", query.get("category_id")).toString());
                break;
            case "get_series":
                send(exchange, 200, filter(data.getAsJsonArray("series"), "category_id", query.get("category_id")).toString());
                break;
            case "get_favorites":
                send(exchange, 200, favorites(user).toString());
                break;
            case "add_favorite":
                synchronized (this) {
                    JsonObject favorite = body(exchange).getAsJsonObject();
                    JsonArray list = favorites(user);
                    if (filter(filter(list, "type", favorite.get("type").getAsString()), "item_id", favorite.get("item_id").getAsString()).size() == 0) {
                        list.add(favorite);
                    }
                }
                send(exchange, 200, "{}");
                break;
            case "get_series_info":
                JsonArray episodes = new JsonArray();
                for (JsonElement series : filter(data.getAsJsonArray("series"), "series_id", query.get("series_id"))) {
                    for (JsonElement episode : series.getAsJsonObject().getAsJsonArray("episodes")) {
                        JsonObject copy = episode.getAsJsonObject().deepCopy();
                        copy.add("series_id", series.getAsJsonObject().get("series_id"));
                        episodes.add(copy);
                    }
                }
                send(exchange, 200, episodes.toString());
                break;
            case "get_vod_info":
                JsonArray movies = filter(data.getAsJsonArray("movies"), "stream_id", query.get("vod_id"));
                if (movies.size() == 0) {
                    send(exchange, 404, "{\"error\":\"No such movie\"}");
                } else {
                    JsonObject movieInfo = new JsonObject();
                    movieInfo.add("info", movies.get(0));
                    send(exchange, 200, movieInfo.toString());
                }
                break;
            case "remove_favorite":
                synchronized (this) {
                    JsonObject favorite = body(exchange).getAsJsonObject();
                    JsonArray list = favorites(user);
                    for (int i = list.size() - 1; i >= 0; i--) {
                        JsonObject item = list.get(i).getAsJsonObject();
                        if (item.get("type").equals(favorite.get("type")) && item.get("item_id").equals(favorite.get("item_id"))) list.remove(i);
                    }
                }
                send(exchange, 200, "{}");
                break;
            case "report":
                synchronized (this) {
                    JsonObject report = body(exchange).getAsJsonObject();
                    report.addProperty("account", user);
                    data.getAsJsonArray("reports").add(report);
                }
                send(exchange, 200, "{}");
                break;
            case "get_home":
                send(exchange, 200, data.get("home").toString());
                break;
            case "get_menus":
                send(exchange, 200, filter(data.getAsJsonArray("menus"), "type", query.get("type")).toString());
                break;
            case "get_apps":
                send(exchange, 200, data.get("apps").toString());
                break;
            case "get_themes":
                send(exchange, 200, data.get("themes").toString());
                break;
            case "get_messages":
                send(exchange, 200, filter(data.getAsJsonArray("messages"), "account", user).toString());
                break;
            case "send_message":
                String text = body(exchange).getAsJsonObject().get("message").getAsString();
                addMessage(user, user, text);
                send(exchange, 200, "{}");
                break;
            case "set_watch_status":
                synchronized (this) {
                    watchStatus.put(user, body(exchange).getAsJsonArray());
                }
                send(exchange, 200, "{}");
                break;
            default:
                send(exchange, 400, "{\"error\":\"Unknown action\"}");
        }
    }

    /** The XMLTV guide: the data file's programmes laid out from the start of the hour the server started in. */
    private void guide(HttpExchange exchange) throws IOException {
        if (account(query(exchange)) == null) {
            send(exchange, 401, "");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JsonElement element : data.getAsJsonArray("guide")) {
            JsonObject item = element.getAsJsonObject();
            long start = guideStart + item.get("offset_minutes").getAsLong() * 60_000L;
            long stop = start + item.get("duration_minutes").getAsLong() * 60_000L;
            xml.append("<programme start=\"").append(format.format(new Date(start)))
                    .append("\" stop=\"").append(format.format(new Date(stop)))
                    .append("\" channel=\"").append(item.get("channel").getAsString()).append("\">")
                    .append("<title>").append(item.get("title").getAsString()).append("</title>")
                    .append("<desc>").append(item.get("desc").getAsString()).append("</desc></programme>\n");
        }
        send(exchange, 200, xml.append("</tv>\n").toString());
    }

    /** Long poll: waits up to 20 s for messages on the topic after the given id (-1: after the newest). */
    private void poll(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String topic = query.getOrDefault("topic", "");
        JsonObject answer = new JsonObject();
        JsonArray messages = new JsonArray();
        synchronized (this) {
            long after = Long.parseLong(query.getOrDefault("after", "-1"));
            if (after < 0) after = pushes.size() - 1;
            long deadline = System.currentTimeMillis() + 20_000;
            while (true) {
                for (int i = (int) after + 1; i < pushes.size(); i++) {
                    if (pushes.get(i).get("topic").getAsString().equals(topic)) messages.add(pushes.get(i));
                }
                long left = deadline - System.currentTimeMillis();
                if (messages.size() > 0 || left <= 0) break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            answer.addProperty("last", pushes.size() - 1);
        }
        answer.add("messages", messages);
        send(exchange, 200, answer.toString());
    }

    /** A live channel's stream, /live/user/password/id.ts: 64 KiB that name the channel, over about 3 s, then its end. */
    private void stream(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        query.put("username", parts.length > 2 ? parts[2] : "");
        query.put("password", parts.length > 3 ? parts[3] : "");
        if (parts.length != 5 || account(query) == null) {
            send(exchange, 401, "");
            return;
        }
        byte[] packet = ("channel " + parts[4] + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int chunk = 0; chunk < 64; chunk++) {
                for (int written = 0; written < 1024; written += packet.length) out.write(packet);
                out.flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private JsonObject account(Map<String, String> query) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").getAsString().equals(query.get("username"))
                    && account.get("password").getAsString().equals(query.get("password"))) {
                return account;
            }
        }
        return null;
    }

    private JsonArray favorites(String user) {
        JsonObject all = data.getAsJsonObject("favorites");
        if (!all.has(user)) all.add(user, new JsonArray());
        return all.getAsJsonArray(user);
    }

    /** The items whose field equals the value; all of them when the value is null. */
    private static JsonArray filter(JsonArray items, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            JsonElement own = item.getAsJsonObject().get(field);
            if (value == null || own != null && !own.isJsonNull() && own.getAsString().equals(value)) out.add(item);
        }
        return out;
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
