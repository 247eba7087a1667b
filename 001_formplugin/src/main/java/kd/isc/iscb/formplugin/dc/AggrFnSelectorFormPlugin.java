/*
 * Runs a picker dialog for aggregation function tokens. After binding, it fills a grid with each
 * token and a short description. Clicking a row shows that token's help text, read from a JSON
 * resource, and copies the token into a code editor where it can be edited. The OK button takes
 * the editor text, and a double click takes the row's token; either one stores it as aggr_fn in
 * the form's custom params and closes the view. beforeClosed then sends the whole custom params
 * map back to the parent, so the choice must be stored before close.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 聚合函数选择窗口插件
 */
public class AggrFnSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {

	public static final String ENTRYENTITY = "entryentity";
	public static final String AGGR_FN = "aggr_fn";
	public static final String CODEEDITAP = "codeeditap";

	/**
	 * The help map is loaded once when the class loads. If reading the resource throws
	 * IOException, the map is left empty and a warning is logged, so rows then show no help text.
	 */
	private static Log logger = LogFactory.getLog(AggrFnSelectorFormPlugin.class);
	/**
	 * 聚合函数提示信息
	 */
	private static Map<String, String> aggrExp = new HashMap<>();

	static {
		try (InputStream in = AggrFnSelectorFormPlugin.class.getResourceAsStream("/aggr/aggr_tips.json");) {
			String jsonStr = NetUtil.readText(in);
			// 解析聚合函数说明
			aggrExp = (Map<String, String>) Script.parseJson(jsonStr);
		} catch (IOException e) {
			aggrExp = new HashMap<>();
			logger.warn("聚合函数弹窗解析失败，原因是：", e);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering as row click listener is what routes grid clicks to entryRowClick.
		EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
		entryentity.addRowClickListener(this);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A LinkedHashMap keeps insertion order, so the grid rows appear in the order below. The
		// keys are the exact token text later returned to the caller.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("to_eas_id(BOSTYPE)", ResManager.loadKDString("将字符串转换为EAS/BOS的合法单据ID", "AggrFnSelectorFormPlugin_0", "isc-iscb-platform-formplugin"));
		map.put("avg", ResManager.loadKDString("求平均值，对源单分录属性值求平均", "AggrFnSelectorFormPlugin_10", "isc-iscb-platform-formplugin"));
		map.put("sum", ResManager.loadKDString("求和，对源单分录属性值求和", "AggrFnSelectorFormPlugin_2", "isc-iscb-platform-formplugin"));
		map.put("count", ResManager.loadKDString("计数，对源单分录属性值中的非空值计数", "AggrFnSelectorFormPlugin_1", "isc-iscb-platform-formplugin"));
		map.put("[n]", ResManager.loadKDString("多数据行定位取第n行的值", "AggrFnSelectorFormPlugin_3", "isc-iscb-platform-formplugin"));
		map.put("[-n]", ResManager.loadKDString("多数据行定位取倒数第n行的值", "AggrFnSelectorFormPlugin_4", "isc-iscb-platform-formplugin"));
		map.put("level(+)", ResManager.loadKDString("增加分录层级", "AggrFnSelectorFormPlugin_5", "isc-iscb-platform-formplugin"));
		map.put("level(-)", ResManager.loadKDString("减少分录层级", "AggrFnSelectorFormPlugin_6", "isc-iscb-platform-formplugin"));
		map.put("split(s)", ResManager.loadKDString("分拆字符串", "AggrFnSelectorFormPlugin_7", "isc-iscb-platform-formplugin"));
		map.put("join(s)", ResManager.loadKDString("合并字符串", "AggrFnSelectorFormPlugin_8", "isc-iscb-platform-formplugin"));
		map.put("rtrim(s)", ResManager.loadKDString("字符串右切除", "AggrFnSelectorFormPlugin_9", "isc-iscb-platform-formplugin"));
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Each entry becomes a new grid row holding the token and its description. updateView
			// pushes the rows to the client.
			DynamicObject item = entryentity.addNew();
			item.set(AGGR_FN, key);
			item.set("desc", value);
		}
		getView().updateView(ENTRYENTITY);
	}

	/**
	 * 行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 选择行序号
		DynamicObject row = (DynamicObject) getModel().getEntryEntity(ENTRYENTITY).get(evt.getRow());
		Markdown mk = this.getView().getControl("markdownap");
		String aggrFn = row.getString(AGGR_FN);
		// Tokens with no key in the help JSON get null from the lookup.
		mk.setText(aggrExp.get(aggrFn));
		CodeEdit codeeditap = this.getView().getControl(CODEEDITAP);
		codeeditap.setText(aggrFn);
		this.getView().updateView("markdownap, codeeditap");
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control) evt.getSource();
		if ("btnok".equals(srcControl.getKey())) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			CodeEdit codeeditap = this.getView().getControl(CODEEDITAP);
			// Uses the editor's current text, so edits such as replacing n in [n] are returned as
			// typed.
			String expression = D.s(codeeditap.getText());
			params.put("aggr_fn", expression);
			getView().close();
		}
	}

	/**
	 * 聚合函数双击事件获取
	 */
	public void entryRowDoubleClick(RowClickEvent evt) {
		int row = evt.getRow();
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, row);
		// Returns the token as listed, with no editing step, unlike the OK button.
		params.put("aggr_fn", D.s(rowEntity.get(AGGR_FN)));
		getView().close();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Runs on every close, so the parent also receives the params when nothing was chosen. In
		// that case aggr_fn holds only what the caller passed in.
		getView().returnDataToParent(params);
	}

}
