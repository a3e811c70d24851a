// Stand-in for the MPAndroidChart charting library: labels an axis with the text at each whole index
// (an empty label outside the list).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter implements IAxisValueFormatter {
	private final List<String> values;

	public IndexAxisValueFormatter(Collection<String> values) {
		this.values = new ArrayList<String>(values);
	}

	public String getFormattedValue(float value, AxisBase axis) {
		int index = Math.round(value);
		return index >= 0 && index < values.size() ? values.get(index) : "";
	}
}
