/*
 * The plug-in of the sync (归档同步) plan form bos_cbs_archi_schema_syn. Its behaviour is that of
 * ArchiveSchemaBaseEditPlugin, which takes the task-number prefix of the plan's schedule job from
 * this class; the plan's moving type is its entity's default.
 */
package kd.bos.cbs.plugin.archive.edit;

/**
 * 归档同步方案编辑插件
 */
public class ArchiveSchemaSyncEditPlugin extends ArchiveSchemaBaseEditPlugin {
}
