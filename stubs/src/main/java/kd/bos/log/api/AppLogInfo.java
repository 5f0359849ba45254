/*
 * Stand-in for the host platform's operation-log entry: who did which operation on which object
 * of which entity, in which form and organisation, when, with its description and the resource
 * key and arguments that render the description in other languages.
 */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private long userID;
    private long orgID;
    private String formID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String billNo;
    private String descResourceID;
    private Object[] descArgs;
    private Date opTime;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getDescResourceID() {
        return descResourceID;
    }

    public void setDescResourceID(String descResourceID) {
        this.descResourceID = descResourceID;
    }

    public Object[] getDescArgs() {
        return descArgs;
    }

    public void setDescArgs(Object[] descArgs) {
        this.descArgs = descArgs;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
