// Stand-in for the host platform's listener of a list's page changes (kd.bos).
package kd.bos.form.events;

public interface PagerClickListener {
	void pagerClick(PagerClickEvent e);
}
