package kd.isc.iscb.formplugin.tpl;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 集成云资源列表插件的公共基类（各列表的操作由子类处理）
 */
public abstract class AbstractIscListPlugin extends AbstractListPlugin {
}
