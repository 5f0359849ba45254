/*
 * Stand-in for the host platform's listener that formats each cell of a grid or list.
 */
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {

    void packageData(PackageDataEvent event);
}
