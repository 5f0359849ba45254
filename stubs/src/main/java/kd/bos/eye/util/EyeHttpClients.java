/*
 * Stand-in for the host platform's monitor HTTP client: plain HTTP over HttpURLConnection.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class EyeHttpClients {

    private EyeHttpClients() {
    }

    public static String get(String url, Map<String, String> headers, int connTimeout, int readTimeout)
        throws IOException {
        return send("GET", url, headers, null, connTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connTimeout,
        int readTimeout) throws IOException {
        return send("POST", url, headers, json, connTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> headers, String body,
        int connTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            headers.forEach(conn::setRequestProperty);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
