/*
 * Builds a 960 by 580 pixel inline style and applies it to the open style of the F7 form about to
 * be shown.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 弹出窗口的样式
 */
public class CssSetter {

	/** 选择集成对象的 F7 列表用大一些的窗口 */
	public static void setF7WindowSize(BeforeF7SelectEvent evt) {
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		evt.getFormShowParameter().getOpenStyle().setInlineStyleCss(css);
	}
}
