/*
 * Stand-in for the host platform's archive service settings. Setting: archive.clean.allentity
 * (clean rules may be set on any entity, not only log entities; default false).
 */
package kd.bos.archive.service.config;

public class ArchiveServiceConfig {

    private ArchiveServiceConfig() {
    }

    public static boolean isEnableAllEntityClean() {
        return Boolean.getBoolean("archive.clean.allentity");
    }
}
