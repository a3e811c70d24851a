/*
 * Builds and searches the country list per continent that is shared in
 * SearchActivity.continentList. getCountryResourse maps a continent index from 0 to 6 to a
 * string-array resource and, as a side effect, stores that continent's display name in
 * CONTINENT_NAME. loadCountriesFromResources reads that name right after each lookup, so the two
 * calls must stay paired in that order.
 */
package com.util;

import android.content.Context;

import com.As7ab.R;
import com.brarobex.SearchActivity;
import com.model.CountriesContinent;
import com.model.CountryBean;

import java.util.ArrayList;
import java.util.Arrays;

public class ContinentStatics {

	public static int ASIA = 1;
	public static int AFRICA = 0;
	public static int NORTH_AMERICA = 2;
	public static int SOUTH_AMERICA = 3;
	public static int ANTARCTICA = 4;
	public static int EUROPE = 5;
	public static int AUSTRALIA = 6;

	public static int CONTINENT_NUMBERS = 7;
	public static String CONTINENT_NAME = "";

	/**
	 * Index 0 is Africa and 6 is Australia, matching the constants above. Any other value returns
	 * 0 and leaves CONTINENT_NAME holding the previous name.
	 */
	public static int getCountryResourse(int continent) {

		int resId = 0;

		switch (continent) {
		case 0:
			resId = R.array.country_africa;
			CONTINENT_NAME = "Africa";
			break;
		case 1:
			resId = R.array.country_asia;
			CONTINENT_NAME = "Asia";
			break;
		case 2:
			resId = R.array.country_namerica;
			CONTINENT_NAME = "North America";
			break;
		case 3:
			resId = R.array.country_samerica;
			CONTINENT_NAME = "South America";
			break;
		case 4:
			resId = R.array.country_antarctica;
			CONTINENT_NAME = "Antarctica";
			break;
		case 5:
			resId = R.array.country_europe;
			CONTINENT_NAME = "Europe";
			break;
		case 6:
			resId = R.array.country_australia;
			CONTINENT_NAME = "Australia";
			break;

		default:
			break;
		}

		return resId;

	}

	public static void loadCountriesFromResources(Context context) {

		SearchActivity.continentList.clear();

		ArrayList<CountryBean> countryList = null;
		String[] countryarray = null;
		CountriesContinent continent = null;

		for (int i = 0; i < CONTINENT_NUMBERS; i++) {
			countryList = new ArrayList<CountryBean>();
			countryarray = context.getResources().getStringArray(
					getCountryResourse(i));
			// Sorting uses each whole entry text, so countries are ordered mainly by their first
			// '-'-separated part.
			Arrays.sort(countryarray);
			for (String country : countryarray) {
				// Each entry needs at least three '-'-separated parts, or the indexing throws;
				// parts beyond the third are dropped.
				String[] countryChars = country.split("-");
				countryList.add(new CountryBean(countryChars[0],
						countryChars[1], countryChars[2]));
			}

			continent = new CountriesContinent(CONTINENT_NAME, countryList);
			SearchActivity.continentList.add(continent);
		}

	}

	public static CountryBean getCountryFromCode(String code, Context context) {
		// An empty list triggers a full load from resources, so the first lookup pays that cost.
		if (SearchActivity.continentList.size() == 0) {
			loadCountriesFromResources(context);
		}
		for (int i = 0; i < SearchActivity.continentList.size(); i++) {
			for (int j = 0; j < SearchActivity.continentList.get(i)
					.getCountryList().size(); j++) {
				// Case is ignored and the first match in continent order wins; null means no
				// country matched.
				if (code
						.equalsIgnoreCase(SearchActivity.continentList.get(i)
								.getCountryList().get(j).getCountryChar())) {
					return SearchActivity.continentList.get(i).getCountryList()
							.get(j);
				}
			}

		}
		return null;

	}

}
