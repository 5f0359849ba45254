/*
 * The plug-in of the dump (归档转储) plan form bos_cbs_archi_schema. Its behaviour is that of
 * ArchiveSchemaBaseEditPlugin, which takes the task-number prefix of the plan's schedule job from
 * this class; the plan's moving type is its entity's default.
 */
package kd.bos.cbs.plugin.archive.edit;

/**
 * 归档转储方案编辑插件
 */
public class ArchiveSchemaEditPlugin extends ArchiveSchemaBaseEditPlugin {
}
