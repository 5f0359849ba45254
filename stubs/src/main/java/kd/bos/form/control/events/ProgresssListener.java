/*
 * Stand-in for the host platform's listener of progress bar ticks (the host's spelling).
 */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
