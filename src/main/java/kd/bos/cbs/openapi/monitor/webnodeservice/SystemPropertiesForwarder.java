/*
 * Sends a system-properties request to every node in a list without waiting for replies.
 * buildForwarder prepares one request description that carries the wanted property names, and
 * asyncForward issues it to each node on the worker executor. asyncForward returns one pending
 * result per node, in input order.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.cbs.openapi.monitor.MonitorRequestForwarder;
import kd.bos.cbs.openapi.monitor.OpenAPIForwarderThreadPools;
import kd.bos.mservice.monitor.ServiceInfo;

public class SystemPropertiesForwarder {

    private final List<ServiceInfo> serviceInfoList;

    private final List<String> propertyList;


    public SystemPropertiesForwarder(final List<ServiceInfo> serviceInfoList, final List<String> propertyList) {
        this.serviceInfoList = serviceInfoList;
        this.propertyList = propertyList;
    }

    /**
     * Built once and shared by every node's call, so the 5000 connection timeout and the 15000
     * read timeout apply to each request alike.
     */
    MonitorRequestForwarder buildForwarder() {
        final HashMap<String, String> queries = new HashMap<>();
        // The property names are joined into a single comma-separated query value, so ["a", "b"]
        // becomes "a,b"; a null list makes String.join throw.
        queries.put("properties", String.join(",", this.propertyList));
        // 转发请求
        final MonitorRequestForwarder.Builder builder = MonitorRequestForwarder.Builder.newBuilder();
        // 请求节点内置服务 /monitor/goldeye/systemproperties/
        builder.withEndpoint("/monitor/goldeye/systemproperties/")
                .withQueries(queries)
                .withConnectionTimeout(5000)
                .withReadTimeout(15000);
        return builder.build();
    }

    public List<ServiceInfoWithPropertiesFuture> asyncForward() {
        // 返回值
        final List<ServiceInfoWithPropertiesFuture> result = new ArrayList<>(this.serviceInfoList.size());
        // 转发请求
        final MonitorRequestForwarder forwarder = this.buildForwarder();
        // Describes the generic target type List<KVProperty> so each response body can be read as
        // that list; List.class on its own would not carry the element type.
        final JavaType responseType = TypeFactory.defaultInstance().constructParametricType(List.class, ServiceInfoListResult.KVProperty.class);
        // 遍历-异步转发
        for (final ServiceInfo serviceInfo : this.serviceInfoList) {
            // Each node is wrapped with its own future as soon as the call is made, so the result
            // list has the same order as the input, and an empty input gives an empty list.
            final ServiceInfoWithPropertiesFuture future = new ServiceInfoWithPropertiesFuture(serviceInfo,
                    forwarder.asyncGet(serviceInfo, responseType, OpenAPIForwarderThreadPools.getWorkerExecutor()));
            result.add(future);
        }
        return result;
    }
}
