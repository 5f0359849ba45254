/*
 * Stand-in for the host platform's listener that hears a base data field's selection list open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
