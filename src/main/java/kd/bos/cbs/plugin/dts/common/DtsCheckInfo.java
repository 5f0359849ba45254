/*
 * One consistency check or repair to run: the id of its t_dts_check_record row and the destination
 * rule of the sync config it checks.
 */
package kd.bos.cbs.plugin.dts.common;

import kd.bos.dts.define.DestinationRuleConfig;

public class DtsCheckInfo {

    private long id;
    private final DestinationRuleConfig destinationRuleConfig;

    public DtsCheckInfo(DestinationRuleConfig destinationRuleConfig) {
        this.destinationRuleConfig = destinationRuleConfig;
    }

    public DtsCheckInfo(long id, DestinationRuleConfig destinationRuleConfig) {
        this.id = id;
        this.destinationRuleConfig = destinationRuleConfig;
    }

    public long getId() {
        return id;
    }

    public DestinationRuleConfig getDestinationRuleConfig() {
        return destinationRuleConfig;
    }
}
