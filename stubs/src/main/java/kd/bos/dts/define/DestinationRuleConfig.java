/*
 * Stand-in for the host platform's data-sync destination rule: which entity of which business
 * type is synced to which destination type and regions. Here it only carries those four values.
 */
package kd.bos.dts.define;

public class DestinationRuleConfig {

    private final String businessType;
    private final String regions;
    private final String destinationType;
    private final String entityNumber;

    public DestinationRuleConfig(String businessType, String regions, String destinationType, String entityNumber) {
        this.businessType = businessType;
        this.regions = regions;
        this.destinationType = destinationType;
        this.entityNumber = entityNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getRegions() {
        return regions;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
