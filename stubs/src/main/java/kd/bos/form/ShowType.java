/*
 * Stand-in for the host platform's show types: how a shown form opens. The stand-in records the
 * type on the form's show parameter.
 */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, Floating, InContainer
}
