/*
 * Stand-in for the host platform's list plug-in: a form plug-in of a list view (bos_list) that
 * also hears the list's events.
 */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
}
