/*
 * Presents a searchable list of countries grouped by continent, with every group expanded, and
 * returns the chosen country to the calling activity. onCreate colours the bars and registers this
 * activity as the SearchView's query and close listener. displayList then builds the adapter over
 * the static continentList and expandAll opens each group. Every query change or submit filters
 * the adapter, toggles the empty message and expands again. A child click packs the country into
 * the result and finishes.
 */
package com.brarobex;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.As7ab.R;
import com.model.CountriesContinent;
import com.model.CountryBean;
import com.util.ContinentStatics;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	
	/**
	 * Static, so one list is shared by every instance; displayList hands it to the adapter after
	 * the resource load.
	 */
	public static ArrayList<CountriesContinent> continentList = new ArrayList<CountriesContinent>();
	
	private CountryListAdapter listAdapter;
	private ExpandableListView countryExpListView;
	private SearchView search;
	TextView errorMessageTextView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_search);
		
		// Setting the status bar colour needs Lollipop or later; the translucent flag is cleared
		// so that the colour is drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		
		ActionBar ab = getSupportActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom));
		ab.setBackgroundDrawable(colorDrawable);
		errorMessageTextView = (TextView) findViewById(R.id.tvNoCountry);
		// Hidden until a filter leaves the adapter with no continent.
		errorMessageTextView.setVisibility(View.INVISIBLE);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		search = (SearchView) findViewById(R.id.search);
		search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// Keeps the search field open rather than collapsed to an icon.
		search.setIconifiedByDefault(false);
		search.setOnQueryTextListener(this);
		search.setOnCloseListener(this);
		// Order matters: expandAll reads listAdapter, which displayList creates.
		displayList();
		expandAll();
	}

	/**
	 * Opens each group the adapter holds now; it runs again after every filter so that matches
	 * show without tapping a continent.
	 */
	private void expandAll() {
		int count = listAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			countryExpListView.expandGroup(i);
		}
	}

	// load the country data into our list
	private void displayList() {

		ContinentStatics.loadCountriesFromResources(this);

		// get reference to the ExpandableListView
		countryExpListView = (ExpandableListView) findViewById(R.id.expandableList);
		// create the adapter by passing your ArrayList data
		listAdapter = new CountryListAdapter(this, continentList);
		// attach the adapter to the list
		countryExpListView.setAdapter(listAdapter);

		// listener for child row click
		countryExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The result carries three string extras, CountryName, CountryCode and
				// CountryChar, which the caller reads from the returned Intent.
				final CountryBean selected = (CountryBean) listAdapter.getChild(groupPosition, childPosition);
				
				// return the selected country to the caller
				Intent data = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("CountryName", selected.getCountryName());
				bundle.putString("CountryCode", selected.getCountryCode());
				bundle.putString("CountryChar", selected.getCountryChar());
				Log.i("CountrySearch ", selected.getCountryName());
				data.putExtras(bundle);
				setResult(RESULT_OK, data);

				finish();
				
				// Returning true marks the click as handled.
				return true;
			}
		});
	}


	// called when the user clicks the small 'x' within the SearchView
	@Override
	public boolean onClose() {

		// An empty filter brings back the full list.
		listAdapter.filterData("");
		expandAll();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {

		// The empty check reads the adapter's list after filtering, so a query that matches no
		// country shows tvNoCountry.
		listAdapter.filterData(query);
		if (listAdapter.getContinentList().size() == 0) {
			errorMessageTextView.setVisibility(View.VISIBLE);
		} else
			errorMessageTextView.setVisibility(View.INVISIBLE);
		expandAll();
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Same steps as onQueryTextChange, so pressing search gives the same list as typing.
		listAdapter.filterData(query);
		if (listAdapter.getContinentList().size() == 0) {
			errorMessageTextView.setVisibility(View.VISIBLE);
		} else
			errorMessageTextView.setVisibility(View.INVISIBLE);
		expandAll();
		return false;
	}
}
