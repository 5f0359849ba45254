/*
 * Tests of the licence check that guards the forms of a licence group.
 */
package kd.bos.cbs.plugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Checks that opening a form of the CBS_ARCHIVE licence group is cancelled when no licence for
 * that group is set up.
 */
class LicenseUtilsTest {

    @Test
    void archiveFormIsRefusedWithoutALicence() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cbs_archi_config");
        PreOpenFormEventArgs event = new PreOpenFormEventArgs(parameter);
        // With no licence set up here, the check cancels the event and puts the group name into
        // the cancel message.
        LicenseUtils.checkPerformGroup(event, "CBS_ARCHIVE");
        assertTrue(event.isCancel());
        assertEquals("没有CBS_ARCHIVE分组的许可。", event.getCancelMessage());
    }
}
