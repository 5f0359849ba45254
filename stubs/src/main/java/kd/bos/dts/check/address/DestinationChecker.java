/*
 * Stand-in for the host platform's availability checker of one data-sync destination (a
 * destination type in a region). The destination's address is the setting
 * "dts.destination.<type>.<region>" (host:port); each check opens a TCP connection to it and keeps
 * what it found for getLastCheckInfo.
 */
package kd.bos.dts.check.address;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DestinationChecker {

    private static final int TIMEOUT_MILLIS = 2000;

    private final String destinationType;
    private final String region;
    private volatile String lastCheckInfo;

    DestinationChecker(String destinationType, String region) {
        this.destinationType = destinationType;
        this.region = region;
    }

    public boolean isAvailable() {
        String address = System.getProperty("dts.destination." + destinationType + "." + region);
        if (address == null || address.isEmpty()) {
            lastCheckInfo = "No address is configured for destination " + destinationType + " in region " + region + ".";
            return false;
        }
        int colon = address.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MILLIS);
            lastCheckInfo = "Destination " + address + " is reachable.";
            return true;
        } catch (IOException | RuntimeException e) {
            lastCheckInfo = "Destination " + address + " is not reachable: " + e.getMessage();
            return false;
        }
    }

    public String getLastCheckInfo() {
        return lastCheckInfo;
    }
}
