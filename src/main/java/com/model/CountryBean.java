/*
 * Holds one country's name, dialling code and ISO letters as plain strings. They are filled either
 * all at once by the three-argument constructor or one by one through the setters.
 */
package com.model;

/**
 * One country of the country string arrays, whose entries read "name-dialling code-ISO letters".
 */
public class CountryBean
{

    String countryName;
    /**
     * The dialling code is stored as a String and never parsed to a number here.
     */
    String countryCode;
    String countryChar;

    public CountryBean()
    {
    }

    public CountryBean(String countryName, String countryCode, String countryChar)
    {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryChar = countryChar;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getCountryChar()
    {
        return countryChar;
    }

    public void setCountryChar(String countryChar)
    {
        this.countryChar = countryChar;
    }

}
