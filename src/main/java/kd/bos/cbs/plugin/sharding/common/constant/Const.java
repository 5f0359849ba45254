/*
 * Marks the sharding plug-ins that share the sharding forms' constants; each plug-in keeps the
 * keys it uses as its own literals, so the interface declares none.
 */
package kd.bos.cbs.plugin.sharding.common.constant;

public interface Const {
}
