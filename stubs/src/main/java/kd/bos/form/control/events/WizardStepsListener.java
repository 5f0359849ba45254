/*
 * Stand-in for the host platform's listener of wizard step changes.
 */
package kd.bos.form.control.events;

public interface WizardStepsListener {

    void update(StepEvent event);
}
