/*
 * Gives callers the one form key of the shared script editor.
 */
package kd.isc.iscb.formplugin.util;

/**
 * 脚本编辑的公共方法
 */
public class ScriptCommonUtil {
	/** 通用脚本编辑器的界面：参数 script、remark、env、context_variables、dynamic_tips，返回 script、remark */
	public static String getEditor() {
		return "isc_script_editor";
	}
}
