/*
 * Stand-in for the host platform's monitor proxy: the header that marks a request forwarded to a
 * node's monitor port.
 */
package kd.bos.eye.proxy;

public class EyeProxyHandler {

    public static final String PROXY_HEADER_KEY = "X-Eye-Proxy";
    public static final String PROXY_HEADER_VALUE = "forwarded";

    private EyeProxyHandler() {
    }
}
