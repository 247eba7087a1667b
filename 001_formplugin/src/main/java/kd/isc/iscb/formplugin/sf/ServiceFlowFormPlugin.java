/*
 * Generates random eight-character variable names from one shared Random. The first character is a
 * lowercase letter, so a name never starts with a digit, and the other seven are lowercase letters
 * or digits.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Random;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 服务流程界面插件（目前只有其他界面用到的公共方法，流程界面本身的功能另行加入）
 */
public class ServiceFlowFormPlugin extends AbstractFormPlugin {
	private static final Random RANDOM = new Random();
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private static final String CHARS = LETTERS + "0123456789";

	/** 随机的变量名：字母开头，后跟字母和数字，合乎脚本的命名 */
	public static String getRandVarName() {
		StringBuilder sb = new StringBuilder(8);
		sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		for (int i = 1; i < 8; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
