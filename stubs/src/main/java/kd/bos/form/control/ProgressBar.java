/*
 * Stand-in for the host platform's progress bar: started or stopped, and while started each tick
 * (tick(), what the client does on its timer) asks its listeners for the progress to show.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }

    /** One tick of the client's timer: nothing when stopped, else the listeners set the progress. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        progress = event.getProgress();
    }
}
