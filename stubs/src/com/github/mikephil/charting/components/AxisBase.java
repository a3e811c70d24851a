// Stand-in for the MPAndroidChart charting library: the settings an axis keeps (its label formatter,
// typeface, lines, granularity and minimum).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
	private IAxisValueFormatter valueFormatter;
	private Typeface typeface;
	private boolean drawAxisLine = true;
	private boolean drawGridLines = true;
	private float granularity;
	private float axisMinimum = Float.NaN;

	public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

	/** The label of a value: the formatter's, else the value itself. */
	public String getFormattedLabel(float value) {
		return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
	}

	public void setTypeface(Typeface typeface) { this.typeface = typeface; }

	public Typeface getTypeface() { return typeface; }

	public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

	public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

	public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

	public boolean isDrawGridLinesEnabled() { return drawGridLines; }

	public void setGranularity(float granularity) { this.granularity = granularity; }

	/** NaN while no minimum is set. */
	public void setAxisMinimum(float min) { axisMinimum = min; }

	public float getAxisMinimum() { return axisMinimum; }
}
