/*
 * Constants of the distributed-transaction forms, and the check that the distributed-transaction
 * application is deployed: an app with its number is registered among the business apps.
 */
package kd.bos.cbs.plugin.kdtx.common;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class Constant {
    public static final String TCC_APP_NUMBER = "kdtx";
    public static final String ENTITY_BIZAPP = "bos_devportal_bizapp";
    public static final String ENTITY_TX_SCENE = "kdtx_scene";

    private Constant() {
    }

    public static boolean isTccApp() {
        return ORM.create().exists(ENTITY_BIZAPP, new QFilter[]{new QFilter("number", "=", TCC_APP_NUMBER)});
    }
}
