/*
 * Stand-in for the host platform's listener of clicks on a button or other control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject event) {
    }
}
