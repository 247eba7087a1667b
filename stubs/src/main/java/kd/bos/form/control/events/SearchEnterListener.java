// Stand-in for the host platform's search listener (kd.bos).
package kd.bos.form.control.events;


public interface SearchEnterListener {
	void search(SearchEnterEvent evt);
}
