/*
 * Constants of the data-sync monitor. The monitor keeps its own keys where it uses them, so this
 * holds none yet.
 */
package kd.bos.cbs.plugin.dts.common;

public interface DtsConstants {
}
