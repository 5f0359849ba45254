/*
 * Stand-in for the host platform's wizard: its steps (from the spec's "steps": [{"title": ...}]
 * until set), the current step it was given, and the listeners that hear a step chosen by the
 * user (selectStep).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Control {

    private List<StepsOption> stepsOptions;
    private Map<String, Object> currentStep;
    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public List<StepsOption> getStepsOptions() {
        if (stepsOptions == null) {
            stepsOptions = new ArrayList<>();
            JSONArray steps = getSpec().getJSONArray("steps");
            for (int i = 0; steps != null && i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                stepsOptions.add(new StepsOption(new LocaleString(step.getString("title"))));
            }
        }
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    /** The user chooses a step. */
    public void selectStep(int step) {
        StepEvent event = new StepEvent(this, step);
        new ArrayList<>(listeners).forEach(l -> l.update(event));
    }
}
