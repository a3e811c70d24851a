// Stand-in for the MPAndroidChart charting library: a labelled list of bars drawn in one colour.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
	private final List<BarEntry> entries;
	private final String label;
	private int color = 0xff8cebff;

	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = new ArrayList<BarEntry>(entries);
		this.label = label;
	}

	public void setColor(int color) { this.color = color; }

	public List<BarEntry> getEntries() { return entries; }

	public int getColor() { return color; }

	public String getLabel() { return label; }
}
