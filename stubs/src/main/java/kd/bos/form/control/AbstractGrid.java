// Stand-in for the host platform's grid base (kd.bos): the state of a grid on the client, its page.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

	/** The client state of a grid: the page it shows (from 1). */
	public static class GridState {
		private final Control grid;

		public GridState(Control grid) {
			this.grid = grid;
		}

		public Integer getCurrentPageIndex() {
			Object page = grid.getState().get("page");
			return page == null ? 1 : (Integer) page;
		}

		public void setCurrentPageIndex(Integer page) {
			grid.getState().put("page", page);
			if (grid instanceof kd.bos.list.BillList) {
				((kd.bos.list.BillList) grid).setPageIndex(page);
			}
		}
	}
}
