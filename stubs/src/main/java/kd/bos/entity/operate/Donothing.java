/*
 * Stand-in for the host platform's form operation of type "donothing": it writes nothing of its
 * own; its bound operation plug-ins still run.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
