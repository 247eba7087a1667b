// Stand-in for the host platform's entry grid (kd.bos): selection, styles and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<CellClickListener> cellClickListeners = new ArrayList<>();
	private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();

	public String getEntryKey() {
		return key;
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int row) {
		selectRows = new int[] { row };
	}

	/**
	 * The focus argument is ignored here, while the platform's grid also moves its focus to that
	 * row.
	 */
	public void selectRows(int[] rows, int focus) {
		selectRows = rows;
	}

	public void setRowBackcolor(String color, int[] rows) {
		record("row backcolor " + color, java.util.Arrays.toString(rows));
	}

	public void focusCell(int row, String fieldKey) {
		record("focus", row + " " + fieldKey);
	}

	public void setCellStyle(List<CellStyle> styles) {
		record("styles", new ArrayList<>(styles));
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperClickListeners;
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	public void addCellClickListener(CellClickListener listener) {
		cellClickListeners.add(listener);
	}

	public List<CellClickListener> getCellClickListeners() {
		return cellClickListeners;
	}

	public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
		bindListeners.add(listener);
	}

	/** The grid shows its rows again: its bind listeners are told. */
	public void bindData() {
		kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
		for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
			l.entryGridBindData(e);
		}
	}
}
