/*
 * Stand-in for the host platform's message box buttons; recorded with a confirm on the view.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
