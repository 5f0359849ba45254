/*
 * Builds the service-list answer for the web node API from the registry's service list. When
 * property names are requested, they are first cut down to a classpath whitelist, and each
 * remaining service is then asked for them through SystemPropertiesForwarder. All property futures
 * are awaited together under one time budget. Each service is then turned into a result, and its
 * properties are attached only when its future finished with code 0. Every failure surfaces as a
 * MonitorOpenAPIExecutionException with an OAM error code.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cbs.openapi.monitor.MonitorForwardResponse;
import kd.bos.cbs.openapi.monitor.MonitorOpenAPIExecutionException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.monitor.ServiceInfo;

import org.apache.commons.beanutils.BeanUtils;

public class ClusterServiceInfoQuery {

    private final String properties;
    private final MserviceInfo mserviceInfo;

    /**
     * Filters the requested property names before any node is asked, so names outside the
     * whitelist are never forwarded.
     */
    private final PropertiesSecurityRule propertiesSecurityRule;

    public ClusterServiceInfoQuery(String properties, MserviceInfo mserviceInfo) {
        this.properties = properties;
        this.mserviceInfo = mserviceInfo;
        // The whitelist is read from the classpath each time a query object is built. If the file
        // is missing, nothing is allowed and every property request falls into the no-forwarder
        // branch of query.
        this.propertiesSecurityRule = new WhitelistPropertiesSecurityRule(
                "/bos-cbs-plugin/openapi/monitor/AllowQuerySystemPropertyKeyWhitelist.txt");
    }

    /**
     * The budget grows linearly and is then capped. For example, 4 services give 80 seconds, while
     * 20 services give min(400, 300) = 300.
     */
    int getMaxWaitTimeSeconds(int serviceSize) {
        // 20 seconds per service, at most 300 seconds.
        return Math.min(serviceSize * 20, 300);
    }

    /**
     * Keeps the first ServiceInfo seen for each app name and drops later ones. The result follows
     * the map's value order, not the input order.
     */
    private List<ServiceInfo> distinctServiceInfoByAppName(List<ServiceInfo> serviceInfoList) {
        return new ArrayList<>(
                serviceInfoList.stream().collect(Collectors.toMap(
                        ServiceInfo::getAppName,
                        Function.identity(),
                        (o1, o2) -> o1)
                ).values());
    }


    SystemPropertiesForwarder buildSystemPropertiesForward(List<ServiceInfo> serviceInfoList, String prop) {
        // Names are split on commas and not trimmed. For example, "a,b,c" with a whitelist of a
        // and c leaves [a, c], and "a, b" yields " b", which matches only an identical whitelist
        // line.
        List<String> propertyList = Arrays.stream(prop.split(",")).collect(Collectors.toList());
        propertyList = this.propertiesSecurityRule.apply(propertyList);
        // Callers treat null as the signal to list services with no properties attached.
        if (propertyList.isEmpty()) {
            // It means that there is no available property to query
            // after applying the security rule of query system properties.
            return null;
        }
        return new SystemPropertiesForwarder(distinctServiceInfoByAppName(serviceInfoList), propertyList);
    }

    /**
     * Waits for all property queries, up to the maximum wait time for the number of services.
     * */
    private void waitAllFuture(List<ServiceInfoWithPropertiesFuture> futureList) throws MonitorOpenAPIExecutionException {
        // The budget counts every entry, including those with no future. For example, 5 services
        // of which only 2 are queried still get 100 seconds.
        int maxWaitSeconds = getMaxWaitTimeSeconds(futureList.size());
        try {
            List<CompletableFuture<?>> nonNullFutures = new ArrayList<>();
            for (ServiceInfoWithPropertiesFuture future : futureList) {
                if (null != future.getPropertiesFuture()) {
                    nonNullFutures.add(future.getPropertiesFuture());
                }
            }

            // allOf combines the futures so one timed get covers all of them. If any future fails,
            // the first failure surfaces as an ExecutionException.
            if (!nonNullFutures.isEmpty()) {
                CompletableFuture.allOf(nonNullFutures.toArray(new CompletableFuture[0]))
                        .get(maxWaitSeconds, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new MonitorOpenAPIExecutionException("OAM-10001", e.getMessage(), e);
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped so the message and cause belong to the failing
            // node request rather than the wrapper.
            throw new MonitorOpenAPIExecutionException("OAM-10001", e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new MonitorOpenAPIExecutionException("OAM-10002", "Execute timeout", e);
        }
    }

    public ServiceInfoListResult query() throws MonitorOpenAPIExecutionException {
        List<ServiceInfo> serviceInfoList = mserviceInfo.getServiceList();
        List<ServiceInfoWithPropertiesFuture> futureList = new ArrayList<>(serviceInfoList.size());

        // There are three cases. A null properties value lists every service unchanged. A value
        // whose names are all filtered out lists one service per app name with no properties.
        // Otherwise the forwarder's futures are used as they are.
        if (null != properties) {
            SystemPropertiesForwarder forwarder = buildSystemPropertiesForward(serviceInfoList, properties);
            if (null == forwarder) {
                // Deduplicating here keeps this branch consistent with the forwarder branch, which
                // is also built from services deduplicated by app name.
                serviceInfoList = distinctServiceInfoByAppName(serviceInfoList);
                for (ServiceInfo serviceInfo : serviceInfoList) {
                    ServiceInfoWithPropertiesFuture future = new ServiceInfoWithPropertiesFuture(serviceInfo, null);
                    futureList.add(future);
                }
            } else {
                futureList.addAll(forwarder.asyncForward());
            }
        } else {
            // Without a property request, duplicate app names are kept, so every node appears in
            // the result.
            for (ServiceInfo serviceInfo : serviceInfoList) {
                ServiceInfoWithPropertiesFuture future = new ServiceInfoWithPropertiesFuture(serviceInfo, null);
                futureList.add(future);
            }
        }
        // Any timeout fails the whole query.
        waitAllFuture(futureList);
        // Once the wait returns, each future is finished or absent, so building results does not
        // block. Any exception from copying or reading is reported as OAM-10001.
        try {
            List<ServiceInfoListResult.ServiceInfoResult> results = new ArrayList<>(futureList.size());
            for (ServiceInfoWithPropertiesFuture future : futureList) {
                results.add(buildServiceInfoResult(future));
            }
            return new ServiceInfoListResult(results);
        } catch (Exception e) {
            throw new MonitorOpenAPIExecutionException("OAM-10001", e.getMessage(), e);
        }
    }

    /**
     * If run here, the execution is either done or exception.
     * */
    private ServiceInfoListResult.ServiceInfoResult buildServiceInfoResult(
            ServiceInfoWithPropertiesFuture future) throws Exception {
        ServiceInfoListResult.ServiceInfoResult result = new ServiceInfoListResult.ServiceInfoResult();
        ServiceInfoListResult.ServiceInfoDetail detail = new ServiceInfoListResult.ServiceInfoDetail();
        // BeanUtils.copyProperties takes the destination first. It copies the readable properties
        // of the ServiceInfo into same-named writable properties of the detail.
        BeanUtils.copyProperties(detail, future.getServiceInfo());
        result.setServiceInfo(detail);

        CompletableFuture<MonitorForwardResponse<List<ServiceInfoListResult.KVProperty>>>
                completableFuture = future.getPropertiesFuture();
        // A missing, unfinished, cancelled or failed future leaves the result without properties
        // instead of failing the whole list.
        if (null == completableFuture || !completableFuture.isDone()
                || completableFuture.isCancelled() || completableFuture.isCompletedExceptionally()) {
            return result;
        } else {
            // isDone was checked just above, so this get returns at once.
            MonitorForwardResponse<List<ServiceInfoListResult.KVProperty>> propertiesRsp =
                    future.getPropertiesFuture().get();
            // A non-zero code from the node, such as -1 for a failed request, leaves properties
            // unset.
            if (propertiesRsp.getCode() == 0) {
                result.setProperties(propertiesRsp.getData());
            }
        }
        return result;
    }


    /**
     * Receives the requested property names and returns only those that may be read. An empty
     * result means nothing is queried.
     */
    public interface PropertiesSecurityRule {
        List<String> apply(List<String> propertyList);
    }

    static class WhitelistPropertiesSecurityRule implements PropertiesSecurityRule {
        private static final Log log = LogFactory.getLog(ClusterServiceInfoQuery.class);
        private final Set<String> whitelist;

        /**
         * Each non-blank line of the resource is one allowed name. Read errors are logged rather
         * than thrown, so a broken file leaves an empty whitelist.
         */
        public WhitelistPropertiesSecurityRule(String filePath) {
            whitelist = new HashSet<>();
            try (InputStream fileInputStream = ClusterServiceInfoQuery.class.getResourceAsStream(filePath)) {
                if (fileInputStream != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.trim().isEmpty()) {
                                continue;
                            }
                            // Lines are stored without trimming, so a line with trailing spaces
                            // matches only a requested name with the same spaces.
                            whitelist.add(line);
                        }
                    }
                }
            } catch (Exception exception) {
                log.error("Cause exception when create property whitelist: " + exception.getMessage(), exception);
            }
            if (whitelist.isEmpty()) {
                log.error("The property whitelist is empty, can not query any property");
            }
        }

        @Override
        public List<String> apply(List<String> propertyList) {
            // Null or empty input is returned as is. For other input, allowed names are kept in
            // their original order, duplicates included.
            if (propertyList == null || propertyList.isEmpty()) {
                return propertyList;
            }
            List<String> result = new ArrayList<>(propertyList.size());
            for (String property : propertyList) {
                if (whitelist.contains(property)) {
                    result.add(property);
                }
            }
            return result;
        }
    }
}
