/*
 * Stand-in for the host platform's a toolbar; its items are clicked with itemClick.
 */
package kd.bos.form.control;

public class Toolbar extends Control {
}
