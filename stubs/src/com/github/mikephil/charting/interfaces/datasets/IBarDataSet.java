// Stand-in for the MPAndroidChart charting library: a set of bars with one colour and a label.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
	List<BarEntry> getEntries();

	int getColor();

	String getLabel();
}
