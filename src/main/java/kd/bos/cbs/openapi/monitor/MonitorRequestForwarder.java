/*
 * Sends one request to the monitor port of a chosen cluster node and parses the JSON reply into a
 * MonitorForwardResponse. The caller gives the response's data type as a JavaType. Instances are
 * made only through the Builder, which collects the endpoint, query parameters, headers, body and
 * timeouts. The built object holds no per-target state, so it can be reused for any number of
 * nodes. syncPostJson serializes the body and blocks on a POST, while asyncGet runs a GET on an
 * executor the caller supplies.
 */
package kd.bos.cbs.openapi.monitor;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.mservice.monitor.ServiceInfo;

public class MonitorRequestForwarder {

    private static final String PROXY_PROTOCOL = "http://";

    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

    /**
     * One mapper is shared by all instances, both for writing request bodies and for reading
     * responses.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String endpoint;

    private final Map<String, String> queries;

    private final HashMap<String, String> proxyHeader;
    private final Object body;

    private final int connectionTimeout;
    private final int readTimeout;

    /**
     * The proxy header is put into the same map instance the builder holds, so a map passed to
     * withProxyHeader gains this entry. A value the caller already set for that key is left
     * unchanged.
     */
    private MonitorRequestForwarder(Builder builder) {
        this.endpoint = builder.endpoint;
        this.queries = builder.queries;
        this.proxyHeader = builder.proxyHeader;
        this.body = builder.body;
        this.connectionTimeout = builder.connectionTimeout;
        this.readTimeout = builder.readTimeout;
        if (!proxyHeader.containsKey(PROXY_HEADER_KEY)) {
            proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        }
    }

    /**
     * dataType is the type argument of the response wrapper. For example, List<Object> makes
     * Jackson build MonitorForwardResponse<List<Object>>. Jackson's serialization and parsing
     * failures are IOException subclasses, so they reach the caller through the declared throws
     * clause.
     */
    public <T> MonitorForwardResponse<T> syncPostJson(ServiceInfo target, JavaType dataType) throws IOException {
        String url = PROXY_PROTOCOL + target.getIp() + ':' + target.getMonitorPort() + endpoint;
        if (!queries.isEmpty()) {
            List<String> appender = new ArrayList<>(queries.size());
            queries.forEach((k, v) -> appender.add(k + '=' + v));
            // Pairs are joined as k=v in the map's iteration order and appended as given. For
            // example, a map holding a=1 and b=2 adds ?a=1&b=2, or ?b=2&a=1, depending on that
            // order.
            url += '?';
            url += String.join("&",appender);
        }

        String json = mapper.writeValueAsString(body);

        String response = EyeHttpClients.postjson(url, proxyHeader, json, connectionTimeout, readTimeout);

        JavaType type = TypeFactory.defaultInstance()
                .constructParametricType(MonitorForwardResponse.class, dataType);
        return mapper.readValue(response, type);
    }

    /**
     * This method sends no body, even when one was set on the builder. Only the URL is built on
     * the calling thread; the request and the parsing run later on the executor.
     */
    public <T> CompletableFuture<MonitorForwardResponse<T>> asyncGet(
            ServiceInfo target, JavaType dataType, Executor executor) {
        String url = PROXY_PROTOCOL + target.getIp() + ':' + target.getMonitorPort() + endpoint;
        if (!queries.isEmpty()) {
            List<String> appender = new ArrayList<>(queries.size());
            queries.forEach((k, v) -> appender.add(k + '=' + v));
            url += '?';
            url += String.join("&",appender);
        }

        // The lambda below may capture only an effectively final variable, and url is reassigned
        // above.
        String finalUrl = url;
        return CompletableFuture.supplyAsync(() -> {
            try {
                String response = EyeHttpClients.get(finalUrl, proxyHeader, connectionTimeout, readTimeout);
                JavaType type = TypeFactory.defaultInstance()
                        .constructParametricType(MonitorForwardResponse.class, dataType);
                return mapper.readValue(response, type);
            } catch (Exception exception) {
                // Request and parsing errors become a failed response with code -1 and the
                // exception's message. Callers therefore check the code rather than expecting the
                // future to complete exceptionally.
                return MonitorForwardResponse.fail(-1, exception.getMessage());
            }
        }, executor);
    }

    public static final class Builder {
        private String endpoint;
        private Map<String, String> queries = new HashMap<>();
        private HashMap<String, String> proxyHeader = new HashMap<>();
        private Object body;
        /**
         * These timeouts are used unless overridden, and they are passed unchanged to
         * EyeHttpClients. The queries and proxyHeader maps start empty, so a forwarder built
         * without them sends only the proxy header and no query string.
         */
        private int connectionTimeout = 5000;
        private int readTimeout = 20000;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder withEndpoint(String val) {
            endpoint = val;
            return this;
        }

        public Builder withQueries(Map<String, String> val) {
            queries = val;
            return this;
        }

        public Builder withProxyHeader(HashMap<String, String> val) {
            proxyHeader = val;
            return this;
        }

        public Builder withBody(Object val) {
            body = val;
            return this;
        }

        public Builder withConnectionTimeout(int val) {
            connectionTimeout = val;
            return this;
        }

        public Builder withReadTimeout(int val) {
            readTimeout = val;
            return this;
        }

        public MonitorRequestForwarder build() {
            return new MonitorRequestForwarder(this);
        }
    }
}
