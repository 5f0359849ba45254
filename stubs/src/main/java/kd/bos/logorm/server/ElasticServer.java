/*
 * Stand-in for the Elasticsearch cluster that holds the host platform's logs: a small HTTP server
 * on 127.0.0.1 that keeps its own indices and documents in memory. It answers the requests the
 * stand-in and its users send: PUT /<index> creates an index, POST /<index>/_doc and
 * PUT /<index>/_doc/<id> store a document (creating the index), and GET /_cat/indices[/<pattern>]
 * lists the indices matching a comma list of names with * wildcards, as JSON rows of index,
 * docs.count and store.size (the bytes of the stored documents). With a user, every request must
 * carry it by basic authentication. Run alone, its settings are "es.port" (default 9200),
 * "es.user" and "es.password".
 */
package kd.bos.logorm.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.HttpJson;

public class ElasticServer {

    private final Map<String, Map<String, String>> indices = new LinkedHashMap<>();
    private final String authorization;
    private HttpServer server;

    /** A server that asks for the given user and password, or for none when user is null. */
    public ElasticServer(String user, String password) {
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder()
            .encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = new ElasticServer(System.getProperty("es.user"), System.getProperty("es.password"))
            .start(Integer.getInteger("es.port", 9200));
        System.out.println("Elasticsearch stand-in on http://127.0.0.1:" + port);
    }

    /** Starts serving on the given port (0 picks a free one) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (authorization != null
                && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\"");
                reply(exchange, 401, error("security_exception", "missing or wrong authentication"));
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (indices) {
                if ("GET".equals(method) && "_cat".equals(path[0]) && path.length > 1 && "indices".equals(path[1])) {
                    reply(exchange, 200, catIndices(path.length > 2 ? path[2] : "*"));
                } else if ("PUT".equals(method) && path.length == 1 && !path[0].isEmpty()) {
                    createIndex(exchange, path[0]);
                } else if (path.length >= 2 && "_doc".equals(path[1])
                    && ("POST".equals(method) && path.length == 2 || "PUT".equals(method) && path.length == 3)) {
                    storeDocument(exchange, path[0], path.length == 3 ? path[2] : UUID.randomUUID().toString(), body);
                } else {
                    reply(exchange, 404, error("no_handler_found_exception", method + " " + exchange.getRequestURI()));
                }
            }
        }
    }

    private JSONArray catIndices(String patterns) {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Map<String, String>> index : indices.entrySet()) {
            if (!matches(patterns, index.getKey())) {
                continue;
            }
            long size = 0;
            for (String source : index.getValue().values()) {
                size += source.getBytes(StandardCharsets.UTF_8).length;
            }
            JSONObject row = new JSONObject(true);
            row.put("health", "green");
            row.put("status", "open");
            row.put("index", index.getKey());
            row.put("docs.count", String.valueOf(index.getValue().size()));
            row.put("store.size", String.valueOf(size));
            rows.add(row);
        }
        return rows;
    }

    private static boolean matches(String patterns, String name) {
        for (String pattern : patterns.split(",")) {
            String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");
            if (name.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    private void createIndex(HttpExchange exchange, String index) throws IOException {
        if (indices.containsKey(index)) {
            reply(exchange, 400, error("resource_already_exists_exception", "index [" + index + "] already exists"));
            return;
        }
        indices.put(index, new LinkedHashMap<>());
        JSONObject answer = new JSONObject(true);
        answer.put("acknowledged", true);
        answer.put("index", index);
        reply(exchange, 200, answer);
    }

    private void storeDocument(HttpExchange exchange, String index, String id, String source) throws IOException {
        String created = indices.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, source) == null
            ? "created" : "updated";
        JSONObject answer = new JSONObject(true);
        answer.put("_index", index);
        answer.put("_id", id);
        answer.put("result", created);
        reply(exchange, "created".equals(created) ? 201 : 200, answer);
    }

    private static JSONObject error(String type, String reason) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject answer = new JSONObject(true);
        answer.put("error", cause);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        HttpJson.reply(exchange, status, JSON.toJSONString(body));
    }
}
