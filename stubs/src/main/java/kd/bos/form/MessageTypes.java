/*
 * Stand-in for the host platform's message types of showMessage; recorded with the message.
 */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
