/*
 * Stand-in for the host platform's wizard step: its title, description and status.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {

    private LocaleString title;
    private LocaleString description;
    private String status;

    public StepsOption() {
    }

    public StepsOption(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
