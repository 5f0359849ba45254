package kd.bos.cbs.plugin.archive.list;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 防归档模版列表
 */
public class AntiArchivingTemplateBDListPlugin extends AbstractListPlugin implements ArchiveConstant {
}
