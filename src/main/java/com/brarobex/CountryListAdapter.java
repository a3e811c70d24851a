/*
 * Feeds an expandable list with continents as groups and their countries as children, always
 * reading from continentList, the list currently shown. The constructor fills it and filterData
 * replaces it, then calls notifyDataSetChanged so the view asks again for counts and rows. Group
 * and child ids are plain positions, which move whenever a filter renumbers the list.
 */
package com.brarobex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.model.CountriesContinent;
import com.model.CountryBean;

import java.util.ArrayList;

/**
 * Countries grouped by continent for SearchActivity. The list handed in is kept whole; filterData
 * builds the shown list from it, so the shared list is never changed.
 */
public class CountryListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<CountriesContinent> originalList;
	private ArrayList<CountriesContinent> continentList;

	public CountryListAdapter(Context context, ArrayList<CountriesContinent> continentList) {
		this.context = context;
		this.originalList = continentList;
		// A shallow copy: the continent objects are shared with the caller, but adding or removing
		// continents in the shown list leaves the caller's list alone.
		this.continentList = new ArrayList<CountriesContinent>(continentList);
	}

	/**
	 * Returns the shown list itself, so a position taken from the view indexes it directly; the
	 * object is replaced after each filterData.
	 */
	public ArrayList<CountriesContinent> getContinentList() {
		return continentList;
	}

	/**
	 * Keeps the countries whose name, dialling code or letters contain query (ignoring case), and
	 * the continents that still hold one. An empty query shows the whole list.
	 */
	public void filterData(String query) {
		// Only the name and letters are lowercased for the comparison; the code is compared as is,
		// which works for digits, e.g. query "4" matches code "44".
		query = query.toLowerCase();
		// A fresh list each time, so every query starts again from the full list: typing "fr" and
		// then "f" widens the result again.
		continentList = new ArrayList<CountriesContinent>();
		if (query.isEmpty()) {
			continentList.addAll(originalList);
		} else {
			for (CountriesContinent continent : originalList) {
				// Matches go into a new continent object, so the continent in originalList keeps
				// all its countries for the next query.
				ArrayList<CountryBean> matches = new ArrayList<CountryBean>();
				for (CountryBean country : continent.getCountryList()) {
					if (country.getCountryName().toLowerCase().contains(query) || country.getCountryCode().contains(query)
							|| country.getCountryChar().toLowerCase().contains(query)) {
						matches.add(country);
					}
				}
				// A continent with no match is left out, so a query such as "zz" can leave zero
				// groups.
				if (matches.size() > 0) {
					continentList.add(new CountriesContinent(continent.getName(), matches));
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return continentList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return continentList.get(groupPosition).getCountryList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return continentList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return continentList.get(groupPosition).getCountryList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids are positions, and positions shift after every filter.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Platform layouts are used: groups show the continent name in text1, and children use
			// the two-line item with the name above the code.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(continentList.get(groupPosition).getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		CountryBean country = (CountryBean) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(country.getCountryName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText("+" + country.getCountryCode());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
