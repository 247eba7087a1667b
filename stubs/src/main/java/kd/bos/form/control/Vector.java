// Stand-in for the host platform's vector icon (kd.bos): its tips.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Vector extends Control {
	public void addTips(Tips tips) {
		record("tips", tips.getContent());
	}
}
