package kd.bos.cbs.plugin.archive.list;

import kd.bos.archive.ArchiveLogable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 防归档模板插件
 */
public class AntiArchivingTemplateListPlugin extends AbstractListPlugin implements ArchiveConstant, ArchiveLogable {
}
