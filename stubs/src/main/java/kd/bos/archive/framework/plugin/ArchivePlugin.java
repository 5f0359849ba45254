/*
 * Stand-in for the host platform's base of custom archive plug-ins, which a rule of the "custom"
 * condition type names by class. The project only tests classes against it.
 */
package kd.bos.archive.framework.plugin;

public abstract class ArchivePlugin {
}
