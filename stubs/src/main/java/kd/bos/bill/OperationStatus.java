/*
 * Stand-in for the host platform's status of an opened bill: a new one, one being edited or one
 * only viewed. The form host loads the model by primary key for EDIT and VIEW.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
