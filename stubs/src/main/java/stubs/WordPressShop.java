// Stand-in for the WordPress shop's REST API under /wp-json/wis/v1, key in the header X-WIS-Key. It keeps its
// orders in memory, answers from them, and prints a line a request. Start: WordPressShop PORT API_KEY ORDERS_FILE
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * handle answers 401 to every request when the key is empty or the header differs, then strips the
 * base path and, for POST, reads the id from the JSON body, where an unreadable id becomes -1 and
 * so 404. The GET routes list rows via select, filtered by the player query parameter: with none
 * given, no order matches and the list is empty. The POST routes move an order from pending to
 * processing to completed, or from pending or processing to cancelled, and give 409 from any other
 * status. Replies without a list carry success, true only for 200, and add and handle share the
 * order list under the object's lock.
 */
public class WordPressShop implements HttpHandler {
    private static final String BASE = "/wp-json/wis/v1/";
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final String apiKey;
    private final String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    public WordPressShop(String apiKey) { this.apiKey = apiKey; }

    /** Adds an order {player, server, item_title, price, response} as pending, numbered from 1. */
    public synchronized JsonObject add(JsonObject order) {
        JsonObject added = order.deepCopy();
        added.addProperty("id", orders.size() + 1);
        added.addProperty("status", "pending");
        added.addProperty("created_at", startTime);
        orders.add(added);
        return added;
    }

    public synchronized String status(int id) { return orders.get(id - 1).get("status").getAsString(); }

    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
        return http;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String player = null;
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (pair.startsWith("player=")) player = pair.substring(7);
        }
        String subject = "player=" + player;
        JsonObject answer = new JsonObject();
        int code;
        if (apiKey.isEmpty() || !apiKey.equals(exchange.getRequestHeaders().getFirst("X-WIS-Key"))) {
            code = 401;
        } else {
            String request = exchange.getRequestMethod() + " " + (path.startsWith(BASE) ? path.substring(BASE.length()) : path);
            int id = -1;
            if (request.startsWith("POST")) {
                try {
                    id = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("id").getAsInt();
                } catch (RuntimeException e) {
                    // An unreadable id is an unknown one.
                }
                subject = "id=" + id;
            }
            switch (request) {
                case "GET pending_orders":
                case "GET pending_offline":
                    code = 200;
                    answer.add("orders", select(player, true, "id", "server", "item_title", "price", "response"));
                    break;
                case "GET orders_history":
                    code = 200;
                    answer.add("orders", select(player, false, "id", "item_title", "price", "status", "created_at"));
                    break;
                case "POST execute_order": code = move(id, "processing", "pending"); break;
                case "POST complete_order": code = move(id, "completed", "processing"); break;
                case "POST cancel_order": code = move(id, "cancelled", "pending", "processing"); break;
                default: code = 404;
            }
        }
        if (!answer.has("orders")) answer.addProperty("success", code == 200);
        String line = exchange.getRequestMethod() + " " + path + " " + subject + " -> " + code;
        log.add(line);
        System.out.println(line);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The player's pending orders oldest first, or all of them newest first, with the fields named. */
    private JsonArray select(String player, boolean pending, String... fields) {
        JsonArray selected = new JsonArray();
        for (int i = 0; i < orders.size(); i++) {
            JsonObject order = orders.get(pending ? i : orders.size() - 1 - i);
            if (!order.get("player").getAsString().equals(player)) continue;
            if (pending && !order.get("status").getAsString().equals("pending")) continue;
            JsonObject row = new JsonObject();
            for (String field : fields) {
                if (order.has(field)) row.add(field, order.get(field));
            }
            selected.add(row);
        }
        return selected;
    }

    /** Moves an order to a status from one of the statuses given: 404 for an unknown id, 409 from another. */
    private int move(int id, String to, String... from) {
        if (id < 1 || id > orders.size()) return 404;
        JsonObject order = orders.get(id - 1);
        if (!List.of(from).contains(order.get("status").getAsString())) return 409;
        order.addProperty("status", to);
        return 200;
    }

    public static void main(String[] args) throws IOException {
        WordPressShop shop = new WordPressShop(args[1]);
        for (JsonElement order : JsonParser.parseString(Files.readString(Path.of(args[2]))).getAsJsonArray()) {
            shop.add(order.getAsJsonObject());
        }
        shop.start(Integer.parseInt(args[0]));
        System.out.println("Shop-Stand-in auf http://127.0.0.1:" + args[0] + " mit " + shop.orders.size() + " Bestellungen");
    }
}
