// Stand-in for the MPAndroidChart charting library: a horizontal bar chart. It is a plain view that
// keeps the data and the axis, legend and description settings it is given and draws them in onDraw:
// one row per entry position, the x axis label at the left of each row, a bar as long as the value
// (from the left axis minimum to the largest value), the value after it, value grid lines, and the
// legend below. animateY / animateXY grow the bars from nothing over the given time.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Locale;

public class HorizontalBarChart extends View {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	/**
	 * The right axis is kept but never drawn here, unlike MPAndroidChart, which draws it unless
	 * disabled.
	 */
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	/**
	 * The description is kept but never drawn, unlike MPAndroidChart, which draws its text in a
	 * corner of the chart while it is enabled.
	 */
	private final Description description = new Description();
	private BarData data;
	private boolean drawValueAboveBar = true;
	/**
	 * The flag is stored and never read, and this view handles no touch gestures, unlike
	 * MPAndroidChart, which lets the user zoom and drag the chart.
	 */
	private boolean pinchZoom;
	private boolean drawGridBackground;
	private boolean fitBars;
	private float phase = 1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HorizontalBarChart(Context context) {
		super(context);
	}

	public HorizontalBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() { return xAxis; }

	public YAxis getAxisLeft() { return axisLeft; }

	public YAxis getAxisRight() { return axisRight; }

	public Legend getLegend() { return legend; }

	public Description getDescription() { return description; }

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }

	public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

	public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

	public void setFitBars(boolean enabled) { fitBars = enabled; }

	public void animateY(int durationMillis) { animatePhase(durationMillis); }

	/**
	 * Both times drive one phase here, so only the bar lengths grow, over the longer of the two
	 * times; MPAndroidChart animates each axis over its own time.
	 */
	public void animateXY(int durationMillisX, int durationMillisY) {
		animatePhase(Math.max(durationMillisX, durationMillisY));
	}

	private void animatePhase(int durationMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				phase = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || data.getDataSets().isEmpty())
			return;
		float density = getResources().getDisplayMetrics().density;
		float textSize = 12 * density;
		paint.setTextSize(textSize);

		// Rows and the value range.
		int rows = 0;
		float max = 0;
		float min = Float.isNaN(axisLeft.getAxisMinimum()) ? 0 : axisLeft.getAxisMinimum();
		for (IBarDataSet set : data.getDataSets()) {
			for (BarEntry e : set.getEntries()) {
				rows = Math.max(rows, Math.round(e.getX()) + 1);
				max = Math.max(max, e.getY());
			}
		}
		if (rows == 0)
			return;
		if (max <= min)
			max = min + 1;

		// Label column, plot area, legend strip.
		float labelWidth = 0;
		paint.setTypeface(xAxis.getTypeface());
		for (int r = 0; r < rows; r++)
			labelWidth = Math.max(labelWidth, paint.measureText(xAxis.getFormattedLabel(r)));
		labelWidth = Math.min(labelWidth + 8 * density, getWidth() * 0.45f);
		float valueWidth = paint.measureText("000.0") + 8 * density;
		float left = getPaddingLeft() + labelWidth;
		float right = getWidth() - getPaddingRight() - (drawValueAboveBar ? valueWidth : 0);
		float top = getPaddingTop();
		float legendHeight = legend.getFormSize() * density + 8 * density;
		float bottom = getHeight() - getPaddingBottom() - legendHeight;
		if (right <= left || bottom <= top)
			return;

		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.LTGRAY);
		if (axisLeft.isDrawGridLinesEnabled())
			for (int i = 1; i <= 4; i++)
				canvas.drawLine(left + (right - left) * i / 4, top, left + (right - left) * i / 4, bottom, paint);
		paint.setColor(Color.GRAY);
		if (axisLeft.isDrawAxisLineEnabled())
			canvas.drawLine(left, top, left, bottom, paint);

		// Bars, grouped per row when there are several data sets.
		float rowHeight = (bottom - top) / rows;
		int sets = data.getDataSets().size();
		float barHeight = rowHeight * (fitBars ? 0.85f : 0.7f) / sets;
		paint.setStyle(Paint.Style.FILL);
		for (int s = 0; s < sets; s++) {
			IBarDataSet set = data.getDataSets().get(s);
			for (BarEntry e : set.getEntries()) {
				int r = Math.round(e.getX());
				float y0 = top + r * rowHeight + (rowHeight - barHeight * sets) / 2 + s * barHeight;
				float length = (right - left) * (e.getY() - min) / (max - min) * phase;
				paint.setColor(set.getColor());
				canvas.drawRect(left, y0, left + Math.max(0, length), y0 + barHeight, paint);
				paint.setColor(Color.DKGRAY);
				paint.setTypeface(axisLeft.getTypeface());
				if (drawValueAboveBar)
					canvas.drawText(String.format(Locale.US, "%.1f", e.getY()), left + Math.max(0, length) + 4 * density,
							y0 + (barHeight + textSize) / 2 - 2 * density, paint);
			}
		}
		paint.setColor(Color.DKGRAY);
		paint.setTypeface(xAxis.getTypeface());
		for (int r = 0; r < rows; r++)
			canvas.drawText(xAxis.getFormattedLabel(r), getPaddingLeft(), top + r * rowHeight + (rowHeight + textSize) / 2 - 2 * density, paint);

		// Legend: a square of each set's colour and its label.
		float x = getPaddingLeft();
		float form = legend.getFormSize() * density;
		float baseline = bottom + legendHeight - 4 * density;
		for (IBarDataSet set : data.getDataSets()) {
			paint.setColor(set.getColor());
			canvas.drawRect(x, baseline - form, x + form, baseline, paint);
			x += form + 4 * density;
			paint.setColor(Color.DKGRAY);
			canvas.drawText(set.getLabel(), x, baseline, paint);
			x += paint.measureText(set.getLabel()) + legend.getXEntrySpace() * density;
		}
	}
}
