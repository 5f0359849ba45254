/*
 * Stand-in for the host platform's message-queue manager. A region may have a broker of its own,
 * configured like "mq.server" in the setting "mq.server.<region>" (properties text whose "type"
 * names the broker type); other regions use the default broker of "mq.server". A queue's real
 * name on the broker is its app's name and its own name joined by a dot.
 */
package kd.bos.mq.support;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class QueueManager {

    private QueueManager() {
    }

    /** The broker type of a region with a broker of its own, or null when it uses the default. */
    public static String getMQType(String region) {
        String server = System.getProperty("mq.server." + region);
        if (server == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(server));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }
        return properties.getProperty("type");
    }

    public static String getRealQueueName(String appName, String queueName) {
        return appName + "." + queueName;
    }
}
