/*
 * Stand-in for the host platform's listener of toolbar item clicks.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent event) {
    }

    default void itemClick(ItemClickEvent event) {
    }
}
