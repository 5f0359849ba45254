/*
 * Stand-in for the host platform's data-sync service. The cluster's election of a master node is
 * not rebuilt: the setting "dts.master" names the master's instance id, and this node is the
 * master when it is its own instance id ("instance.id").
 */
package kd.bos.dts.service;

import kd.bos.instance.Instance;

public class DtsService {

    private DtsService() {
    }

    public static boolean isMaster() {
        return Instance.getInstanceId().equals(System.getProperty("dts.master"));
    }
}
