// Stand-in for the MPAndroidChart charting library: the chart's description text, shown unless disabled.
package com.github.mikephil.charting.components;

public class Description {
	private boolean enabled = true;

	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public boolean isEnabled() { return enabled; }
}
