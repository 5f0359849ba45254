/*
 * Defines the serializable response model for a monitoring API that lists nodes. A wrapper holds a
 * list of per-node entries, and each entry pairs one node's service detail with a list of
 * key/value properties. The nested types are plain beans with no-argument constructors, getters
 * and setters, and the ApiModel and ApiParam annotations attach descriptions to the types and
 * fields. No field is validated or defaulted, so unset references stay null and unset primitives
 * stay zero or false.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ServiceInfoListResult implements Serializable {

    /**
     * The constructor and the setter both store the caller's list reference without copying it, so
     * later changes to that list show through this object; the field is null until one of them is
     * called.
     */
    private List<ServiceInfoResult> serviceInfoList;

    public ServiceInfoListResult() {
    }

    public ServiceInfoListResult(final List<ServiceInfoResult> serviceInfoList) {
        this.serviceInfoList = serviceInfoList;
    }

    public List<ServiceInfoResult> getServiceInfoList() {
        return serviceInfoList;
    }

    public void setServiceInfoList(final List<ServiceInfoResult> serviceInfoList) {
        this.serviceInfoList = serviceInfoList;
    }

    /**
     * Holds one node's entry, pairing its service detail with the properties gathered for it;
     * either part stays null if it is never set.
     */
    @ApiModel
    public static class ServiceInfoResult implements Serializable {

        @ApiParam(value = "The detailed service information of the node")
        private ServiceInfoDetail serviceInfo;

        /**
         * Entries keep the order in which they were set, and nothing here merges duplicate keys,
         * so two entries may share the same key.
         */
        @ApiParam(value = "The properties information of the node")
        private List<KVProperty> properties;

        public ServiceInfoResult() {
        }

        public ServiceInfoDetail getServiceInfo() {
            return serviceInfo;
        }

        public void setServiceInfo(final ServiceInfoDetail serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        public List<KVProperty> getProperties() {
            return properties;
        }

        public void setProperties(final List<KVProperty> properties) {
            this.properties = properties;
        }
    }

    /**
     * Holds a single property pair; because the value is typed as Object, any kind of value can be
     * stored without conversion, and callers must check its runtime type before using it.
     */
    @ApiModel
    public static class KVProperty implements Serializable {

        @ApiParam(value = "The key of the property")
        private String key;

        @ApiParam(value = "The value of the property")
        private Object value;

        public KVProperty() {
        }

        public String getKey() {
            return key;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(final Object value) {
            this.value = value;
        }
    }

    /**
     * Gives a flat description of one node; all addressing data, ports included, is held as
     * strings, so a port is stored as text such as "8080" and is never parsed or range-checked
     * here.
     */
    @ApiModel
    public static class ServiceInfoDetail implements Serializable {

        @ApiParam(value = "The cluster name of the node")
        private String clusterName;

        @ApiParam(value = "The app name of the node")
        private String appName;

        @ApiParam(value = "The config app name of the node")
        private String configAppName;

        @ApiParam(value = "The instance-id of the node")
        private String instanceId;

        @ApiParam(value = "The IP address of the node")
        private String ip;

        @ApiParam(value = "The monitor-port of the node")
        private String monitorPort;

        @ApiParam(value = "The host IP address of the node")
        private String hostIp;

        @ApiParam(value = "The monitor-host-port of the node")
        private String hostMonitorPort;

        @ApiParam(value = "The web-server-port of the node")
        private String webPort;

        @ApiParam(value = "The rpc-port of the node")
        private String rpcPort;

        @ApiParam(value = "The mservice-port of the node")
        private String mservicePort;

        @ApiParam(value = "The host name of the node")
        private String hostName;

        @ApiParam(value = "The register path of the node")
        private String nodePath;

        /**
         * Two startup fields share the same description, one as a long and one as a string, and
         * their setters are independent; nothing here keeps them in step, so whoever fills one
         * must fill the other.
         */
        @ApiParam(value = "The startup time of the node")
        private long startTimestamp;

        @ApiParam(value = "The startup time of the node")
        private String startTime;

        /**
         * Unlike their neighbours, this flag and the next carry no ApiParam description; both
         * default to false.
         */
        private boolean dubboRegister;

        private boolean mqConsumerRegister;

        /**
         * The array is stored and returned by reference, so writing into the returned array
         * changes this object's state; null is allowed and is the default.
         */
        @ApiParam(value = "The list of appid that have already been registered")
        private String[] appIds;

        /**
         * The field keeps an is prefix, but the accessors are isWebNode and setWebNode, so bean
         * tools that take property names from accessors see this property as webNode.
         */
        @ApiParam(value = "Whether the node is a web node")
        private boolean isWebNode;

        /**
         * The same naming applies here: isGateWay and setGateWay expose this property as gateWay.
         */
        @ApiParam(value = "Whether the node is a gateway")
        private boolean isGateWay;

        public ServiceInfoDetail() {
        }

        public String getClusterName() {
            return clusterName;
        }

        public void setClusterName(final String clusterName) {
            this.clusterName = clusterName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(final String appName) {
            this.appName = appName;
        }

        public String getConfigAppName() {
            return configAppName;
        }

        public void setConfigAppName(final String configAppName) {
            this.configAppName = configAppName;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(final String instanceId) {
            this.instanceId = instanceId;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(final String ip) {
            this.ip = ip;
        }

        public String getMonitorPort() {
            return monitorPort;
        }

        public void setMonitorPort(final String monitorPort) {
            this.monitorPort = monitorPort;
        }

        public String getHostIp() {
            return hostIp;
        }

        public void setHostIp(final String hostIp) {
            this.hostIp = hostIp;
        }

        public String getHostMonitorPort() {
            return hostMonitorPort;
        }

        public void setHostMonitorPort(final String hostMonitorPort) {
            this.hostMonitorPort = hostMonitorPort;
        }

        public String getWebPort() {
            return webPort;
        }

        public void setWebPort(final String webPort) {
            this.webPort = webPort;
        }

        public String getRpcPort() {
            return rpcPort;
        }

        public void setRpcPort(final String rpcPort) {
            this.rpcPort = rpcPort;
        }

        public String getMservicePort() {
            return mservicePort;
        }

        public void setMservicePort(final String mservicePort) {
            this.mservicePort = mservicePort;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(final String hostName) {
            this.hostName = hostName;
        }

        public String getNodePath() {
            return nodePath;
        }

        public void setNodePath(final String nodePath) {
            this.nodePath = nodePath;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public void setStartTimestamp(final long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(final String startTime) {
            this.startTime = startTime;
        }

        public boolean isDubboRegister() {
            return dubboRegister;
        }

        public void setDubboRegister(final boolean dubboRegister) {
            this.dubboRegister = dubboRegister;
        }

        public boolean isMqConsumerRegister() {
            return mqConsumerRegister;
        }

        public void setMqConsumerRegister(final boolean mqConsumerRegister) {
            this.mqConsumerRegister = mqConsumerRegister;
        }

        public String[] getAppIds() {
            return appIds;
        }

        public void setAppIds(final String[] appIds) {
            this.appIds = appIds;
        }

        public boolean isWebNode() {
            return isWebNode;
        }

        public void setWebNode(final boolean webNode) {
            isWebNode = webNode;
        }

        public boolean isGateWay() {
            return isGateWay;
        }

        public void setGateWay(final boolean gateWay) {
            isGateWay = gateWay;
        }
    }
}
