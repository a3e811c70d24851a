package com.model;

import java.util.ArrayList;

/**
 * A continent with its countries, one group of the country picker.
 */
public class CountriesContinent
{

    String name;
    ArrayList<CountryBean> countryList;

    public CountriesContinent(String name, ArrayList<CountryBean> countryList)
    {
        this.name = name;
        this.countryList = countryList;
    }

    public String getName()
    {
        return name;
    }

    public ArrayList<CountryBean> getCountryList()
    {
        return countryList;
    }

}
