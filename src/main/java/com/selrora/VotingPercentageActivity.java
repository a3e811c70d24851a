/*
 * Activity that shows the results of an existing vote as a horizontal bar chart. init loads
 * typefaces, fills the header from intent extras, hides the status row and then calls
 * getVotingOptions. That call requests the options by votingId through GetVotingOptions. Its
 * callback parses returnValue.votingOptions, either a single object or an array, into the options
 * list and then calls initChart. initChart turns each option into a bar showing its share of all
 * votes, rounded to one decimal, and labels it with the name and count. The call order matters:
 * options must be filled and mTfLight loaded before initChart runs.
 */
package com.selrora;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.model.Voting;
import com.model.VotingOptions;
import com.util.serverconnections.group.GetVotingOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VotingPercentageActivity extends AppCompatActivity {

	private int state;
	private TextView nameTxt;
	private LinearLayout statusLayout;
	private TextView startDateTxt;
	private TextView endDateTxt;
	private TextView statusTxt;
	private String name;
	private String endDate;
	private String startDate;
	/**
	 * Read with getInt, so a missing extra yields 0.
	 */
	private int votingId;
	protected Typeface mTfRegular;
	protected Typeface mTfLight;

	private ProgressDialog connectToServerProgressDialog = null;
private ArrayList<VotingOptions> options;
private HorizontalBarChart barChart;
private GetVotingPercentageApdater adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voting_percentage);
		init();
	}

	/**
	 * Adds one bar entry per value at x equal to its index. Bar i therefore lines up with label i
	 * in the index formatter set in initChart.
	 */
	private ArrayList<IBarDataSet> getDataSet(final ArrayList<Float> values) {
		ArrayList<BarEntry> valueSet1 = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			valueSet1.add(new BarEntry(i, values.get(i)));
		}

		BarDataSet barDataSet1 = new BarDataSet(valueSet1, "Vote percentage");
		barDataSet1.setColor(Color.rgb(51, 102, 153));

		ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(barDataSet1);
		return dataSets;
	}

	/**
	 * Scales by 10^decimalPlace, rounds and scales back. For d = 33.333 and 1 place this gives
	 * 333.33, then 333, then 33.3. The factor is an int, so only small decimalPlace values are
	 * usable.
	 */
	private Float round(double d, int decimalPlace) {
		int factor = (int) Math.pow(10, decimalPlace);
		return (float) Math.round(d * factor) / factor;
	}

	void initChart() {
		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<Float> yVals1 = new ArrayList<>();
		// total is a double so the share is computed in floating point rather than by integer
		// division.
		double total = 0;
		for (int i = 0; i < options.size(); i++) {
			// A label reads like "Yes (3 voted)", and the loop also accumulates the total.
			xVals.add(options.get(i).getName() + " ("+options.get(i).getTimesSelected()+" voted"+")" );
			total+=options.get(i).getTimesSelected();
						
		}
		// A second pass is needed because every share needs the finished total. Counts 1 and 2
		// give a total of 3 and bars of 33.3 and 66.7. A zero total gives 0 for each bar instead
		// of dividing 0 by 0.
		for (int i = 0; i < options.size(); i++) {
			// Percentage of all votes, rounded to one decimal place
			yVals1.add(total == 0 ? 0f : round((double)options.get(i).getTimesSelected()/total*100, 1));
			
			
		}
		
		barChart = (HorizontalBarChart) findViewById(R.id.barChart);
		
		XAxis xAxis=barChart.getXAxis();
		
		// Maps each integer x index to the matching option label.
		xAxis.setValueFormatter(new IndexAxisValueFormatter(xVals));
		// Returns an empty string so the right axis draws no value labels.
		barChart.getAxisRight().setValueFormatter(new IAxisValueFormatter(){

			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				return "";
			}});
		
		barChart.setVerticalScrollBarEnabled(true);
		barChart.setDrawValueAboveBar(true);
		BarData data = new BarData(getDataSet(yVals1));
		barChart.setData(data);
		barChart.animateXY(2000, 2000);
		barChart.invalidate();
		
		barChart.getDescription().setEnabled(false);
		barChart.setPinchZoom(true);
		barChart.setDrawGridBackground(false);
		XAxis xl = barChart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setTypeface(mTfLight);
		xl.setDrawAxisLine(false);
		xl.setDrawGridLines(false);
		// A granularity of 1 keeps the axis to whole indexes, so each label appears once at its
		// bar.
		xl.setGranularity(1f);

		YAxis leftAxis = barChart.getAxisLeft();
		leftAxis.setTypeface(mTfLight);
		leftAxis.setDrawAxisLine(true);
		leftAxis.setDrawGridLines(true);
		// Both value axes start at zero, so bar lengths stay proportional to the percentages.
		leftAxis.setAxisMinimum(0f);
		YAxis rightAxis = barChart.getAxisRight();
		rightAxis.setTypeface(mTfLight);
		rightAxis.setDrawAxisLine(true);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisMinimum(0f);
		barChart.setFitBars(true);
		barChart.animateY(2500);

		Legend l = barChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);
		l.setFormSize(8f);
		l.setXEntrySpace(4f);

	}

	void init() {
		// Both typefaces come from assets and must be loaded before initChart reads mTfLight.
		mTfRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		mTfLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
		name = getIntent().getExtras().getString("name");
		state = getIntent().getExtras().getInt("state");
		startDate = getIntent().getExtras().getString("startDate");
		// Here endDate is a string shown as-is, unlike the day count used on the preview screen.
		endDate = getIntent().getExtras().getString("endDate");
		votingId = getIntent().getExtras().getInt("votingId");
		endDateTxt = (TextView) findViewById(R.id.endDateTxt);
		nameTxt = (TextView) findViewById(R.id.nameTxt);
		startDateTxt = (TextView) findViewById(R.id.startDateTxt);
		statusTxt = (TextView) findViewById(R.id.statusTxt);
		statusLayout = (LinearLayout) findViewById(R.id.statusLayout);

		nameTxt.setText(name);
		statusTxt.setText(getString(R.string.voting_state) + " " + Voting.getStateString(this, state));
		startDateTxt.setText(getString(R.string.voting_startDate) + " " + startDate);
		endDateTxt.setText(getString(R.string.voting_closeDate) + " " + endDate);

		// The status text is filled in but its row is hidden.
		statusLayout.setVisibility(View.GONE);
	
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(getString(R.string.voting_options));
		// The request is started last, after every view is bound, because its callback ends by
		// building the chart.
		getVotingOptions();

	}

	
	void getVotingOptions() {
		// The list is replaced on each call, and the callback appends the parsed options to it.
		options = new ArrayList<>();
		connectToServerProgressDialog = ProgressDialog
				.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.connecting), true);
		GetVotingOptions getVotingGroup = new GetVotingOptions(this);
		getVotingGroup.setDelegate(new GetVotingOptions.GetVotingOptionsDelegate() {

			@Override
			public void PostExecute(String connectReturnMessage) {
				try {
					if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
						connectToServerProgressDialog.dismiss();
						connectToServerProgressDialog = null;
					}

					JSONObject returnMessageJsonObject = new JSONObject(connectReturnMessage);

					// The payload is wrapped under returnValue. A missing key throws and falls
					// through to the toast.
					returnMessageJsonObject = returnMessageJsonObject.getJSONObject("returnValue");

					// The server may send one object or an array. Any other value leaves the list
					// empty, and the chart is drawn with no bars.
					if (returnMessageJsonObject.get("votingOptions") instanceof JSONObject) {
						VotingOptions m = VotingOptions.parse((JSONObject) returnMessageJsonObject.get("votingOptions"));
						options.add(m);
					} else if (returnMessageJsonObject.get("votingOptions") instanceof JSONArray) {
						JSONArray returnMessageJsonArray = (JSONArray) returnMessageJsonObject.get("votingOptions");
						for (int i = 0; i < returnMessageJsonArray.length(); i++) {
							VotingOptions m = VotingOptions.parse(returnMessageJsonArray.getJSONObject(i));
							options.add(m);
						}
					}
					// The chart is built only after parsing succeeds.
					initChart();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(VotingPercentageActivity.this, "Could not load voting options", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The delegate is set above before the request starts, so the reply is delivered to it.
		getVotingGroup.getVotingGroup(this, votingId);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		// The up button simply closes the screen.
		case android.R.id.home:
			finish();
			return true;
		
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

}
