// Stand-in for the MPAndroidChart charting library: the axis of entry positions (on a horizontal bar
// chart, the one that runs down the side, labelling each bar).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition { BOTTOM }

	private XAxisPosition position = XAxisPosition.BOTTOM;

	public void setPosition(XAxisPosition position) { this.position = position; }
}
