/*
 * The plug-in of the clean (归档清理) plan form bos_cbs_archi_schema_clr. Its behaviour is that of
 * ArchiveSchemaBaseEditPlugin, which takes the task-number prefix of the plan's schedule job from
 * this class; the plan's moving type is its entity's default.
 */
package kd.bos.cbs.plugin.archive.edit;

/**
 * 归档清理方案编辑插件
 */
public class ArchiveSchemaCleanEditPlugin extends ArchiveSchemaBaseEditPlugin {
}
