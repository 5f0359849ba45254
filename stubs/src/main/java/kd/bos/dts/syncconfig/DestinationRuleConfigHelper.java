/*
 * Stand-in for the host platform's builder of data-sync destination rules: it makes the rule of an
 * entity's sync config from its business type, regions, destination type and entity number.
 */
package kd.bos.dts.syncconfig;

import kd.bos.dts.define.DestinationRuleConfig;

public class DestinationRuleConfigHelper {

    private DestinationRuleConfigHelper() {
    }

    public static DestinationRuleConfig getDestinationConfig(String businessType, String regions, String destType, String entityNumber) {
        return new DestinationRuleConfig(businessType, regions, destType, entityNumber);
    }
}
