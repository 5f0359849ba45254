/*
 * Stand-in for the host platform's bill form plug-in: a form plug-in of a bill.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
