// Stand-in for the host platform's anchor control (kd.bos): the anchors it shows, each leading to a
// part of the form.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
	public void addItems(List<AnchorItems> items) {
		record("items", new ArrayList<>(items));
	}
}
