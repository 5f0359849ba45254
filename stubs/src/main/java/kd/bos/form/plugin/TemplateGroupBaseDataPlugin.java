/*
 * Stand-in for the host platform's tree list plug-in of grouped base data: a tree list plug-in
 * whose tree is the base data's group entity.
 */
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
}
