/*
 * Picks the message broker's management access out of the "mq.server" setting (properties text,
 * the same one the monitor reads its type and vhost from): the host, the user and password, and
 * the management web port ("webport", 15672 when not given).
 */
package kd.bos.cbs.plugin.dts.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ConfigPicker {

    private final Properties properties = new Properties();

    public ConfigPicker() {
        try {
            properties.load(new StringReader(System.getProperty("mq.server")));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }
    }

    public String getHost() {
        return properties.getProperty("host");
    }

    public String getUser() {
        return properties.getProperty("user");
    }

    public String getPassword() {
        return properties.getProperty("password");
    }

    public String getWebPort() {
        return properties.getProperty("webport", "15672");
    }
}
