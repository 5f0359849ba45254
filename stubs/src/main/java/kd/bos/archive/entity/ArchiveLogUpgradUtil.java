/*
 * Stand-in for the host platform's flag telling whether the archive logs are upgraded, so that
 * each log row points at its root task (rootid). Setting: archive.log.upgraded (default true).
 */
package kd.bos.archive.entity;

public class ArchiveLogUpgradUtil {

    private ArchiveLogUpgradUtil() {
    }

    public static boolean isUpgraded() {
        return Boolean.parseBoolean(System.getProperty("archive.log.upgraded", "true"));
    }
}
