/*
 * Stand-in for the host platform's listener that sets a list's filters before it loads.
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent event);
}
