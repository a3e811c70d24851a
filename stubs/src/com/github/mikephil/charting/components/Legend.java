// Stand-in for the MPAndroidChart charting library: the legend (one coloured square and label per
// data set) and where it goes.
package com.github.mikephil.charting.components;

public class Legend {
	public enum LegendVerticalAlignment { BOTTOM }

	public enum LegendHorizontalAlignment { LEFT }

	public enum LegendOrientation { HORIZONTAL }

	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	private boolean drawInside;
	private float formSize = 8;
	private float xEntrySpace = 6;

	public void setVerticalAlignment(LegendVerticalAlignment alignment) { verticalAlignment = alignment; }

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { horizontalAlignment = alignment; }

	public void setOrientation(LegendOrientation orientation) { this.orientation = orientation; }

	/**
	 * The flag is stored but never read, so the legend stays below the plot even when true, unlike
	 * MPAndroidChart.
	 */
	public void setDrawInside(boolean drawInside) { this.drawInside = drawInside; }

	public void setFormSize(float size) { formSize = size; }

	public float getFormSize() { return formSize; }

	public void setXEntrySpace(float space) { xEntrySpace = space; }

	public float getXEntrySpace() { return xEntrySpace; }
}
