// Stand-in for the host platform's arguments of a list plug-in's filterContainerInit (kd.bos).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final FilterContainerInitEvent event;

	public FilterContainerInitArgs(FilterContainerInitEvent event) {
		super(event.getSource());
		this.event = event;
	}

	public FilterContainerInitEvent getFilterContainerInitEvent() {
		return event;
	}
}
