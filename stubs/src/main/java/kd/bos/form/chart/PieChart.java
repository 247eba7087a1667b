// Stand-in for the host platform's pie chart (kd.bos): its series as the user sees them.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class PieChart extends Control {
	private final Map<String, PieSeries> series = new LinkedHashMap<>();

	public PieSeries createSeries(String name) {
		PieSeries s = new PieSeries();
		series.put(name, s);
		return s;
	}

	public void refresh() {
		Map<String, Object> data = new LinkedHashMap<>();
		for (Map.Entry<String, PieSeries> e : series.entrySet()) {
			data.put(e.getKey(), e.getValue().getData());
		}
		record("series", data);
	}

	public void setName(LocaleString name) {
		record("name", name);
	}

	/**
	 * Empty here, like the show setters below; the platform's chart applies these to what the user
	 * sees.
	 */
	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public void setTitleAlign(XAlign x, YAlign y) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setShowTitle(boolean show) {
	}

	public void setShowTooltip(boolean show) {
	}
}
