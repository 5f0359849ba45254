/*
 * The database-sharding config form's plug-in without its CBS_ARCHIVE licence check, which always
 * refuses here: it lets the tests reach the form's other jobs.
 */
package kd.bos.cbs.plugin.sharding.edit;

import kd.bos.form.events.PreOpenFormEventArgs;

public class ArchiEditPluginBehindLicence extends ShardingArchiEditPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // the licence check is left out
    }
}
