package kd.isc.iscb.formplugin.dc;

/**
 * 连接配置向导（isc_data_link_guide）：向导页面与其嵌入的子页面（连接类型选择、连接配置、部署测试、连接通知）
 * 通过向导页面的页面缓存交换状态：current_mode 当前步骤，wizard_data_base_link_id 连接配置，
 * linkTypeNumber 连接类型，teststate 测试是否成功，message_id 连接通知，update 是否可编辑
 */
public interface DataBaseLinkGuideConst {
}
