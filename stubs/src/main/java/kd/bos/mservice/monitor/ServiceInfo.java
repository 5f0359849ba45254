/*
 * Stand-in for the host platform's registry entry of one cluster node: a plain JavaBean.
 */
package kd.bos.mservice.monitor;

/**
 * Holds one cluster node's registry entry as plain fields, each with a getter and a setter, so
 * that fastjson can fill it from the JSON array of the "mservice.nodes" setting; a key that the
 * JSON leaves out keeps the Java default of null, 0 or false.
 */
public class ServiceInfo {
    private String clusterName;
    private String appName;
    private String configAppName;
    private String instanceId;
    private String ip;
    private int monitorPort;
    private String hostIp;
    private int hostMonitorPort;
    private int webPort;
    private int rpcPort;
    private int mservicePort;
    private String hostName;
    private String nodePath;
    private long startTimestamp;
    private String startTime;
    private boolean dubboRegister;
    private boolean mqConsumerRegister;
    private String[] appIds;
    private boolean webNode;
    private boolean gateWay;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getConfigAppName() {
        return configAppName;
    }

    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(int monitorPort) {
        this.monitorPort = monitorPort;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getHostMonitorPort() {
        return hostMonitorPort;
    }

    public void setHostMonitorPort(int hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public int getWebPort() {
        return webPort;
    }

    public void setWebPort(int webPort) {
        this.webPort = webPort;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(int rpcPort) {
        this.rpcPort = rpcPort;
    }

    public int getMservicePort() {
        return mservicePort;
    }

    public void setMservicePort(int mservicePort) {
        this.mservicePort = mservicePort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public boolean isDubboRegister() {
        return dubboRegister;
    }

    public void setDubboRegister(boolean dubboRegister) {
        this.dubboRegister = dubboRegister;
    }

    public boolean isMqConsumerRegister() {
        return mqConsumerRegister;
    }

    public void setMqConsumerRegister(boolean mqConsumerRegister) {
        this.mqConsumerRegister = mqConsumerRegister;
    }

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public boolean isWebNode() {
        return webNode;
    }

    public void setWebNode(boolean webNode) {
        this.webNode = webNode;
    }

    public boolean isGateWay() {
        return gateWay;
    }

    public void setGateWay(boolean gateWay) {
        this.gateWay = gateWay;
    }
}
