/*
 * Stand-in for the host platform's message box answers: the button the user clicked.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
