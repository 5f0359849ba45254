/*
 * Stand-in for the host platform's registry of data-sync destination checkers: one checker per
 * destination type and region, kept so that its last check can be read back.
 */
package kd.bos.dts.check.address;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DestinationCheckerFactory {

    private static final Map<String, DestinationChecker> CHECKERS = new ConcurrentHashMap<>();

    private DestinationCheckerFactory() {
    }

    public static DestinationChecker getChecker(String destinationType, String region) {
        return CHECKERS.computeIfAbsent(destinationType + "/" + region, k -> new DestinationChecker(destinationType, region));
    }
}
