/*
 * Stand-in for the host platform's OpenAPI gateway: a short example host. It serves every
 * @ApiController class of kd.bos.cbs.openapi over HTTP on 127.0.0.1 (port from the "api.port"
 * setting, default 8090). A path is the controller's @ApiMapping followed by the method's mapping.
 * The body is bound with fastjson: an @ApiRequestBody parameter takes the whole body, any other
 * parameter the body's key of its own name. The request's user (header "userId", else the
 * "kd.user" setting) is set on the RequestContext, and the CustomApiResult is answered as JSON.
 */
package kd.bos.openapi.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.host.ClassPath;
import kd.bos.host.HttpJson;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;

public class ExampleApiHost {

    private static final String PACKAGE = "kd.bos.cbs.openapi";

    private final Map<String, Method> routes = new TreeMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        ExampleApiHost host = new ExampleApiHost();
        int port = host.start(Integer.getInteger("api.port", 8090));
        System.out.println("OpenAPI host on http://127.0.0.1:" + port);
        host.routes.keySet().forEach(route -> System.out.println("  " + route));
    }

    /** Starts serving on the given port (0 picks a free one) and answers the port. */
    public int start(int port) throws Exception {
        for (Class<?> type : controllers()) {
            String base = type.getAnnotation(ApiMapping.class).value();
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                if (post != null) {
                    routes.put("POST " + path(base, post.value()), method);
                } else if (get != null) {
                    routes.put("GET " + path(base, get.value()), method);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String path(String base, String method) {
        return ("/" + base + "/" + method).replaceAll("/+", "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Method method = routes.get(key);
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            if (method == null) {
                status = 404;
                answer = "{\"message\":\"No endpoint " + key + "\"}";
            } else {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                RequestContext context = new RequestContext();
                String user = exchange.getRequestHeaders().getFirst("userId");
                if (user != null) {
                    context.setCurrUserId(Long.parseLong(user));
                }
                RequestContext.set(context);
                Object controller = method.getDeclaringClass().getDeclaredConstructor().newInstance();
                answer = JSON.toJSONString(method.invoke(controller, bind(method, body)));
            }
        } catch (Exception e) {
            status = 500;
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            answer = JSON.toJSONString(Collections.singletonMap("message", String.valueOf(cause)));
        }
        HttpJson.reply(exchange, status, answer);
    }

    private static Object[] bind(Method method, String body) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        JSONObject json = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Object value = parameter.isAnnotationPresent(ApiRequestBody.class) ? json : json.get(parameter.getName());
            args[i] = value == null ? null
                : JSON.parseObject(JSON.toJSONString(value), parameter.getParameterizedType());
        }
        return args;
    }

    private static List<Class<?>> controllers() throws Exception {
        List<Class<?>> controllers = new ArrayList<>();
        for (String name : ClassPath.list(PACKAGE.replace('.', '/'), ".class")) {
            Class<?> type = Class.forName(name.replace('/', '.').replaceAll("\\.class$", ""));
            if (type.isAnnotationPresent(ApiController.class) && type.isAnnotationPresent(ApiMapping.class)) {
                controllers.add(type);
            }
        }
        return controllers;
    }
}
