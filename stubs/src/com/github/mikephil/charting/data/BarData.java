// Stand-in for the MPAndroidChart charting library: the data sets a bar chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
	private final List<IBarDataSet> dataSets;

	public BarData(List<IBarDataSet> dataSets) {
		this.dataSets = new ArrayList<IBarDataSet>(dataSets);
	}

	public List<IBarDataSet> getDataSets() { return dataSets; }
}
