/*
 * Stand-in for the host platform's service registry view: the cluster's nodes, read from the
 * "mservice.nodes" setting, a JSON array of ServiceInfo objects.
 */
package kd.bos.mservice;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.mservice.monitor.ServiceInfo;

public class MserviceInfo {

    public List<ServiceInfo> getServiceList() {
        return JSON.parseArray(System.getProperty("mservice.nodes", "[]"), ServiceInfo.class);
    }
}
