/*
 * Stand-in for the host platform's confirm types; recorded with a confirm on the view.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
