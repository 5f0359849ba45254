/*
 * Stand-in for the host platform's check whether the shard detail store has been upgraded: the
 * setting "xdb.detail.upgraded".
 */
package kd.bos.xdb.entity;

public class ShardDetailUpgradUtil {

    private ShardDetailUpgradUtil() {
    }

    public static boolean isUpgraded() {
        return Boolean.getBoolean("xdb.detail.upgraded");
    }
}
