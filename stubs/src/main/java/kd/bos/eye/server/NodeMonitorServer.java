/*
 * Stand-in for a cluster node's monitor endpoint: a small HTTP server on 127.0.0.1 that answers
 * from its own JVM. /monitor/goldeye/systemproperties/?properties=a,b reads the named system
 * properties; /monitor/goldeye/gracefulRestart/ records the restart request (the restart itself is
 * not rebuilt). Requests without the monitor proxy header are refused. Replies are
 * {code, msg, data}. The port comes from the "monitor.port" setting (default 8091) when run alone.
 */
package kd.bos.eye.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.host.HttpJson;
import kd.bos.host.HostRequests;

public class NodeMonitorServer {

    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = new NodeMonitorServer().start(Integer.getInteger("monitor.port", 8091));
        System.out.println("Node monitor on http://127.0.0.1:" + port);
    }

    /** Starts serving on the given port (0 picks a free one) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/monitor/goldeye/systemproperties/", exchange -> reply(exchange, NodeMonitorServer::properties));
        server.createContext("/monitor/goldeye/gracefulRestart/", exchange -> reply(exchange, NodeMonitorServer::restart));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Object properties(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        JSONArray data = new JSONArray();
        if (query != null && query.startsWith("properties=")) {
            for (String key : query.substring("properties=".length()).split(",")) {
                JSONObject property = new JSONObject();
                property.put("key", key);
                property.put("value", System.getProperty(key));
                data.add(property);
            }
        }
        return data;
    }

    private static Object restart(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            HostRequests.record("node", "gracefulRestart",
                JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        return null;
    }

    private interface Handler {
        Object answer(HttpExchange exchange) throws IOException;
    }

    private static void reply(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        if (!EyeProxyHandler.PROXY_HEADER_VALUE.equals(exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY))) {
            body.put("code", 403);
            body.put("msg", "Not a monitor proxy request");
        } else {
            Object data = handler.answer(exchange);
            body.put("code", 0);
            body.put("msg", "success");
            body.put("data", data);
        }
        HttpJson.reply(exchange, 200, JSON.toJSONString(body));
    }
}
