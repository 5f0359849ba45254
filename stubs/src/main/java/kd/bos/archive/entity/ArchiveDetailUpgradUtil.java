/*
 * Stand-in for the host platform's flag telling whether the archive details are kept in the
 * upgraded detail store. Setting: archive.detail.upgraded (default true).
 */
package kd.bos.archive.entity;

public class ArchiveDetailUpgradUtil {

    private ArchiveDetailUpgradUtil() {
    }

    public static boolean isUpgraded() {
        return Boolean.parseBoolean(System.getProperty("archive.detail.upgraded", "true"));
    }
}
