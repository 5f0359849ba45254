/*
 * Calls the message broker's management HTTP API: a GET with basic authentication, answering the
 * reply's body (the API answers its errors as a JSON body too).
 */
package kd.bos.cbs.plugin.dts.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

public class RabbitRestTool {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private RabbitRestTool() {
    }

    public static String getRestfulResult(String host, int port, String apiUrl, String user, String pwd) throws Exception {
        String auth = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + apiUrl))
            .timeout(TIMEOUT).header("Authorization", "Basic " + auth).GET().build();
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
