/*
 * The database-sharding template list's plug-in without its CBS_ARCHIVE licence check, which always
 * refuses here: it lets the tests reach the list's other jobs.
 */
package kd.bos.cbs.plugin.sharding.list;

import kd.bos.form.events.PreOpenFormEventArgs;

public class ArchiTemplateListPluginBehindLicence extends ShardingArchiTemplateListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // the licence check is left out
    }
}
